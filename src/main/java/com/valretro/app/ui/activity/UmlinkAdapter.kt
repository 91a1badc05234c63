package com.valretro.app.ui.activity

import android.content.Intent
import android.net.Uri
import com.umeng.umlink.UMLinkListener
import com.valretro.app.ui.base.MyApplication
import com.valretro.app.utils.Logger

/**
 * U-Link answers of the main screen: a link or install parameter carrying a video id ("vid", as in the
 * clipboard share protocol) opens that video; one carrying a web address ("url", "title") opens that page.
 */
class UmlinkAdapter : UMLinkListener {
    override fun onLink(path: String?, query_params: HashMap<String, String>?) {
        Logger.i("umlink", "onLink: $path")
        openVideo(query_params)
        openPage(query_params)
    }

    override fun onInstall(install_params: HashMap<String, String>?, uri: Uri?) {
        Logger.i("umlink", "onInstall: $uri")
        openVideo(install_params)
        openPage(install_params)
    }

    override fun onError(error: String?) {
        Logger.i("umlink", "onError: $error")
    }

    private fun openPage(params: Map<String, String>?) {
        val url = params?.get("url")?.takeIf { it.startsWith("http") } ?: return
        val context = MyApplication.getInstance()
        context.startActivity(Intent(context, NewWebView2::class.java).putExtra("type", "youmeng")
            .putExtra("title", params["title"] ?: "").putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun openVideo(params: Map<String, String>?) {
        val vid = params?.get("vid")?.toIntOrNull() ?: return
        if (vid <= 0) return
        val context = MyApplication.getInstance()
        context.startActivity(Intent(context, VideoDetailsActivity::class.java).putExtra("videoId", vid)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
