/*
 * Robolectric tests for the splash screen's startup against the stub server. They cover loading
 * the init config, showing and counting the start ad, skipping, retrying after a failed call,
 * opening a shared link, and the update offer. @Before clears QUtils.initBean and the user so
 * every test starts from a cold launch. A skip label that ends with the skip word is the shared
 * signal that the config and ad have loaded. Activities opened by the splash are popped in order
 * through nextStarted, and ad counters are read from the server's "ads" array by id.
 */
package com.valretro.app.area

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.StartActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Area A, the splash: A1 to A4. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * The Robolectric application, used for its package manager and as the context for building
     * intents.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns a numeric field such as "show" or "click" of the ad with the given id from the
     * server's live state. A missing field counts as 0, while an unknown id makes first() throw.
     */
    private fun adCount(id: String, what: String): Long =
        com.valretro.app.server.StubServer.get().state().getAsJsonArray("ads")
            .map { it.asJsonObject }.first { it.get("id").asString == id }.get(what)?.asLong ?: 0

    /**
     * Pops the next intent started by any activity, or null when none is queued. Each call
     * consumes one intent.
     */
    private fun nextStarted(): Intent? = TestSupport.nextStarted()

    @Before
    fun fresh() {
        // QUtils keeps these as statics that outlive a single test in the same process, so they
        // are reset before each test.
        QUtils.initBean = null
        QUtils.user = User()
    }

    @Test
    fun a1_splashLoadsConfigShowsStartAdAndOpensMainOnce() {
        val server = TestSupport.server()
        val splash = TestSupport.launch(StartActivity::class.java)
        // The skip label gets its countdown text only after the config arrives. Waiting for it
        // here also means initBean is set by the next line.
        assertTrue(idleUntil { splash.findViewById<TextView>(R.id.tv_skip).text.endsWith("跳过") })
        assertNotNull(QUtils.initBean)
        // Polls under the server lock until the start ad's show counter is exactly 1, which proves
        // one impression was reported.
        assertTrue(idleUntil { synchronized(server.lock()) { server.state().getAsJsonArray("ads").map { it.asJsonObject }
            .first { it.get("id").asString == "1" }.get("show")?.asLong == 1L } })
        var started: Intent? = null
        // Waits up to 12 s of looper time for the splash to move on by itself, keeping the first
        // started intent in started.
        assertTrue(idleUntil(12_000) { nextStarted()?.also { started = it } != null })
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        assertTrue(splash.isFinishing)
        TestSupport.idleFor(500)
        // Another 500 ms starts nothing further, so the main screen is opened exactly once.
        assertEquals(null, nextStarted())
    }

    @Test
    fun a2_skipOpensMainAtOnce() {
        TestSupport.server()
        val splash = TestSupport.launch(StartActivity::class.java)
        val skip = splash.findViewById<TextView>(R.id.tv_skip)
        assertTrue(idleUntil { skip.text.endsWith("跳过") })
        // Wall-clock start time: the bound checked below is on real time, not looper time.
        val begin = System.currentTimeMillis()
        skip.performClick()
        var started: Intent? = null
        assertTrue(idleUntil(3_000) { nextStarted()?.also { started = it } != null })
        assertTrue(System.currentTimeMillis() - begin < 3_000)
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun a3_tappingStartAdReportsClickOpensMainAndOffersBrowser() {
        TestSupport.server()
        val splash = TestSupport.launch(StartActivity::class.java)
        assertTrue(idleUntil { splash.findViewById<TextView>(R.id.tv_skip).text.endsWith("跳过") })
        assertTrue(idleUntil { splash.findViewById<android.widget.ImageView>(R.id.iv_start).drawable != null })
        // Installs an activity that handles web links, so the ad's link can be offered through a
        // chooser.
        TestSupport.installBrowser()
        splash.findViewById<View>(R.id.iv_start).performClick()
        // Two pops, one for the main screen and one for the chooser, in either order.
        // listOfNotNull drops a missing one, so the any checks report which of the two is absent.
        val started = listOfNotNull(nextStarted(), nextStarted())
        assertTrue(started.any { it.component?.className == MainActivity::class.java.name })
        assertTrue(started.any { it.action == Intent.ACTION_CHOOSER })
        // The click is reported to the server asynchronously, so its counter is polled rather than
        // read once.
        assertTrue(idleUntil { adCount("1", "click") == 1L })
    }

    @Test
    fun a4_failedConfigShowsRetryPanelAndTapReloads() {
        val server = TestSupport.server()
        // Only the next init call fails, which leaves the retry tap able to succeed.
        server.failNext("init", "busy")
        val splash = TestSupport.launch(StartActivity::class.java)
        val panel = splash.findViewById<View>(R.id.iv_no_message)
        assertTrue(idleUntil { panel.visibility == View.VISIBLE })
        assertEquals("网络异常，点击刷新～", splash.findViewById<TextView>(R.id.tv_message).text.toString())
        // Tapping the retry panel repeats the startup calls. Success shows as the skip countdown
        // and a non-null initBean.
        panel.performClick()
        assertTrue(idleUntil { splash.findViewById<TextView>(R.id.tv_skip).text.endsWith("跳过") })
        assertNotNull(QUtils.initBean)
    }

    @Test
    fun a5_linkOpensTheAppAtItsVideo() {
        TestSupport.server()
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://videoapp.example/share?vid=107"))
        // Asks the package manager which activity the manifest routes this link to, then launches
        // that class with the link's data, as the system would.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        val splash = TestSupport.launch(StartActivity::class.java, link.setClassName(app, target))
        assertTrue(idleUntil { splash.findViewById<TextView>(R.id.tv_skip).text.endsWith("跳过") })
        splash.findViewById<View>(R.id.tv_skip).performClick()
        // The intent the splash started is launched for real, carrying the link through. The main
        // screen then starts the detail page, which must receive the video id from the link, 107.
        TestSupport.launch(MainActivity::class.java, TestSupport.awaitStarted()!!)
        val video = TestSupport.awaitStarted()!!
        assertEquals(VideoDetailsActivity::class.java.name, video.component!!.className)
        assertEquals(107, video.getIntExtra("videoId", 0))
    }

    @Test
    fun a8_startOffersTheServersNewerVersion() {
        TestSupport.server()
        TestSupport.launch(StartActivity::class.java)
        // Update info arrives inside the init config. The test waits for the update flag to become
        // 1 and then checks the offered version.
        assertTrue(idleUntil { QUtils.initBean?.updateBean?.isUpdate == 1 })
        assertEquals("1.0.1", QUtils.initBean!!.updateBean!!.version)
    }

    @Test
    fun a4_failedWhitelistShowsRetryPanelAndTapStarts() {
        val server = TestSupport.server()
        // A failing whitelist call must lead to the same retry panel as a failing init call, and
        // the tap must recover in the same way.
        server.failNext("whiteList", "busy")
        val splash = TestSupport.launch(StartActivity::class.java)
        val panel = splash.findViewById<View>(R.id.iv_no_message)
        assertTrue(idleUntil { panel.visibility == View.VISIBLE })
        panel.performClick()
        assertTrue(idleUntil { splash.findViewById<TextView>(R.id.tv_skip).text.endsWith("跳过") })
        assertNotNull(QUtils.initBean)
    }

    @Test
    fun a1_closedSplashOpensNothingLater() {
        // Without an ad list the splash has no start ad and moves on by its own timing.
        TestSupport.server().failNext("adsIndex", "busy")
        // buildActivity keeps the controller, so the splash can be driven through pause, stop and
        // destroy below.
        val splash = org.robolectric.Robolectric.buildActivity(StartActivity::class.java).setup()
        assertTrue(idleUntil { QUtils.initBean != null })
        // Drains every intent started so far, so only intents started after destruction are
        // counted.
        while (nextStarted() != null) { }
        splash.pause().stop().destroy()
        // Idles 4.5 s after destruction. Nothing may be started in that window by work the closed
        // splash left pending.
        TestSupport.idleFor(4_500)
        assertEquals(null, nextStarted())
    }
}
