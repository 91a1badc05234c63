/*
 * Drives a login screen where the user signs in with a phone number plus either a password or an
 * SMS code, and a server setting fetched in onCreate picks the starting mode. The password field
 * also holds the code, and submitLogin picks its request only by whether tv_get_code is visible,
 * which changeLogin toggles. A successful login stores the token in QUtils.user, then getUserInfo
 * loads the full profile and finishes with RESULT_OK. Sending a code disables its button and
 * starts a background countdown that relabels it once per second until it is re-enabled.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.valretro.app.R
import com.valretro.app.bean.LoginCodeType
import com.valretro.app.bean.User
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : BaseActivity() {
    /**
     * State of the agreement checkbox; it starts checked, and submitting is refused while it is
     * false.
     */
    private var isCheck: Boolean = true
    private var loginType: Int = 1
    /**
     * Stays false until getLoginType succeeds with regcode 1; it decides whether tv_login_change
     * switches login modes or opens registration.
     */
    private var canLoginByCode: Boolean = false
    /**
     * Seconds the resend countdown starts from; startCountDown copies it into a local counter, so
     * this field itself is never decremented.
     */
    var countdown: Int = 60

    @SuppressLint("CheckResult")
    private fun getUserInfo() {
        val map: LinkedHashMap<String, Any> = LinkedHashMap()
        RClient.getImpl(mActivity).userInfo(map, object : ResponseCallBack<User>() {
            override fun success(resultBean: User?) {
                // The token is saved before QUtils.user is replaced by the server object on the
                // next line, then restored, so the token set in loginSucceed survives the swap.
                val token = QUtils.user.token
                QUtils.user = resultBean!!
                QUtils.user.token = token
                QUtils.user.id = resultBean.id
                QUtils.user.login = true
                QUtils.user.icon = CatchUtils.getIconFromTel(QUtils.user.id)
                // Only this callback closes the screen; if the profile request fails, the user
                // stays on the login screen and the message is only logged.
                CatchUtils.login(QUtils.user)
                setResult(RESULT_OK)
                finish()
            }

            override fun fail(msg: String?) {
                Logger.i("tag", msg.toString())
            }
        })
    }


    @SuppressLint("SetTextI18n", "CheckResult")
    private fun startCountDown() {
        // Runs on an io thread: with countdown 60 it emits 60, 59, ..., 1, sleeping one second
        // after each, then completes about 60 seconds later. It stops early if the emitter is
        // disposed, and observeOn delivers each value on the main thread for the text updates.
        Observable.create<Int> { emitter ->
            // emit the remaining seconds once per second, then complete
            var remaining = countdown
            while (remaining > 0 && !emitter.isDisposed) {
                emitter.onNext(remaining)
                Thread.sleep(1000)
                remaining--
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onSubscribe(d: Disposable) {}
                override fun onError(e: Throwable) {}
                // Restores the label and re-enables the button that sendPhoneCode disabled before
                // starting the countdown.
                override fun onComplete() {
                    tv_get_code.text = "重新获取验证码"
                    tv_get_code.isEnabled = true
                }

                override fun onNext(t: Int) {

                    tv_get_code.text = resources.getString(R.string.forget_countdown, t)

                }


            })
    }


    @SuppressLint("SetTextI18n")
    fun changeLogin() {
        // The visibility of tv_get_code is the mode flag, where visible means code mode; this
        // branch enters code mode, hides forget-password and limits input to digits.
        if (tv_get_code.visibility != View.VISIBLE) {
            tv_get_code.visibility = View.VISIBLE
            login_tv_forget.visibility = View.INVISIBLE
            tv_login_way.text = "手机号码登陆"
            tv_login_change.text = "密码登陆"
            login_et_pwd.hint = "请输入验证码"
            login_et_pwd.inputType = InputType.TYPE_CLASS_NUMBER
            login_et_pwd.setCompoundDrawablesWithIntrinsicBounds(
                getDrawable(R.mipmap.icon_verification_code),
                null,
                null,
                null
            )
        } else {
            // Returns to password mode; the password variation makes the field mask its text.
            tv_get_code.visibility = View.INVISIBLE
            login_tv_forget.visibility = View.VISIBLE
            tv_login_way.text = "密码登陆"
            tv_login_change.text = "手机验证码"
            login_et_pwd.hint = "请输入密码"
            login_et_pwd.inputType =
                InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            login_et_pwd.setCompoundDrawablesWithIntrinsicBounds(
                getDrawable(R.mipmap.icon_pwd),
                null,
                null,
                null
            )
        }
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.login_iv_circle -> {
                // isCheck still holds the old state here, so the icon shown is the new state, and
                // the flag flips after.
                if (isCheck) {
                    login_iv_circle.setImageDrawable(getDrawable(R.mipmap.icon_check_not))
                } else {
                    login_iv_circle.setImageDrawable(getDrawable(R.mipmap.icon_checked))
                }
                isCheck = !isCheck
            }
            R.id.tv_privacy -> {
                // NewWebView gets its page through a Bundle under extra "data"; the privacy and
                // disclaimer entries differ only in their title and type strings.
                var data:Bundle = Bundle()
                data.putString("title","隐私条款")
                data.putString("type","privacy")
                startActivity(Intent(mActivity,NewWebView::class.java).putExtra("data",data))
            }
            R.id.tv_liability -> {
                var data:Bundle = Bundle()
                data.putString("title","免责声明")
                data.putString("type","copyright")
                startActivity(Intent(mActivity,NewWebView::class.java).putExtra("data",data))
            }
            R.id.top_back -> {
                finish()
            }
            R.id.login_tv_forget -> {
                //忘记密码
                startActivity(Intent(mActivity, ForgetPwdActivity::class.java))
            }
            R.id.login_tv_submit -> {
                //提交登陆信息
                if (!isCheck) {
                    Toast.makeText(mActivity, "请阅读并勾选同意隐私政策", Toast.LENGTH_SHORT).show()
                    return
                }
                val phone = login_et_phone.text.toString()
                val password = login_et_pwd.text.toString()
                // In code mode the password field holds the code, so this one check covers both
                // modes.
                if (phone.isEmpty() || password.isEmpty()) {
                    Toast.makeText(mActivity, "手机号/密码不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    submitLogin(phone, password)
                }
            }
            R.id.tv_login_change -> {
                // Without code login, getLoginType relabels this view as register, and it opens
                // RegistActivity prefilled with whatever phone text was typed, possibly empty.
                if (canLoginByCode) {
                    changeLogin()
                } else {
                    val phone = login_et_phone.text.toString()
                    startActivity(
                        Intent(
                            mActivity,
                            RegistActivity::class.java
                        ).putExtra("phone", phone)
                    )
                }
            }

            R.id.tv_get_code -> {
                //发送验证码
                sendPhoneCode()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun submitLogin(phone: String, password: String) {
        val map: LinkedHashMap<String, Any> = LinkedHashMap()
        // Uses the same flag as changeLogin: visible sends tel and code to loginCodelog, otherwise
        // tel and pass go to login; both success paths continue in loginSucceed.
        if (tv_get_code.visibility == View.VISIBLE) {
            map["tel"] = phone
            map["code"] = password
            RClient.getImpl(mActivity).loginCodelog(map, object :
                ResponseCallBack<User>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }

                override fun success(resultBean: User?) {
                    loginSucceed(resultBean!!)
                }

            })
        } else {
            map["tel"] = phone
            map["pass"] = password
            RClient.getImpl(mActivity).login(map, object : ResponseCallBack<User>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }

                override fun success(resultBean: User?) {
                    loginSucceed(resultBean!!)
                }

            })
        }

    }

    @SuppressLint("CheckResult")
    fun getLoginType() {
        val map: LinkedHashMap<String, Any> = LinkedHashMap()
        RClient.getImpl(mActivity).getLoginType(map, object :
            ResponseCallBack<LoginCodeType>() {
            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }

            override fun success(resultBean: LoginCodeType?) {
                if (resultBean != null) {
                    // Trace: regcode 1 sets tv_get_code to GONE, so changeLogin takes its
                    // not-visible branch and enters code mode. Any other value sets it VISIBLE, so
                    // changeLogin enters password mode, and the label is then replaced with
                    // register. A null result changes nothing.
                    canLoginByCode = resultBean.regcode==1
                    if (canLoginByCode){
                        tv_get_code.visibility=View.GONE
                        changeLogin()
                    }else{
                        tv_get_code.visibility=View.VISIBLE
                        changeLogin()
                        tv_login_change.text="注册"
                    }
                }
            }
        })
    }

    fun loginSucceed(resultBean: User) {
        // The toast appears whatever the token is; only a non-empty token goes on to store it,
        // persist the user and fetch the profile.
        ToastUtils.showMessage(mActivity, "登录成功")
        if (resultBean.token.isNotEmpty()) {
            QUtils.user.token = resultBean.token
            QUtils.user.vip = resultBean.vip
            CatchUtils.login(resultBean)
            // getUserInfo is asynchronous, so the login flag and the shelf message below are set
            // before the profile arrives. The 3001 message is sent only when a handler is
            // registered under "shelf".
            getUserInfo()
            QUtils.user.login = true
            if (QUtils.handlers["shelf"] != null) {
                (QUtils.handlers["shelf"] as Handler).sendEmptyMessage(3001)
            }
        }
    }


    override fun getStateView(): View? {
        return top_view_state
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled, and data must then be non-null. An empty username or
        // password extra leaves its field unchanged.
        if (resultCode == RESULT_OK) {
            val userName = data!!.getStringExtra("username")
            val passWord = data.getStringExtra("password")
            if (userName != "") {
                login_et_phone.setText(userName)
            }
            if (passWord != "") {
                login_et_pwd.setText(passWord)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Registering here lets onMessage receive events; onDestroy unregisters to match.
        EventBus.getDefault().register(this)
        top_title.text = ""
        login_iv_circle.setOnClickListener(MyClick())
        top_back.setOnClickListener(MyClick())
        login_tv_submit.setOnClickListener(MyClick())
        login_tv_forget.setOnClickListener(MyClick())
        tv_login_change.setOnClickListener(MyClick())
        tv_get_code.setOnClickListener(MyClick())
        tv_privacy.setOnClickListener(MyClick())
        tv_liability.setOnClickListener(MyClick())
        tv_forget_account.setOnClickListener(MyClick())
        // Submit starts gray with color_ee; textChange turns it to the theme color once both
        // fields have text.
        login_tv_submit.background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_ee)
        tv_get_code.background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_f4f)
        login_et_phone.addTextChangedListener(textChange)
        login_et_pwd.addTextChangedListener(textChange)
        // Called last because its callback rewrites tv_get_code and the mode labels set up above.
        getLoginType()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(messageEventBase: MessageEventBase<String>) {
        // Any event with code 3001 closes this screen; other codes are ignored.
        if (messageEventBase.code == 3001) {
            finish()
        }
    }

    @SuppressLint("CheckResult")
    fun sendPhoneCode() {
        val map: LinkedHashMap<String, Any> = LinkedHashMap()
        // The phone text is sent as typed with type "log"; no format or emptiness check is made
        // here.
        map["type"] = "log"
        map["tel"] = login_et_phone.text.toString()
        RClient.getImpl(mActivity).sendPhoneCode(map, object : ResponseCallBack<User>() {
            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }

            override fun success(resultBean: User?) {
                Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show()
                // Stays disabled until the countdown started below completes and re-enables it.
                tv_get_code.isEnabled = false
                startCountDown()
            }
        })
    }

    var textChange: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Fires after either field changes and re-checks both, so submit is clickable and dark
            // only while phone and password are both non-empty.
            if (login_et_phone.text.isNotEmpty()) {
                if (login_et_pwd.text.isNotEmpty()) {
                    login_tv_submit.background =
                        QUtils.getGradientDrawable(mActivity, 4, R.color.theme_color)
                    login_tv_submit.isClickable = true
                    login_tv_submit.setTextColor(getColor(R.color.black))
                } else {
                    login_tv_submit.background =
                        QUtils.getGradientDrawable(mActivity, 4, R.color.color_ee)
                    login_tv_submit.isClickable = false
                    login_tv_submit.setTextColor(getColor(R.color.color_99))
                }
            } else {
                login_tv_submit.background =
                    QUtils.getGradientDrawable(mActivity, 4, R.color.color_ee)
                login_tv_submit.isClickable = false
                login_tv_submit.setTextColor(getColor(R.color.color_99))
            }
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }


        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

}
