package com.valretro.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.MessageIndexBean

/**
 * Comment notifications: what kind of content got a comment (`sid` 1 video, 2 short video, 3 post) with a
 * "view" area `v_name` and a delete button `btn_del`, the two child ids the screen handles.
 */
class MessageAdapter : BaseQuickAdapter<MessageIndexBean, BaseViewHolder>(R.layout.item_message_adapter) {
    init {
        addChildClickViewIds(R.id.btn_del, R.id.v_name)
    }

    override fun convert(holder: BaseViewHolder, item: MessageIndexBean) {
        val kind = when (item.sid) {
            1 -> "视频"
            2 -> "短视频"
            3 -> "帖子"
            else -> "内容"
        }
        holder.setText(R.id.item_tv_title, item.title ?: "你评论的${kind}有新动态")
        val about = item.data?.name?.takeIf { it.isNotEmpty() }?.let { "《$it》" }
        holder.setText(R.id.item_tv_text, listOfNotNull(item.text, about, item.addtime).joinToString("  ").ifEmpty { "点击查看" })
    }
}
