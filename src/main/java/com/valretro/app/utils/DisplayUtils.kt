package com.valretro.app.utils

import android.content.Context

/** Screen metrics of a context. */
class DisplayUtils private constructor(private val context: Context?) {
    /** Screen width in px (0 without a context). */
    fun getScreenWidth(): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

    companion object {
        @JvmStatic
        fun of(context: Context?): DisplayUtils = DisplayUtils(context)
    }
}
