package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.utils.QUtils

/**
 * The videos of a topic under a header row, so the video of list index i sits at adapter position i + 1
 * (the caller redraws a row with notifyItemChanged(i + 1)). Each row shows poster, name, state, text and a
 * favourite button following `fav`. A row tap reports index 1, the favourite button index 2, each with the
 * list index.
 */
class SpecialDetailsAdapter(
    private val activity: Activity,
    private val list: MutableList<VideoBean>,
    private val listener: OnRecyclerViewIndexClick
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view)

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val state: TextView = view.findViewById(R.id.item_tv_state)
        val text: TextView = view.findViewById(R.id.item_tv_text)
        val collect: TextView = view.findViewById(R.id.item_tv_collect)
    }

    override fun getItemViewType(position: Int): Int = if (position == 0) HEADER else ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        return if (viewType == HEADER) HeaderHolder(inflater.inflate(R.layout.item_special_details_adapter_header, parent, false))
        else Holder(inflater.inflate(R.layout.item_special_details_adapter, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is Holder) return
        val index = position - 1
        val video = list[index]
        QUtils.loadImage(holder.image, video.pic)
        holder.name.text = video.name
        holder.state.text = video.state
        holder.text.text = video.text
        val fav = video.fav == 1
        holder.collect.text = if (fav) "已收藏" else "收藏"
        holder.collect.setTextColor(ContextCompat.getColor(activity, if (fav) R.color.color_99 else R.color.theme_color))
        holder.itemView.setOnClickListener { listener.click(1, index) }
        holder.collect.setOnClickListener { listener.click(2, index) }
    }

    override fun getItemCount(): Int = list.size + 1

    private companion object {
        const val HEADER = 0
        const val ROW = 1
    }
}
