/*
 * Robolectric tests drive the comment screens against the in-process StubServer. Each test
 * launches an activity, taps its views, and waits with idleUntil for a toast or a list count. It
 * then reads the server's JSON state under the server lock to check what was stored. fresh() calls
 * TestSupport.fresh() before every test, so each test starts from the state that sets up,
 * including the comments listed in the class comment. The paging tests copy seeded comments to
 * make a second page, and use failNext to fail one server call before checking that the next load
 * or refresh still works.
 */
package com.valretro.app.area

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.labels.LabelsView
import com.google.gson.JsonObject
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.clickInDialog
import com.valretro.app.TestSupport.clickText
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.TestSupport.loginAs
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.*
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Area G: comments, G1 to G15. Seed: 901 (user 2, video 101) with reply 902 (user 3); 903 (user 3, post 801); 904 (user 2, book 501); 905 (user 1, video 103). */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * A getter rather than a stored value, so each access reads the application of the Robolectric
     * environment running the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter, so every helper and test reads whatever StubServer.get() returns at the
     * moment of use.
     */
    private val server get() = StubServer.get()

    @Before
    fun fresh() {
        TestSupport.fresh()
    }

    /**
     * Returns idleUntil's Boolean instead of asserting; each caller wraps it in assertTrue, so a
     * toast that never shows fails at the call site.
     */
    private fun toast(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Holds the server lock while searching and returns a deep copy, so later server changes
     * cannot alter what the test reads. It returns null when no comment has that cid, which is how
     * tests prove a delete.
     */
    private fun comment(cid: Long): JsonObject? = synchronized(server.lock()) {
        server.state().getAsJsonArray("comments").map { it.asJsonObject }.firstOrNull { it["cid"].asLong == cid }?.deepCopy()
    }
    /**
     * A snapshot of every comment in storage order; tests read last() as the comment the screen
     * just sent.
     */
    private fun comments() = synchronized(server.lock()) { server.state().getAsJsonArray("comments").map { it.asJsonObject.deepCopy() } }
    /**
     * Builds the intent with the caller's extras lambda, so each test sets only the ids that
     * screen needs, for example cId plus bookId or videoId.
     */
    private fun details(extras: Intent.() -> Unit) =
        TestSupport.launch(CommentDetailsActivity::class.java, Intent(app, CommentDetailsActivity::class.java).apply(extras))

    @Test
    fun g1_g2_threadOfABookCommentShowsAndTakesAReply() {
        // A cId of 0 is rejected with the id-error toast, checked straight after launch with no
        // waiting.
        details { putExtra("cId", 0) }
        assertEquals("评论ID异常！", ShadowToast.getTextOfLatestToast())

        // Comment 904 on book 501; the wait ends once the header shows its text, meaning the
        // thread has loaded.
        val thread = details { putExtra("cId", 904); putExtra("bookId", 501) }
        assertTrue(idleUntil { thread.findViewById<TextView>(R.id.item_content).text == "开篇节奏很好。" })
        // The draft is typed while logged out, so the send tap below is refused with the login
        // toast and starts LoginActivity.
        thread.findViewById<TextView>(R.id.tv_content).text = "第一条回复"
        thread.findViewById<TextView>(R.id.tv_send).performClick()
        assertEquals("请登录后评论", ShadowToast.getTextOfLatestToast())
        // nextStarted returns the intent the activity started without running the target, so only
        // the class name is checked.
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted()!!.component!!.className)

        loginAs("13800000000")
        // The draft typed before login is still in the field, so this second tap sends it without
        // retyping.
        thread.findViewById<TextView>(R.id.tv_send).performClick()
        assertTrue(toast("评论成功!"))
        // The header count becomes 全部评论(1) once the thread reloads with the single new reply.
        assertTrue(idleUntil { thread.findViewById<TextView>(R.id.tv_com_tit_hint).text == "全部评论(1)" })
        // The stored reply points to its parent through fid 904 and to the book through did 501.
        val reply = comments().last()
        assertEquals(904, reply["fid"].asInt)
        assertEquals(501, reply["did"].asInt)

        // The full editor gets the draft and the comment to answer.
        thread.findViewById<TextView>(R.id.tv_content).performClick()
        // The editor intent must carry fid 904, the comment being answered.
        val editor = TestSupport.nextStarted()!!
        assertEquals(ImportTextReturn::class.java.name, editor.component!!.className)
        assertEquals(904, editor.getIntExtra("fid", 0))
    }

    @Test
    fun g3_g5_likeAndReportSomeoneElsesComment() {
        loginAs("13800000000")
        val thread = details { putExtra("cId", 901); putExtra("videoId", 101) }
        val likes = thread.findViewById<TextView>(R.id.item_like_num)
        // Comment 901 starts with one entry in zans, so the count reads 1 before the tap and 2
        // after, matching two stored entries.
        assertTrue(idleUntil { likes.text == "1" })
        likes.performClick()
        assertTrue(toast("点赞成功"))
        assertEquals("2", likes.text.toString())
        assertEquals(2, comment(901)!!["zans"].asJsonArray.size())

        // item_select opens a dialog. Its 举报 entry starts ReportActivity with the comment id
        // passed as the String extra did, not an Int.
        thread.findViewById<android.view.View>(R.id.item_select).performClick()
        clickInDialog("举报")
        val report = TestSupport.nextStarted()!!
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        assertEquals("901", report.getStringExtra("did"))
    }

    @Test
    fun g4_deletingOwnHeaderCommentClosesTheThread() {
        // This account may delete comment 904, so item_select must be visible and its dialog
        // offers 删除.
        loginAs("13800000001")
        val thread = details { putExtra("cId", 904); putExtra("bookId", 501) }
        assertTrue(idleUntil { thread.findViewById<TextView>(R.id.item_content).text.isNotEmpty() })
        assertTrue(TestSupport.onScreen(thread.findViewById(R.id.item_select)))
        thread.findViewById<android.view.View>(R.id.item_select).performClick()
        clickInDialog("删除")
        assertTrue(toast("删除评论成功!"))
        // Deleting the header comment finishes the whole thread activity, and 904 is gone from
        // storage.
        assertTrue(thread.isFinishing)
        assertNull(comment(904))
    }

    @Test
    fun g6_g7_sheetListsVideoCommentsAndTakesANewOne() {
        loginAs("13800000000")
        val video = TestSupport.launch(VideoDetailsActivity::class.java,
            Intent(app, VideoDetailsActivity::class.java).putExtra("videoId", 101))
        // A fixed 500 ms lets the video screen finish its first loads before the comment sheet is
        // opened.
        TestSupport.idleFor(500)
        video.findViewById<android.view.View>(R.id.tv_det_comment).performClick()
        val sheet = video.findViewById<RecyclerView>(R.id.comment_rv)
        assertTrue(idleUntil { TestSupport.texts(video.window.decorView).contains("动作戏拍得很带劲！") })
        // Only comment 901 is a top-level comment on video 101, so the sheet has one row; reply
        // 902 is not listed there.
        assertEquals(1, sheet.adapter!!.itemCount)
        assertTrue(TestSupport.onScreen(video.findViewById(R.id.btn_send)))
        video.findViewById<android.view.View>(R.id.btn_send).performClick()
        video.findViewById<EditText>(R.id.popup_input_edit).setText("片尾曲好听")
        // The send button opens the popup input, whose own send button submits the text.
        video.findViewById<android.view.View>(R.id.popup_input_send).performClick()
        assertTrue(toast("提交成功"))
        assertTrue(idleUntil { sheet.adapter!!.itemCount == 2 })
        // The new comment carries vid 101, linking it to the video.
        assertEquals(101, comments().last()["vid"].asInt)

        // A row's text opens its thread.
        TestSupport.row(sheet, 0).findViewById<android.view.View>(R.id.tv_content).performClick()
        // Rows of the video sheet open CommentDetailsActivity1, not the CommentDetailsActivity
        // used for the book thread above.
        assertEquals(CommentDetailsActivity1::class.java.name, TestSupport.nextStarted()!!.component!!.className)
    }

    /**
     * Opens CommentDetailsActivity1, which takes the comment id as an Int extra named id.
     */
    private fun postThread(cid: Int) =
        TestSupport.launch(CommentDetailsActivity1::class.java, Intent(app, CommentDetailsActivity1::class.java).putExtra("id", cid))

    @Test
    fun g8_g9_g10_postCommentThreadReplyAndLike() {
        loginAs("13800000000")
        val thread = postThread(903)
        assertTrue(idleUntil { TestSupport.texts(thread.window.decorView).contains("编剧功力深厚。") })
        thread.findViewById<android.view.View>(R.id.send_comment_layout).performClick()
        thread.findViewById<EditText>(R.id.popup_input_edit).setText("赞同")
        thread.findViewById<android.view.View>(R.id.popup_input_send).performClick()
        assertTrue(toast("提交成功"))
        val reply = comments().last()
        // A reply inside a post's thread carries both the parent cid (903) in fid and the post id
        // 801 in bid.
        assertEquals(903, reply["fid"].asInt)
        assertEquals(801, reply["bid"].asInt)
        // Comment 903 had no replies, so the reply list holds exactly the new one.
        assertTrue(idleUntil { (thread.findViewById<RecyclerView>(R.id.rv_comment).adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size == 1 })

        thread.findViewById<android.view.View>(R.id.iv_like).performClick()
        assertTrue(toast("操作成功"))
        // The like goes to the thread's own comment 903, whose zans grows from one entry to two.
        assertEquals(2, comment(903)!!["zans"].asJsonArray.size())
    }

    @Test
    fun g8_pullingTheThreadDownShowsANewReply() {
        // No login is needed, because only reading the thread is tested.
        val thread = postThread(901)
        val rows = thread.findViewById<RecyclerView>(R.id.rv_comment)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 1 && rows.childCount > 0 })
        synchronized(server.lock()) {
            val all = server.state().getAsJsonArray("comments")
            // Adds a copy of reply 902 under cid 950 straight into storage. The screen cannot see
            // it until it reloads, so the pull below is what brings the count from 1 to 2.
            // comment() takes the same lock again, which JVM monitors allow.
            all.add(comment(902)!!.apply { addProperty("cid", 950) })
        }
        TestSupport.idleFor(600) // the first load's delayed header close has run, as before a user's pull
        TestSupport.pullDown(rows)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 2 })
    }

    @Test
    fun g11_g12_deleteAndReportTheTappedReply() {
        // This account writes a new reply first, so the menu on that reply offers 删除.
        loginAs("13800000002")
        val thread = postThread(901)
        val rows = thread.findViewById<RecyclerView>(R.id.rv_comment)
        thread.findViewById<android.view.View>(R.id.send_comment_layout).performClick()
        thread.findViewById<EditText>(R.id.popup_input_edit).setText("再补一句")
        thread.findViewById<android.view.View>(R.id.popup_input_send).performClick()
        assertTrue(idleUntil { rows.adapter!!.itemCount == 2 })
        val added = comments().last()["cid"].asInt
        // Finds the new reply's position by cid, so the test does not depend on where it sits next
        // to 902.
        val position = (rows.adapter as com.valretro.app.ui.adapter.CommentReplyForDetailAdapter).data.indexOfFirst { it.cid == added }
        TestSupport.row(rows, position).findViewById<android.view.View>(R.id.btn_more).performClick()
        clickText(thread.window.decorView, "删除")
        assertTrue(toast("操作成功"))
        assertNull(comment(added.toLong()))
        // Only the tapped reply is deleted; reply 902 in the same thread stays.
        assertNotNull(comment(902))

        // Someone else's reply is reported through the report form.
        loginAs("13800000000")
        // A second thread screen under another account, whose menu on reply 902 offers 举报 instead.
        val other = postThread(901)
        val otherRows = other.findViewById<RecyclerView>(R.id.rv_comment)
        assertTrue(idleUntil { (otherRows.adapter as com.valretro.app.ui.adapter.CommentReplyForDetailAdapter).data.isNotEmpty() })
        TestSupport.row(otherRows, 0).findViewById<android.view.View>(R.id.btn_more).performClick()
        clickText(other.window.decorView, "举报")
        // The intent the menu started is launched as a real ReportActivity, so the form itself can
        // be filled in.
        val form = TestSupport.launch(ReportActivity::class.java, TestSupport.nextStarted()!!)
        assertEquals("902", form.intent.getStringExtra("did"))
        val labels = form.findViewById<LabelsView>(R.id.labels_view)
        assertTrue(idleUntil { labels.childCount > 0 })
        labels.getChildAt(0).performClick()
        form.findViewById<android.view.View>(R.id.confirm_btn).performClick()
        // Choosing a label with no text gives the 请描写反馈内容 toast. The report read below is the
        // first in reports, so this tap stored nothing.
        assertEquals("请描写反馈内容", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.ed_content).setText("广告")
        form.findViewById<android.view.View>(R.id.confirm_btn).performClick()
        assertTrue(idleUntil { form.isFinishing })
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // The report is stored with cid 902 as a number, although the intent carried did as the
        // String 902.
        synchronized(server.lock()) { assertEquals(902, server.state().getAsJsonArray("reports")[0].asJsonObject["cid"].asInt) }
    }

    @Test
    fun g13_commenterNameOpensTheirPage() {
        val thread = postThread(903)
        assertTrue(idleUntil { TestSupport.texts(thread.window.decorView).contains("编剧功力深厚。") })
        // Works without login; tapping the commenter's name opens that user's page.
        thread.findViewById<android.view.View>(R.id.tv_name).performClick()
        val page = TestSupport.nextStarted()!!
        assertEquals(PostsUserListActivity::class.java.name, page.component!!.className)
        // uid is passed as a String: 3, the author of 903 in the seed.
        assertEquals("3", page.getStringExtra("uid"))
    }

    @Test
    fun g14_g15_myCommentsOpenTheirContentAndDelete() {
        loginAs("13800000001")
        val mine = TestSupport.launch(MyCommentListActivity::class.java)
        val list = mine.findViewById<RecyclerView>(R.id.comment_rv)
        // At least two rows, because this account's comments include 901 and 904 from the seed.
        assertTrue(idleUntil { list.adapter!!.itemCount >= 2 })
        val rows = (list.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data
            .map { it as com.valretro.app.bean.CommentBean }
        val video = rows.indexOfFirst { it.cid == 901 }
        // For a video comment, v_name opens VideoDetailsActivity with the video's id as an Int
        // extra.
        TestSupport.row(list, video).findViewById<android.view.View>(R.id.v_name).performClick()
        val opened = TestSupport.nextStarted()!!
        assertEquals(VideoDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals(101, opened.getIntExtra("videoId", 0))

        // The same row's btn_more menu deletes 901 from storage.
        TestSupport.row(list, video).findViewById<android.view.View>(R.id.btn_more).performClick()
        clickText(mine.window.decorView, "删除")
        assertTrue(toast("操作成功"))
        assertNull(comment(901))

        // MineCommentActivity is a second list of the same account's comments. Its delete asks for
        // confirmation in an AlertDialog before sending.
        val other = TestSupport.launch(MineCommentActivity::class.java)
        val otherList = other.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { TestSupport.texts(other.window.decorView).contains("开篇节奏很好。") })
        // Searches only the RecyclerView's attached children, so the row with 904's text must be
        // laid out.
        val shown = (0 until otherList.childCount).map { otherList.getChildAt(it) }
            .first { TestSupport.texts(it).contains("开篇节奏很好。") }
        shown.findViewById<android.view.View>(R.id.item_tv_del).performClick()
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(toast("删除评论成功!"))
        assertNull(comment(904))
    }

    /** Adds [n] copies of comment [cid] as cids [first], [first]+1, ..., each a second newer than the one before. */
    private fun copies(cid: Long, n: Int, first: Int) = synchronized(server.lock()) {
        // With cid 902, n 12 and first 960, the copies get cids and ids 960 to 971, and t values
        // from the seed's t plus 1000 up to plus 12000. comment() reenters the lock held here.
        val seed = comment(cid)!!
        val all = server.state().getAsJsonArray("comments")
        for (i in 0 until n) all.add(seed.deepCopy().apply {
            addProperty("cid", first + i); addProperty("id", first + i); addProperty("t", seed["t"].asLong + 1000L * (i + 1)) })
    }

    /** A finger scrolling [list] down to its last row (from a little way up, so it moves even when already there). */
    private fun scrollToEnd(list: RecyclerView) {
        list.scrollBy(0, -300)
        list.scrollBy(0, 100_000)
        // 300 ms lets any page request started by reaching the end begin before the caller counts
        // rows.
        TestSupport.idleFor(300)
    }

    /** Pulls [refresh] up to load more and waits until it has settled again. */
    private fun loadMore(refresh: com.scwang.smart.refresh.layout.SmartRefreshLayout) {
        // Starts the load-more footer and its request without a touch gesture.
        refresh.autoLoadMore()
        TestSupport.idleFor(300)
        // RefreshState.None means the footer has closed again, whether the load succeeded or
        // failed.
        assertTrue(idleUntil { refresh.state == com.scwang.smart.refresh.layout.constant.RefreshState.None })
    }

    @Test
    fun g1_aFailedLoadMoreOrRefreshOfTheThreadCanBeRepeated() {
        copies(902, 12, 960) // 13 replies: pages of 10 and 3
        val thread = details { putExtra("cId", 901); putExtra("videoId", 101) }
        val rows = thread.findViewById<SCRecyclerView>(R.id.recyclerview)
        // The first page holds 10 of the 13 replies.
        assertTrue(idleUntil { rows.adapter!!.itemCount == 10 && rows.childCount > 0 })
        // Only the next getCommentReply call fails. The first scroll's page request fails, and the
        // second scroll asks again and gets the last 3.
        server.failNext("getCommentReply", "网络异常")
        scrollToEnd(rows)
        scrollToEnd(rows)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 13 })

        // A refresh that fails closes its header, leaves none of the old rows on screen and can be pulled again.
        rows.scrollToPosition(0)
        TestSupport.idleFor(300)
        server.failNext("getCommentReply", "网络异常")
        TestSupport.pullDown(rows)
        // After the failed refresh, both the adapter and the RecyclerView's attached children are
        // empty.
        assertTrue(idleUntil { rows.adapter!!.itemCount == 0 && rows.childCount == 0 })
        // 500 ms lets the failed refresh's header close before the second pull.
        TestSupport.idleFor(500)
        TestSupport.pullDown(rows)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 10 })
    }

    @Test
    fun g8_g10_threadThatFailedToLoadAndAFailedLoadMore() {
        loginAs("13800000000")
        // The first load of thread 901 fails, so the screen has no comment to act on.
        server.failNext("getCommentReply", "网络异常")
        val failed = postThread(901)
        TestSupport.idleFor(300)
        failed.findViewById<android.view.View>(R.id.iv_like).performClick() // nothing to like yet
        TestSupport.idleFor(300)
        // The like tap stored nothing: 901 still has its one seed like.
        assertEquals(1, comment(901)!!["zans"].asJsonArray.size())

        copies(902, 12, 960) // 13 replies: pages of 7 and 6
        val thread = postThread(901)
        val rows = thread.findViewById<RecyclerView>(R.id.rv_comment)
        // This screen pages by 7, where CommentDetailsActivity pages the same thread by 10.
        assertTrue(idleUntil { rows.adapter!!.itemCount == 7 })
        server.failNext("getCommentReply", "网络异常")
        loadMore(thread.findViewById(R.id.refresh))
        // The first loadMore meets the failure and the second fetches the remaining 6, giving 13.
        loadMore(thread.findViewById(R.id.refresh))
        assertEquals(13, rows.adapter!!.itemCount)
    }

    @Test
    fun g14_myCommentsGoOnAfterAFailedPageOrRefresh() {
        loginAs("13800000000")
        copies(905, 10, 970) // 11 comments of mine: pages of 7 and 4
        val mine = TestSupport.launch(MyCommentListActivity::class.java)
        val list = mine.findViewById<RecyclerView>(R.id.comment_rv)
        val refresh = mine.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh)
        assertTrue(idleUntil { list.adapter!!.itemCount == 7 })
        // Fails only the next getCommentMy call, so the first loadMore fails and the second brings
        // the last 4.
        server.failNext("getCommentMy", "网络异常")
        loadMore(refresh)
        loadMore(refresh)
        assertEquals(11, list.adapter!!.itemCount)
    }

    @Test
    fun g14_mineCommentsKeepTheirRowsOnAFailedOrEmptyLastPage() {
        loginAs("13800000000")
        copies(905, 10, 970) // 11 comments of mine: pages of 10 and 1
        val mine = TestSupport.launch(MineCommentActivity::class.java)
        val rows = mine.findViewById<SCRecyclerView>(R.id.recyclerview)
        // MineCommentActivity pages by 10, where MyCommentListActivity shows 7 of the same 11
        // comments.
        assertTrue(idleUntil { rows.adapter!!.itemCount == 10 && rows.childCount > 0 })
        server.failNext("getCommentMy", "网络异常")
        scrollToEnd(rows)
        scrollToEnd(rows)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 11 })

        // The last page was emptied meanwhile (a comment deleted elsewhere): the listed comments stay.
        val again = TestSupport.launch(MineCommentActivity::class.java)
        val list = again.findViewById<SCRecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { list.adapter!!.itemCount == 10 && list.childCount > 0 })
        // Removes copy 970 straight from storage after the first page has loaded. This leaves 10
        // comments, so the second page the scroll asks for comes back empty.
        synchronized(server.lock()) { server.state().getAsJsonArray("comments").let { all -> all.remove(all.first { it.asJsonObject["cid"].asInt == 970 }) } }
        scrollToEnd(list)
        TestSupport.idleFor(500)
        assertEquals(10, list.adapter!!.itemCount)
        assertTrue(TestSupport.onScreen(list))
        assertTrue(list.isPullRefreshEnabled)
        // The 10 rows stay, the list stays visible with pull-to-refresh on, and the no_message
        // view stays hidden.
        assertEquals(android.view.View.GONE, again.findViewById<android.view.View>(R.id.no_message).visibility)
    }

    @Test
    fun g6_aFailedPageIsAskedForAgain() {
        synchronized(server.lock()) { // 9 comments on video 101: pages of 7 and 2
            val all = server.state().getAsJsonArray("comments")
            val first = all.map { it.asJsonObject }.first { it["cid"].asInt == 901 }
            // Copies of 901 get cids and ids 9101 to 9108 and distinct texts, so video 101 has 9
            // top-level comments.
            for (i in 1..8) all.add(first.deepCopy().apply { addProperty("cid", 9100 + i); addProperty("id", 9100 + i); addProperty("text", "第${i}条") })
        }
        val video = TestSupport.launch(VideoDetailsActivity::class.java,
            Intent(app, VideoDetailsActivity::class.java).putExtra("videoId", 101))
        TestSupport.idleFor(500)
        video.findViewById<android.view.View>(R.id.tv_det_comment).performClick()
        val sheet = video.findViewById<RecyclerView>(R.id.comment_rv)
        assertTrue(idleUntil { sheet.adapter!!.itemCount == 7 })
        val refresh = video.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh)
        server.failNext("getCommentIndex", "网络异常")
        refresh.autoLoadMore()
        // A full second lets the failed load-more close its footer before the retry.
        TestSupport.idleFor(1_000)
        refresh.autoLoadMore()
        assertTrue(idleUntil { sheet.adapter!!.itemCount == 9 })
    }
}
