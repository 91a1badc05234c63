/*
 * Lets the user set a new password using a verification code, and shows the phone number taken
 * from QUtils.getUser(). One TextWatcher is shared by the code field and both password fields, so
 * the submit button becomes clickable only when all three are non-empty. Tapping the get-code view
 * sends a request; on success that view is disabled and a background countdown re-enables it when
 * it ends. Submitting checks that the two passwords match before sending the code and new
 * password, and the screen closes on success.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.LinkedHashMap

class ResetPwdActivity : BaseActivity() {
    /**
     * Seconds left in the resend countdown. startCountDown's emitter sets it to 60 at each start
     * and decrements it in place.
     */
    var countdown = 60
    /**
     * Shared by all three fields, so an edit to any one of them re-checks all three. It only
     * reacts to edits, which is why onCreate sets the starting disabled look itself.
     */
    var editChange: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val code = findViewById<EditText>(R.id.et_phone_code).text
            val newPwd = findViewById<EditText>(R.id.resetPwd_et_newPwd).text
            val confirmPwd = findViewById<EditText>(R.id.resetPwd_et_confirmPwd).text
            // Only checks that the fields are non-empty. Length or format is not checked here, and
            // the password match is checked on submit.
            if (code.isNotEmpty() && newPwd.isNotEmpty() && confirmPwd.isNotEmpty()) {
                findViewById<TextView>(R.id.resetPwd_tv_submit).apply {
                    isClickable = true
                    background =
                        QUtils.getGradientDrawable(mActivity, 4, R.color.theme_color)
                    setTextColor(getColor(R.color.black))
                }
            } else {
                findViewById<TextView>(R.id.resetPwd_tv_submit).apply {
                    isClickable = false
                    background =
                        QUtils.getGradientDrawable(mActivity, 4, R.color.color_e8)
                    setTextColor(getColor(R.color.color_99))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reset_pwd_activity)
        findViewById<TextView>(R.id.top_title).text = "重置密码"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.resetPwd_tv_submit).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(MyClick())
        findViewById<EditText>(R.id.et_phone_code).addTextChangedListener(editChange)
        findViewById<EditText>(R.id.resetPwd_et_newPwd).addTextChangedListener(editChange)
        findViewById<EditText>(R.id.resetPwd_et_confirmPwd).addTextChangedListener(editChange)
        findViewById<TextView>(R.id.tv_get_code).background =
            QUtils.getGradientDrawable(mActivity, 2, R.color.color_e8)
        findViewById<TextView>(R.id.resetPwd_tv_submit).background =
            QUtils.getGradientDrawable(mActivity, 2, R.color.color_e8)
        // Must come after setOnClickListener, which makes a view clickable again. If the order
        // were swapped, the button would start out clickable while the fields are still empty.
        findViewById<TextView>(R.id.resetPwd_tv_submit).isClickable = false
        findViewById<TextView>(R.id.tv_phone).text = QUtils.getUser().tel
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * v!! throws if a null view is passed in.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.resetPwd_tv_submit -> {
                val newPwd = findViewById<EditText>(R.id.resetPwd_et_newPwd).text.toString()
                val confirmPwd =
                    findViewById<EditText>(R.id.resetPwd_et_confirmPwd).text.toString()
                val code = findViewById<EditText>(R.id.et_phone_code).text.toString()
                // The two passwords are compared as exact strings. On a mismatch it returns before
                // any network call, and the fields are kept as they are.
                if (newPwd != confirmPwd) {
                    Toast.makeText(
                        mActivity,
                        "两次输入的密码不同，请检查",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                changePwd(code, newPwd)
            }
            R.id.top_back -> {
                finish()
            }
            R.id.tv_get_code -> {
                sendPhoneCode()
            }
        }
    }

    /**
     * LinkedHashMap keeps the keys in insertion order, pass then code. On success it finishes the
     * activity. On failure it only shows the message, so the user can retry.
     */
    private fun changePwd(code: String, newPwd: String) {
        val map = LinkedHashMap<String, Any>()
        map["pass"] = newPwd
        map["code"] = code
        RClient.getImpl(mActivity).userPass(map, object : ResponseCallBack<User?>() {
            override fun success(resultBean: User?) {
                Toast.makeText(mActivity, "修改成功", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The request carries only the type "tel" and no number from this screen. The get-code view is
     * disabled only after the server reports success, so a failed send leaves it tappable.
     */
    fun sendPhoneCode() {
        val map = LinkedHashMap<String, Any>()
        map["type"] = "tel"
        RClient.getImpl(mActivity).sendPhoneCode(map, object : ResponseCallBack<User?>() {
            override fun success(resultBean: User?) {
                Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show()
                findViewById<TextView>(R.id.tv_get_code).isEnabled = false
                startCountDown()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * subscribeOn(io) keeps the one-second sleeps off the UI thread, and observeOn(mainThread)
     * lets the callbacks touch views. With post-decrement it emits 60, 59, …, 0, which is 61
     * values. The loop ends with countdown at -1 after about 61 seconds.
     */
    private fun startCountDown() {
        // Emits the remaining seconds once per second, then completes
        Observable.create<Int> { emitter: ObservableEmitter<Int> ->
            countdown = 60
            while (countdown >= 0) {
                emitter.onNext(countdown--)
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onSubscribe(d: Disposable?) {}
                // t is the remaining seconds, formatted into the forget_countdown string resource.
                override fun onNext(t: Int?) {
                    findViewById<TextView>(R.id.tv_get_code).text = resources.getString(
                        R.string.forget_countdown, t
                    )
                }

                override fun onError(e: Throwable?) {}
                // Runs after the final 0 tick. It restores the label and re-enables the view that
                // sendPhoneCode disabled.
                override fun onComplete() {
                    findViewById<TextView>(R.id.tv_get_code).text = "重新获取验证码"
                    findViewById<TextView>(R.id.tv_get_code).isEnabled = true
                }
            })
    }
}
