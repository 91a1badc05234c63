package com.valretro.app.utils

import android.app.Activity
import android.content.Context
import android.view.View

/** Screen size in pixels and hiding the navigation bar. */
class ScreenSizeUtils private constructor(private val context: Context) {
    fun getScreenWidth(): Int = context.resources.displayMetrics.widthPixels

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ScreenSizeUtils = ScreenSizeUtils(context.applicationContext ?: context)

        /** Hides the navigation bar until the user swipes it back (immersive sticky). */
        @JvmStatic
        fun hideNavigation(activity: Activity?) {
            val decor = activity?.window?.decorView ?: return
            @Suppress("DEPRECATION")
            decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }
}
