/*
 * Lets the user set an app-lock password. On create it shows the layout and themes the submit
 * button, then focuses the password field and raises the soft keyboard. A non-empty entry is
 * stored through CatchUtils.setAPPLock and QUtils.app_state is cleared. The activity then finishes
 * with RESULT_OK so the caller can tell a lock was set, while back finishes without setting a
 * result, which Android reports as RESULT_CANCELED.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class AppLockActivity : BaseActivity() {
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock)

        findViewById<TextView>(R.id.top_title).text = "应用锁"

        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<Button>(R.id.bt_submit).setOnClickListener(MyClick())


        // Posting with a 500 ms delay lets the view attach before focus is requested.
        // toggleSoftInput flips the keyboard's current visibility, so it shows the keyboard only
        // if it is hidden at that moment.
        findViewById<EditText>(R.id.et_app_pwd).postDelayed({
            findViewById<EditText>(R.id.et_app_pwd).requestFocus()
            val inputManager = mActivity!!.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.toggleSoftInput(0,
                InputMethodManager.HIDE_NOT_ALWAYS)
        },500)

        findViewById<Button>(R.id.bt_submit).background = QUtils.getGradientDrawable(
            this, 8, R.color.theme_color)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> {
                finish()
            }
            com.valretro.app.R.id.bt_submit -> {
                // Only emptiness is checked, so any non-empty text, including spaces, is saved as
                // the password.
                if (findViewById<EditText>(R.id.et_app_pwd).text.isNotEmpty()) {
                    CatchUtils.setAPPLock(findViewById<EditText>(R.id.et_app_pwd).text.toString())
                    ToastUtils.showMessage(mActivity, "设置成功！")
                    QUtils.app_state = false
                    setResult(RESULT_OK)
                    finish()
                } else {
                    ToastUtils.showMessage(mActivity, "请输入应用锁密码！")
                }
            }
        }
    }
}
