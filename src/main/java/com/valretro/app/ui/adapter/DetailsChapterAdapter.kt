/*
 * Renders a video's episodes from a list the adapter reads but never changes, keeping only the
 * playing index that onBindViewHolder compares with each position. setPageIndex stores the index
 * without notifying, so the caller must notify afterwards or old and new cells keep stale styling.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Horizontal episode strip of a video: episode name, the playing one ([setPageIndex]) outlined in the theme
 * colour, a "VIP" tag for pay 1 and "付费" for unbought pay-2 episodes. A tap reports the row.
 */
class DetailsChapterAdapter(
    private val context: Context,
    private val list: MutableList<VideoChapterBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<DetailsChapterAdapter.Holder>() {
    /**
     * Starts at 0, so the first episode looks like it is playing until setPageIndex is called; an
     * index outside the list highlights nothing.
     */
    private var pageIndex = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val tag: TextView = view.findViewById(R.id.item_tv_tag)
    }

    /** Marks the playing episode; the caller notifies. */
    fun setPageIndex(index: Int) {
        pageIndex = index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_details_chapter_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val chapter = list[position]
        val playing = position == pageIndex
        holder.name.text = chapter.name
        holder.name.setTextColor(ContextCompat.getColor(context, if (playing) R.color.theme_color else R.color.color_33))
        holder.itemView.background = if (playing) {
            // Only the playing branch passes a width from QUtils.dip2px(context, 1f) and the theme
            // colour, which draws the outline.
            QUtils.getGradientDrawable(context, 4, R.color.color_fff2, QUtils.dip2px(context, 1f), R.color.theme_color)
        } else {
            QUtils.getGradientDrawable(context, 4, R.color.color_f4)
        }
        // Pay 1 shows VIP whether bought or not; pay 2 with is_buy() 1 gets an empty tag, as does
        // any other pay value.
        val tag = when {
            chapter.pay == 1 -> "VIP"
            chapter.pay == 2 && chapter.is_buy() == 0 -> "付费"
            else -> ""
        }
        // Visibility is set on every bind so a recycled holder doesn't keep another episode's tag.
        holder.tag.visibility = if (tag.isEmpty()) View.GONE else View.VISIBLE
        holder.tag.text = tag
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
