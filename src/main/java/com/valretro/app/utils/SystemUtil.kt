package com.valretro.app.utils

import android.os.Build

/** Facts about the device, sent with feedback. */
object SystemUtil {
    /** The device model, e.g. "Pixel 6". */
    @JvmStatic
    fun getSystemModel(): String? = Build.MODEL
}
