/*
 * Shows actor entries as cells with a picture and a name, and forwards taps by position to the
 * listener. It has no state of its own; it reads the caller's list on every bind.
 */
package com.valretro.app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.valretro.app.R
import com.valretro.app.bean.StarListBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** The actors of a video in a horizontal strip: round picture and name; a tap reports the row. */
class VideoInfoStarAdapter(
    private val context: Context,
    private val list: MutableList<StarListBean.Module>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<VideoInfoStarAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_video_info_star_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val star = list[position]
        // The Glide CircleCrop transformation is passed to QUtils.loadImage so the picture is
        // drawn round.
        QUtils.loadImage(holder.image, star.pic, CircleCrop())
        holder.name.text = star.name
        // The position is captured at bind time, so the caller must notify after editing the list
        // or taps will report stale rows.
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
