/*
 * These Robolectric tests cover favourites, watch history and reading history, plus the taps on
 * the home bar, against the stub server. seed() writes rows for user 1 straight into the server's
 * lists, count() reads them back, and the UI is driven through tabs, edit modes, confirm dialogs
 * and failed page loads. opens() takes the next started intent, so fresh() empties that queue
 * first; otherwise an intent left from launching or an earlier tap could be matched by mistake.
 * FragmentCollectRecord is also hosted in a bare AppCompatActivity and switched into edit mode by
 * broadcast.
 */
package com.valretro.app.area

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.awaitStarted
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.Book
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.CollectRecordActivity
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.PostsDetailActivity
import com.valretro.app.ui.activity.SearchActivity
import com.valretro.app.ui.activity.SortVideoDetailActivity
import com.valretro.app.ui.activity.SpecialDetailsActivity
import com.valretro.app.ui.activity.StarBankActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.activity.WatchHistoryActivity
import com.valretro.app.ui.fragment.FragmentCollectRecord
import com.valretro.app.ui.fragment.FragmentHome
import com.valretro.app.ui.fragment.FragmentReadRecord
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Area J, favourites and history: J1 to J6, and the home bar's taps (A17). */
@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    @Before
    fun fresh() {
        QUtils.initBean = InitBean()
        QUtils.user = User()
        // Drains every intent still queued as started, so the first opens() in a test sees only
        // intents from its own taps.
        while (TestSupport.nextStarted() != null) { }
    }

    /** Stores a row of user 1 in the server's list [key], as the user's own actions would. */
    private fun seed(key: String, vararg kv: Pair<String, Any>) = synchronized(StubServer.get().lock()) {
        // Creates the list in the server state when the key is absent, so tests can seed keys the
        // state does not yet hold.
        val arr = StubServer.get().state().getAsJsonArray(key) ?: com.google.gson.JsonArray().also { StubServer.get().state().add(key, it) }
        arr.add(JsonObject().apply {
            addProperty("uid", 1)
            addProperty("t", System.currentTimeMillis())
            // Numbers stay JSON numbers and everything else becomes a string: ("did" to 101)
            // stores 101, and ("type" to "vod") stores "vod".
            for ((k, v) in kv) if (v is Number) addProperty(k, v) else addProperty(k, v.toString())
        })
    }

    private fun count(key: String) = synchronized(StubServer.get().lock()) {
        // Counts only rows with uid 1 and returns 0 when the list is missing.
        StubServer.get().state().getAsJsonArray(key)?.count { it.asJsonObject.get("uid").asLong == 1L } ?: 0
    }

    /**
     * Waits until the list has at least one laid-out child and one adapter item, so getChildAt(0)
     * is safe to tap.
     */
    private fun rows(rv: RecyclerView) = assertTrue(idleUntil { rv.childCount > 0 && (rv.adapter?.itemCount ?: 0) > 0 })

    private fun confirm() {
        // Waits for the latest dialog to be showing and then taps its dlg_confirm button.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.dlg_confirm).performClick()
    }

    private fun opens(cls: Class<*>): Intent {
        // Fails through !! if nothing was started, then checks the target class and returns the
        // intent for extra checks.
        val intent = awaitStarted()!!
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    @Test
    fun j1_likesAndFavouritesInFourTabs() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("favs", "type" to "vod", "did" to 101)
        seed("favs", "type" to "topic", "did" to 401)
        seed("favs", "type" to "myopia", "did" to 701)
        seed("favs", "type" to "bbs", "did" to 801)
        val a = TestSupport.launch(CollectRecordActivity::class.java)
        assertEquals("点赞收藏", a.findViewById<TextView>(R.id.top_title).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        val tabs = listOf(R.id.rb_video to VideoDetailsActivity::class.java, R.id.rb_special to SpecialDetailsActivity::class.java,
            R.id.rb_s_video to SortVideoDetailActivity::class.java, R.id.rb_bbs to PostsDetailActivity::class.java)
        // For each tab in order: select it, let 200 ms run, wait for rows, tap the first row and
        // collect the started intent. opened[i] therefore matches tabs[i].
        val opened = tabs.map { (tab, cls) ->
            a.findViewById<View>(tab).performClick()
            TestSupport.idleFor(200)
            rows(rv)
            rv.getChildAt(0).performClick()
            opens(cls)
        }
        assertEquals(101, opened[0].getIntExtra("videoId", 0))
        assertEquals(401, opened[1].getIntExtra("vid", 0))
        assertEquals("701", opened[2].getStringExtra("id"))
        // Each target reads a different extra: an int videoId, an int vid, and the string id for
        // the last two.
        assertEquals("801", opened[3].getStringExtra("id"))
    }

    @Test
    fun j2_removeFavouritesLeavesEditMode() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("favs", "type" to "vod", "did" to 101)
        seed("favs", "type" to "vod", "did" to 103)
        val a = TestSupport.launch(CollectRecordActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv) // the videos tab opens first
        val edit = a.findViewById<TextView>(R.id.top_right1_text)
        // Edit mode changes the right-hand label; delete with nothing selected only shows a toast,
        // and select-all followed by delete asks for confirmation.
        edit.performClick()
        assertEquals("取消", edit.text.toString())
        a.findViewById<View>(R.id.tv_delete).performClick()
        assertEquals("请选择", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.tv_all).performClick()
        a.findViewById<View>(R.id.tv_delete).performClick()
        confirm()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "删除成功" })
        assertEquals(0, count("favs"))
        // After the delete succeeds, the server has no favourites left, edit mode is off again and
        // the adapter data is empty.
        assertEquals("编辑", edit.text.toString())
        assertTrue(idleUntil { (rv.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.isEmpty() })
    }

    @Test
    fun j3_watchHistoryResumesTheVideo() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("watch", "vid" to 103, "zid" to 0, "jid" to 0, "duration" to 30)
        val a = TestSupport.launch(WatchHistoryActivity::class.java)
        assertEquals("观看历史", a.findViewById<TextView>(R.id.top_title).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        rv.getChildAt(0).performClick()
        // The history row carries vid 103, which comes back as videoId on the started
        // VideoDetailsActivity.
        assertEquals(103, opens(VideoDetailsActivity::class.java).getIntExtra("videoId", 0))
    }

    @Test
    fun j4_deleteWatchHistory() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("watch", "vid" to 103)
        seed("watch", "vid" to 105)
        val a = TestSupport.launch(WatchHistoryActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        // The delete bar is hidden until the right-hand button turns edit mode on.
        assertFalse(a.findViewById<View>(R.id.tv_delete).isShown)
        a.findViewById<View>(R.id.top_right1_text).performClick()
        assertTrue(idleUntil { TestSupport.onScreen(a.findViewById(R.id.tv_delete)) })
        rv.getChildAt(0).performClick()
        // Maps any started intent to 1 and none to 0: in edit mode a row tap selects the row and
        // starts nothing.
        assertEquals(0, TestSupport.nextStarted()?.let { 1 } ?: 0)
        a.findViewById<View>(R.id.tv_delete).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "删除成功" })
        // Only the selected row is removed on the server, leaving one row, and edit mode ends.
        assertEquals(1, count("watch"))
        assertTrue(idleUntil { rv.adapter!!.itemCount == 1 })
        assertEquals("编辑", a.findViewById<TextView>(R.id.top_right1_text).text.toString())
    }

    @Test
    fun j5_readingHistoryFromTheServer() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("reads", "kind" to 1, "did" to 501, "zid" to 1)
        seed("reads", "kind" to 1, "did" to 502, "zid" to 1)
        val a = TestSupport.launch(FragmentReadRecord::class.java)
        assertEquals("我的阅读历史", a.findViewById<TextView>(R.id.top_title).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        assertEquals(2, rv.adapter!!.itemCount)
    }

    @Test
    fun j6_clearReadingHistory() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("reads", "kind" to 1, "did" to 501, "zid" to 1)
        seed("reads", "kind" to 1, "did" to 502, "zid" to 1)
        val a = TestSupport.launch(FragmentReadRecord::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        val manage = a.findViewById<TextView>(R.id.top_right1_text)
        assertFalse(a.findViewById<View>(R.id.tv_all).isShown)
        manage.performClick()
        assertTrue(idleUntil { TestSupport.onScreen(a.findViewById(R.id.tv_all)) })
        assertEquals("取消", manage.text.toString())
        rv.getChildAt(0).performClick()
        a.findViewById<View>(R.id.tv_delete).performClick()
        // Waits for any showing dialog whose texts include the completion message, rather than
        // only the latest dialog.
        assertTrue(idleUntil { ShadowDialog.getShownDialogs().any { it.isShowing && TestSupport.texts(it.window!!.decorView).contains("清理完毕") } })
        assertEquals(1, count("reads"))
        // One read remains, so the empty-state view stays GONE.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 1 && a.findViewById<View>(R.id.no_message).visibility == View.GONE })
        assertEquals("管理", manage.text.toString())
    }

    @Test
    fun j5j6_loggedOutHistoryIsLocalAndClears() {
        TestSupport.server()
        // No login here; the two books go into the local store through SqlDataUtils.addShelf, so
        // the list is filled from the device.
        for (i in 1..2) SqlDataUtils.addShelf(Book().apply { id = 500 + i; name = "书$i" })
        val a = TestSupport.launch(FragmentReadRecord::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        a.findViewById<View>(R.id.top_right1_text).performClick()
        a.findViewById<View>(R.id.tv_all).performClick()
        a.findViewById<View>(R.id.tv_delete).performClick()
        assertTrue(idleUntil { ShadowDialog.getShownDialogs().any { it.isShowing && TestSupport.texts(it.window!!.decorView).contains("清理完毕") } })
        // After the clear, the local history is empty and the empty-state view is visible.
        assertTrue(SqlDataUtils.selectReadHistory("1").isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.no_message).visibility)
    }

    @Test
    fun a17_homeBarOpensSearchHistoryAndStars() {
        TestSupport.server()
        val main = TestSupport.launch(MainActivity::class.java)
        var home: FragmentHome? = null
        // Waits until FragmentHome exists and has a view, and captures it, because the bar's
        // buttons live in that view.
        assertTrue(idleUntil { main.supportFragmentManager.fragments.firstOrNull { it is FragmentHome }?.also { home = it as FragmentHome }?.view != null })
        val bar = home!!.view!!
        bar.findViewById<View>(R.id.iv_history).performClick()
        opens(WatchHistoryActivity::class.java)
        bar.findViewById<View>(R.id.tv_seek).performClick()
        opens(SearchActivity::class.java)
        bar.findViewById<View>(R.id.btn_start).performClick()
        // Each tap must start its own activity, checked in order: history, search, then stars.
        opens(StarBankActivity::class.java)
    }

    @Test
    fun j1j2_favouritesFragmentOpensAndRemovesShortVideos() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("favs", "type" to "myopia", "did" to 701)
        val host = TestSupport.launch(androidx.appcompat.app.AppCompatActivity::class.java)
        // commitNow adds the fragment synchronously, so its view exists on the next line.
        // newInstance(2) pairs with the "com.mine.collect_2" broadcast below.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, FragmentCollectRecord.newInstance(2)).commitNow()
        val frag = host.supportFragmentManager.fragments[0] as FragmentCollectRecord
        val rv = frag.view!!.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        rv.getChildAt(0).performClick()
        assertEquals("701", opens(SortVideoDetailActivity::class.java).getStringExtra("id"))
        assertFalse(frag.view!!.findViewById<View>(R.id.tv_delete).isShown)
        // This broadcast with state true switches the fragment into edit mode; the action ends
        // with the same number passed to newInstance.
        host.sendBroadcast(Intent("com.mine.collect_2").putExtra("state", true))
        assertTrue(idleUntil { frag.view!!.findViewById<View>(R.id.edit_layout_layout).visibility == View.VISIBLE })
        frag.view!!.findViewById<View>(R.id.tv_all).performClick()
        frag.view!!.findViewById<View>(R.id.tv_delete).performClick()
        confirm()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "删除成功" })
        assertEquals(0, count("favs"))
        assertTrue(idleUntil { rv.adapter!!.itemCount == 0 })
    }

    @Test
    fun j1_failedLoadMoreAsksForTheSamePageAgain() {
        TestSupport.server()
        TestSupport.loginAs()
        // Eleven favourites, so the first page holds 10 and one item is left for load-more.
        repeat(11) { seed("favs", "type" to "vod", "did" to 101) }
        val a = TestSupport.launch(CollectRecordActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        val data = { (rv.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size }
        assertTrue(idleUntil { data() == 10 })
        val refresh = a.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh)
        StubServer.get().failNext("getFavVod", "网络异常")
        refresh.autoLoadMore()
        // SmartRefreshLayout starts autoLoadMore only from the None state, so the test waits for
        // the failed load to settle before retrying.
        assertTrue(idleUntil { refresh.state == com.scwang.smart.refresh.layout.constant.RefreshState.None })
        refresh.autoLoadMore()
        // The retry reaches 11 items, so it asked for the same page again.
        assertTrue(idleUntil { data() == 11 })
    }

    @Test
    fun j3_failedOrEmptyLaterPageKeepsTheHistory() {
        TestSupport.server()
        TestSupport.loginAs()
        // Twenty-one rows give pages of 10, 10 and 1.
        repeat(21) { seed("watch", "vid" to 103) }
        val a = TestSupport.launch(WatchHistoryActivity::class.java)
        val rv = a.findViewById<com.valretro.app.ui.view.screcyclerview.SCRecyclerView>(R.id.recyclerview)
        rows(rv)
        assertEquals(10, rv.adapter!!.itemCount)
        // A small upward scroll and then a large downward one reach the bottom of the list, which
        // starts the load-more.
        val pullUp = { rv.scrollBy(0, -100); rv.scrollBy(0, 100_000) }
        StubServer.get().failNext("getWatchIndex", "网络异常")
        pullUp()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "网络异常" })
        pullUp()
        // After the failed page and a retry, two pages are shown: 20 rows.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 20 })
        // The history shrinks elsewhere, so page 3 comes back empty: the rows already shown stay.
        synchronized(StubServer.get().lock()) {
            val watch = StubServer.get().state().getAsJsonArray("watch")
            // Removes 11 of user 1's 21 rows, leaving 10, so page 3 comes back empty.
            repeat(11) { watch.remove(watch.indexOfFirst { it.asJsonObject.get("uid").asLong == 1L }) }
        }
        pullUp()
        // An empty page turns load-more off, and the 20 rows already shown stay visible.
        assertTrue(idleUntil { !rv.isLoadingMoreEnabled })
        assertEquals(View.VISIBLE, rv.visibility)
        assertEquals(20, rv.adapter!!.itemCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.no_message).visibility)
    }

    @Test
    fun j2_favouritesFragmentLeavesEditModeAfterDeleting() {
        TestSupport.server()
        TestSupport.loginAs()
        seed("favs", "type" to "vod", "did" to 101)
        seed("favs", "type" to "vod", "did" to 103)
        val host = TestSupport.launch(androidx.appcompat.app.AppCompatActivity::class.java)
        // newInstance(0) pairs with the "com.mine.collect_0" broadcast below.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, FragmentCollectRecord.newInstance(0)).commitNow()
        val frag = host.supportFragmentManager.fragments[0] as FragmentCollectRecord
        val rv = frag.view!!.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        host.sendBroadcast(Intent("com.mine.collect_0").putExtra("state", true))
        // Edit mode is confirmed through the row checkbox becoming visible.
        assertTrue(idleUntil { rv.getChildAt(0).findViewById<View>(R.id.item_iv_check).visibility == View.VISIBLE })
        rv.getChildAt(0).performClick()
        frag.view!!.findViewById<View>(R.id.tv_delete).performClick()
        confirm()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "删除成功" })
        assertTrue(idleUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 })
        // A hidden checkbox after the delete shows that edit mode ended, so the next tap opens the
        // video instead of selecting the row.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById<View>(R.id.item_iv_check).visibility)
        rv.getChildAt(0).performClick()
        opens(VideoDetailsActivity::class.java)
    }
}
