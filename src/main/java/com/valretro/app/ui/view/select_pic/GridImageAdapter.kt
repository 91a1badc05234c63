/*
 * Shows the picked LocalMedia as a grid, followed by an add cell until selectMax are picked. The
 * add cell always sits at position data.size, so both view type and item count follow from
 * data.size alone. A cell's delete button removes from data directly and refreshes the whole grid.
 * Taps on pictures and on the add cell only reach the listener, which gets the index into data.
 */
package com.valretro.app.ui.view.select_pic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.luck.picture.lib.entity.LocalMedia
import com.valretro.app.R

/**
 * The picked pictures of a new post, with a trailing "add" cell while fewer than [selectMax] are
 * picked. A cell's × removes its picture; a tap on a picture or on "add" goes to the listener.
 * [data] is the list given (when it is an ArrayList), so the caller's changes show after a notify.
 */
class GridImageAdapter(context: Context?, list: MutableList<LocalMedia>) : RecyclerView.Adapter<GridImageAdapter.Holder>() {
    interface OnItemClickListener {
        fun openPicture()
        fun onItemClick(v: View?, position: Int)
    }

    var selectMax = 9
    /**
     * An ArrayList is used itself, so deletions here change the caller's list. Any other list is
     * copied, and the caller then sees no deletions.
     */
    val data: ArrayList<LocalMedia> = list as? ArrayList<LocalMedia> ?: ArrayList(list)
    /**
     * With a null context, views are inflated from the parent's context instead.
     */
    private val inflater = context?.let { LayoutInflater.from(it) }
    private var listener: OnItemClickListener? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.grid_image)
        val delete: View = view.findViewById(R.id.grid_image_del)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    private fun isAddCell(position: Int) = position == data.size

    /**
     * For example, 3 picked with max 9 give 4 cells; 9 picked give 9 cells and no add cell.
     */
    override fun getItemCount(): Int = if (data.size < selectMax) data.size + 1 else data.size

    override fun getItemViewType(position: Int): Int = if (isAddCell(position)) ADD else PICTURE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder((inflater ?: LayoutInflater.from(parent.context)).inflate(R.layout.view_grid_image, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (getItemViewType(position) == ADD) {
            holder.delete.visibility = View.GONE
            // The add icon is centred rather than cropped; the picture cells set their own scale
            // type, since holders are reused across both types.
            holder.image.scaleType = ImageView.ScaleType.CENTER
            holder.image.setImageResource(R.mipmap.icon_feedback_add)
            holder.itemView.setOnClickListener { listener?.openPicture() }
            return
        }
        val media = data[position]
        holder.delete.visibility = View.VISIBLE
        holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
        // Prefers availablePath and falls back to path when it is null.
        Glide.with(holder.image).load(media.availablePath ?: media.path).centerCrop().into(holder.image)
        holder.delete.setOnClickListener {
            // The position is read at click time, because earlier deletions shift positions after
            // binding. NO_POSITION (-1) fails the range check.
            val index = holder.bindingAdapterPosition
            if (index in data.indices) {
                data.removeAt(index)
                // A full refresh also brings back the add cell once the count drops below
                // selectMax.
                notifyDataSetChanged()
            }
        }
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index in data.indices) listener?.onItemClick(it, index)
        }
    }

    private companion object {
        const val PICTURE = 1
        const val ADD = 2
    }
}
