/*
 * Shows replies under a comment. The like and more views are registered as child click ids, so
 * taps on them go to whatever item-child click listener the owner sets. Each bind draws the like
 * icon and count from is_zan and zanNUm.
 */
package com.valretro.app.ui.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.CommentBean
import com.valretro.app.utils.QUtils

/** Replies under a comment: avatar, name, VIP badge, time, text, like icon (`iv_like`) and count, more button (`btn_more`). */
class CommentReplyForDetailAdapter :
    BaseQuickAdapter<CommentBean, BaseViewHolder>(R.layout.item_comment_reply_for_detail_adapter) {

    init {
        // Only these two child views report child clicks; a tap on the rest of the row does
        // nothing unless an item click listener is set.
        addChildClickViewIds(R.id.iv_like, R.id.btn_more)
    }

    override fun convert(holder: BaseViewHolder, item: CommentBean) {
        QUtils.loadImage(holder.getView<ImageView>(R.id.item_iv_icon), item.pic, CircleCrop())
        holder.setText(R.id.item_tv_name, item.username ?: "")
        // The VIP badge is hidden for vip 0 or below and shown for any positive level.
        holder.setGone(R.id.item_iv_vip, item.vip <= 0)
        holder.setText(R.id.item_tv_time, item.time ?: "")
        holder.setText(R.id.item_tv_content, item.replyContent ?: "")
        // The like icon is set as the view's background; is_zan 1 shows the liked image, and any
        // other value shows the plain one.
        holder.getView<View>(R.id.iv_like).setBackgroundResource(
            if (item.is_zan == 1) R.mipmap.icon_comment_like1 else R.mipmap.icon_comment_like
        )
        holder.setText(R.id.item_tv_like_num, item.zanNUm.toString())
    }
}
