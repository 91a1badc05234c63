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
import com.valretro.app.bean.CommentBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.utils.QUtils

/**
 * Comment rows: avatar, name, VIP badge, time, text, like count and icon, reply count. Taps report
 * `click(index, row)`: 1 open (row, text, reply count), 2 like, 3 more menu. [style] 0 is the compact
 * book-page list (no menu, no reply count), 1 the full list, 2 the replies of a comment (no reply count).
 */
class CommentAdapter @JvmOverloads constructor(
    private val activity: Activity?,
    private val list: MutableList<CommentBean>,
    private val listener: OnRecyclerViewIndexClick,
    private val style: Int = 0
) : RecyclerView.Adapter<CommentAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.item_iv_icon)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val vip: ImageView = view.findViewById(R.id.item_iv_vip)
        val time: TextView = view.findViewById(R.id.item_tv_time)
        val content: TextView = view.findViewById(R.id.item_tv_content)
        val like: TextView = view.findViewById(R.id.item_tv_like)
        val reply: TextView = view.findViewById(R.id.item_tv_reply)
        val more: ImageView = view.findViewById(R.id.item_iv_more)
    }

    /** Removes the row of a deleted comment. */
    @SuppressLint("NotifyDataSetChanged")
    fun delOneComment(index: Int) {
        if (index !in list.indices) return
        list.removeAt(index)
        notifyDataSetChanged()
    }

    /** Flips the like of a row; [wasLiked] is its state before the tap (true: the like was taken back). */
    @SuppressLint("NotifyDataSetChanged")
    fun updateOneLike(index: Int, wasLiked: Boolean) {
        if (index !in list.indices) return
        val bean = list[index]
        bean.is_zan = if (wasLiked) 0 else 1
        bean.zanNUm = if (wasLiked) maxOf(0, bean.zanNUm - 1) else bean.zanNUm + 1
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_comment_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val bean = list[position]
        QUtils.loadImage(holder.icon, bean.pic, CircleCrop())
        holder.name.text = bean.username ?: ""
        holder.vip.visibility = if (bean.vip > 0) View.VISIBLE else View.GONE
        holder.time.text = bean.time ?: ""
        holder.content.text = bean.replyContent ?: ""
        holder.like.text = bean.zanNUm.toString()
        holder.like.setCompoundDrawablesWithIntrinsicBounds(
            if (bean.is_zan == 1) R.mipmap.icon_comment_select else R.mipmap.icon_comment_unselect, 0, 0, 0
        )
        holder.reply.visibility = if (style == 1) View.VISIBLE else View.GONE
        holder.reply.text = "${bean.reply_num}回复"
        holder.more.visibility = if (style == 0) View.GONE else View.VISIBLE
        val open = View.OnClickListener { listener.click(1, position) }
        holder.itemView.setOnClickListener(open)
        holder.content.setOnClickListener(open)
        holder.reply.setOnClickListener(open)
        holder.like.setOnClickListener { listener.click(2, position) }
        holder.more.setOnClickListener { listener.click(3, position) }
    }

    override fun getItemCount(): Int = list.size
}
