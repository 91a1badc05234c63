/*
 * Robolectric tests for the web-view screens: NewWebView, H5WebView, H5WebView1 and NewWebView2.
 * The screens are opened from the about and register screens, from hand-built intents and from a
 * deep link. The tests check the URL or inline HTML loaded, the URL-override hook that hands
 * non-web schemes to the system, and the JavaScript bridges for paying, navigation, sharing and
 * closing. open builds each screen from an intent and returns it with its WebView, and url reads
 * the last URL that WebView loaded.
 */
package com.valretro.app.area

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.InitBean
import com.valretro.app.ui.activity.AboutActivity
import com.valretro.app.ui.activity.H5WebView
import com.valretro.app.ui.activity.H5WebView1
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.NewWebView
import com.valretro.app.ui.activity.NewWebView2
import com.valretro.app.ui.activity.RegistActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Area L, web pages: L8 to L14. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the Bundle that NewWebView and H5WebView read under the "data" extra.
     */
    private fun data(vararg kv: Pair<String, String>) = Bundle().apply { kv.forEach { putString(it.first, it.second) } }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): Pair<T, WebView> {
        // setClass lets both an intent captured from startActivity and an empty Intent() target
        // cls. setup() runs the activity through create and resume.
        val a = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()
        return a to a.findViewById(R.id.newWeb_web)
    }

    /**
     * The shadow records every loadUrl call, including "javascript:" calls, and l10 relies on
     * that.
     */
    private fun url(web: WebView) = shadowOf(web).lastLoadedUrl

    private fun systemOpens(web: WebView, link: String) {
        // A true return means the WebView does not load the link itself. The started intent must
        // then carry the link as its data, so the system opens it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals(link, TestSupport.awaitStarted()!!.dataString)
    }

    @Test
    fun l8_agreementAndDisclaimerPages() {
        TestSupport.server()
        // agreement_url gives the agreement page a URL to load.
        QUtils.initBean = InitBean().apply { contactEmail = ""; agreement_url = "http://videoapp.example/page/agreement.html" }
        TestSupport.launch(AboutActivity::class.java).findViewById<View>(R.id.tv_user_agreement).performClick()
        val (about, web) = open(NewWebView::class.java, TestSupport.awaitStarted()!!)
        assertEquals("用户协议", about.findViewById<TextView>(R.id.top_title).text.toString())
        assertEquals("http://videoapp.example/page/agreement.html", url(web))
        TestSupport.launch(RegistActivity::class.java, Intent(app, RegistActivity::class.java).putExtra("phone", "")).findViewById<View>(R.id.tv_liability).performClick()
        val (_, disclaimer) = open(NewWebView::class.java, TestSupport.awaitStarted()!!)
        // The disclaimer is loaded as inline HTML through loadDataWithBaseURL rather than from a
        // URL.
        assertTrue(idleUntil { shadowOf(disclaimer).lastLoadDataWithBaseURL?.data?.contains("免责声明") == true })
    }

    @Test
    fun l9_payInAWebPageClosesWithOk() {
        TestSupport.server()
        val (a, web) = open(NewWebView::class.java, Intent().putExtra("data",
            data("url" to "http://videoapp.example/pay/user.html?uid=1", "title" to "开通VIP", "type" to "vip")))
        // In "vip" mode, type=vip is appended with "&" because the URL already has a query.
        assertEquals("http://videoapp.example/pay/user.html?uid=1&type=vip", url(web))
        systemOpens(web, "alipays://platformapi/startapp")
        // The page answers unpaid; the test plays the page's paid callback.
        (shadowOf(web).getJavascriptInterface("android") as NewWebView).PayCallback("ok")
        assertTrue(idleUntil { a.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The "ok" callback both closes the page with RESULT_OK and shows this toast.
        assertEquals("开通成功！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun l10_h5BridgeOpensScreensAndRefreshesThePage() {
        TestSupport.server()
        val (a, web) = open(H5WebView::class.java, Intent().putExtra("data", data("url" to "http://videoapp.example/pay/order.html?order=1", "title" to "活动")))
        (shadowOf(web).getJavascriptInterface("android") as H5WebView).UrlCallback("视频", "http://videoapp.example/h5?type=video&id=101")
        val video = TestSupport.awaitStarted()!!
        assertEquals(VideoDetailsActivity::class.java.name, video.component!!.className)
        assertEquals(101, video.getIntExtra("videoId", 0))
        // A login the page asks for comes back to a reloaded page.
        (shadowOf(web).getJavascriptInterface("android") as H5WebView).UrlCallback("登录", "app://login")
        // A RESULT_OK from the login screen triggers exactly one reload of the page.
        shadowOf(a).receiveResult(TestSupport.awaitStarted()!!, Activity.RESULT_OK, null)
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A message sent to the handler registered under "h5web" makes the page run get_refresh,
        // and finishing the activity makes it run get_read_add.
        QUtils.handlers["h5web"]!!.sendEmptyMessage(3001)
        assertTrue(idleUntil { url(web) == "javascript:get_refresh();" })
        a.finish()
        assertTrue(idleUntil { url(web) == "javascript:get_read_add();" })
    }

    @Test
    fun l11_scannedPageZoomsAndClosesItself() {
        TestSupport.server()
        // H5WebView1 takes url and title as plain extras rather than inside a "data" bundle.
        val (a, web) = open(H5WebView1::class.java, Intent().putExtra("url", "http://videoapp.example/agent").putExtra("title", "代理中心"))
        assertEquals("代理中心", a.findViewById<TextView>(R.id.top_title).text.toString())
        assertEquals("http://videoapp.example/agent", url(web))
        assertTrue(web.settings.supportZoom())
        systemOpens(web, "weixin://wap/pay?x=1")
        val bridge = shadowOf(web).getJavascriptInterface("for_android")
        // The bridge's class is not referenced in this file, so finish is called through
        // reflection.
        bridge.javaClass.getMethod("finish").invoke(bridge)
        assertTrue(a.isFinishing)
    }

    @Test
    fun l12_authorPage() {
        TestSupport.server()
        val (_, web) = open(NewWebView::class.java, Intent().putExtra("data",
            data("url" to "http://videoapp.example/author/5", "title" to "作者", "type" to "author")))
        // Author mode loads the URL unchanged, unlike vip mode in l9.
        assertEquals("http://videoapp.example/author/5", url(web))
    }

    @Test
    fun l13_shareFromAWebPage() {
        TestSupport.server()
        val (_, web) = open(NewWebView::class.java, Intent().putExtra("data",
            data("url" to "http://videoapp.example/author/5", "title" to "作者", "type" to "author")))
        (shadowOf(web).getJavascriptInterface("android") as NewWebView).inviteCallback("快来看", "http://videoapp.example/s")
        val chooser = TestSupport.awaitStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is the title and the link joined by a newline, wrapped in a chooser
        // intent.
        assertEquals("快来看\nhttp://videoapp.example/s",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun l14_linkedPageOpensFromAULink() {
        TestSupport.server()
        TestSupport.launch(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .setData(android.net.Uri.parse("https://link.example/open?title=%E6%B4%BB%E5%8A%A8&url=http%3A%2F%2Fvideoapp.example%2Fevent")))
        val (a, web) = open(NewWebView2::class.java, TestSupport.awaitStarted()!!)
        assertEquals("活动", a.findViewById<TextView>(R.id.top_title).text.toString())
        assertEquals("http://videoapp.example/event", url(web))
        // A long press on the page is consumed, since the listener returns true.
        assertTrue(shadowOf(web).onLongClickListener.onLongClick(web))
    }
}
