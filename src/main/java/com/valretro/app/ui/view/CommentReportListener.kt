package com.valretro.app.ui.view

import android.content.Intent
import com.lxj.xpopup.interfaces.OnSelectListener
import com.valretro.app.ui.activity.ReportActivity

/** The "举报" menu of a comment row in CommentPopup: opens the report form for that comment ("did" = cid). */
class CommentReportListener(private val owner: CommentItemChildClickListener, private val position: Int) : OnSelectListener {
    override fun onSelect(position: Int, text: String) {
        val popup = owner.owner
        val comment = popup.commentDatas?.getOrNull(this.position) ?: return
        popup.context.startActivity(Intent(popup.context, ReportActivity::class.java).putExtra("did", comment.cid.toString()))
    }
}
