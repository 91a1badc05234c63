/*
 * Binds recommended videos into rows: a poster loaded through QUtils.loadImage, the name, a
 * subtitle built from optional fields and a text line with a fallback. Taps go to the listener
 * with the row position. It keeps no state beyond the caller's list.
 */
package com.valretro.app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** "You may like" rows: poster, name, state and score; a tap reports the row (the caller skips vid 0). */
class VideoLikeAdapter(
    private val context: Context,
    private val list: MutableList<VideoBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<VideoLikeAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val state: TextView = view.findViewById(R.id.item_tv_state)
        val text: TextView = view.findViewById(R.id.item_tv_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_video_like_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = list[position]
        QUtils.loadImage(holder.image, video.pic)
        holder.name.text = video.name
        // Nulls are dropped first, then empty strings, before joining with a middle dot. For
        // example, score 8.5, state "完结" and year "" give "8.5分 · 完结". If all three are missing
        // the line is empty.
        holder.state.text = listOfNotNull(video.score?.let { "${it}分" }, video.state, video.year)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        // Only a null text falls back to the tags joined by spaces; an empty but non-null text is
        // shown as it is, which blanks the line.
        holder.text.text = video.text ?: video.tags.joinToString(" ")
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
