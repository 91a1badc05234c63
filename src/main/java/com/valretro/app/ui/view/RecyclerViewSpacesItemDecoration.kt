/*
 * Gives every item the same four offsets, read from the map by the key constants below.
 */
package com.valretro.app.ui.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spacing in px around every item, from the keys top_decoration, bottom_decoration, left_decoration and right_decoration. */
class RecyclerViewSpacesItemDecoration(private val spaces: HashMap<String, Int>) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A missing key gives 0. The same offsets apply to first and last items too, so edge items
        // also get outer space.
        outRect.top = spaces[TOP] ?: 0
        outRect.bottom = spaces[BOTTOM] ?: 0
        outRect.left = spaces[LEFT] ?: 0
        outRect.right = spaces[RIGHT] ?: 0
    }

    /**
     * Callers must use these exact keys when filling the map; any other key is ignored.
     */
    companion object {
        const val TOP = "top_decoration"
        const val BOTTOM = "bottom_decoration"
        const val LEFT = "left_decoration"
        const val RIGHT = "right_decoration"
    }
}
