/*
 * Runs a phone-and-password registration screen that also opens the privacy and disclaimer pages.
 * onCreate fills the phone field from the "phone" extra, attaches the click listeners and hangs
 * one TextWatcher on both inputs. The watcher restyles the submit button whenever either field
 * changes. The click override toggles the consent icon, starts NewWebView for the two documents,
 * or validates the form and calls regist. regist sends the form to RClient and, on success, writes
 * the token into QUtils.user, posts an EventBus event and closes the screen.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import java.util.LinkedHashMap

import org.greenrobot.eventbus.EventBus

class RegistActivity : BaseActivity() {
    /**
     * Consent state, starting true so submit works until the user unticks the circle; each tap of
     * the circle flips it.
     */
    private var isCheck = true
    /**
     * Set from the "phone" extra in onCreate and copied into the phone field; submit reads the
     * EditText, not this field.
     */
    var phone: String = ""

    /**
     * The listeners set in onCreate are MyClick instances; this override branches on the clicked
     * view's id and leaves intent and bundle null except for the two document links.
     */
    override fun click(v: View?, arg: Int) {
        var intent: Intent? = null
        var bundle: android.os.Bundle? = null

        when (v!!.id) {
            R.id.login_iv_circle -> {
                // The icon shown is the state being entered, so it is swapped before isCheck
                // flips: true shows the not-checked icon, then isCheck becomes false.
                if (isCheck) {
                    findViewById<ImageView>(R.id.login_iv_circle).setImageDrawable(getDrawable(R.mipmap.icon_check_not))
                } else {
                    findViewById<ImageView>(R.id.login_iv_circle).setImageDrawable(getDrawable(R.mipmap.icon_checked))
                }
                isCheck = !isCheck
            }

            // Both document links open NewWebView and differ only in the title and type strings
            // carried in the bundle.
            R.id.tv_privacy -> {
                bundle = android.os.Bundle().apply {
                    putString("title", "隐私条款")
                    putString("type", "privacy")
                }
                intent = Intent(mActivity, NewWebView::class.java)
            }
            R.id.tv_liability -> {
                bundle = android.os.Bundle().apply {
                    putString("title", "免责声明")
                    putString("type", "copyright")
                }
                intent = Intent(mActivity, NewWebView::class.java)
            }
            R.id.login_tv_submit -> {
                // Consent is tested before the inputs, so an unticked box blocks submission even
                // when both fields are filled.
                if (!isCheck) {
                    Toast.makeText(mActivity, "请阅读并勾选同意隐私政策", Toast.LENGTH_SHORT).show()
                    return
                }


                // This local shadows the phone field; the text is not trimmed, so a field of
                // spaces passes the empty check.
                val phone = findViewById<EditText>(R.id.login_et_phone).text.toString()
                val pwd = findViewById<EditText>(R.id.login_et_pwd).text.toString()
                if (phone.isNullOrEmpty() || pwd.isNullOrEmpty()) {
                    Toast.makeText(mActivity, "手机号/密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                regist(phone, pwd)
            }
            R.id.top_back -> finish()
        }

        // Shared tail for the link branches: the bundle travels as the single extra "data", and a
        // branch that left intent null starts nothing.
        intent?.also { target ->
            bundle?.also {
                target.putExtra("data", it)
            }
            startActivity(target)
        }


    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist)
        phone = intent.getStringExtra("phone").toString()
        findViewById<ImageView>(R.id.login_iv_circle).setOnClickListener(MyClick())
        findViewById<android.widget.TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<android.widget.TextView>(R.id.login_tv_submit).setOnClickListener(MyClick())
        findViewById<android.widget.TextView>(R.id.tv_privacy).setOnClickListener(MyClick())
        findViewById<android.widget.TextView>(R.id.tv_liability).setOnClickListener(MyClick())
        // The button starts in the grey color_ee style; only the watcher switches it to
        // theme_color.
        findViewById<android.widget.TextView>(R.id.login_tv_submit).background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_ee)
        findViewById<EditText>(R.id.login_et_phone).setText(phone)
        // One watcher serves both fields, so an edit to either re-checks both lengths.
        findViewById<EditText>(R.id.login_et_phone).addTextChangedListener(textChange)
        findViewById<EditText>(R.id.login_et_pwd).addTextChangedListener(textChange)
    }

    var textChange: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        // Re-reads both EditTexts on every change rather than using s. For example, phone "1" with
        // an empty password keeps the grey style and clickable false.
        override fun afterTextChanged(s: Editable?) {
            if (findViewById<EditText>(R.id.login_et_phone).text.length > 0 && findViewById<EditText>(R.id.login_et_pwd).text.length > 0) {
                findViewById<android.widget.TextView>(R.id.login_tv_submit).background = QUtils.getGradientDrawable(mActivity, 4, R.color.theme_color)
                findViewById<android.widget.TextView>(R.id.login_tv_submit).isClickable = true
                findViewById<android.widget.TextView>(R.id.login_tv_submit).setTextColor(getColor(R.color.black))

            } else {
                findViewById<android.widget.TextView>(R.id.login_tv_submit).background = QUtils.getGradientDrawable(mActivity, 4, R.color.color_ee)
                findViewById<android.widget.TextView>(R.id.login_tv_submit).isClickable = false
                findViewById<android.widget.TextView>(R.id.login_tv_submit).setTextColor(getColor(R.color.color_99))
            }
        }
    }


    /**
     * Sends tel and pass in a LinkedHashMap, which keeps the keys in insertion order.
     */
    fun regist(phone: String, pwd: String) {
        var map = LinkedHashMap<String, Any>()
        map["tel"] = phone
        map["pass"] = pwd

        RClient.getImpl(mActivity).register(map, object : ResponseCallBack<User>() {
            override fun success(resultBean: User?) {
                ToastUtils.showMessage(mActivity, "注册成功")
                // resultBean!! throws if the success body is null; an empty token still shows the
                // success toast and finishes, but leaves QUtils.user unchanged.
                resultBean!!.token.also {
                    if (it.length > 0) {
                        QUtils.user.token = it
                        QUtils.user.login = true
                        // Posted after QUtils.user is updated, so subscribers that read it already
                        // see the new token and login flag.
                        EventBus.getDefault().post(MessageEventBase<String>(3001, ""))
                    }
                }
                finish()
            }

            override fun fail(msg: String?) {
                // msg!! throws if the failure arrives without a message.
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })

    }

}
