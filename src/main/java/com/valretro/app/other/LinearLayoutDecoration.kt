package com.valretro.app.other

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Space of [space] px between rows (in a grid, the first row is its whole first line of cells); with [includeEdge] also before the first row. */
class LinearLayoutDecoration(private val space: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val grid = parent.layoutManager as? GridLayoutManager
        val row = if (grid == null || position < 0) position else grid.spanSizeLookup.getSpanGroupIndex(position, grid.spanCount)
        if (row > 0 || includeEdge) outRect.top = space
    }
}
