package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.valretro.app.R
import com.valretro.app.bean.RankingBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Gift leaderboard rows: rank, avatar, name and amount. [type] 0 is the fans board (ranks from 1, coins);
 * 1 monthly tickets and 2 coin tips list the places after the podium (ranks from 4). A tap reports the row
 * when a listener is given.
 */
class GiveBookRankingAdapter @JvmOverloads constructor(
    private val activity: Activity,
    private val list: MutableList<RankingBean>,
    private val listener: OnRecyclerViewClickListener? = null,
    private val type: Int = 0
) : RecyclerView.Adapter<GiveBookRankingAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val rank: TextView = view.findViewById(R.id.item_tv_rank)
        val icon: ImageView = view.findViewById(R.id.item_iv_icon)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val num: TextView = view.findViewById(R.id.item_tv_num)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_give_book_ranking_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val bean = list[position]
        holder.rank.text = (position + if (type == 0) 1 else 4).toString()
        QUtils.loadImage(holder.icon, bean.pic, CircleCrop())
        holder.name.text = if (bean.name.isNullOrEmpty()) bean.username ?: "" else bean.name
        holder.num.text = if (type == 1) "${bean.num}票" else "${bean.num}书币"
        holder.itemView.setOnClickListener { listener?.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
