/*
 * Hosts a web page whose title and url arrive in the "data" bundle, shows a full-screen loading
 * dialog until the page finishes, and exposes this activity to the page's JavaScript as "android".
 * Links that are not http: or https: go to the system as ACTION_VIEW intents. The bridge methods
 * are invoked off the UI thread, hop onto it, and act only while the current page's host matches
 * pageHost, which initView records. The activity also calls into the page: get_read_add on pause
 * and on finish, and get_refresh on result 3005 or message 3001. It reloads the page when request
 * 2004 returns OK.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.LoadDialogFragment
import com.valretro.app.utils.H5ClickUtils
import com.valretro.app.utils.ToastUtils

class H5WebView : BaseActivity()  {




    override fun addHandler() = "h5web"


    private fun addReadRecord() {
        // Posting queues the call behind pending WebView work. A "javascript:" url runs the
        // function in the current page instead of navigating away.
        findViewById<WebView>(R.id.newWeb_web).post(object :Runnable{
            override fun run() {
                println("保存漫画阅读记录")
                findViewById<WebView>(R.id.newWeb_web).loadUrl("javascript:get_read_add();")
            }
        })


    }


    private var loadDialog: LoadDialogFragment? = null //加载动画
    /**
     * Set only in initView. ownPage compares against it case-insensitively.
     */
    private var pageHost: String? = null // the host of the url the app opened
    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {

        // The "data" bundle is required, and a missing one throws here. The title and url default
        // to empty.
        val bundle = intent.getBundleExtra("data")!!
        val title = bundle.getString("title", "")!!
        val url = bundle.getString("url", "")!!

        println("请求网址： $url")
        // An empty url closes the screen and returns before any WebView setup or dialog.
        if(url == "") { finish(); return }
        pageHost = Uri.parse(url).host
        // With a title, it is shown and the back button is wired. Without one, both the back
        // button and the title bar are hidden.
        if (title != ""){
            findViewById<TextView>(R.id.top_title).text = title
            findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        }else{
            findViewById<TextView>(R.id.top_back).visibility=View.GONE
            findViewById<View>(R.id.menu_title).visibility=View.GONE
        }


        // Any earlier dialog is dismissed before a new one replaces the reference.
        loadDialog?.dismiss()
        //记载动画
        loadDialog =LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL,R.style.Dialog_FullScreen)
        loadDialog!!.show(supportFragmentManager, "")

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, an https page may not load http resources.
            findViewById<WebView>(R.id.newWeb_web).settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        findViewById<WebView>(R.id.newWeb_web).loadUrl(url)

        //添加js交互
        findViewById<WebView>(R.id.newWeb_web).addJavascriptInterface(this, "android")
        findViewById<WebView>(R.id.newWeb_web).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        findViewById<WebView>(R.id.newWeb_web).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.newWeb_web).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.newWeb_web).settings.blockNetworkImage = false// 解决图片不显示
        findViewById<WebView>(R.id.newWeb_web).settings.domStorageEnabled = true //防止加载不出来
        findViewById<WebView>(R.id.newWeb_web).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.newWeb_web).isVerticalScrollBarEnabled =false  //是否显示垂直滚动条
        findViewById<WebView>(R.id.newWeb_web).isHorizontalScrollBarEnabled =false  //是否显示水平滚动条
        findViewById<WebView>(R.id.newWeb_web).webViewClient = object : WebViewClient() {
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) { //网页加载完成
                super.onPageFinished(view, url)
                // Runs on every finished page load, so redirects or later navigations just dismiss
                // the dialog again.
                if (loadDialog != null) loadDialog!!.dismiss()


            }


            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {

                // Returning false lets the WebView load http and https itself. Other schemes are
                // handed to an external app, a missing handler is ignored, and returning true
                // stops the WebView from trying to load them.
                if (url.startsWith("http:") || url.startsWith("https:") ) {
                    return false
                }
                // Otherwise allow the OS to handle it
                try {


                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {

                }
                return true
            }





        }



    }




    // The bridge answers only pages of the host the app opened, not a foreign page navigated to.
    private fun ownPage() = Uri.parse(findViewById<WebView>(R.id.newWeb_web).url ?: "").host.equals(pageHost, true)

    /**
     * base is not used. A successful call shows a toast, sets RESULT_OK for the caller and closes
     * the screen.
     */
    @JavascriptInterface
    fun PayCallback(base: String) {
        runOnUiThread {
            if (!ownPage()) return@runOnUiThread
            ToastUtils.showMessage(mActivity, "开通成功！")
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    @JavascriptInterface //JS调用安卓方法
    fun UrlCallback(title:String,url: String) {
        println("$title********************** JS   ***********************************$url")
        runOnUiThread { if (ownPage()) H5ClickUtils.fragmentH5Click(mActivity, title, url) }

    }




    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            R.id.top_back->
            finish()
        }
    }

    override fun getStateView(): View? = findViewById(R.id.top_view_state)


    /**
     * The read record is requested after super.finish, and any exception from it is swallowed so
     * that closing goes ahead.
     */
    override fun finish() {
        super.finish()
        try {
            addReadRecord()
        }catch (e:Exception){

        }


    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The outer switch is on resultCode. RESULT_OK with request 2004 reloads the page and
        // request 100 does nothing, while result 3005 triggers get_refresh for any request code.
        when(resultCode){
            Activity.RESULT_OK -> when(requestCode){
                100->{}
               2004->{
                   findViewById<WebView>(R.id.newWeb_web).reload()
               }
            }

            3005 ->{
                findViewById<WebView>(R.id.newWeb_web).post(object :Runnable{
                    override fun run() {
                        println("请求H5方法")
                       findViewById<WebView>(R.id.newWeb_web).loadUrl("javascript:get_refresh();")
                    }
                })
            }



        }

    }


    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            // Unlike the 3005 result, this calls get_refresh directly without posting.
            3001 -> {

                println("请求H5 的地址  ")
                findViewById<WebView>(R.id.newWeb_web).loadUrl("javascript:get_refresh();")
            }
        }
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_web)
        initView()

    }
    override fun onPause() {
        super.onPause()
        // Saving here as well means leaving the screen without finishing still records reading
        // progress.
        addReadRecord()

    }



}
