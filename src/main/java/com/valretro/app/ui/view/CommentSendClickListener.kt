/*
 * Handles a tap on the comment bar. A user who is not logged in is sent to the login screen and
 * nothing else happens. Otherwise a reply popup is built and kept on the owner, then shown with
 * the keyboard open. Its confirm posts the text with an empty parent id.
 */
package com.valretro.app.ui.view

import android.content.Intent
import android.view.View
import com.lxj.xpopup.XPopup
import com.valretro.app.ui.activity.LoginActivity
import com.valretro.app.utils.QUtils

/** The "write a comment" bar of CommentPopup: opens the input popup (login first) and posts a top-level comment. */
class CommentSendClickListener(private val owner: CommentPopup) : View.OnClickListener {
    override fun onClick(v: View?) {
        val context = owner.context
        // Checking login first means the input popup never opens for a logged-out user.
        if (!QUtils.user.isLogin) {
            context.startActivity(Intent(context, LoginActivity::class.java))
            return
        }
        owner.commentRepayPopup = CommentRepayPopup(context, "发送", object : CommentRepayPopup.OnClickListener {
            override fun clickConfirm(content: String) {
                // The empty second argument is what separates a new comment from a reply, which
                // passes the comment's cid.
                owner.AddComment(content, "")
            }
        })
        XPopup.Builder(context)
            .autoOpenSoftInput(true)
            .autoFocusEditText(true)
            .asCustom(owner.commentRepayPopup)
            .show()
    }
}
