/*
 * Binds a list held by reference into grid cells; each bind picks the name colour by comparing the
 * position with mIndex and shows or hides two tags from the episode's flags. The caller moves the
 * highlight through setMIndex and learns of taps through listener.click with the cell's position.
 * Edits to the list show only after the caller notifies the adapter.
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
 * Episode grid of the download sheet: the name, the current episode ([setMIndex]) highlighted, a VIP tag,
 * and "已缓存" on episodes already in the download list (`download_state` 1). A tap reports the row.
 */
class VideoDetailsDownloadAdapter(
    private val context: Context,
    private val list: MutableList<VideoChapterBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<VideoDetailsDownloadAdapter.Holder>() {
    /**
     * Starts at 0, so the first episode is highlighted until setMIndex is called; an index outside
     * the list highlights no cell.
     */
    private var mIndex = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val pay: TextView = view.findViewById(R.id.item_tv_pay)
        val state: TextView = view.findViewById(R.id.item_tv_state)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setMIndex(index: Int) {
        mIndex = index
        // Every cell is rebound because the previously highlighted position is not kept, so the
        // old cell could not be refreshed on its own.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_video_details_download_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val chapter = list[position]
        holder.name.text = chapter.name
        holder.name.setTextColor(
            ContextCompat.getColor(context, if (position == mIndex) R.color.theme_color else R.color.color_33)
        )
        // Only pay 1 shows the tag here; any other pay value, including 2, hides it.
        holder.pay.visibility = if (chapter.pay == 1) View.VISIBLE else View.GONE
        holder.state.visibility = if (chapter.download_state == 1) View.VISIBLE else View.GONE
        // The listener gets the position captured at bind time, which stays right only while the
        // caller notifies after changing the list.
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
