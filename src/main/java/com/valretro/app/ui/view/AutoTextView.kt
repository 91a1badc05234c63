/*
 * fullText keeps the untruncated text while the shown text may be cut. fit recomputes the cut
 * whenever the text, the reserved width or the view width changes, laying the full text out with a
 * StaticLayout at the current width and ellipsizing only the last allowed line.
 */
package com.valretro.app.ui.view

import android.content.Context
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView for collapsible descriptions: [setAutoText] shows the text so that, when it runs past
 * maxLines, the last shown line ends with "…" and leaves [setEmptyWidth] px free for a "more" icon.
 */
class AutoTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyle) {
    private var emptyWidth = 0
    private var fullText: String? = null

    fun setEmptyWidth(px: Int) {
        emptyWidth = px
        fit()
    }

    fun setAutoText(text: String?) {
        fullText = text ?: ""
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so that fit runs after layout, when width reflects the new size.
        if (w != oldw) post { fit() }
    }

    private fun fit() {
        val full = fullText ?: return
        val width = width - paddingLeft - paddingRight
        val max = maxLines
        // With no width yet or no line limit there is nothing to fit, so the whole text is shown.
        if (width <= 0 || max <= 0 || max == Int.MAX_VALUE) {
            if (text.toString() != full) text = full
            return
        }
        val layout = StaticLayout.Builder.obtain(full, 0, full.length, paint, width)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .build()
        // The text fits when it needs fewer lines than maxLines, or exactly maxLines with room
        // left on the last line for emptyWidth.
        val fits = layout.lineCount < max || (layout.lineCount == max && layout.getLineWidth(max - 1) <= width - emptyWidth)
        val shown = if (fits) full else {
            val start = layout.getLineStart(max - 1)
            // Everything from the last allowed line on is joined into one line and ellipsized to
            // width minus emptyWidth: a width of 600 with emptyWidth 60 leaves 540 px.
            val last = full.substring(start).replace('\n', ' ')
            full.substring(0, start) + TextUtils.ellipsize(last, paint, (width - emptyWidth).coerceAtLeast(0).toFloat(), TextUtils.TruncateAt.END)
        }
        if (text.toString() != shown) text = shown
    }
}
