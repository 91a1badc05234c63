package com.valretro.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** A ScrollView that reports scrolling and reaching its top or bottom. */
class MyScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    interface ScrollListener {
        fun onScrollChange(view: MyScrollView?, x: Int, y: Int, oldX: Int, oldY: Int)
        fun onScrollBottomListener()
        fun onScrollTopListener()
    }

    private var listener: ScrollListener? = null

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
