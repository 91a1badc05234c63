/*
 * Deletes the signed-in account after SMS verification. onCreate shows the stored user's phone
 * number, attaches a MyClick listener to the back, get-code and submit views, and adds a text
 * watcher that recolours the submit view from the code field; click() dispatches by view id. A
 * successful code request disables the get-code view and starts a countdown that runs on an io
 * thread and updates the label on the main thread. A successful cancel request clears the local
 * session, returns RESULT_OK and closes the screen.
 */
package com.valretro.app.ui.activity

import android.app.Activity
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
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import io.reactivex.rxjava3.disposables.Disposable

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

class LogoutAccountActivity : BaseActivity() {

    /**
     * Countdown length in seconds, read by startCountDown but never decremented, so every restart
     * begins again from 60.
     */
    var countdown: Int = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout_account)

        findViewById<TextView>(R.id.top_title).text = "注销账号"
        findViewById<TextView>(R.id.tv_phone_hint).text =
            QUtils.getUser().tel

        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(MyClick())

        // Both buttons start grey; only the watcher below gives the submit view the theme colour.
        findViewById<TextView>(R.id.tv_get_code)
            .background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_e8)
        findViewById<TextView>(R.id.tv_submit)
            .background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_e8)

        findViewById<EditText>(R.id.et_phone_code)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // Null or empty text makes submit grey and not clickable; any non-empty text, even
                // one character, makes it theme-coloured and clickable, with no length check.
                override fun afterTextChanged(s: Editable?) {
                    if (s == null || s.isEmpty()) {
                        findViewById<TextView>(R.id.tv_submit)
                            .background = QUtils.getGradientDrawable(
                            mActivity,
                            4,
                            R.color.color_e8
                        )
                        findViewById<TextView>(R.id.tv_submit).isClickable = false
                    } else {
                        findViewById<TextView>(R.id.tv_submit)
                            .background = QUtils.getGradientDrawable(
                            mActivity,
                            4,
                            R.color.theme_color
                        )
                        findViewById<TextView>(R.id.tv_submit).isClickable = true
                    }


                }
            })
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        // A null view throws here, and an id outside these three cases is ignored.
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> {
                finish()
            }
            com.valretro.app.R.id.tv_get_code -> {
                sendPhoneCode()
            }
            com.valretro.app.R.id.tv_submit -> {
                submitLogout()
            }
        }
    }


    /**
     * The request carries only the type "tel"; the returned User is ignored, and success disables
     * the get-code view so it cannot be tapped again until the countdown completes.
     */
    private fun sendPhoneCode() {
        val params = mutableMapOf<String, Any>()
        params["type"] = "tel"
        RClient.getImpl(mActivity)
            .sendPhoneCode(params, object : ResponseCallBack<User>() {
                override fun fail(msg: String?) {
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
                }

                override fun success(resultBean: User?) {
                    Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show()
                    findViewById<TextView>(R.id.tv_get_code).isEnabled = false
                    startCountDown()
                }
            })
    }

    private fun startCountDown() {
        // Emits the remaining seconds once per second, then completes
        Observable.create<Int> { emitter ->
            for (i in countdown downTo 1) {
                emitter.onNext(i)
                Thread.sleep(1000)
            }
            emitter.onComplete()
        }
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(t: Int?) {
                    // Each tick fills the forget_countdown string with the remaining seconds.
                    findViewById<TextView>(R.id.tv_get_code).text =
                        resources.getString(R.string.forget_countdown, t)
                }

                override fun onError(e: Throwable?) {}

                // Completion restores the label and re-enables the view so another code can be
                // requested.
                override fun onComplete() {
                    findViewById<TextView>(R.id.tv_get_code).text =
                        "重新获取验证码"
                    findViewById<TextView>(R.id.tv_get_code).isEnabled = true
                }

            })
    }

    private fun submitLogout() {
        val param = mutableMapOf<String, Any>()
        // The code is sent exactly as typed, without trimming.
        param["code"] = findViewById<EditText>(R.id.et_phone_code).text.toString()

        RClient.getImpl(mActivity)
            .getUserCancel(param, object : ResponseCallBack<User>() {
                // The order is: clear the cached session, replace the stored user with an empty
                // User so later getUser reads hold no old data, then report RESULT_OK to the
                // activity that started this one before finishing.
                override fun success(resultBean: User?) {
                    ToastUtils.showMessage(mActivity, "注销成功")
                    CatchUtils.logout()
                    QUtils.setUser(User())
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun fail(msg: String?) {
                    // Calling toString on a null msg gives the text "null", so the toast always
                    // shows something.
                    ToastUtils.showMessage(mActivity, msg.toString())
                }
            })
    }


}
