/*
 * Opens a web page from plain "title" and "url" intent extras, with a full-screen loading dialog
 * that the first finished page load dismisses. Pinch zoom is enabled, and links that are not http:
 * or https: go to the system as ACTION_VIEW intents. The page gets a "for_android" object whose
 * only method, finish, closes this activity. There is no host check and no calls from the activity
 * into the page.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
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

import androidx.fragment.app.DialogFragment

import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.LoadDialogFragment
import com.valretro.app.utils.Logger

class H5WebView1: BaseActivity() {

    private var loadDialog: LoadDialogFragment? = null //加载动画
    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        // The title comes straight from the extra, with no bundle involved.
        findViewById<TextView>(R.id.top_title).text =intent.getStringExtra("title")

        val url =intent.getStringExtra("url")

        if(url== "")finish()

     //记载动画
        loadDialog?.dismiss()
        loadDialog =LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL,R.style.Dialog_FullScreen)
        // Shown before any loading starts and dismissed in onPageFinished.
        loadDialog!!.show(supportFragmentManager, "")

        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<WebView>(R.id.newWeb_web).settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        findViewById<WebView>(R.id.newWeb_web).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        findViewById<WebView>(R.id.newWeb_web).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.newWeb_web).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.newWeb_web).settings.blockNetworkImage = false// 解决图片不显示
        findViewById<WebView>(R.id.newWeb_web).settings.domStorageEnabled = true //防止加载不出来
        // Built-in zoom controls together with zoom support allow pinch zooming of the page.
        findViewById<WebView>(R.id.newWeb_web).settings.setBuiltInZoomControls(true)//支持放大缩小
        findViewById<WebView>(R.id.newWeb_web).settings.setSupportZoom(true)//支持放大缩小

        findViewById<WebView>(R.id.newWeb_web).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.newWeb_web).isVerticalScrollBarEnabled =false  //是否显示垂直滚动条
        // Registered before loadUrl at the end of initView, so the first page already sees
        // for_android.
        findViewById<WebView>(R.id.newWeb_web).addJavascriptInterface(InJavaScriptForAndroid(), "for_android")

        findViewById<WebView>(R.id.newWeb_web).isHorizontalScrollBarEnabled =false  //是否显示水平滚动条
        findViewById<WebView>(R.id.newWeb_web).webViewClient = object : WebViewClient() {
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                Logger.i("onPageStarted","3333请求的网址$url")
            }

            override fun onPageFinished(view: WebView?, url: String?) { //网页加载完成
                // Runs on every finished load and dismisses the same dialog each time.
                loadDialog!!.dismiss()
                Logger.i("onPageFinished","加载完成...."+url)

            }


            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String): Boolean {
                Logger.i("shouldOverrideUrlLoading","网址"+url)
                // http and https load inside the WebView. Other schemes go to an external app, a
                // missing handler is ignored, and true keeps the WebView from loading them.
                if (url.startsWith("http:") || url.startsWith("https:")) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { }
                return true




            }





        }
        // Loading happens last, after all settings and clients are set, so the first page uses
        // them. A null url throws here.
        findViewById<WebView>(R.id.newWeb_web).loadUrl(url!!)

    }


    /**
     * It is an inner class so that it can reach the enclosing activity. The page calls its finish
     * to close the screen.
     */
    inner class InJavaScriptForAndroid {

        @JavascriptInterface
        fun finish() {
            this@H5WebView1.finish()


        }
    }


    override fun getStateView(): View? = findViewById(R.id.top_view_state)


    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            R.id.top_back->
                finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initView looks up its views.
        setContentView(R.layout.activity_new_web)
        initView()



    }


}
