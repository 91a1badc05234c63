package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.bean.VideoBean

/**
 * Rows of [VideoBean] with an edit mode ([setMode]) in which rows are ticked (`is_choose`) for deletion; shared by
 * the favourites and the watch history lists.
 */
abstract class EditableVideoAdapter<H : RecyclerView.ViewHolder>(protected var list: MutableList<VideoBean>) :
    RecyclerView.Adapter<H>() {
    protected var editMode = false

    /** Edit mode on or off; leaving it clears the selection. */
    @SuppressLint("NotifyDataSetChanged")
    fun setMode(mode: Boolean) {
        editMode = mode
        for (bean in list) {
            bean.edit_state = mode
            if (!mode) bean.is_choose = false
        }
        notifyDataSetChanged()
    }

    fun choose(position: Int) {
        if (position !in list.indices) return
        list[position].is_choose = !list[position].is_choose
        notifyItemChanged(position)
    }

    /** Selects every row, or clears them all when every row is already selected. */
    @SuppressLint("NotifyDataSetChanged")
    fun chooseAll() {
        val all = list.isNotEmpty() && list.all { it.is_choose }
        for (bean in list) bean.is_choose = !all
        notifyDataSetChanged()
    }

    fun getDeleteList(): MutableList<VideoBean> = list.filterTo(ArrayList()) { it.is_choose }

    @SuppressLint("NotifyDataSetChanged")
    fun setListData(list: MutableList<VideoBean>) {
        this.list = list
        for (bean in list) bean.edit_state = editMode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size
}
