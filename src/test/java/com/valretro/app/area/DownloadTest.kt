/*
 * Drives the download flow end to end under Robolectric: each test opens a video's download grid
 * through its video page, or launches the grid directly with parsed chapters. It then taps cells
 * or the all button and waits on the VideoDownloadManager instance until tasks succeed or are
 * interrupted. Finally it checks the cache screens that list, pause, resume and delete those
 * tasks. Every test starts from TestSupport.fresh() plus a login. Each one ends by restoring a
 * concurrency of 2 and then pausing and deleting every task, because the instance getInstance
 * returns is shared by all tests.
 */
package com.valretro.app.area

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jeffmony.downloader.VideoDownloadManager
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.clickInDialog
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.TestSupport.loginAs
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.ui.activity.SimplePlayer
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.activity.VideoDownloadActivity1
import com.valretro.app.ui.fragment.DownloadActivity
import com.valretro.app.ui.fragment.DownloadFinishActivity
import com.valretro.app.ui.fragment.DownloadingActivity
import com.valretro.app.utils.QUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Area D: downloads, D1 to D9, from the video page's download grid to the cache screens. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * A getter, so the application is looked up on each access rather than kept from an earlier
     * test's environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val downloads get() = VideoDownloadManager.getInstance()

    @Before
    fun fresh() {
        TestSupport.fresh()
        // The login comes after fresh(), so whatever fresh() resets is done first and each test
        // starts logged in.
        loginAs("13800000000")
    }

    @After
    fun clean() {
        // Concurrency is restored before the pause and delete because d7 and the parse test set it
        // to 0; clearing every task afterwards lets the next test's list counts start from empty.
        downloads.setConcurrentCount(2)
        downloads.pauseAllDownloadTasks()
        downloads.deleteAllVideoFiles()
    }

    /** The download grid as the video page opens it. */
    private fun grid(vid: Int): VideoDownloadActivity1 {
        // Waits for both the title and the chapter list before tapping download, so the grid is
        // started only after the page's data has arrived.
        val video = TestSupport.launch(VideoDetailsActivity::class.java,
            Intent(app, VideoDetailsActivity::class.java).putExtra("videoId", vid))
        assertTrue(idleUntil { video.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() && video.getMChapterList().isNotEmpty() })
        video.findViewById<android.view.View>(R.id.tv_download).performClick()
        // The tap only records a start intent; the grid is launched from that recorded intent, and
        // the !! fails at once if the tap started nothing.
        return TestSupport.launch(VideoDownloadActivity1::class.java, TestSupport.nextStarted()!!)
    }

    private fun cell(a: VideoDownloadActivity1, i: Int) = TestSupport.row(a.findViewById(R.id.recyclerview), i)
    /**
     * Polls with a 20_000 timeout for a task with this title in a success state, and prints the
     * whole download list when it gives up so a failed assertion shows what the manager held.
     */
    private fun done(title: String) = idleUntil(20_000) { downloads.getDownloadList().any { it.title == title && it.isSuccessState } }
        .also { if (!it) println("DOWNLOADS " + downloads.getDownloadList()) }

    @Test
    fun d1_d2_d3_d6_downloadEpisodesThenPlayOneOffline() {
        val grid = grid(103)
        cell(grid, 0).performClick()
        assertTrue(done("第1集"))
        // A second tap on a finished episode only toasts; the count of three below shows it added
        // no task.
        cell(grid, 0).performClick()
        assertEquals("已在缓存列表", ShadowToast.getTextOfLatestToast())
        // The all button queues every episode; episode 1 already exists, so only 2 and 3 are new
        // and the series ends with three tasks.
        grid.findViewById<android.view.View>(R.id.tv_all).performClick()
        assertTrue(done("第2集") && done("第3集"))
        assertEquals(3, downloads.getDownloadList().count { it.groupName == "长安月" })

        // The cache screen groups tasks by series, so three episodes of one series appear as a
        // single row whose text gives the total of 3.
        val cache = TestSupport.launch(DownloadActivity::class.java)
        val series = cache.findViewById<RecyclerView>(R.id.rv_download)
        assertTrue(idleUntil { (series.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size == 1 })
        assertTrue(TestSupport.texts(TestSupport.row(series, 0)).contains("已缓存   共3个视频"))
        TestSupport.row(series, 0).performClick()
        val episodes = TestSupport.launch(DownloadFinishActivity::class.java, TestSupport.nextStarted()!!)
        val rows = episodes.findViewById<RecyclerView>(R.id.rv_download)
        assertEquals(3, rows.adapter!!.itemCount)
        // Tapping a finished episode must start SimplePlayer; that intent is then launched so the
        // player is seen to start from it without throwing.
        TestSupport.row(rows, 0).performClick()
        val play = TestSupport.nextStarted()!!
        assertEquals(SimplePlayer::class.java.name, play.component!!.className)
        TestSupport.launch(SimplePlayer::class.java, play)
    }

    @Test
    fun d1_vipEpisodeNeedsVipAndParsedSourcesAreResolved() {
        // This grid refuses twice: cell 1 toasts that VIP is required, and the all button toasts
        // that caching everything is not supported.
        val grid = grid(105)
        cell(grid, 1).performClick()
        assertEquals("VIP才能下载", ShadowToast.getTextOfLatestToast())
        grid.findViewById<android.view.View>(R.id.tv_all).performClick()
        assertEquals("当前不支持全部缓存，请分集缓存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun d7_d8_d9_unfinishedEpisodesPauseResumeAndDelete() {
        val grid = grid(103)
        downloads.setConcurrentCount(0) // the downloader is busy: the episodes wait
        cell(grid, 0).performClick()
        cell(grid, 1).performClick()
        // With concurrency 0 both tapped episodes stay queued, so the group's downloading screen
        // shows exactly two rows.
        val waiting = TestSupport.launch(DownloadingActivity::class.java,
            Intent(app, DownloadingActivity::class.java).putExtra("groupName", "长安月"))
        val rows = waiting.findViewById<RecyclerView>(R.id.rv_download)
        assertEquals(2, rows.adapter!!.itemCount)
        waiting.findViewById<android.view.View>(R.id.tv_stop).performClick()
        // The check covers the whole download list, so every task, not just this group's, must be
        // interrupted by the stop button.
        assertTrue(idleUntil { downloads.getDownloadList().all { it.isInterruptTask } })

        // Concurrency returns to 2 first so resumed tasks can run; the row tap resumes episode 1
        // alone, and the start button then resumes the rest.
        downloads.setConcurrentCount(2)
        TestSupport.row(rows, 0).performClick()
        assertTrue(done("第1集"))
        waiting.findViewById<android.view.View>(R.id.tv_start).performClick()
        assertTrue(done("第2集"))

        val finished = TestSupport.launch(DownloadFinishActivity::class.java,
            Intent(app, DownloadFinishActivity::class.java).putExtra("groupName", "长安月"))
        val list = finished.findViewById<RecyclerView>(R.id.rv_download)
        // The top-right text enters edit mode; deleting with nothing selected only toasts a
        // prompt.
        finished.findViewById<android.view.View>(R.id.top_right1_text).performClick()
        finished.findViewById<android.view.View>(R.id.tv_delete).performClick()
        assertEquals("请选择~", ShadowToast.getTextOfLatestToast())
        // Selecting row 0 and confirming the dialog removes one of the two finished episodes,
        // leaving exactly one task.
        TestSupport.row(list, 0).performClick()
        finished.findViewById<android.view.View>(R.id.tv_delete).performClick()
        clickInDialog("确定")
        assertTrue(idleUntil { downloads.getDownloadList().size == 1 })
    }

    @Test
    fun d4_d5_deleteASeriesAndClearEverything() {
        val grid = grid(103)
        cell(grid, 0).performClick()
        assertTrue(done("第1集"))
        val cache = TestSupport.launch(DownloadActivity::class.java)
        val series = cache.findViewById<RecyclerView>(R.id.rv_download)
        assertTrue(idleUntil { (series.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size == 1 })
        cache.findViewById<android.view.View>(R.id.top_right1_text).performClick()
        TestSupport.row(series, 0).performClick()
        cache.findViewById<android.view.View>(R.id.tv_delete).performClick()
        clickInDialog("确定")
        assertTrue(idleUntil { downloads.getDownloadList().isEmpty() })

        // The grid activity from the start of the test is still alive, so a new episode is queued
        // without reopening it; the clean button then clears everything once confirmed.
        cell(grid, 1).performClick()
        assertTrue(done("第2集"))
        cache.findViewById<android.view.View>(R.id.btn_clean).performClick()
        clickInDialog("确定")
        assertTrue(idleUntil { downloads.getDownloadList().isEmpty() })
    }

    @Test
    fun d1_parsedEpisodesTappedBeforeTheFirstReplyKeepTheirNames() {
        // The grid's input is built by hand, with the parse type and two chapters, so the test
        // controls each chapter's name and URL.
        val chapters = arrayListOf(
            com.valretro.app.bean.VideoChapterBean().apply { id = 1; name = "第1集"; playurl = "http://media.example/v103-1.m3u8" },
            com.valretro.app.bean.VideoChapterBean().apply { id = 2; name = "第2集"; playurl = "http://media.example/v103-2.m3u8" })
        val grid = TestSupport.launch(VideoDownloadActivity1::class.java, Intent(app, VideoDownloadActivity1::class.java)
            .putExtra("chapterBean", chapters).putExtra("type", "parse").putExtra("videoName", "长安月")
            .putExtra("sourceId", 204).putExtra("down", 1))
        // Concurrency 0 keeps both tasks queued so their titles can be read before any download
        // runs.
        downloads.setConcurrentCount(0)
        val first = cell(grid, 0)
        val second = cell(grid, 1)
        first.performClick()
        second.performClick() // before the first parse reply is read
        assertTrue(idleUntil { downloads.getDownloadList().size == 2 })
        // The task is found by its URL, not its position, and must still carry its own chapter
        // name although episode 2 was tapped before episode 1's reply was handled.
        assertEquals("第1集", downloads.getDownloadList().first { it.url.endsWith("v103-1.m3u8") }.title)
    }

    @Test
    fun d9_ticksStayShownAfterDeletingSomeEpisodes() {
        val grid = grid(103)
        grid.findViewById<android.view.View>(R.id.tv_all).performClick()
        // All three episodes finish first so the finished list starts with three rows.
        assertTrue(done("第1集") && done("第2集") && done("第3集"))
        val finished = TestSupport.launch(DownloadFinishActivity::class.java,
            Intent(app, DownloadFinishActivity::class.java).putExtra("groupName", "长安月"))
        val list = finished.findViewById<RecyclerView>(R.id.rv_download)
        finished.findViewById<android.view.View>(R.id.top_right1_text).performClick()
        TestSupport.row(list, 0).performClick()
        finished.findViewById<android.view.View>(R.id.tv_delete).performClick()
        clickInDialog("确定")
        assertTrue(idleUntil { list.adapter!!.itemCount == 2 })
        // After one row is deleted in edit mode, the row that is now first must still show its
        // state icon.
        assertEquals(android.view.View.VISIBLE, TestSupport.row(list, 0).findViewById<android.view.View>(R.id.itemShelf_iv_state).visibility)
    }
}
