package com.valretro.app.ui.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.CommentBean
import com.valretro.app.utils.QUtils

/**
 * Comments of a post or of the comment sheet: avatar, name, VIP badge, time, text, like icon and count,
 * "查看全部N条回复" and a reply button. The child views are the click ids the callers handle; a tap on the
 * rest of the row goes to [listener].
 */
class CommentAdapter1(private val listener: ItemClickListener) :
    BaseQuickAdapter<CommentBean, BaseViewHolder>(R.layout.item_comment_adapter1) {

    init {
        addChildClickViewIds(
            R.id.iv_icon, R.id.tv_name, R.id.iv_like, R.id.btn_more,
            R.id.v_content, R.id.tv_content, R.id.btn_all_reply, R.id.btn_send_comment
        )
        setOnItemClickListener { _, _, position -> listener.click(position) }
    }

    /** Redraws one row; a null [data] (the caller's list is gone) just rebinds what the row holds. */
    fun setData(index: Int, data: CommentBean?) {
        if (data != null) super.setData(index, data) else notifyItemChanged(index + headerLayoutCount)
    }

    override fun convert(holder: BaseViewHolder, item: CommentBean) {
        QUtils.loadImage(holder.getView<ImageView>(R.id.iv_icon), item.pic, CircleCrop())
        holder.setText(R.id.tv_name, item.username ?: "")
        holder.setGone(R.id.item_iv_vip, item.vip <= 0)
        holder.setText(R.id.item_tv_time, item.time ?: "")
        holder.setText(R.id.tv_content, item.replyContent ?: "")
        holder.getView<View>(R.id.iv_like).setBackgroundResource(
            if (item.is_zan == 1) R.mipmap.icon_comment_like1 else R.mipmap.icon_comment_like
        )
        holder.setText(R.id.item_tv_like_num, item.zanNUm.toString())
        holder.setGone(R.id.btn_all_reply, item.reply_num <= 0)
        holder.setText(R.id.btn_all_reply, "查看全部${item.reply_num}条回复")
    }
}
