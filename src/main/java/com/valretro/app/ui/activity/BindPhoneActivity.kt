/*
 * Drives a two-step phone number change. In step one the user proves identity either with an SMS
 * code sent to the current number or, after tapping tv_not_phone, with the account password, and
 * getUserVerifytel returns a cKey. Success switches the layout to step two, where the user types a
 * new number, requests a code for it and submits number, code and cKey to getUserEdittel. On
 * success the new number and the returned token and id are written into QUtils.user and persisted
 * through CatchUtils.login, and the activity finishes with RESULT_OK. Text watchers enable and
 * colour the submit button only while the fields the current step needs are filled.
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
import com.valretro.app.bean.EmailKeyDataBean
import com.valretro.app.bean.User
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

class BindPhoneActivity : BaseActivity() {

    /**
     * Verification mode for step one: 1 sends the SMS code, 2 sends the password. Only the
     * tv_not_phone tap sets it to 2, and nothing sets it back.
     */
    var mType = 1
    /**
     * Seconds left on the resend timer. The background countdown loop decrements it, and
     * submitData zeroes it, so both threads share this field.
     */
    var countdown = 60

    var mState = 1 //1 验证验证码或密码，2 输入新手机号码

    /**
     * Key returned by a successful step-one check and sent as "ckey" in step two; it stays empty
     * until that check succeeds.
     */
    var mCkey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bind_phone_layout)

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = "更换手机号"

        // Shows the current number so the user knows where the step-one code goes.
        findViewById<TextView>(R.id.tv_phone_hint).text = QUtils.user.tel

        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_not_phone).setOnClickListener(MyClick())

        findViewById<TextView>(R.id.tv_get_code).background = QUtils.getGradientDrawable(
            mActivity, 2, R.color.color_e8)
        findViewById<TextView>(R.id.tv_submit).background = QUtils.getGradientDrawable(
            mActivity, 4, R.color.color_e8)

        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Acts only in step two, where submit needs both the new number and its code.
            override fun afterTextChanged(s: Editable?) {
                if (mState == 2) {
                    if (s!=null && s.isNotEmpty() && findViewById<EditText>(R.id.et_code).text.isNotEmpty()) {
                        findViewById<TextView>(R.id.tv_submit).isEnabled = true
                        findViewById<TextView>(R.id.tv_submit).background = QUtils.getGradientDrawable(
                            mActivity, 2, R.color.theme_color)
                    } else {
                        findViewById<TextView>(R.id.tv_submit).isEnabled = false
                        findViewById<TextView>(R.id.tv_submit).background = QUtils.getGradientDrawable(
                            mActivity, 2, R.color.color_e8)
                    }
                }
            }
        })

        findViewById<EditText>(R.id.et_code).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // In step one any non-empty code enables submit. In step two a code typed while
                // the phone field is empty keeps it disabled; for example, code "1234" with no
                // number leaves the button grey.
                if (s!=null && s.isNotEmpty() && !(mState == 2 && findViewById<EditText>(R.id.et_phone).text.isEmpty())) {
                    findViewById<TextView>(R.id.tv_submit).background = QUtils.getGradientDrawable(
                        mActivity, 2, R.color.theme_color)
                    findViewById<TextView>(R.id.tv_submit).isEnabled = true
                } else {
                    findViewById<TextView>(R.id.tv_submit).background = QUtils.getGradientDrawable(
                        mActivity, 2, R.color.color_e8)
                    findViewById<TextView>(R.id.tv_submit).isEnabled = false
                }
            }
        })

        findViewById<EditText>(R.id.et_user_pwd).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Counts only in password mode, where a non-empty password alone enables submit.
                if (mType == 2) {
                    if (s!=null && s.isNotEmpty()) {
                        findViewById<TextView>(R.id.tv_submit).background = QUtils.getGradientDrawable(
                            mActivity, 2, R.color.theme_color)
                        findViewById<TextView>(R.id.tv_submit).isEnabled = true
                    } else {
                        findViewById<TextView>(R.id.tv_submit).background = QUtils.getGradientDrawable(
                            mActivity, 2, R.color.color_e8)
                        findViewById<TextView>(R.id.tv_submit).isEnabled = false
                    }
                }
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> {
                finish()
            }
            com.valretro.app.R.id.tv_get_code -> {
                sendPhoneCode()
            }
            com.valretro.app.R.id.tv_submit -> {
                submitData()
            }
            com.valretro.app.R.id.tv_not_phone -> {
                // Hides the code views with INVISIBLE rather than GONE so they keep their layout
                // space. Submit stays disabled until the password watcher sees text.
                findViewById<TextView>(R.id.tv_not_phone).visibility = View.GONE
                findViewById<EditText>(R.id.et_user_pwd).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_get_code).visibility = View.INVISIBLE
                findViewById<EditText>(R.id.et_code).visibility = View.INVISIBLE

                mType = 2
                findViewById<TextView>(R.id.tv_submit).isEnabled = false
            }
        }
    }

    /**
     * Counts down from 60 on an io thread and updates the label on the main thread. Because the
     * loop reads the shared field, zeroing it elsewhere ends the loop at its next check. A normal
     * run emits 60 down to 1, decrements to 0 and completes; zeroing it mid-sleep decrements it to
     * -1 and completes early. Either way onComplete restores the label and re-enables the button.
     */
    private fun startCountDown() {
        // Emits the remaining seconds once per second on a background thread
        Observable.create<Int> { emitter ->
            countdown = 60
            while (countdown > 0) {
                emitter.onNext(countdown)
                Thread.sleep(1000)
                countdown--
            }
            emitter.onComplete()
        }
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onSubscribe(d: Disposable?) {
                }

                override fun onNext(t: Int?) {
                    findViewById<TextView>(R.id.tv_get_code).text = resources.getString(R.string.forget_countdown, t)
                }

                override fun onError(e: Throwable?) {
                }

                override fun onComplete() {
                    findViewById<TextView>(R.id.tv_get_code).text = "重新获取验证码"
                    findViewById<TextView>(R.id.tv_get_code).isEnabled = true
                }
            })
    }

    fun sendPhoneCode() {
        val map = mutableMapOf<String, Any>()
        // In step one only type "tel" is sent, so the code goes to the account's number. In step
        // two type "log" is sent with the typed number, and an empty number stops with a toast
        // before any request.
        if (mState == 1) {
            map["type"] = "tel"
        } else if (mState == 2) {
            val tel = findViewById<EditText>(R.id.et_phone).text.toString()
            if (tel == "") {
                ToastUtils.showMessage(mActivity, "请检查手机号码")
                return
            } else {
                map["type"] = "log"
                map["tel"] = tel
            }
        }

        RClient.getImpl(mActivity).sendPhoneCode(map, object : ResponseCallBack<User>() {
            override fun success(resultBean: User?) {
                Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show()

                // Disabling before the countdown blocks repeat requests until onComplete
                // re-enables the button.
                findViewById<TextView>(R.id.tv_get_code).isEnabled = false
                startCountDown()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun submitData() {
        // Step one sends either the code or the password, never both, chosen by mType.
        if (mState == 1) {
            val map = mutableMapOf<String, Any?>()
            if (mType == 1) {
                //验证手机号
                val code = findViewById<EditText>(R.id.et_code).text.toString()
                map["code"] = code
            } else if (mType == 2) {
                //验证密码
                val pass = findViewById<EditText>(R.id.et_user_pwd).text.toString()
                map["pass"] = pass
            }

            RClient.getImpl(mActivity).getUserVerifytel(map, object : ResponseCallBack<EmailKeyDataBean>() {
                override fun success(resultBean: EmailKeyDataBean?) {
                    // A second reply (submit tapped twice in step one) only renews the key: the
                    // number is changed in step two.
                    if (mState == 2) {
                        mCkey = resultBean!!.cKey
                        return
                    }

                    // The first successful reply stores the key and switches the layout to step
                    // two.
                    mCkey = resultBean!!.cKey

                    mState = 2
                    findViewById<EditText>(R.id.et_phone).visibility = View.VISIBLE
                    findViewById<View>(R.id.line1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_not_phone).visibility = View.GONE

                    findViewById<TextView>(R.id.tv_phone_hint).visibility = View.INVISIBLE

                    // The step-one code is cleared so the watchers treat the code field as empty
                    // until the new number's code is typed.
                    findViewById<EditText>(R.id.et_code).setText("")
                    findViewById<EditText>(R.id.et_code).visibility = View.VISIBLE //验证码
                    findViewById<TextView>(R.id.tv_get_code).visibility = View.VISIBLE

                    // Ends any step-one timer still running, so its onComplete re-enables the
                    // get-code button for the new number.
                    countdown = 0

                    findViewById<EditText>(R.id.et_user_pwd).visibility = View.INVISIBLE
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg.toString())
                }
            })
        } else if (mState == 2) {
            // Step two sends the new number, its code and the key from step one together.
            val tel = findViewById<EditText>(R.id.et_phone).text.toString()
            val map = mutableMapOf<String, Any?>()
            map["tel"] = tel
            map["code"] = findViewById<EditText>(R.id.et_code).text.toString()
            map["ckey"] = mCkey

            RClient.getImpl(mActivity).getUserEdittel(map, object : ResponseCallBack<User>() {
                override fun success(resultBean: User?) {
                    ToastUtils.showMessage(mActivity, "更换成功！")
                    // Uses the tel read before the request, so the stored number is the one that
                    // was submitted even if the field changed meanwhile.
                    QUtils.user.tel = tel
                    QUtils.user.token = resultBean!!.token
                    QUtils.user.id = resultBean.id
                    // Persists the updated user, including the new token and id, so later sessions
                    // keep the new login.
                    CatchUtils.login(QUtils.user)

                    setResult(RESULT_OK)
                    finish()
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }
            })
        }
    }
}
