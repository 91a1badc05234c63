/*
 * Fills each notification row with a title and a joined text line; delete taps reach the screen
 * through the base adapter's child click listener, not through code here.
 */
package com.valretro.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.MessageIndexBean

/** System notifications with a delete button `btn_del` (the child id the screen handles). */
class MessageSysAdapter : BaseQuickAdapter<MessageIndexBean, BaseViewHolder>(R.layout.item_message_sys_adapter) {
    init {
        addChildClickViewIds(R.id.btn_del)
    }

    override fun convert(holder: BaseViewHolder, item: MessageIndexBean) {
        holder.setText(R.id.item_tv_title, item.title ?: "系统通知")
        // Null parts drop out, so a missing addtime leaves only the text, with no trailing spaces.
        holder.setText(R.id.item_tv_text, listOfNotNull(item.text, item.addtime).joinToString("  "))
    }
}
