package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment

import com.valretro.app.R
import com.valretro.app.bean.AgreementBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.LoadDialogFragment
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class NewWebView2 : BaseActivity() {
    private var loadDialog: LoadDialogFragment? = null
    /**
     * Set once in onCreate from the "type" extra; it decides which content branch runs.
     */
    private lateinit var page_type: String
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed with the activity so its page and script engine are released.
        if (findViewById<WebView>(R.id.newWeb_web) != null) {
            findViewById<WebView>(R.id.newWeb_web).destroy();
        }

    }

    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_web)
        findViewById<TextView>(R.id.top_back).setOnClickListener(this.MyClick())

        // toString shows the text "null" as the title when the extra is missing; the same applies
        // to the type below, which then matches no branch.
        findViewById<TextView>(R.id.top_title).text = intent.getStringExtra("title").toString()
        page_type = intent.getStringExtra("type").toString()
        // 不加载混合内容
        if (Build.VERSION.SDK_INT >= 21) {
            val webSettings = findViewById<WebView>(R.id.newWeb_web).settings
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        when (page_type) {
            "copyright" -> getData(page_type)
            "agreement", "privacy" -> {
                var url: String? = if (page_type == "privacy") {
                    QUtils.getInitBean()!!.privacy_url
                } else {
                    QUtils.getInitBean()!!.agreement_url

                }
                findViewById<WebView>(R.id.newWeb_web).loadUrl(url)
            }
            "youmeng" -> {
                // The "youmeng" branch requires the "url" extra; if it is missing, the !! throws.
                findViewById<WebView>(R.id.newWeb_web).loadUrl(intent.getStringExtra("url")!!)
            }
        }
        // This only has an effect if onCreate runs again on an instance that already has a dialog.
        loadDialog?.dismiss()
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        loadDialog!!.show(supportFragmentManager, "")
        // Makes the @JavascriptInterface methods below callable from page scripts as
        // window.android.
        findViewById<WebView>(R.id.newWeb_web).addJavascriptInterface(this, "android");
        findViewById<WebView>(R.id.newWeb_web).apply {
            val webSetting = settings
            webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webSetting.javaScriptEnabled = true
            webSetting.javaScriptCanOpenWindowsAutomatically = true
            webSetting.blockNetworkImage = false
            webChromeClient = WebChromeClient()


            //设置长按监听
            findViewById<WebView>(R.id.newWeb_web).setOnLongClickListener { true }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Links that are not http or https are handed to ACTION_VIEW and kept out of
                    // the WebView, and errors such as no matching app are ignored; http and https
                    // links return false and load in place.
                    return if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                        } catch (e: Exception) {
                        }
                        true
                    } else {
                        false
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs after every finished page, so later navigations also try to dismiss the
                    // dialog.
                    if (loadDialog != null) loadDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Posts the type and app name to appInit; a successful result's txt is rendered as UTF-8 HTML
     * with no base URL, and a failure leaves the page blank.
     */
    private fun getData(type: String) {
        val setParam: MutableMap<String, Any> = LinkedHashMap()
        setParam["type"] = type
        setParam["appname"] = getString(R.string.app_name)
        RClient.getImpl(mActivity).appInit(setParam, object : ResponseCallBack<AgreementBean?>() {
            override fun success(resultBean: AgreementBean?) {
                val web = findViewById<WebView>(R.id.newWeb_web)
                web.loadDataWithBaseURL(null, resultBean!!.txt, "text/html", "utf-8", null)
            }
            override fun fail(msg: String?) {}
        })
    }

    @JavascriptInterface
    fun inviteCallback(con: String,url: String) {
        println(con+" JSweb拿到的"+url)
    }

    @JavascriptInterface
    fun PayCallback(base: String) {
        println("********************** JS   ***********************************" + base)
        runOnUiThread {
            ToastUtils.showMessage(mActivity, "开通成功！")
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
