package com.valretro.app.ui.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valretro.app.R
import com.valretro.app.bean.FlowTag
import com.valretro.app.inf.OnClickResultList
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

/**
 * The app's small dialogs. Confirm dialogs report 1 for the confirm button (and 0 for cancel where
 * a caller tells them apart); menus report the tapped row as documented on each function.
 */
object GetDialog {
    interface OnClick {
        fun click(position: Int)
    }

    interface OnClickConfirmListener {
        fun onClick()
    }

    /** The book/comic "more" menu: 0 recommend, 1 share, 2 download, 3 report an error. */
    @JvmStatic
    fun readMenuDialog(activity: Activity?, onClick: OnClick) {
        menu(activity, listOf("推荐", "分享", "下载", "报错"), true) { onClick.click(it) }
    }

    /** A bottom menu of [items] (the list carries its own "取消" row); the first row reports 1. */
    @JvmStatic
    fun textMenuPopupWindow(context: Context?, items: List<String>, onClick: OnClick) {
        menu(context, items, false) { onClick.click(it + 1) }
    }

    /** Sex choice: 0 secret, 1 male, 2 female. */
    @JvmStatic
    fun sexChangeDialog(context: Context?, onClick: OnClick) {
        menu(context, listOf("保密", "男", "女"), true) { onClick.click(it) }
    }

    /** Avatar source: 1 camera, 2 album. */
    @JvmStatic
    fun iconChangeDialog(context: Context?, onClick: OnClick) {
        menu(context, listOf("拍照", "从相册选择"), true) { onClick.click(it + 1) }
    }

    /** Explains why the avatar needs permissions; "去授权" reports 1. */
    @JvmStatic
    fun getUserPermissionHint(context: Context?, onClick: OnClick) {
        confirm(context, "权限申请", "更换头像需要使用存储、电话和位置权限，请在接下来的系统提示中允许。",
            "取消", "去授权", null, onClick)
    }

    /** Title and message with cancel (0) and confirm (1). */
    @JvmStatic
    fun commonConfirmPop(context: Context?, title: String?, message: String?, onClick: OnClick) {
        confirm(context, title, message, "取消", "确定", onClick, onClick)
    }

    /** Title and message; [listener] runs on confirm only. */
    @JvmStatic
    fun commonConfirmPop(context: Context?, title: String?, message: String?, listener: OnClickConfirmListener) {
        confirm(context, title, message, "取消", "确定", null, object : OnClick {
            override fun click(position: Int) = listener.onClick()
        })
    }

    /** Cancel ([cancelText], 0) and confirm ([confirmText], 1). */
    @JvmStatic
    fun titleMessageTwoDialog(context: Context?, title: String?, message: String?, cancelText: String?, confirmText: String?, onClick: OnClick) {
        confirm(context, title, message, cancelText, confirmText, onClick, onClick)
    }

    /**
     * Confirm (1) goes to [onClick]; cancel goes to [onCancel] (0) when given. [cancelable] lets a tap
     * outside close it.
     */
    @JvmStatic
    @JvmOverloads
    fun titleMessageWindow(activity: Activity?, title: String?, message: String?, onCancel: OnClick?, onClick: OnClick, cancelable: Boolean = true) {
        confirm(activity, title, message, "取消", "确定", onCancel, onClick)?.setCanceledOnTouchOutside(cancelable)
    }

    /** A message with a cancel button and [confirmText] (reports 1). */
    @JvmStatic
    fun showMessageWindow(activity: Activity?, message: String?, confirmText: String?, onClick: OnClick) {
        confirm(activity, "", message, "取消", confirmText, null, onClick)
    }

    /** A message with one "确定" button. */
    @JvmStatic
    fun showMessage(activity: Activity?, message: String?) {
        confirm(activity, "", message, null, "确定", null, null)
    }

    /** Rules text under [title]; type 1 text may carry HTML markup. */
    @JvmStatic
    fun checkRule(activity: Activity?, text: String?, title: String?, type: Int) {
        val dialog = confirm(activity, title, null, null, "我知道了", null, null) ?: return
        val view = dialog.findViewById<TextView>(R.id.dlg_message)
        view.gravity = Gravity.START
        @Suppress("DEPRECATION")
        view.text = if (type == 1 && text?.contains('<') == true) Html.fromHtml(text) else text ?: ""
        val scroll = dialog.findViewById<View>(R.id.dlg_scroll)
        scroll.visibility = View.VISIBLE
        val max = (activity!!.resources.displayMetrics.heightPixels * 0.5f).toInt()
        view.post { if (scroll.height > max) scroll.layoutParams = scroll.layoutParams.apply { height = max } }
    }

