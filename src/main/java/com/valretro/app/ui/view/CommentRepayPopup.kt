package com.valretro.app.ui.view

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.lxj.xpopup.core.BottomPopupView
import com.valretro.app.R
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

/**
 * The bottom input bar for writing a comment or reply; the send button reads [title]. A non-empty
 * text goes to [listener]; the caller dismisses the popup once the comment is posted.
 */
class CommentRepayPopup(context: Context, private val title: String?, private val listener: OnClickListener) :
    BottomPopupView(context) {
    interface OnClickListener {
        fun clickConfirm(content: String)
    }

    override fun getImplLayoutId(): Int = R.layout.popup_comment_input

    override fun onCreate() {
        super.onCreate()
        val edit = findViewById<EditText>(R.id.popup_input_edit)
        edit.background = QUtils.getGradientDrawable(context, 18, R.color.color_f6)
        val send = findViewById<TextView>(R.id.popup_input_send)
        send.background = QUtils.getGradientDrawable(context, 18, R.color.theme_color)
        send.text = if (title.isNullOrEmpty()) "发送" else title
        send.setOnClickListener {
            val text = edit.text.toString().trim()
            if (text.isEmpty()) ToastUtils.showMessage(context, "请输入内容") else listener.clickConfirm(text)
        }
    }
}
