/*
 * Runs a two-step password reset screen. First the user requests an SMS code and enters the phone
 * number and code; then they enter a new password, which is posted together with the phone and
 * code. The MyClick listeners route taps into the click override. mType records which step the
 * submit button performs. countdown blocks repeated code requests while a 60-second timer counts
 * down: it runs on an io thread, and its values are shown on the main thread. A successful reset
 * closes the activity.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_forget.*

class ForgetPwdActivity : BaseActivity() {

    // Only ever changes from 1 to 2, after the step-one checks pass in click. It never goes back
    // to 1 on this instance, so the step-one layout is not restored.
    private var mType = 1 //1 验证手机号和验证码 2 提交新密码

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)
        top_title.text = "找回密码"
        top_back.setOnClickListener(MyClick())
        forgetPwd_tv_submit.setOnClickListener(MyClick())
        tv_phone_code.setOnClickListener(MyClick())

        tv_phone_code.background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_f4f)

        forgetPwd_tv_submit.background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_ee)
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    private fun getPhoneCode(phone: String) {
        // LinkedHashMap keeps the request parameters in insertion order.
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["type"] = "tel"
        map["tel"] = phone

        RClient.getImpl(mActivity).sendPhoneCode(map, object : ResponseCallBack<User?>() {
            override fun success(resultBean: User?) {
                Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show()
                // The countdown starts only after a successful send, so a failed send leaves
                // countdown at -1 and the button can be tapped again at once.
                startCountDown()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun sendChangeMessage(phone: String, newPwd: String, code: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["tel"] = phone
        map["pass"] = newPwd
        map["code"] = code

        RClient.getImpl(mActivity).userPass(map, object : ResponseCallBack<User?>() {
            override fun success(resultBean: User?) {
                Toast.makeText(mActivity, "修改成功", Toast.LENGTH_SHORT).show()
                // The activity closes only on success. On failure the user stays on step two and
                // can submit again with the same phone and code.
                finish()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg!!, Toast.LENGTH_SHORT).show()
            }
        })
    }


    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> finish()
            //发送
            com.valretro.app.R.id.tv_phone_code -> {
                // Any value other than -1 means a countdown is in progress, so taps are ignored
                // until it resets.
                if (countdown != -1) return
                val phone = forgetPwd_et_phone.text.toString()
                if (phone.isEmpty()) {
                    Toast.makeText(mActivity, "手机号为空", Toast.LENGTH_SHORT).show()
                    return
                }

                getPhoneCode(phone)
            }
            com.valretro.app.R.id.forgetPwd_tv_submit -> {
                // All three fields are read on every submit. In step one newPwd is not used. In
                // step two, phone and code come from fields that are now hidden but still hold the
                // text entered in step one.
                val phone = forgetPwd_et_phone.text.toString()
                val code = forgetPwd_et_code.text.toString()
                val newPwd = forgetPwd_et_newPwd.text.toString()

                if (mType == 1){
                    if (phone.isEmpty() || code.isEmpty()) {
                        Toast.makeText(mActivity, "内容不能为空", Toast.LENGTH_SHORT).show()
                        return
                    }else{
                        //验证手机号
                        if (phone.length != 11) {
                            Toast.makeText(mActivity, "手机号格式错误", Toast.LENGTH_SHORT).show()
                            return
                        }

                        // Step one finishes locally, with no request: the code is only carried
                        // forward to the step-two request. INVISIBLE keeps the phone field's space
                        // in the layout, while GONE removes the other views.
                        forgetPwd_et_phone.visibility = View.INVISIBLE
                        forgetPwd_et_code.visibility = View.GONE
                        tv_phone_code.visibility = View.GONE
                        forgetPwd_line2.visibility = View.GONE

                        forgetPwd_et_newPwd.visibility = View.VISIBLE
                        tv_pwd_hint.visibility = View.VISIBLE

                        mType = 2
                    }
                }else if (mType == 2){
                    // Phone, new password and code are sent together in one request.
                    sendChangeMessage(phone,newPwd,code)
                }
            }
        }
    }

    // -1 means idle. It is written by the emitter loop on an io thread and read on the main thread
    // in click.
    private var countdown = -1
    private fun startCountDown() {
        // 每秒发出剩余秒数，结束后恢复为 -1
        Observable.create(ObservableOnSubscribe<Int> { emitter ->
            countdown = 60
            // Emits 60, 59, ..., 1 at one-second intervals. After emitting 1 it sleeps once more,
            // then countdown reaches 0, is set back to -1, and onComplete restores the label.
            while (countdown > 0) {
                emitter.onNext(countdown)
                Thread.sleep(1000)
                countdown--
            }
            countdown = -1
            emitter.onComplete()
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: Int) {
                    // The forget_countdown string is formatted with the remaining seconds.
                    tv_phone_code.text = resources.getString(R.string.forget_countdown, t)
                }

                override fun onError(e: Throwable) {}
                override fun onComplete() {
                    tv_phone_code.text = "获取验证码"
                }
            })
    }

}
