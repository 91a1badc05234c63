package com.valretro.app.ui.base

import android.app.Application
import android.graphics.Typeface
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.net.RClient
import java.io.InputStream

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Pictures load through the app's one HTTP client, so the server setting applies to them too.
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(RClient.client))
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
    }

    /** The typeface of scores: the bold system face. */
    fun getScoreTypeFace(): Typeface = Typeface.DEFAULT_BOLD

    companion object {
        private var instance: MyApplication? = null

        @JvmStatic
        fun getInstance(): MyApplication = instance!!
    }
}
