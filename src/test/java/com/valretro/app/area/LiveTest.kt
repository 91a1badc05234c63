/*
 * Exercises the live tab, the short-video tab and the short-video screen against StubServer.
 * Streams must reach the playing state with the expected URLs, and chat lines must come back
 * through the server's socket. Ads must open a browser chooser, and likes, favourites and shares
 * must appear in the server's snapshots. fresh() resets TestSupport and empties MainActivity's
 * chat and short-video ad lists, which are read through the class rather than an instance.
 * liveTab() launches MainActivity and taps the live radio button; most live checks then poll
 * livePlayer until the stream state matches.
 */
package com.valretro.app.area

import android.content.Intent
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.TestSupport.loginAs
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.SVideoBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.SortVideoDetailActivity
import com.valretro.app.ui.fragment.FragmentLive
import com.valretro.app.ui.view.video.EmptyControlVideo
import com.valretro.app.ui.view.video.GSYLiveVideoPlayer
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Area M: the live tab (M1 to M6), the short-video tab (M7) and the short-video screen (M8 to M11). */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches StubServer.get() again.
     */
    private val server get() = StubServer.get()

    @Before
    fun fresh() {
        TestSupport.fresh()
        // These lists belong to the MainActivity class, not an instance, so each test empties them
        // itself.
        MainActivity.chartDatas = ArrayList()
        MainActivity.svideoAdDatas = ArrayList()
    }

    /**
     * Matches only the latest toast, so an identical earlier toast also passes unless ShadowToast
     * is reset first.
     */
    private fun toast(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun liveTab(): MainActivity {
        val main = TestSupport.launch(MainActivity::class.java)
        main.findViewById<RadioButton>(R.id.rb_live).performClick()
        return main
    }

    /**
     * Reads currentPlayer on the live view each time instead of keeping one player object.
     */
    private fun livePlayer(main: MainActivity) = main.findViewById<GSYLiveVideoPlayer>(R.id.live_player).currentPlayer

    @Test
    fun m1_m2_m3_liveStreamPlaysSwitchesAndGoesFullscreen() {
        val main = liveTab()
        // The first channel must carry the live-1 URL and be playing, and the socket must log in
        // with that channel id.
        assertTrue(idleUntil { livePlayer(main).url == "http://media.example/live-1.m3u8" &&
            livePlayer(main).currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
        assertEquals("综合一台", main.findViewById<TextView>(R.id.btn_video_list).text.toString())
        assertTrue(idleUntil { server.socketEvents().any { it[0] == "login" && it.getOrNull(1) == "live-1" } })

        val live = main.supportFragmentManager.fragments.filterIsInstance<FragmentLive>().single()
        // Calls the fragment's onItemClick directly rather than through a view; the label and the
        // player URL must then belong to the second channel.
        live.onItemClick.click(0, 1)
        assertEquals("综合二台", main.findViewById<TextView>(R.id.btn_video_list).text.toString())
        assertTrue(idleUntil { livePlayer(main).url == "http://media.example/live-2.m3u8" })

        main.findViewById<GSYLiveVideoPlayer>(R.id.live_player).fullscreenButton.performClick()
        // Idles 800 so the fullscreen switch has time to attach the full-window player before it
        // is checked.
        TestSupport.idleFor(800)
        assertNotNull(main.findViewById<GSYLiveVideoPlayer>(R.id.live_player).fullWindowPlayer)
    }

    @Test
    fun m4_m5_chatIsReadAndSent() {
        val main = liveTab()
        assertTrue(idleUntil { livePlayer(main).url.isNotEmpty() })
        // Opens the chat panel, then the input popup, and sends a line; the toast only confirms
        // the submit.
        main.findViewById<TextView>(R.id.btn_chart).performClick()
        main.findViewById<android.view.View>(R.id.btn_send).performClick()
        main.findViewById<EditText>(R.id.popup_input_edit).setText("大家好")
        main.findViewById<android.view.View>(R.id.popup_input_send).performClick()
        assertTrue(toast("提交成功"))
        // The server pushes the line to every client of the channel; the chat list shows it.
        val chat = main.findViewById<RecyclerView>(R.id.rv_chart)
        assertTrue(idleUntil { TestSupport.texts(chat).any { it.contains("大家好") } })
    }

    @Test
    fun m6_liveAdOpensItsLink() {
        TestSupport.installBrowser()
        val main = liveTab()
        // The ad strip stays hidden until its data arrives; its button must start a chooser that
        // wraps an intent for the promo link.
        assertTrue(idleUntil { main.findViewById<android.view.View>(R.id.v_ad).visibility == android.view.View.VISIBLE })
        main.findViewById<android.view.View>(R.id.btn_ad).performClick()
        val chooser = TestSupport.awaitStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("http://videoapp.example/promo/live", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun m7_shortVideoFeedPlaysAndOpensAVideo() {
        // One short-video ad is set before launch; the feed must then hold exactly four items.
        MainActivity.svideoAdDatas = listOf(SVideoBean().apply { id = "ad1"; text = "短视频广告"; share_url = "http://videoapp.example/promo/s" })
        val main = TestSupport.launch(MainActivity::class.java)
        main.findViewById<RadioButton>(R.id.rb_project).performClick()
        TestSupport.idleFor(300)
        val feed = main.findViewById<RecyclerView>(R.id.rv_short_video)
        assertTrue(idleUntil { feed.adapter!!.itemCount == 4 })
        val player = main.findViewById<EmptyControlVideo>(R.id.short_player)
        assertTrue(idleUntil { player.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
        // Tapping the first item must open SortVideoDetailActivity with an id extra.
        TestSupport.row(feed, 0).performClick()
        val opened = TestSupport.nextStarted()!!
        assertEquals(SortVideoDetailActivity::class.java.name, opened.component!!.className)
        assertNotNull(opened.getStringExtra("id"))
    }

    private fun shortVideo(id: String) = TestSupport.launch(SortVideoDetailActivity::class.java,
        Intent(app, SortVideoDetailActivity::class.java).putExtra("id", id))

    @Test
    fun m8_m9_watchAndLikeAShortVideo() {
        loginAs("13800000000")
        val screen = shortVideo("702")
        val likes = screen.findViewById<TextView>(R.id.tvLikecount)
        assertTrue(idleUntil { likes.text.isNotEmpty() })
        // The like count is parsed as an integer once loaded; a like must raise it by exactly one
        // and add a favourite of type myopia on the server.
        val before = likes.text.toString().toInt()
        assertTrue(idleUntil { screen.findViewById<EmptyControlVideo>(R.id.s_video).currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
        screen.findViewById<android.view.View>(R.id.ivLike).performClick()
        assertTrue(toast("操作成功"))
        assertEquals((before + 1).toString(), likes.text.toString())
        assertTrue(server.snapshot("favs").asJsonArray.any { it.asJsonObject["type"].asString == "myopia" })
    }

    @Test
    fun m8_m9_tapOnTheVideoPausesAndADoubleTapLikes() {
        loginAs("13800000000")
        val screen = shortVideo("702")
        val video = screen.findViewById<EmptyControlVideo>(R.id.s_video)
        val likes = screen.findViewById<TextView>(R.id.tvLikecount)
        assertTrue(idleUntil { likes.text.isNotEmpty() && video.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
        val before = likes.text.toString().toInt()
        val decor = screen.window.decorView
        // Every event time is an offset from this one start, so the gaps between taps are exact.
        val start = android.os.SystemClock.uptimeMillis()
        /** A finger down and up above the play button in the middle of the screen, [at] ms from [start]. */
        fun tap(at: Long) = listOf(android.view.MotionEvent.ACTION_DOWN to at, android.view.MotionEvent.ACTION_UP to at + 50).forEach { (action, t) ->
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + t, action, decor.width / 2f, decor.height / 3f, 0)) }
        // A single tap must pause the video and show the play icon.
        tap(0)
        assertTrue(idleUntil { video.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PAUSE })
        assertEquals(android.view.View.VISIBLE, screen.findViewById<android.view.View>(R.id.iv_play).visibility)
        // Down at 1000 and up at 1050, then down at 1150 and up at 1200: these two taps must count
        // as a like and raise the count by one.
        tap(1000)
        tap(1150)
        assertTrue(toast("操作成功"))
        assertEquals((before + 1).toString(), likes.text.toString())
    }

    @Test
    fun m10_m11_commentsAndShare() {
        loginAs("13800000000")
        val screen = shortVideo("701")
        assertTrue(idleUntil { screen.findViewById<TextView>(R.id.tvLikecount).text.isNotEmpty() })
        // Opening comments must leave a comment list in the view tree; sharing must start a
        // chooser.
        screen.findViewById<android.view.View>(R.id.ivComment).performClick()
        assertNotNull(screen.findViewById<RecyclerView>(R.id.comment_rv))
        screen.findViewById<android.view.View>(R.id.ivShare).performClick()
        val share = TestSupport.awaitStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Sharing must raise video 701's share count on the server to exactly 4.
        assertTrue(idleUntil { server.snapshot("myopia").asJsonArray.first { it.asJsonObject["id"].asInt == 701 }.asJsonObject["share_num"].asInt == 4 })
    }

    @Test
    fun m3_turningToLandscapeKeepsTheLiveTab() {
        // Built with Robolectric directly, not TestSupport.launch, so the controller is kept for
        // configurationChange.
        val screen = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        main.findViewById<RadioButton>(R.id.rb_live).performClick()
        assertTrue(idleUntil { livePlayer(main).currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
        screen.configurationChange(TestSupport.landscape())
        TestSupport.idleFor(300)
        // The same activity object after rotation shows it was not recreated; exactly one fragment
        // may be visible and the stream must still be playing.
        assertTrue(screen.get() === main)
        assertEquals(1, main.supportFragmentManager.fragments.count { it.isVisible })
        assertEquals(GSYBaseVideoPlayer.CURRENT_STATE_PLAYING, livePlayer(main).currentState)
    }

    @Test
    fun m7_shortVideoPausesUnderTheLiveTabAndPlaysOnReturn() {
        val main = TestSupport.launch(MainActivity::class.java)
        main.findViewById<RadioButton>(R.id.rb_project).performClick()
        TestSupport.idleFor(300)
        val player = main.findViewById<EmptyControlVideo>(R.id.short_player)
        assertTrue(idleUntil { player.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
        main.findViewById<RadioButton>(R.id.rb_live).performClick()
        // Switching to the live tab must pause the short-video player, and going back must resume
        // it.
        assertTrue(idleUntil { player.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PAUSE })
        main.findViewById<RadioButton>(R.id.rb_project).performClick()
        assertTrue(idleUntil { player.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
    }

    @Test
    fun m8_aFailedLoadClosesTheLoadingAndSaysWhy() {
        // The first screen fails the info request and the second fails the URL parse; each must
        // toast the server's message and leave its loading dialog absent or closed.
        server.failNext("myopiaInfo", "网络异常")
        val screen = shortVideo("702")
        assertTrue(toast("网络异常"))
        assertTrue(screen.customDialog?.isShowing != true)
        // Clears the toast record so the second screen's check sees only its own toast.
        ShadowToast.reset()
        server.failNext("parsingUrl", "解析失败")
        val typeOne = shortVideo("702")
        assertTrue(toast("解析失败"))
        assertTrue(typeOne.customDialog?.isShowing != true)
    }
}
