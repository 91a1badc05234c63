/*
 * Runs a camera QR scanner and routes each decoded text by its content. A login code is submitted
 * to the server, first passing through LoginActivity if the user is signed out. A video code opens
 * the video page, a web address opens a web view, and any other text is shown in a dialog. The
 * ZBarView delegate callbacks feed onScanQRCodeSuccess, and the code field carries a login code
 * across the LoginActivity round trip to onActivityResult.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zbar.ZBarView

import com.gyf.immersionbar.ImmersionBar
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.R

class QrCodeActivity : BaseActivity(),QRCodeView.Delegate {
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                this.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code)
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).statusBarDarkFont(true, 0.2f).init()
        findViewById<TextView>(R.id.top_title).text = "扫一扫"

        // Registers this activity for the scan callbacks before spotting begins.
        findViewById<ZBarView>(R.id.zbarview).setDelegate(this)
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<ZBarView>(R.id.zbarview).startSpotAndShowRect()
    }

    override fun getStateView(): View? = null

    override fun onDestroy() {
        // Releases the scanner view before the superclass teardown runs.
        findViewById<ZBarView>(R.id.zbarview).onDestroy()
        super.onDestroy()
    }

    override fun onScanQRCodeOpenCameraError() {
        Logger.i("onScanQRCodeOpenCameraError", "打开摄像头错误")
    }

    override fun onScanQRCodeSuccess(result: String?) {
        if (result == null || result.isEmpty())
            return
        Logger.i("result", result)
        // Prefixes are matched with contains, so they may sit anywhere in the text, and the checks
        // run in order: login code, video code, web address, then everything else. The value taken
        // is whatever follows the first '-' in the whole string, so "yhcmslog-ab12" gives "ab12".
        if (result.contains("yhcmslog-")) {
            // This is kept in the field rather than a local because the signed-out path reads it
            // again in onActivityResult.
            code = result.substring(result.indexOf("-") + 1, result.length)
            Logger.i("result-code", code)
            if (QUtils.getUser().isLogin)
                qrcodeInit(code)
            else
                // log in first; the code is submitted in onActivityResult
                startActivityForResult(
                    Intent(
                        getMActivity(),
                        LoginActivity::class.java
                    ), 123
                )
        }else if (result.contains("yhvod-")) {
            // This uses the same extraction as above, and toInt needs the rest to be a plain
            // integer, so "yhvod-42" opens video 42.
            val videoId = result.substring(result.indexOf("-") + 1, result.length)
            Logger.i("result-v_id", videoId)
            startActivity(Intent(getMActivity(), VideoDetailsActivity::class.java).putExtra("videoId", videoId.toInt()))
            finish()
        }else if (result.startsWith("http")) {
            startActivity(Intent(getMActivity(), H5WebView1::class.java).putExtra("url", result).putExtra("title", "代理中心"))
            finish()
        }else {
            // Position 1 closes the scanner, and any other choice resumes spotting so another code
            // can be read.
            GetDialog.titleMessageTwoDialog(getMActivity(), "扫码结果", result, "取消", "确定", object : GetDialog.OnClick {
                override fun click(position: Int) {
                    if (position == 1)
                        finish()
                    else
                        findViewById<ZBarView>(R.id.zbarview).startSpot()
                }
            })
        }
    }

    var code = ""
    /**
     * Sends the code as the token parameter. Only on success does it open QrCodeLoginActivity with
     * the same code and close the scanner; a failure is only logged and leaves this screen open.
     */
    private fun qrcodeInit(code: String) {
        val queryMap = LinkedHashMap<String, Any>()
        queryMap["token"] = code
        RClient.getImpl(getMActivity()!!, false)
            .qrcodeInit(queryMap, object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    Logger.i("fragmentMine ", "扫码提交异常")
                }

                override fun success(resultBean: Any?) {
                    startActivity(
                        Intent(
                            getMActivity(),
                            QrCodeLoginActivity::class.java
                        ).putExtra("code", code)
                    )
                    finish()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled. Request 123 is the login started for a scanned code, so the
        // stored code is submitted then, and a cancelled login does nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                123 -> {
                    qrcodeInit(code)
                }
                else -> {
                    ToastUtils.showMessage(getMActivity(), "登录错误")
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The camera runs only while the activity is visible: it is started here and stopped in
        // onStop.
        findViewById<ZBarView>(R.id.zbarview).startCamera()
    }

    override fun onStop() {
        findViewById<ZBarView>(R.id.zbarview).stopCamera()
        super.onStop()
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        Logger.i("onCameraAmbientBrightnessChanged", "$isDark")
    }
}
