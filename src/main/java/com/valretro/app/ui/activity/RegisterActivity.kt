/*
 * Runs registration that needs an SMS verification code. Tapping the code button calls
 * sendPhoneCode, and once the server accepts it a 60-second countdown rewrites that button's label
 * every second. Submit validates phone, password and code, then sendRegister posts them with
 * mCkey. On success the token goes into QUtils.user, and the Handler stored under "shelf" in
 * QUtils.handlers receives message 3001. addHandler returns that same "shelf" key.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.valretro.app.R
import com.valretro.app.bean.TokenBean
import com.valretro.app.bean.User
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.LinkedHashMap

class RegisterActivity : BaseActivity() {
    /**
     * Starting value for each countdown; the loop only reads it, so every run counts 60 down to 1
     * again.
     */
    var countdown: Int = 60

    private var TAG = "RegisterActivity"

    /**
     * Empty fields are rejected first; the phone then has to be exactly 11 characters, and no
     * digit check is made.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.register_tv_submit -> {
                val phone = findViewById<EditText>(R.id.register_et_phone).text.toString()
                val pwd = findViewById<EditText>(R.id.register_et_pwd).text.toString()
                val code = findViewById<EditText>(R.id.tv_phone_code).text.toString()
                if (phone.isEmpty() || pwd.isEmpty() || code.isEmpty()) {
                    Toast.makeText(mActivity, "内容不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                if (phone.length != 11) {
                    Toast.makeText(mActivity, "手机号格式不对", Toast.LENGTH_SHORT).show()
                } else {
                    sendRegister(phone, pwd, code)
                }
            }

            R.id.tv_get_code -> {
                Logger.i(TAG, "获取验证码: ")
                sendPhoneCode()
            }
            R.id.top_back -> finish()
        }
    }

    /**
     * Sent as the ckey field of the register request; this class only reads it.
     */
    var mCkey: String = ""

    /**
     * Reads the phone field on its own and checks only that it is non-empty, so the 11-character
     * rule from submit does not apply here.
     */
    fun sendPhoneCode() {
        val phone = findViewById<EditText>(R.id.register_et_phone).text.toString()
        if (phone == "") {
            ToastUtils.showMessage(mActivity, "请检查手机号码")
            return
        }
        var map = LinkedHashMap<String, Any>()
        map["tel"] = phone
        RClient.getImpl(mActivity).sendPhoneCode(map, object : ResponseCallBack<User>() {
            override fun success(resultBean: User?) {
                Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show()
                // The countdown starts only after the server confirms the send, so a failed
                // request leaves the label untouched.
                startCountDown()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Builds the request in insertion order: tel, pass, code, ckey.
     */
    private fun sendRegister(phone: String, pwd: String, code: String) {
        var map = LinkedHashMap<String, Any>()
        map["tel"] = phone
        map["pass"] = pwd
        map["code"] = code
        map["ckey"] = mCkey

        RClient.getImpl(mActivity).userRegister(map, object : ResponseCallBack<TokenBean>() {
            override fun success(resultBean: TokenBean?) {
                Toast.makeText(mActivity, "注册成功", Toast.LENGTH_SHORT).show()
                // resultBean!! throws on a null body; an empty token skips the login update and
                // the handler message but still finishes.
                resultBean!!.token.also {
                    if (it.length > 0) {
                        QUtils.user.token = it
                        QUtils.user.login = true
                        // A missing "shelf" entry skips the notice; a value that is not a Handler
                        // would make the cast throw.
                        if (QUtils.handlers["shelf"] != null) {
                            val handler = QUtils.handlers["shelf"] as Handler
                            handler.sendEmptyMessage(3001)
                        }

                    }
                }
                finish()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })

    }


    /**
     * Returns the same key that sendRegister looks up in QUtils.handlers.
     */
    override fun addHandler(): String {
        return "shelf"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        findViewById<android.widget.TextView>(R.id.top_title).text = "注册账号"
        findViewById<android.widget.TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<android.widget.TextView>(R.id.register_tv_submit).setOnClickListener(MyClick())
        findViewById<android.widget.TextView>(R.id.tv_get_code).setOnClickListener(MyClick())
        findViewById<android.widget.TextView>(R.id.register_tv_submit).background = QUtils.getGradientDrawable(mActivity, 10, R.color.theme_color)
    }


    /**
     * 倒计时
     */
    private fun startCountDown() {
        // Values are emitted on an io thread, which sleeps there between them, and are delivered
        // on the main thread so the TextView can be changed. With countdown 60 it emits 60, 59, …,
        // 1 over about 60 seconds, then completes.
        Observable.create<Int> { emitter ->
            // emits the remaining seconds once per second
            for (i in countdown downTo 1) {
                emitter.onNext(i)
                Thread.sleep(1000)
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {

                override fun onComplete() {
                    // After 1 has been shown, completion restores the label to its plain get-code
                    // text.
                    findViewById<TextView>(R.id.tv_get_code).text = "获取验证码"
                }

                override fun onSubscribe(d: Disposable?) {}
                override fun onNext(t: Int?) {
                    // The remaining seconds fill the placeholder in the forget_countdown string
                    // resource.
                    findViewById<TextView>(R.id.tv_get_code).text = resources.getString(R.string.forget_countdown, t)
                }

                override fun onError(e: Throwable?) {}
            })
    }

}
