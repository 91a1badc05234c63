/*
 * Lays out radio buttons in wrapping rows by reusing the static measure and layout helpers of
 * FlowTagLiveList. It uses the same 10 dp gap.
 */
package com.valretro.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioGroup

/** A RadioGroup whose buttons wrap into rows instead of one line. */
class FlowRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {
    /**
     * The gap is rounded to the nearest pixel, so density 2.75 gives 28 px.
     */
    private val gap = (10 * context.resources.displayMetrics.density + 0.5f).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = FlowTagLiveList.measureFlow(this, widthMeasureSpec, gap)
        setMeasuredDimension(size[0], resolveSize(size[1], heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // This replaces RadioGroup's single-line layout entirely.
        FlowTagLiveList.layoutFlow(this, r - l, gap)
    }
}