    /** Tag choice for a book: the checked titles go to [onResult] on "提交". */
    @JvmStatic
    fun labelSelectPop(activity: Activity?, tags: MutableList<FlowTag>, onResult: OnClickResultList) {
        activity ?: return
        val dialog = create(activity, R.layout.dialog_label_select, true)
        val flow = dialog.findViewById<FlowTagLiveList>(R.id.dlg_labels)
        val boxes = ArrayList<CheckBox>()
        for (tag in tags) {
            val box = CheckBox(activity)
            box.text = tag.title ?: ""
            box.buttonDrawable = null
            box.textSize = 13f
            val padH = QUtils.dip2px(activity, 12f)
            val padV = QUtils.dip2px(activity, 5f)
            box.setPadding(padH, padV, padH, padV)
            box.background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_checked), QUtils.getGradientDrawable(activity, 14, R.color.theme_color))
                addState(intArrayOf(), QUtils.getGradientDrawable(activity, 14, R.color.color_f6))
            }
            box.setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.WHITE, ContextCompat.getColor(activity, R.color.color_66))))
            flow.addView(box, ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            boxes.add(box)
        }
        dialog.findViewById<TextView>(R.id.dlg_confirm).background = QUtils.getGradientDrawable(activity, 22, R.color.theme_color)
        dialog.findViewById<TextView>(R.id.dlg_cancel).background = QUtils.getGradientDrawable(activity, 22, R.color.color_f6)
        dialog.findViewById<View>(R.id.dlg_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.dlg_confirm).setOnClickListener {
            val chosen = boxes.filter { it.isChecked }.map { it.text.toString() }
            if (chosen.isEmpty()) {
                ToastUtils.showMessage(activity, "请选择标签")
            } else {
                dialog.dismiss()
                onResult.click(chosen)
            }
        }
        dialog.show()
    }

    /** A bottom list of [items]; [onItem] gets the 0-based row. [withCancel] adds a "取消" row of its own. */
    private fun menu(context: Context?, items: List<String>, withCancel: Boolean, onItem: (Int) -> Unit) {
        context ?: return
        val dialog = create(context, R.layout.dialog_menu, true)
        val list = dialog.findViewById<LinearLayout>(R.id.dlg_items)
        val inflater = LayoutInflater.from(context)
        items.forEachIndexed { index, text ->
            if (index > 0) {
                list.addView(View(context).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.color_ee)) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            }
            val row = inflater.inflate(R.layout.dialog_menu_item, list, false) as TextView
            row.text = text
            row.setOnClickListener {
                dialog.dismiss()
                onItem(index)
            }
            list.addView(row)
        }
        val visibility = if (withCancel) View.VISIBLE else View.GONE
        dialog.findViewById<View>(R.id.dlg_cancel_gap).visibility = visibility
        dialog.findViewById<View>(R.id.dlg_cancel).visibility = visibility
        dialog.findViewById<View>(R.id.dlg_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * A centred dialog; an empty [title] or [message] is hidden, a null [cancelText] leaves only the
     * confirm button. Cancel reports 0 to [onCancel], confirm 1 to [onConfirm]; both close it.
     */
    private fun confirm(context: Context?, title: String?, message: String?, cancelText: String?, confirmText: String?,
                        onCancel: OnClick?, onConfirm: OnClick?): Dialog? {
        context ?: return null
        val dialog = create(context, R.layout.dialog_confirm, false)
        val titleView = dialog.findViewById<TextView>(R.id.dlg_title)
        titleView.text = title ?: ""
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        val messageView = dialog.findViewById<TextView>(R.id.dlg_message)
        messageView.text = message ?: ""
        if (message.isNullOrEmpty()) dialog.findViewById<View>(R.id.dlg_scroll).visibility = View.GONE
        val cancel = dialog.findViewById<TextView>(R.id.dlg_cancel)
        if (cancelText == null) {
            cancel.visibility = View.GONE
            dialog.findViewById<View>(R.id.dlg_button_line).visibility = View.GONE
        } else {
            cancel.text = cancelText
            cancel.setOnClickListener {
                dialog.dismiss()
                onCancel?.click(0)
            }
        }
        val ok = dialog.findViewById<TextView>(R.id.dlg_confirm)
        if (!confirmText.isNullOrEmpty()) ok.text = confirmText
        ok.setOnClickListener {
            dialog.dismiss()
            onConfirm?.click(1)
        }
        dialog.show()
        return dialog
    }

    /** A dialog of [layout] on a rounded white card: full width at the bottom, or 80% wide in the middle. */
    private fun create(context: Context, layout: Int, bottom: Boolean): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.findViewById<View>(R.id.dlg_root).background = QUtils.getGradientDrawable(context, 10, R.color.white)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val width = context.resources.displayMetrics.widthPixels
            window.setLayout(if (bottom) ViewGroup.LayoutParams.MATCH_PARENT else (width * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(if (bottom) Gravity.BOTTOM else Gravity.CENTER)
        }
        return dialog
    }
}
