/*
 * Handles taps on the child views of a comment row in CommentPopup, choosing the action by view
 * id. Detail and reply-count taps open the comment's details, and avatar or name taps open
 * PostsUserListActivity with the row's uid. The more, like and reply actions need a logged-in
 * user; otherwise they open LoginActivity. Actions run through the owner's data and methods, and
 * the follow-up listeners also receive the row position.
 */
package com.valretro.app.ui.view

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.lxj.xpopup.XPopup
import com.valretro.app.R
import com.valretro.app.ui.activity.CommentDetailsActivity1
import com.valretro.app.ui.activity.LoginActivity
import com.valretro.app.ui.activity.PostsUserListActivity
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils

/**
 * position is the adapter position and indexes owner.commentDatas directly.
 */
class CommentItemChildClickListener(val owner: CommentPopup): OnItemChildClickListener{
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (view.id) {
            R.id.btn_all_reply -> owner.context.startActivity(Intent(owner.context, CommentDetailsActivity1::class.java).putExtra("id", owner.commentDatas!![position].cid))

            com.valretro.app.R.id.btn_more -> {
                if (QUtils.user.isLogin) {//判断是否登录
                    // is_del 0 shows a one-item "举报" menu handled by CommentReportListener, and
                    // any other value shows a "删除" menu handled by CommentDeleteListener.
                    var item = owner.commentAdapter?.getItem(position)
                    if(item?.is_del == 0){//显示举报
                        XPopup.Builder(owner.context).hasStatusBar(true).asBottomList("",arrayListOf("举报").toTypedArray(),
                            CommentReportListener(this, position)).show()
                    }else {
                        XPopup.Builder(owner.context).hasStatusBar(true).asBottomList("",arrayListOf("删除").toTypedArray(),
                            CommentDeleteListener(this, position)).show()
                    }
                } else { //跳转登录页面
                    owner.context.startActivity(Intent(owner.context, LoginActivity::class.java))
                }
            }

            com.valretro.app.R.id.iv_like -> {
                if (QUtils.user.isLogin) {//判断是否登录
                    // The row's current is_zan is passed on so zanComment knows which way to
                    // change the count.
                    owner.zanComment(owner.commentDatas!![position].is_zan,
                        owner.commentDatas!![position].cid.toString(), position)
                } else { //跳转登录页面
                    owner.context.startActivity(Intent(owner.context, LoginActivity::class.java))
                }
            }
            com.valretro.app.R.id.btn_send_comment -> {
                if (QUtils.user.isLogin) {//判断是否登录
                    // The popup is stored on the owner so that AddComment can close it after a
                    // successful send.
                    owner.commentRepayPopup = CommentRepayPopup(owner.context, "回复", CommentReplyListener(this, position))
                    XPopup.Builder(owner.context)
                        .autoOpenSoftInput(true)
                        .autoFocusEditText(true)
                        .asCustom(owner.commentRepayPopup)
                        .show()
                } else {
                    owner.context.startActivity(Intent(owner.context, LoginActivity::class.java))
                }
            }
            com.valretro.app.R.id.tv_content -> owner.context.startActivity(Intent(owner.context, CommentDetailsActivity1::class.java).putExtra("id", owner.commentDatas!![position].cid))

            com.valretro.app.R.id.iv_icon, com.valretro.app.R.id.tv_name ->{
                Logger.i("11111",owner.commentDatas!![position].toString())
                // uid is passed as a string under "uid".
                owner.context.startActivity(Intent(owner.context, PostsUserListActivity::class.java).putExtra("uid",owner.commentDatas!![position].uid.toString()))
            }


        }
    }
}
