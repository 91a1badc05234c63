/*
 * Lists ranking beans in the order given, taking each rank from the position rather than from the
 * bean, so the caller must pass the list already sorted. A tap passes the position to
 * OnClickIndex.click, and the adapter keeps no state.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.valretro.app.R
import com.valretro.app.bean.RankingBean
import com.valretro.app.inf.OnClickIndex
import com.valretro.app.utils.QUtils

/** Top fans of a book: rank, avatar, name and the coins they gave; a tap reports the row. */
class FansRankingAdapter(
    private val activity: Activity?,
    private val list: MutableList<RankingBean>,
    private val listener: OnClickIndex
) : RecyclerView.Adapter<FansRankingAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val rank: TextView = view.findViewById(R.id.item_tv_rank)
        val icon: ImageView = view.findViewById(R.id.item_iv_icon)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val num: TextView = view.findViewById(R.id.item_tv_num)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_fans_ranking_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val bean = list[position]
        // Ranks count from 1, so position 0 shows "1".
        holder.rank.text = (position + 1).toString()
        // Positions 0 to 2 (ranks 1 to 3) use the theme colour and later ranks use color_99; the
        // colour is set on each bind because holders are recycled.
        holder.rank.setTextColor(
            ContextCompat.getColor(holder.itemView.context, if (position < 3) R.color.theme_color else R.color.color_99)
        )
        QUtils.loadImage(holder.icon, bean.pic, CircleCrop())
        // username is preferred; if it is null or empty, name is used, and if both are missing the
        // text is empty.
        holder.name.text = if (bean.username.isNullOrEmpty()) bean.name ?: "" else bean.username
        holder.num.text = "${bean.num}书币"
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
