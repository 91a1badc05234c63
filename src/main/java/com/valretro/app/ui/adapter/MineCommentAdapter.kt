package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.CommentBean
import com.valretro.app.inf.OnRecyclerViewIndexClick

/**
 * My comments: text, where it was written (video, post or short video), time and likes. A row tap reports
 * index 1, the delete button index 2, each with the row.
 */
class MineCommentAdapter(
    private val activity: Activity,
    private val list: MutableList<CommentBean>,
    private val listener: OnRecyclerViewIndexClick
) : RecyclerView.Adapter<MineCommentAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val content: TextView = view.findViewById(R.id.item_tv_content)
        val target: TextView = view.findViewById(R.id.item_tv_target)
        val time: TextView = view.findViewById(R.id.item_tv_time)
        val like: TextView = view.findViewById(R.id.item_tv_like_num)
        val delete: TextView = view.findViewById(R.id.item_tv_del)
    }

    /** Removes row [index] (after the server deleted it); the list is shared with the caller. */
    @SuppressLint("NotifyDataSetChanged")
    fun delOneComment(index: Int) {
        if (index !in list.indices) return
        list.removeAt(index)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_mine_comment_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val comment = list[position]
        holder.content.text = comment.replyContent
        holder.target.text = when {
            comment.vid > 0 -> "评论了视频"
            comment.bid > 0 -> "评论了帖子"
            comment.did > 0 -> "评论了短视频"
            else -> "评论"
        }
        holder.time.text = comment.time
        holder.like.text = "${comment.zanNUm}赞"
        holder.itemView.setOnClickListener { listener.click(1, position) }
        holder.delete.setOnClickListener { listener.click(2, position) }
    }

    override fun getItemCount(): Int = list.size
}
