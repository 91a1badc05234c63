package com.valretro.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.valretro.app.ui.activity.BookContentActivity
import com.valretro.app.ui.activity.CartoonContentActivity
import com.valretro.app.ui.activity.H5WebView
import com.valretro.app.ui.activity.LoginActivity
import com.valretro.app.ui.activity.PostsDetailActivity
import com.valretro.app.ui.activity.SearchResultActivity
import com.valretro.app.ui.activity.SortVideoDetailActivity
import com.valretro.app.ui.activity.SpecialDetailsActivity
import com.valretro.app.ui.activity.StarDetailsActivity
import com.valretro.app.ui.activity.VideoDetailsActivity

/**
 * Opens what a web page asks for. The target is the link's `type` query value (or, for a non-web
 * scheme such as `app://video?id=3`, its host) with `id` (or `key` for search):
 * video, book, comic, topic, star, bbs, s_video, search, login. Any other http(s) link opens in
 * H5WebView under [title]; other schemes go to the system. App screens start for request 2004, so the
 * page reloads when one comes back OK (a login, a payment).
 */
object H5ClickUtils {
    @JvmStatic
    fun fragmentH5Click(activity: Activity?, title: String?, url: String?) {
        if (activity == null || url.isNullOrEmpty()) return
        activity.runOnUiThread { route(activity, title ?: "", url) }
    }

    private fun route(activity: Activity, title: String, url: String) {
        val uri = Uri.parse(url)
        val web = uri.scheme == "http" || uri.scheme == "https"
        val type = (uri.getQueryParameter("type") ?: if (web) null else uri.host)?.lowercase()
        val id = uri.getQueryParameter("id") ?: ""
        val number = id.toIntOrNull() ?: 0
        val intent = when (type) {
            "video", "vod" -> Intent(activity, VideoDetailsActivity::class.java).putExtra("videoId", number)
            "book" -> Intent(activity, BookContentActivity::class.java).putExtra("id", number)
            "comic", "cartoon" -> Intent(activity, CartoonContentActivity::class.java).putExtra("id", number)
            "topic", "special" -> Intent(activity, SpecialDetailsActivity::class.java).putExtra("vid", number)
            "star" -> Intent(activity, StarDetailsActivity::class.java).putExtra("sid", number)
            "bbs", "posts" -> Intent(activity, PostsDetailActivity::class.java).putExtra("id", id)
            "s_video", "myopia" -> Intent(activity, SortVideoDetailActivity::class.java).putExtra("id", id)
            "search" -> Intent(activity, SearchResultActivity::class.java).putExtra("key", uri.getQueryParameter("key") ?: "")
            "login" -> Intent(activity, LoginActivity::class.java)
            else -> null
        }
        try {
            when {
                intent != null -> activity.startActivityForResult(intent, 2004)
                web -> activity.startActivityForResult(Intent(activity, H5WebView::class.java)
                    .putExtra("data", Bundle().apply { putString("title", title); putString("url", url) }), 2004)
                else -> activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } catch (e: Exception) {
            Logger.i("H5ClickUtils", "cannot open $url: $e")
        }
    }
}
