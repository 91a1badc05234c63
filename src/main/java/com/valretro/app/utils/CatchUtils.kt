package com.valretro.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.ui.base.MyApplication

/** What the app keeps on the device: the logged-in user, the config, the app lock and small settings. */
object CatchUtils {
    class AppParams(@JvmField var moduleSite: Int = 0)

    private val gson = Gson()

    private fun prefs(): SharedPreferences =
        MyApplication.getInstance().getSharedPreferences("catch", Context.MODE_PRIVATE)

    @JvmStatic
    fun login(user: User) {
        prefs().edit().putString("user", gson.toJson(user)).apply()
    }

    @JvmStatic
    fun logout() {
        prefs().edit().remove("user").apply()
        QUtils.setUser(User())
    }

    /** The stored user, or a logged-out one with an empty token. */
    @JvmStatic
    fun getUser(): User = prefs().getString("user", null)?.let { gson.fromJson(it, User::class.java) } ?: User()

    /** The avatar kept for the account [id] on this device. */
    @JvmStatic
    fun getIconFromTel(id: Int): String? = prefs().getString("icon_$id", null)

    @JvmStatic
    fun setAPPLock(pwd: String) {
        prefs().edit().putString("app_lock", pwd).apply()
    }

    @JvmStatic
    fun setAppConfig(initBean: InitBean) {
        prefs().edit().putString("config", gson.toJson(initBean)).apply()
    }

    @JvmStatic
    fun getAppConfig(): InitBean = prefs().getString("config", null)?.let { gson.fromJson(it, InitBean::class.java) } ?: InitBean()

    @JvmStatic
    fun setAppParams(moduleSite: Int) {
        prefs().edit().putInt("module_site", moduleSite).apply()
    }

    @JvmStatic
    fun getAppParams(): AppParams = AppParams(prefs().getInt("module_site", 0))
}
