/*
 * Hosts a single text box for writing a comment, prefilled from the launching intent's "text"
 * extra, and either hands the draft back to the caller or posts it. onCreate reads the "text",
 * "videoId", "fid" and "did" extras into fields that sendComment later turns into request
 * parameters. Both the close button and a successful post end in closeWithText, which returns the
 * box's text plus a "state" flag saying whether the post went through.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import kotlinx.android.synthetic.main.import_text_activity.*

class ImportTextReturn : BaseActivity() {
    override fun getStateView(): View? {
        return null
    }

    var mText = ""
    var mVideoId = 0
    var mFid = 0
    var mDid = 0

    // In the result extras, "state" is false for a plain close and true only from the post success
    // callback; "text" is the box content at that moment, so an unposted draft goes back to the
    // caller.
    private fun closeWithText(posted: Boolean = false) {
        val intent = Intent()
        intent.putExtra("state", posted)
        intent.putExtra("text", et_content.text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun sendComment() {
        // A logged-out user gets a prompt and the login screen, and this screen closes without
        // posting anything.
        if (!QUtils.user.isLogin()) {
            ToastUtils.showMessage(mActivity, "请登录后评论")
            startActivityForResult(Intent(mActivity, LoginActivity::class.java), 2001)
            finish()
            return
        }
        val text = et_content.text.toString()
        // Only an exactly empty string is rejected; text made only of spaces is sent as typed.
        if (text == "") {
            ToastUtils.showMessage(mActivity, "评论内容不能为空")
            return
        }
        val params = mutableMapOf<String, Any>()
        params["text"] = text
        // A book comment (from its "did" extra) goes under did, any other under vid.
        if (mDid != 0) params["did"] = mDid else params["vid"] = mVideoId
        // fid is added only when nonzero; for example, fid 0 sends just text plus did or vid.
        if (mFid != 0) {
            params["fid"] = mFid
        }
        RClient.getImpl(mActivity).getCommentAdd(params, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "评论成功!")
                // Cleared before closeWithText reads the field, so after a successful post the
                // returned "text" is empty.
                et_content.setText("")
                closeWithText(true)
            }

            // On failure the screen stays open with the text intact, so the user can send again.
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.tv_clone -> {
                closeWithText()
            }
            com.valretro.app.R.id.tv_send -> {
                sendComment()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.import_text_activity)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mText = intent.getStringExtra("text").toString()
        mVideoId = intent.getIntExtra("videoId", 0)
        mFid = intent.getIntExtra("fid", 0)
        mDid = intent.getIntExtra("did", 0)

        et_content.background = QUtils.getGradientDrawable(mActivity, 15, R.color.color_f7f)
        tv_send.background = QUtils.getGradientDrawable(mActivity, 20, R.color.theme_color)

        et_content.setText(mText)
        et_content.requestFocus()

        tv_clone.setOnClickListener(MyClick())
        tv_send.setOnClickListener(MyClick())

        et_content.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                // An editor action sends only for the unspecified or search action and only when a
                // key event came with it; returning false keeps the default handling of the
                // action.
                if (p1 == EditorInfo.IME_ACTION_UNSPECIFIED || p1 == EditorInfo.IME_ACTION_SEARCH) {
                    if (null != p2) {
                        sendComment()
                    }
                }
                return false
            }
        })
    }
}
