package com.valretro.app.ui.view

/** Sends the text of the reply popup opened on a comment row of CommentPopup as a reply to that comment. */
class CommentReplyListener(private val owner: CommentItemChildClickListener, private val position: Int) :
    CommentRepayPopup.OnClickListener {
    override fun clickConfirm(content: String) {
        val popup = owner.owner
        val comment = popup.commentDatas?.getOrNull(position) ?: return
        popup.AddComment(content, comment.cid.toString())
    }
}
