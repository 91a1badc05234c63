/*
 * Robolectric tests for the video detail page and the screens it opens: episode pickers, the
 * source panel, speed, casting, comments, share and introduction. @Before resets shared state and
 * the last-click record and shortens the player ad to one second, so episodes start within the
 * polling windows. Most tests open a video by id, wait until the player reports playing a given
 * address, then act through views or through the page's handler via send. Child screens are
 * handled by launching the started intent by hand and returning their result to the detail page
 * with receiveResult. Server data is edited under server.lock() and read back through snapshot.
 */
package com.valretro.app.area

import android.app.Activity
import android.content.Intent
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.clickInDialog
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.TestSupport.loginAs
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.*
import com.valretro.app.ui.view.video.GSYVideoPlayer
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
import org.robolectric.shadows.ShadowToast

/** Area C: watching videos, C1 to C22. The player ad (id "3") is cut to one second so playback starts soon. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server get() = StubServer.get()

    @Before
    fun fresh() {
        TestSupport.fresh()
        TestSupport.forgetLastClick() // a row tapped late in one test must not swallow the next test's first tap
        synchronized(server.lock()) {
            // The ad's "time" field is set on the live state, so every page opened later in the
            // same test sees the one-second ad.
            server.state().getAsJsonArray("ads").map { it.asJsonObject }.first { it["id"].asString == "3" }.addProperty("time", 1)
        }
    }

    /**
     * Polls until the latest toast equals text and returns the outcome instead of asserting, so
     * callers wrap it in assertTrue.
     */
    private fun toast(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }
    /**
     * The videoId extra is the page's only input. c1 opens id 0 to check that the page rejects it
     * with a toast.
     */
    private fun open(vid: Int) = TestSupport.launch(VideoDetailsActivity::class.java,
        Intent(app, VideoDetailsActivity::class.java).putExtra("videoId", vid))
    /**
     * In fullscreen the detail player hands over to a separate full-window player. currentPlayer
     * returns whichever one is active, so these helpers work in both modes.
     */
    private fun player(a: Activity) = a.findViewById<GSYVideoPlayer>(R.id.detail_player).currentPlayer
    /**
     * True once the active player is in the playing state and its address equals url, polled for
     * up to 15 s of looper time. Comparing addresses lets tests tell episodes and sources apart.
     */
    private fun playing(a: Activity, url: String) = idleUntil(15_000) {
        player(a).currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING && player(a).url == url
    }
    /**
     * Posts a bare message code to the handler the detail page registers under "video_details". In
     * these tests 5001 opens the speed screen, 5002 sends the barrage bar's text and 5004 opens
     * casting. The !! fails when no detail page is registered.
     */
    private fun send(what: Int) = QUtils.handlers["video_details"]!!.sendEmptyMessage(what)

    @Test
    fun c1_opensAndPlaysTheFirstEpisode() {
        open(0)
        // showedToast checks every toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast("视频ID异常～"))
        val video = open(101)
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
        assertEquals("疾风追击", video.findViewById<TextView>(R.id.tv_name).text.toString())
        assertTrue(video.findViewById<TextView>(R.id.tv_state).text.startsWith("8.6分·HD·"))
        assertEquals("疾风追击 正片", player(video).title)
    }

    @Test
    fun c2_imageAdCountsDownAndOpensItsLink() {
        TestSupport.installBrowser()
        loginAs("13800000000")
        val video = open(101)
        // The countdown label gets its seconds text only while the image ad is showing.
        assertTrue(idleUntil { video.findViewById<TextView>(R.id.tv_ad_time).text.endsWith("秒") })
        // For a logged-in user, the skip button leads to the VIP purchase screen instead of simply
        // hiding the ad.
        video.findViewById<android.view.View>(R.id.tv_ad_skip).performClick()
        assertEquals(VipPayActivity::class.java.name, TestSupport.nextStarted()!!.component!!.className)
        // Tapping the ad image opens its link through a chooser, which resolves because a browser
        // was installed above. The page also reports the click to the server.
        video.findViewById<android.view.View>(R.id.iv_video_ad).performClick()
        val chooser = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("http://videoapp.example/promo/game",
            (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
        // A missing click field counts as 0, so the poll waits for the first reported click on ad
        // 3.
        assertTrue(idleUntil { server.snapshot("ads").asJsonArray.map { it.asJsonObject }.first { it["id"].asString == "3" }["click"]?.asInt ?: 0 > 0 })
    }

    @Test
    fun c2_videoAdPlaysBeforeTheEpisode() {
        // Turns ad 3 into a video ad whose clip is another episode's address, played in the
        // separate ad player.
        synchronized(server.lock()) {
            server.state().getAsJsonArray("ads").map { it.asJsonObject }.first { it["id"].asString == "3" }.apply {
                addProperty("type", "video"); addProperty("vod", "http://media.example/v102-1.m3u8") }
        }
        val video = open(101)
        val ad = video.findViewById<GSYBaseVideoPlayer>(R.id.ad_player)
        assertTrue(idleUntil { ad.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING })
        TestSupport.idleFor(2_000)
        // Two seconds into the ad, the episode's position is still 0, so the episode waits behind
        // the ad.
        assertEquals(0L, player(video).currentPositionWhenPlaying)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61)) // the ad plays to its end
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
    }

    @Test
    fun c2_leavingBeforeTheAdReplyArrives() {
        val page = org.robolectric.Robolectric.buildActivity(VideoDetailsActivity::class.java,
            Intent(app, VideoDetailsActivity::class.java).putExtra("videoId", 103)).setup()
        assertTrue(playing(page.get(), "http://media.example/v103-1.m3u8"))
        synchronized(server.lock()) { // the picked episode's ad reply waits until the page is left
            TestSupport.row(page.get().findViewById(R.id.layout_anthology), 1).performClick()
            page.get().onBackPressed()
            page.pause().stop().destroy()
        }
        // No assertion follows. The test passes if the delayed reply, delivered during this idle
        // time, does not crash the destroyed page.
        TestSupport.idleFor(1_000)
    }

    @Test
    fun c3_switchingSourcePlaysTheResolvedAddress() {
        val video = open(101)
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
        // Once playing, this view opens the source panel, as the next line checks. c12 shows the
        // same view opening the feedback screen when it carries its feedback label.
        video.findViewById<android.view.View>(R.id.tv_feedback).performClick()
        assertEquals(android.view.View.VISIBLE, video.findViewById<android.view.View>(R.id.scroll_source).visibility)
        val sources = video.findViewById<RadioGroup>(R.id.rg_source)
        // Picks the second source. Its address has to be resolved by the server first, so the test
        // polls until the url changes and is not empty. The failure message prints the url, the
        // latest toast and the checked id.
        sources.getChildAt(1).performClick()
        assertTrue("${player(video).url} ${ShadowToast.getTextOfLatestToast()} ${sources.checkedRadioButtonId}",
            idleUntil(15_000) { player(video).url != "http://media.example/v101-1.m3u8" && player(video).url.isNotEmpty() })
        assertTrue(player(video).url.startsWith("http"))

        // In fullscreen, 换源 opens the source panel; the picked source plays.
        video.findViewById<GSYVideoPlayer>(R.id.detail_player).fullscreenButton.performClick()
        (player(video) as GSYVideoPlayer).mChangeSource.performClick()
        // The source panel is its own activity. Its intent is launched by hand, a source is picked
        // there, and the result is handed back to the detail page as the system would on return.
        val panelIntent = TestSupport.awaitStarted()!!
        val panel = TestSupport.launch(VideoSourceActivity::class.java, panelIntent)
        panel.findViewById<RadioGroup>(R.id.rg_view).getChildAt(0).performClick()
        shadowOf(video).receiveResult(panelIntent, Activity.RESULT_OK, shadowOf(panel).resultIntent)
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
    }

    @Test
    fun c4_episodesFromTheStripTheGridAndNext() {
        val video = open(103)
        assertTrue(playing(video, "http://media.example/v103-1.m3u8"))
        val strip = video.findViewById<RecyclerView>(R.id.layout_anthology)
        TestSupport.row(strip, 1).performClick()
        assertTrue(playing(video, "http://media.example/v103-2.m3u8"))
        // Fullscreen takes 600 ms of looper time to hand over. After that, player() returns the
        // full-window player with its episode buttons.
        video.findViewById<GSYVideoPlayer>(R.id.detail_player).fullscreenButton.performClick()
        TestSupport.idleFor(600)
        player(video).mNextChapter.performClick()
        assertTrue(playing(video, "http://media.example/v103-3.m3u8"))
        player(video).mNextChapter.performClick() // 下一集 on the last episode keeps it playing
        TestSupport.idleFor(1_500)
        assertTrue(playing(video, "http://media.example/v103-3.m3u8"))

        player(video).mChapter.performClick() // 选集 in fullscreen, back to episode 1: 下一集 shows again
        val pickIntent = TestSupport.awaitStarted()!!
        val pick = TestSupport.launch(VideoSourceChapterActivity::class.java, pickIntent)
        // Row 0 is the first episode. Its index travels back in the picker's result intent.
        TestSupport.row(pick.findViewById(R.id.recyclerview), 0).performClick()
        shadowOf(video).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        assertTrue(playing(video, "http://media.example/v103-1.m3u8"))
        // After leaving the last episode, the next-episode button is visible again.
        assertEquals(android.view.View.VISIBLE, player(video).mNextChapter.visibility)
        player(video).mNextChapter.performClick()
        assertTrue(playing(video, "http://media.example/v103-2.m3u8"))

        // The grid screen receives the current episode index, which is 1 here because the second
        // episode is playing.
        video.findViewById<android.view.View>(R.id.tv_more_chapter).performClick()
        val gridIntent = TestSupport.nextStarted()!!
        assertEquals(1, gridIntent.getIntExtra("index", -1))
        val grid = TestSupport.launch(VideoChapterActivity::class.java, gridIntent)
        TestSupport.row(grid.findViewById(R.id.recyclerview), 0).performClick()
        // The grid's result carries the tapped row's index, 0.
        assertEquals(0, shadowOf(grid).resultIntent.getIntExtra("index", -1))
        shadowOf(video).receiveResult(gridIntent, Activity.RESULT_OK, shadowOf(grid).resultIntent)
        assertTrue(playing(video, "http://media.example/v103-1.m3u8"))
    }

    @Test
    fun c5_paidEpisodeIsBoughtWithCoinsAfterConfirming() {
        loginAs("13800000000")
        // The balance is read before buying, so the deduction can be checked exactly.
        val coins = server.userBean("13800000000")!!["cion"].asString.toInt()
        val video = open(106)
        assertTrue(playing(video, "http://media.example/v106-1.m3u8"))
        // The like count is kept so the test can check that a purchase does not reload the
        // recommendations list.
        val likes = video.findViewById<RecyclerView>(R.id.like_recyclerview).adapter!!.itemCount
        TestSupport.row(video.findViewById(R.id.layout_anthology), 1).performClick()
        val charge = player(video).mChargeLayout
        // The charge layout appears on the player when the picked episode is paid. The 15 s window
        // allows for the episode's server replies.
        assertTrue(idleUntil(15_000) { charge.visibility == android.view.View.VISIBLE })
        assertEquals("消耗10金币购买", player(video).mCharge_3.text.toString())
        player(video).mCharge_3.performClick()
        // Taps the confirm button in the confirmation dialog. No coins are spent until it is
        // confirmed.
        clickInDialog("确定")
        // The server balance must drop by exactly the 10 coins quoted on the button.
        assertTrue(idleUntil { server.userBean("13800000000")!!["cion"].asString.toInt() == coins - 10 })
        assertTrue(playing(video, "http://media.example/v106-2.m3u8"))
        // The episode strip still has three entries after the purchase, so it was not rebuilt
        // empty or doubled.
        assertEquals(3, video.findViewById<RecyclerView>(R.id.layout_anthology).adapter!!.itemCount)
        assertEquals(likes, video.findViewById<RecyclerView>(R.id.like_recyclerview).adapter!!.itemCount)
    }

    @Test
    fun c5_vipEpisodeAsksForVip() {
        loginAs("13800000000")
        val video = open(105)
        assertTrue(playing(video, "http://media.example/v105-1.m3u8"))
        TestSupport.row(video.findViewById(R.id.layout_anthology), 1).performClick()
        assertTrue(idleUntil(15_000) { player(video).mChargeLayout.visibility == android.view.View.VISIBLE })
        assertEquals("观看此视频需要升级VIP", player(video).mCharge_2.text.toString())
        // For a VIP episode the same button opens the VIP purchase screen with type "vip" instead
        // of spending coins.
        player(video).mCharge_3.performClick()
        val pay = TestSupport.nextStarted()!!
        assertEquals(VipPayActivity::class.java.name, pay.component!!.className)
        assertEquals("vip", pay.getStringExtra("type"))
    }

    @Test
    fun c6_favouriteAndUnfavourite() {
        loginAs("13800000000")
        val video = open(102)
        val collect = video.findViewById<TextView>(R.id.tv_det_collect)
        // Waits for the video data to load, so the favourite tap acts on a loaded video.
        assertTrue(idleUntil { video.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() })
        collect.performClick()
        assertTrue(toast("收藏成功"))
        // The label toggles with the favourite state, and a second tap reverses it.
        assertEquals("已收藏", collect.text.toString())
        collect.performClick()
        assertTrue(toast("取消收藏"))
        assertEquals("收藏", collect.text.toString())
    }

    private fun comments(vid: Int) = TestSupport.launch(VideoCommentActivity::class.java,
        Intent(app, VideoCommentActivity::class.java).putExtra("videoId", vid))

    /** The shown comment row holding [text]. */
    private fun rowWith(list: RecyclerView, text: String): android.view.View {
        // Only rows that are laid out are searched, not adapter items off screen. The poll waits
        // until one of them contains text, and the next line returns the first such row.
        assertTrue(idleUntil { (0 until list.childCount).any { TestSupport.texts(list.getChildAt(it)).contains(text) } })
        return (0 until list.childCount).map { list.getChildAt(it) }.first { TestSupport.texts(it).contains(text) }
    }

    @Test
    fun c7_c8_c11_commentListWriteAndOpenReplies() {
        loginAs("13800000000")
        val list = comments(101)
        // The header must show the total of one comment before the test interacts with the list.
        assertTrue(idleUntil { TestSupport.texts(list.window.decorView).contains("共1条") })
        list.findViewById<android.view.View>(R.id.tv_edit).performClick()
        val editor = TestSupport.nextStarted()!!
        assertEquals(ImportTextReturn::class.java.name, editor.component!!.className)
        assertEquals(101, editor.getIntExtra("videoId", 0))

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900)) // taps closer than 800 ms are dropped
        // Tapping a comment's text opens its reply thread with the comment id (cId 901) and the
        // video id.
        rowWith(list.findViewById(R.id.recyclerview), "动作戏拍得很带劲！").findViewById<android.view.View>(R.id.item_tv_content).performClick()
        val thread = TestSupport.nextStarted()!!
        assertEquals(CommentDetailsActivity::class.java.name, thread.component!!.className)
        assertEquals(901, thread.getIntExtra("cId", 0))
        assertEquals(101, thread.getIntExtra("videoId", 0))
    }

    @Test
    fun c9_c10_likeDeleteOwnAndReportOthers() {
        loginAs("13800000000")
        val own = comments(103)
        val rows = own.findViewById<RecyclerView>(R.id.recyclerview)
        // Either like toast is accepted, because the test does not fix whether this comment was
        // already liked.
        rowWith(rows, "期待第四集！").findViewById<android.view.View>(R.id.item_tv_like).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() in setOf("取消点赞", "点赞成功") })
        // Moves looper time past the 800 ms gap inside which taps are dropped, so the menu tap is
        // not swallowed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900))
        rowWith(rows, "期待第四集！").findViewById<android.view.View>(R.id.item_iv_more).performClick()
        // The menu on one's own comment offers delete. After deleting, the server must no longer
        // hold comment 905.
        clickInDialog("删除")
        assertTrue(toast("删除评论成功!"))
        assertTrue(server.snapshot("comments").asJsonArray.none { it.asJsonObject["cid"].asInt == 905 })

        val others = comments(101)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900))
        // The menu on another user's comment offers report, which opens the report screen.
        rowWith(others.findViewById(R.id.recyclerview), "动作戏拍得很带劲！").findViewById<android.view.View>(R.id.item_iv_more).performClick()
        clickInDialog("举报")
        assertEquals(ReportActivity::class.java.name, TestSupport.nextStarted()!!.component!!.className)
    }

    @Test
    fun c12_c13_shareAndFeedback() {
        val video = open(102)
        // The feedback label appears once the page has loaded, so the share tap has the video name
        // to use.
        assertTrue(idleUntil { video.findViewById<TextView>(R.id.tv_feedback).text == "反馈" })
        video.findViewById<android.view.View>(R.id.tv_share).performClick()
        val share = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The shared text must contain the video's name.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("笑闹人生"))
        video.findViewById<android.view.View>(R.id.tv_feedback).performClick()
        assertEquals(FeedbackEditActivity::class.java.name, TestSupport.nextStarted()!!.component!!.className)

        // The share sheet is launched directly with a shareText extra. Its copy option must put
        // exactly that text on the clipboard.
        val sheet = TestSupport.launch(VideoShareActivity::class.java,
            Intent(app, VideoShareActivity::class.java).putExtra("shareText", "一起看"))
        sheet.findViewById<android.view.View>(R.id.iv_lj).performClick()
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        val clip = app.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertEquals("一起看", clip.getItemAt(0).text.toString())
    }

    @Test
    fun c14_c15_barrageShowsAndIsSent() {
        loginAs("13800000000")
        // Resets the static chat list on the main screen, so lines from earlier tests are not
        // counted.
        MainActivity.chartDatas = ArrayList()
        TestSupport.launch(MainActivity::class.java) // the main screen holds the socket and its listeners
        val video = open(101)
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
        // A seeded barrage line for this episode must appear in the danmaku view.
        assertTrue(idleUntil(15_000) { TestSupport.texts(player(video).mTank).contains("开场就很燃") })
        TestSupport.idleFor(1_500)
        // After 1.5 s more, the line must still appear exactly once and not be added again.
        assertEquals(1, TestSupport.texts(player(video).mTank).count { it == "开场就很燃" })
        video.findViewById<GSYVideoPlayer>(R.id.detail_player).fullscreenButton.performClick()
        TestSupport.idleFor(600)
        // The text goes into the fullscreen barrage bar, and handler code 5002 sends it.
        player(video).mBarText.setText("好看")
        send(5002)
        assertTrue(toast("发送成功"))
        assertTrue(server.snapshot("barrage").asJsonArray.any { it.asJsonObject["text"].asString == "好看" })
        // the server pushes the line to the episode's room, this page among its viewers; a chat line stays in the chat
        server.push(null, "new_msg", com.google.gson.JsonParser.parseString("{\"nickname\":\"Ann\",\"text\":\"hi\"}").asJsonObject)
        // Your own line comes back through the room push and is then shown in the danmaku view.
        assertTrue(idleUntil { TestSupport.texts(player(video).mTank).contains("好看") })
        val line = player(video).mTank.getItems().last() as com.opendanmaku.DanmakuItem
        // Comparing a pair makes a failure report both the text and the colour at once.
        assertEquals("好看" to android.graphics.Color.WHITE, line.text.toString() to line.color)
        // A chat message pushed to the same page goes to the main screen's chat list only. It is
        // kept out of the danmaku view, and the barrage line is kept out of the chat list.
        assertTrue(idleUntil { MainActivity.chartDatas.orEmpty().any { it.text == "hi" } })
        assertTrue(MainActivity.chartDatas.orEmpty().none { it.text == "好看" })
        assertTrue("hi" !in TestSupport.texts(player(video).mTank))
    }

    @Test
    fun c16_c17_speedAndCasting() {
        val video = open(101)
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
        send(5001)
        val speedIntent = TestSupport.awaitStarted()!!
        val speed = TestSupport.launch(VideoSpeedActivity::class.java, speedIntent)
        // The expected speed is read from the speed screen's result rather than fixed. It must
        // differ from 1, which shows the speed actually changed.
        speed.findViewById<android.widget.RadioButton>(R.id.rb_4).performClick()
        shadowOf(video).receiveResult(speedIntent, Activity.RESULT_OK, shadowOf(speed).resultIntent)
        assertEquals(shadowOf(speed).resultIntent.getFloatExtra("speed", 0f), player(video).speed)
        assertTrue(player(video).speed != 1f)

        send(5004)
        val castIntent = TestSupport.awaitStarted()!!
        // The cast intent carries the address that is playing at the moment.
        assertEquals("http://media.example/v101-1.m3u8", castIntent.getStringExtra("url"))
        val cast = TestSupport.launch(MiracastActivity::class.java, castIntent)
        // No cast device can be found here, so the cast screen must reach its no-device message
        // within 15 s.
        assertTrue(idleUntil(15_000) { TestSupport.texts(cast.window.decorView).contains("未搜索到可投屏设备~") })
    }

    @Test
    fun c18_c19_introductionAndCast() {
        val video = open(101)
        assertTrue(idleUntil { video.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() })
        // The first cast row opens the star's page with sid 301.
        TestSupport.row(video.findViewById(R.id.actor_recyclerview), 0).performClick()
        val star = TestSupport.nextStarted()!!
        assertEquals(StarDetailsActivity::class.java.name, star.component!!.className)
        assertEquals(301, star.getIntExtra("sid", 0))

        video.findViewById<android.view.View>(R.id.tv_introduce).performClick()
        // The introduction screen is launched from the intent the tap started. Its texts must
        // include the director line and a play-count line.
        val intro = TestSupport.launch(VideoIntroduceActivity::class.java, TestSupport.nextStarted()!!)
        val texts = TestSupport.texts(intro.window.decorView)
        assertTrue(texts.toString(), texts.contains("导演：林川"))
        assertTrue(texts.any { it.startsWith("播放：") })
    }

    @Test
    fun c20_youMayLikeReloadsForThePickedVideo() {
        synchronized(server.lock()) { // two more videos: the list of likes gets a second page
            val videos = server.state().getAsJsonArray("videos")
            // Each copy of the last video gets a new vid and name. The extra videos make the likes
            // list run to a second page.
            for (vid in listOf(191, 192)) videos.add(videos.last().deepCopy().asJsonObject.apply {
                addProperty("vid", vid); addProperty("name", "森林小屋$vid") })
        }
        val video = open(101)
        val likes = video.findViewById<RecyclerView>(R.id.like_recyclerview)
        assertTrue(idleUntil { video.getMLikeData().isNotEmpty() && likes.adapter!!.itemCount > 1 })
        val scroll = video.findViewById<com.valretro.app.ui.view.MyScrollView>(R.id.scrollView)
        // Scrolls to the bottom, whose offset is the content height minus the viewport height.
        // Reaching the bottom is what triggers loading the next page.
        fun toBottom() = scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        toBottom()
        // The first page holds 6 likes, and the second page brings the list to 7.
        assertTrue(idleUntil { video.getMLikeData().size == 7 })
        val picked = (video.getMLikeData()).first().vid
        TestSupport.idleFor(1500) // the first video's other replies land before the pick, as for a user
        scroll.scrollTo(0, 0) // up to the list's rows
        TestSupport.idleFor(500)
        // Calls the page's own row-click listener for item 0, so the pick does not depend on row
        // layout.
        video.getItemOnClick().click(0)
        assertTrue(idleUntil { video.findViewById<TextView>(R.id.tv_name).text != "疾风追击" &&
            video.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() })
        // The page must now show the picked video and not the first one.
        assertEquals(picked, video.getMVideoData().vid)
        TestSupport.idleFor(500)
        // The likes list restarts at the picked video's first page of 6 instead of adding to the
        // old list.
        assertEquals(6, video.getMLikeData().size)
        toBottom() // page 2 of the picked video's likes
        assertTrue(idleUntil { video.getMLikeData().size >= 7 })
        TestSupport.idleFor(500)
        // All 7 entries must be distinct, so a page from the previous video arriving late would be
        // caught as a duplicate.
        assertEquals(7, video.getMLikeData().map { it.vid }.distinct().size)
        assertEquals(7, video.getMLikeData().size)
    }

    @Test
    fun c21_fullscreenShowsEpisodeControlsAndBackLeavesIt() {
        val video = open(103)
        assertTrue(playing(video, "http://media.example/v103-1.m3u8"))
        video.findViewById<GSYVideoPlayer>(R.id.detail_player).fullscreenButton.performClick()
        TestSupport.idleFor(600)
        // fullWindowPlayer is non-null only while fullscreen is active, and its episode button is
        // visible there.
        val full = video.findViewById<GSYVideoPlayer>(R.id.detail_player).fullWindowPlayer
        assertNotNull(full)
        assertEquals(android.view.View.VISIBLE, (full as GSYVideoPlayer).mChapter.visibility)
        // Back first leaves fullscreen and must not finish the page.
        video.onBackPressed()
        TestSupport.idleFor(600)
        assertEquals(null, video.findViewById<GSYVideoPlayer>(R.id.detail_player).fullWindowPlayer)
        assertTrue(!video.isFinishing)
    }

    @Test
    fun c22_resumesTheWatchedSource() {
        val user = loginAs("13800000000")
        synchronized(server.lock()) {
            // A saved watch record for video 101: source 202, episode 2002, 9 s in. Opening the
            // page must play the backup address from at least 9000 ms.
            server.state().getAsJsonArray("watch").add(com.google.gson.JsonParser.parseString(
                """{"uid": ${user.id}, "vid": 101, "zid": 202, "jid": 2002, "duration": 9}"""))
        }
        val video = open(101)
        assertTrue(playing(video, "http://media.example/v101-backup.m3u8"))
        assertTrue(player(video).currentPositionWhenPlaying >= 9_000)
    }

    @Test
    fun c22_progressIsSavedAndResumed() {
        loginAs("13800000000")
        val video = open(103)
        assertTrue(playing(video, "http://media.example/v103-1.m3u8"))
        TestSupport.row(video.findViewById(R.id.layout_anthology), 1).performClick()
        assertTrue(playing(video, "http://media.example/v103-2.m3u8"))
        // Plays the second episode for 4 s and then finishes the page. Finishing saves progress,
        // so the server must get a row for jid 2005 with a positive duration.
        TestSupport.idleFor(4_000)
        video.finish()
        assertTrue(idleUntil { server.snapshot("watch").asJsonArray.any { it.asJsonObject["jid"].asInt == 2005 &&
            it.asJsonObject["duration"].asInt > 0 } })

        val again = open(103)
        assertTrue(playing(again, "http://media.example/v103-2.m3u8"))
        // Opening the video again resumes the second episode at 1 s or later.
        assertTrue(player(again).currentPositionWhenPlaying >= 1_000)
    }

    @Test
    fun c15_c21_turningToLandscapeKeepsTheScreenAndShowsTheBarrageBar() {
        val screen = org.robolectric.Robolectric.buildActivity(VideoDetailsActivity::class.java,
            Intent(app, VideoDetailsActivity::class.java).putExtra("videoId", 101)).setup()
        val video = screen.get()
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
        // After the change to landscape, the same activity instance must remain, so the page
        // handles the change without being recreated.
        screen.configurationChange(TestSupport.landscape())
        TestSupport.idleFor(600)
        assertTrue(screen.get() === video)
        // In landscape the barrage send bar is visible.
        assertEquals(android.view.View.VISIBLE, player(video).mSendBar.visibility)
    }

    @Test
    fun c2_c14_noAdReplyStillPlaysAndABarrageLineWithoutColourIsWhite() {
        synchronized(server.lock()) {
            server.state().getAsJsonArray("barrage").map { it.asJsonObject }.first { it["id"].asInt == 971 }.addProperty("color", "")
        }
        // The ad list call fails, and the episode must still start without an ad.
        server.failNext("adsIndex", "网络异常")
        val video = open(101)
        assertTrue(playing(video, "http://media.example/v101-1.m3u8"))
        assertTrue(idleUntil(15_000) { TestSupport.texts(player(video).mTank).contains("开场就很燃") })
        val line = player(video).mTank.getItems().map { it as com.opendanmaku.DanmakuItem }.first { it.text.toString() == "开场就很燃" }
        assertEquals(android.graphics.Color.WHITE, line.color)
    }

    @Test
    fun c4_tappingThePlayingEpisodeKeepsItPlaying() {
        val video = open(103)
        assertTrue(playing(video, "http://media.example/v103-1.m3u8"))
        // Tapping the episode that is already playing keeps the same address playing.
        TestSupport.row(video.findViewById(R.id.layout_anthology), 0).performClick()
        assertTrue(playing(video, "http://media.example/v103-1.m3u8"))
    }

    @Test
    fun c7_c11_anAnsweredThreadReloadsTheListFromTheFirstPage() {
        loginAs("13800000000")
        synchronized(server.lock()) { // 13 comments on video 101: pages of 10 and 3
            val all = server.state().getAsJsonArray("comments")
            val first = all.map { it.asJsonObject }.first { it["cid"].asInt == 901 }
            // Twelve copies of comment 901, each with a new cid, id and text, bring video 101 to
            // 13 comments.
            for (i in 1..12) all.add(first.deepCopy().apply { addProperty("cid", 9100 + i); addProperty("id", 9100 + i); addProperty("text", "第${i}条") })
        }
        val list = comments(101)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerview)
        // The first page shows 10 rows, and at least one of them is laid out for the tap below.
        assertTrue(idleUntil { rows.adapter!!.itemCount == 10 && rows.childCount > 0 })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900))
        TestSupport.row(rows, 0).findViewById<android.view.View>(R.id.item_tv_content).performClick()
        val thread = TestSupport.nextStarted()!!
        // Scrolling far down loads the second page, bringing the list to 13.
        rows.scrollBy(0, 100_000)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 13 })
        // An OK result from the thread screen makes the list reload from the first page, so it
        // drops back to 10.
        shadowOf(list).receiveResult(thread, Activity.RESULT_OK, Intent())
        assertTrue(idleUntil { rows.adapter!!.itemCount == 10 })
    }
}
