/*
 * A centred popup on a rounded white card. An empty title hides the title row, a null content
 * shows as empty text, and empty button texts fall back to "取消" and "确定". Cancel only dismisses.
 * Confirm dismisses first and then calls the listener, so the listener runs after the popup has
 * begun closing.
 */
package com.valretro.app.ui.view

import android.content.Context
import android.view.View
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.valretro.app.R
import com.valretro.app.utils.QUtils

/** A centred question with a cancel button (closes) and a confirm button (closes, then [listener]). */
class TipsPopup(
    context: Context?,
    private val title: String?,
    private val content: String?,
    private val cancelText: String?,
    private val confirmText: String?,
    private val listener: OnClickListener
) : CenterPopupView(context!!) {
    interface OnClickListener {
        fun clickConfirm()
    }

    override fun getImplLayoutId(): Int = R.layout.popup_tips

    override fun onCreate() {
        super.onCreate()
        findViewById<View>(R.id.popup_tips_root).background = QUtils.getGradientDrawable(context, 10, R.color.white)
        val titleView = findViewById<TextView>(R.id.popup_tips_title)
        titleView.text = title ?: ""
        // Hiding the title when empty keeps a content-only tip from showing a blank title row.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.popup_tips_content).text = content ?: ""
        val cancel = findViewById<TextView>(R.id.popup_tips_cancel)
        // Both null and empty button texts fall back to the defaults.
        cancel.text = if (cancelText.isNullOrEmpty()) "取消" else cancelText
        cancel.setOnClickListener { dismiss() }
        val confirm = findViewById<TextView>(R.id.popup_tips_confirm)
        confirm.text = if (confirmText.isNullOrEmpty()) "确定" else confirmText
        confirm.setOnClickListener {
            // Dismissing before the callback means a listener that opens another popup is not
            // stacked over this one.
            dismiss()
            listener.clickConfirm()
        }
    }
}
