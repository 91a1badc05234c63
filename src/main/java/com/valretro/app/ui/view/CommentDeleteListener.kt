package com.valretro.app.ui.view

import com.lxj.xpopup.interfaces.OnSelectListener

/** The "删除" menu of the user's own comment row in CommentPopup: deletes that comment. */
class CommentDeleteListener(private val owner: CommentItemChildClickListener, private val position: Int) : OnSelectListener {
    override fun onSelect(position: Int, text: String) {
        val popup = owner.owner
        val comment = popup.commentDatas?.getOrNull(this.position) ?: return
        popup.commentDel(comment.cid.toString())
    }
}
