/*
 * Shows the signed-in user's avatar and nickname and lets them confirm or reject a login code
 * received in the "code" extra. Confirm posts the code through qrcodeLog and reject posts it
 * through qrcodeDel. Each sends the code as the token parameter and closes the screen only on
 * success, while a failure is only logged. The profile is fetched once in onCreate and written
 * into the user held by QUtils.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CircleImageView
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils

class QrCodeLoginActivity : BaseActivity() {
    var code = ""
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                this.finish()
            }
            R.id.btn_login -> {
                qrcodeLog(code)
            }
            R.id.btn_cancel -> {
                qrcodeDel(code)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_login)
        // A missing extra becomes the text "null" here, since toString is called on a nullable
        // String.
        code = intent.getStringExtra("code").toString()
        findViewById<TextView>(R.id.btn_login).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        getUserInfo()
    }

    private fun getUserInfo() {
        RClient.getImpl(getMActivity()!!, false)
            .userInfo(LinkedHashMap(), object : ResponseCallBack<User>() {
                override fun fail(msg: String?) {
                    Logger.i("fragmentMine ", "获取个人信息异常")
                }

                override fun success(resultBean: User?) {
                    // The token is read before setUser replaces the stored user and is then
                    // written back onto the new one. This way the existing token survives the
                    // replacement whatever the fetched profile holds.
                    val token = QUtils.getUser().token
                    // A null profile leaves both the stored user and the screen unchanged.
                    if (resultBean == null)
                        return
                    QUtils.setUser(resultBean)
                    QUtils.getUser().token = token
                    QUtils.getUser().id = resultBean.id
                    QUtils.getUser().isLogin = true
                    // The icon is derived from the user id through CatchUtils, while the avatar
                    // loaded below comes from the pic field.
                    QUtils.getUser().icon =
                        CatchUtils.getIconFromTel(QUtils.getUser().id)

                    QUtils.loadImage(
                        findViewById<CircleImageView>(R.id.iv_icon),
                        QUtils.getUser().pic,
                        CircleCrop()
                    )

                    findViewById<TextView>(R.id.tv_name).text = resultBean.nickname
                }
            })
    }

    override fun getStateView(): View? {
        return null
    }

    /**
     * This uses the same request shape as qrcodeLog; only the endpoint and the logged text differ.
     */
    private fun qrcodeDel(code: String) {
        val queryMap = LinkedHashMap<String, Any>()
        queryMap["token"] = code
        RClient.getImpl(getMActivity()!!, false)
            .qrcodeDel(queryMap, object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    Logger.i("fragmentMine ", "扫码提交异常")
                }

                override fun success(resultBean: Any?) {
                    Logger.i("fragmentMine ", "取消成功")
                    finish()
                }
            })
    }

    private fun qrcodeLog(code: String) {
        val queryMap = LinkedHashMap<String, Any>()
        queryMap["token"] = code
        RClient.getImpl(getMActivity()!!, false)
            .qrcodeLog(queryMap, object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    Logger.i("fragmentMine ", "扫码提交异常")
                }

                override fun success(resultBean: Any?) {
                    Logger.i("fragmentMine ", "登录成功")
                    finish()
                }
            })
    }


}
