/*
 * Scrolls the non-empty strings of setLists from right to left, redrawing every animation frame.
 * Each onDraw advances offset by the time since the previous frame times speed, and lays the items
 * out left to right from width - offset. It draws only the items that overlap the view. Once
 * offset passes all items, their gaps and the view width, the last item has left and the row
 * re-enters from the right. lastFrame 0 marks "no previous frame", so the first frame after
 * setLists, a detach or a visibility change does not jump.
 */
package com.valretro.app.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * The gift message strip: the messages of [setLists] run from right to left on one line, each on a
 * dimmed pill, one after another, and start again once the last has left.
 */
class tankImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {
    private val density = context.resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, context.resources.displayMetrics)
    }
    private val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0x66, 0, 0, 0) }
    private val padX = 10 * density
    private val gap = 40 * density
    /**
     * 60 dp per second in px per millisecond; density 3 gives 0.18.
     */
    private val speed = 60 * density / 1000f
    private val pill = RectF()

    private var items: List<String> = emptyList()
    private var offset = 0f
    private var lastFrame = 0L

    fun setLists(list: MutableList<String>?) {
        items = list?.filter { it.isNotEmpty() } ?: emptyList()
        offset = 0f
        lastFrame = 0L
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is one line of text plus 8 dp and the padding. resolveSize keeps to an exact or
        // at-most parent spec.
        val wanted = (textPaint.fontSpacing + 8 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning before postInvalidateOnAnimation stops the frame loop until setLists or a
        // visibility change redraws.
        if (items.isEmpty() || width == 0) return
        val now = SystemClock.uptimeMillis()
        // For example, a 16 ms frame at 0.18 px/ms moves the row 2.88 px.
        if (lastFrame != 0L) offset += (now - lastFrame) * speed
        lastFrame = now
        val widths = items.map { textPaint.measureText(it) + 2 * padX }
        // Each item counts with one trailing gap. Widths 100 and 150 with a 120 px gap give 490.
        val total = widths.sum() + gap * items.size
        // With that total and width 1080, the row restarts after 1570 px.
        if (offset > total + width) offset = 0f
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val baseline = (top + bottom) / 2 - (textPaint.descent() + textPaint.ascent()) / 2
        var x = width - offset
        items.forEachIndexed { i, text ->
            if (x < width && x + widths[i] > 0) {
                pill.set(x, top, x + widths[i], bottom)
                // A radius of half the height gives fully rounded ends.
                canvas.drawRoundRect(pill, pill.height() / 2, pill.height() / 2, pillPaint)
                canvas.drawText(text, x + padX, baseline, textPaint)
            }
            x += widths[i] + gap
        }
        // The next frame is requested only while visible and attached, so a hidden strip costs
        // nothing.
        if (visibility == VISIBLE && isAttachedToWindow) postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lastFrame = 0L
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        lastFrame = 0L
        if (visibility == VISIBLE) invalidate()
    }
}
