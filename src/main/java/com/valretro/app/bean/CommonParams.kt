package com.valretro.app.bean

import com.valretro.app.utils.QUtils

/** Common form fields sent with the raw multipart uploads: the user's token and the time. */
open class CommonParams {
    fun params(): MutableMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        map["token"] = QUtils.user.token ?: ""
        map["time"] = System.currentTimeMillis() / 1000
        return map
    }
}
