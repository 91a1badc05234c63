package com.valretro.app.other

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Space of [space] px between rows; with [includeEdge] also before the first row. */
class LinearLayoutDecoration(private val space: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position > 0 || includeEdge) outRect.top = space
    }
}
