package com.valretro.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

/** A ScrollView that reports scrolling and reaching its top or bottom. */
class MyScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    interface ScrollListener {
        fun onScrollChange(view: MyScrollView?, x: Int, y: Int, oldX: Int, oldY: Int)
        fun onScrollBottomListener()
        fun onScrollTopListener()
    }

    private var listener: ScrollListener? = null

    /** Measures its child with no height hint, as NestedScrollView does, so a wrap_content list inside lays out every row. */
    override fun measureChildWithMargins(child: View, widthSpec: Int, widthUsed: Int, heightSpec: Int, heightUsed: Int) {
        super.measureChildWithMargins(child, widthSpec, widthUsed, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0)
    }

    fun setOnScrollChangeListener(listener: ScrollListener) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val listener = listener ?: return
        listener.onScrollChange(this, l, t, oldl, oldt)
        if (t == 0) listener.onScrollTopListener()
        val child = getChildAt(0)
        if (child != null && t + height >= child.height) listener.onScrollBottomListener()
    }
}
