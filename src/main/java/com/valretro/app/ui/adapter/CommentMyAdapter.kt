package com.valretro.app.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.CommentBean
import com.valretro.app.utils.QUtils

/**
 * The user's own comments: avatar, name, time, text, the kind of content it is on (`v_name`: video,
 * post or short video), reply count and a more button. Child views are the caller's click ids; a tap on
 * the rest of the row goes to [listener].
 */
class CommentMyAdapter(private val listener: ItemClickListener) :
    BaseQuickAdapter<CommentBean, BaseViewHolder>(R.layout.item_comment_my_adapter) {

    init {
        addChildClickViewIds(R.id.btn_all_reply, R.id.v_name, R.id.btn_more, R.id.tv_content, R.id.iv_icon, R.id.tv_name)
        setOnItemClickListener { _, _, position -> listener.click(position) }
    }

    override fun convert(holder: BaseViewHolder, item: CommentBean) {
        QUtils.loadImage(holder.getView<ImageView>(R.id.iv_icon), item.pic, CircleCrop())
        holder.setText(R.id.tv_name, item.username ?: "")
        holder.setText(R.id.item_tv_time, item.time ?: "")
        holder.setText(R.id.tv_content, item.replyContent ?: "")
        val target = when {
            item.vid > 0 -> "视频"
            item.bid > 0 -> "帖子"
            item.did > 0 -> "短视频"
            else -> ""
        }
        holder.setGone(R.id.v_name, target.isEmpty())
        holder.setText(R.id.v_name, "评论于$target >")
        holder.setText(R.id.btn_all_reply, "${item.reply_num}条回复")
    }
}
