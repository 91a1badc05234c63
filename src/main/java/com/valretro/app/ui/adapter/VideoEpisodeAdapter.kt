/*
 * Binds episodes into grid cells for a picker whose playing episode is fixed at construction.
 * Nothing here changes index, so moving the highlight needs a new adapter. Each bind sets the name
 * colour, the tag's visibility and text, and a listener that reports the position.
 */
package com.valretro.app.ui.adapter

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
 * Episode grid of the player's episode picker: the name, episode [index] (the one playing) highlighted, and a
 * VIP or price tag. A tap reports the row.
 */
class VideoEpisodeAdapter(
    private val context: Context,
    private val list: MutableList<VideoChapterBean>,
    private val index: Int,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<VideoEpisodeAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val pay: TextView = view.findViewById(R.id.item_tv_pay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_video_episode_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val chapter = list[position]
        // A single comparison drives the colour; an index outside the list leaves every cell
        // white.
        val current = position == index
        holder.name.text = chapter.name
        holder.name.setTextColor(ContextCompat.getColor(context, if (current) R.color.theme_color else R.color.white))
        // The tag shows for pay 1, and for pay 2 only while is_buy() is 0. For example, pay 2 with
        // is_buy() 1 hides it, and so does pay 0.
        holder.pay.visibility = if (chapter.pay == 1 || (chapter.pay == 2 && chapter.is_buy() == 0)) View.VISIBLE else View.GONE
        // The text is set even when the tag is hidden; any pay other than 1 gets the coin price,
        // so it only matters for unbought pay 2 episodes.
        holder.pay.text = if (chapter.pay == 1) "VIP" else "${chapter.cion}金币"
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
