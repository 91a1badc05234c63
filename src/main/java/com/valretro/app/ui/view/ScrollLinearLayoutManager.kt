package com.valretro.app.ui.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** A vertical LinearLayoutManager whose scrolling can be switched off (for lists inside a scrolling page). */
class ScrollLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    private var scrollEnable = true

    fun setScrollEnable(enable: Boolean) {
        scrollEnable = enable
    }

    override fun canScrollVertically(): Boolean = scrollEnable && super.canScrollVertically()
}
