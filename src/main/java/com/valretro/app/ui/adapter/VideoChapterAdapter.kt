/*
 * Lists episodes and tracks one selected position in mIndex. setMIndex moves the highlight by
 * redrawing every row. Each bind derives the name colour from that position, and the visibility
 * and text of the pay tag from the chapter's pay fields.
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

/**
 * Episode grid of the chapter sheet: the name, the current episode ([setMIndex]) highlighted, and a tag for
 * VIP (`pay` 1) or unbought paid (`pay` 2) episodes. A tap reports the row.
 */
class VideoChapterAdapter(
    private val context: Context,
    private val list: MutableList<VideoChapterBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<VideoChapterAdapter.Holder>() {
    /**
     * Starts at 0, so the first episode is highlighted until setMIndex is called; an index outside
     * the list highlights no row.
     */
    private var mIndex = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val pay: TextView = view.findViewById(R.id.item_tv_pay)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setMIndex(index: Int) {
        mIndex = index
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_video_chapter_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val chapter = list[position]
        val current = position == mIndex
        holder.name.text = chapter.name
        holder.name.setTextColor(ContextCompat.getColor(context, if (current) R.color.theme_color else R.color.color_33))
        // pay 1 always shows the tag, pay 2 shows it only while is_buy() returns 0, and any other
        // pay value hides it.
        holder.pay.visibility = if (chapter.pay == 1 || (chapter.pay == 2 && chapter.is_buy() == 0)) View.VISIBLE else View.GONE
        // A pay-2 chapter with cion 30 gets the label "30金币". The text is set even when the tag is
        // hidden.
        holder.pay.text = if (chapter.pay == 1) "VIP" else "${chapter.cion}金币"
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
