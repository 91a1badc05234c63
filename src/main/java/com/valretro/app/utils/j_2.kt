package com.valretro.app.utils

import android.content.Context

/** Screen metrics of a context. */
class j_2 private constructor(private val context: Context?) {
    /** Screen width in px (0 without a context). */
    fun h(): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

    companion object {
        @JvmStatic
        fun d(context: Context?): j_2 = j_2(context)
    }
}
