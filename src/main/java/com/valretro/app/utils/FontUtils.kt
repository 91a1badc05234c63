package com.valretro.app.utils

import android.graphics.Paint
import android.widget.TextView

object FontUtils {
    /** Fake-bold text whose stroke is [width]; 0 makes it plain again. */
    @JvmStatic
    @JvmOverloads
    fun setTextBold(textView: TextView, width: Float = 1f) {
        textView.paint.style = if (width > 0) Paint.Style.FILL_AND_STROKE else Paint.Style.FILL
        textView.paint.strokeWidth = width
        textView.invalidate()
    }
}
