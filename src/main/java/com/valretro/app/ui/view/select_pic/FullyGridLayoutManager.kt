package com.valretro.app.ui.view.select_pic

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** A GridLayoutManager for a picture grid inside a scrolling page: it does not scroll itself. */
class FullyGridLayoutManager(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
    GridLayoutManager(context, spanCount, orientation, reverseLayout) {
    override fun canScrollVertically(): Boolean = false

    override fun canScrollHorizontally(): Boolean = false
}
