/*
 * A single-line text that scrolls endlessly even when it does not hold focus.
 */
package com.valretro.app.ui.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A one-line text that scrolls by itself. */
class MarqueeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        // A limit of -1 makes the marquee repeat forever.
        marqueeRepeatLimit = -1
    }

    /**
     * The marquee only runs on focused views, so always reporting focus keeps it moving.
     */
    override fun isFocused(): Boolean = true
}
