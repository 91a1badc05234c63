/*
 * Reads the status-bar height and the screen width once, when init runs; both stay 0 before that.
 */
package com.valretro.app.utils

import android.app.Activity

/** Status-bar height and screen width, read once from the first screen. */
object ScreenUtils {
    @JvmField
    var stateHeight = 0

    @JvmField
    var dmWidth = 0

    @JvmStatic
    fun getStateHeight(): Int = stateHeight

    @JvmStatic
    fun getDmWidth(): Int = dmWidth

    @JvmStatic
    fun init(activity: Activity) {
        val res = activity.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        // If the platform has no such dimen, the height stays 0.
        if (id > 0) stateHeight = res.getDimensionPixelSize(id)
        dmWidth = res.displayMetrics.widthPixels
    }
}
