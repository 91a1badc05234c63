/*
 * These Robolectric tests cover the notification list, the feedback editor and list, one feedback
 * with its answer, and the About page, all against the stub server. Helpers read view text, wait
 * until a RecyclerView has exactly n rows laid out, read the clipboard, and seed messages straight
 * into the server's state under its lock. Tests log in through logInAs(), which returns the server
 * handle used for failNext, state() and snapshot(). Failures are injected with failNext before an
 * action, so each error test shows one failed request followed by a retry.
 */
package com.valretro.app.area

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.lzy.imagepicker.bean.ImageItem
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.InitBean
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.ui.adapter.MessageAdapter
import com.valretro.app.ui.adapter.MessageSysAdapter
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.AboutActivity
import com.valretro.app.ui.activity.FeedbackEditActivity
import com.valretro.app.ui.activity.FeedbackResult
import com.valretro.app.ui.activity.MessageActivity
import com.valretro.app.ui.activity.OpinionFeedbackActivity
import com.valretro.app.ui.activity.SortVideoDetailActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Area L, notifications, feedback and About: L1 to L7. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Both the adapter count and the laid-out child count must reach n, so the getChildAt(i) calls
     * that follow refer to real row views.
     */
    private fun rows(a: Activity, id: Int, n: Int): RecyclerView =
        a.findViewById<RecyclerView>(id).also { rv -> assertTrue(idleUntil { rv.adapter!!.itemCount == n && rv.childCount == n }) }

    /**
     * Reads the first item of the primary clip; !! fails the test when the clipboard is empty.
     */
    private fun clip(a: Activity) =
        (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Adds a row under the server lock, because the server reads the same state from its own
     * thread. Defaults are tab 1, sid 2 and did 701, and t is the current time.
     */
    private fun addMessage(id: Int, tab: Int = 1, sid: Int = 2, did: Int = 701) = StubServer.get().let { s ->
        synchronized(s.lock()) {
            s.state().getAsJsonArray("messages").add(JsonObject().apply {
                addProperty("id", id); addProperty("uid", 1); addProperty("tab", tab); addProperty("sid", sid)
                addProperty("did", did); addProperty("from", 2); addProperty("title", "t"); addProperty("text", "x")
                addProperty("t", System.currentTimeMillis())
            })
        }
    }

    private fun messages(): MessageActivity {
        logInAs()
        addMessage(7101)
        // Logs in and seeds message 7101 before launch, so the first page load already includes
        // it.
        return TestSupport.launch(MessageActivity::class.java)
    }

    @Test
    fun l1_notificationsInTwoTabsOpenTheirTargets() {
        val a = messages()
        assertEquals("消息", text(a, R.id.top_title))
        // Row 0 carries did 701 and opens SortVideoDetailActivity with the string id "701"; row 1
        // opens video 103.
        val rv = rows(a, R.id.recyclerview, 2)
        assertTrue(TestSupport.texts(rv.getChildAt(1)).any { it.startsWith("赞了你的评论：期待第四集！  《长安月》") })
        rv.getChildAt(0).findViewById<View>(R.id.v_name).performClick()
        val short = TestSupport.awaitStarted()!!
        assertEquals(SortVideoDetailActivity::class.java.name, short.component!!.className)
        assertEquals("701", short.getStringExtra("id"))
        rv.getChildAt(1).findViewById<View>(R.id.v_name).performClick()
        val video = TestSupport.awaitStarted()!!
        assertEquals(VideoDetailsActivity::class.java.name, video.component!!.className)
        assertEquals(103, video.getIntExtra("videoId", 0))
        a.findViewById<View>(R.id.btn_sys).performClick()
        // The system tab swaps the list to an adapter other than MessageAdapter holding one item.
        assertTrue(idleUntil { rv.adapter !is com.valretro.app.ui.adapter.MessageAdapter && rv.adapter!!.itemCount == 1 })
    }

    @Test
    fun l2_deleteANotification() {
        val a = messages()
        val rv = rows(a, R.id.recyclerview, 2)
        // Only the next messageDel call fails. The first tap shows the server's error and keeps
        // the row; the second tap succeeds and leaves one row.
        StubServer.get().failNext("messageDel", "消息不存在")
        rv.getChildAt(0).findViewById<View>(R.id.btn_del).performClick()
        awaitToast("消息不存在")
        rv.getChildAt(0).findViewById<View>(R.id.btn_del).performClick()
        awaitToast("操作成功")
        rows(a, R.id.recyclerview, 1)
    }

    @Test
    fun l3_sendFeedbackWithScreenshots() {
        val s = logInAs()
        val a = TestSupport.launch(FeedbackEditActivity::class.java)
        assertEquals("意见反馈", text(a, R.id.top_title))
        a.findViewById<View>(R.id.bt_submit).performClick()
        // Submitting with an empty description is refused with a toast and nothing is sent.
        awaitToast("信息不完善！")
        a.findViewById<EditText>(R.id.et_describe).setText("画面卡住")
        // The counter shows the typed length over 200: four characters give "4/200".
        assertEquals("4/200", text(a, R.id.edit_num))
        pickTwoShots(a)
        assertEquals("2/3", text(a, R.id.tv_img_num))
        // A lambda, so every call re-reads the upload URLs recorded by the server so far.
        val uploads = { synchronized(s.lock()) { s.state().getAsJsonArray("uploads").map { it.asJsonObject.get("url").asString } } }
        assertTrue(idleUntil { uploads().size == 2 })
        TestSupport.idleFor(300)
        // A long press on slot one removes that picture, taking the count from 2/3 to 1/3.
        a.findViewById<View>(R.id.ima_one).performLongClick()
        assertEquals("1/3", text(a, R.id.tv_img_num))
        a.findViewById<View>(R.id.bt_submit).performClick()
        awaitToast("提交反馈成功")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val sent = s.snapshot("feedback")!!.asJsonArray.last().asJsonObject
        assertEquals("画面卡住", sent.get("text").asString)
        // Only the second uploaded URL is sent, which shows that the long press dropped the first
        // upload and kept the second.
        assertEquals(listOf(uploads()[1]), sent.getAsJsonArray("pics").map { it.asString })
    }

    @Test
    fun l4_myFeedbackListOpensAnsweredItemAndReloadsAfterNewFeedback() {
        logInAs()
        val edit = TestSupport.launch(FeedbackEditActivity::class.java)
        edit.findViewById<View>(R.id.top_right1_text).performClick()
        val next = TestSupport.awaitStarted()!!
        assertEquals(OpinionFeedbackActivity::class.java.name, next.component!!.className)
        // The feedback list is built from the captured intent, because the started activity is
        // only recorded and not created.
        val a = Robolectric.buildActivity(OpinionFeedbackActivity::class.java, next).setup().get()
        assertEquals("我的反馈", text(a, R.id.top_title))
        val rv = rows(a, R.id.single_rv, 1)
        rv.getChildAt(0).performClick()
        val result = shadowOf(a).nextStartedActivityForResult
        assertEquals(FeedbackResult::class.java.name, result.intent.component!!.className)
        // The answered item is opened for a result with the string fid "951".
        assertEquals("951", result.intent.getStringExtra("fid"))
        a.findViewById<View>(R.id.top_right2).performClick()
        val write = shadowOf(a).nextStartedActivityForResult
        assertEquals(FeedbackEditActivity::class.java.name, write.intent.component!!.className)
        val w = Robolectric.buildActivity(FeedbackEditActivity::class.java, write.intent).setup().get()
        w.findViewById<EditText>(R.id.et_describe).setText("字幕不同步")
        w.findViewById<View>(R.id.bt_submit).performClick()
        assertTrue(idleUntil { w.isFinishing })
        // The editor's RESULT_OK is handed back by hand; the list then shows a toast and reloads
        // to two rows.
        shadowOf(a).receiveResult(write.intent, Activity.RESULT_OK, null)
        awaitToast("提交反馈成功！")
        rows(a, R.id.single_rv, 2)
    }

    @Test
    fun l5_oneFeedbackWithItsAnswer() {
        logInAs()
        val a = TestSupport.launch(FeedbackResult::class.java,
            Intent(org.robolectric.RuntimeEnvironment.getApplication(), FeedbackResult::class.java).putExtra("fid", "951"))
        // Waits for the reply text, which arrives from the server after launch; the question text
        // is checked once the reply is there.
        assertTrue(idleUntil { text(a, R.id.tv_reply) == "回复： 已优化线路，请重试。" })
        assertEquals("问题： 第二集播放卡顿", text(a, R.id.tv_user))
        assertTrue(text(a, R.id.tv_time).isNotEmpty())
    }

    @Test
    fun l6_aboutPageShowsVersionAndContacts() {
        TestSupport.server()
        QUtils.initBean = InitBean().apply { contactEmail = "" }
        val a = TestSupport.launch(AboutActivity::class.java)
        assertEquals("关于我们", text(a, R.id.top_title))
        assertEquals("版本 1.0.0", text(a, R.id.about_tv_version))
        // The e-mail comes from the server, so the test waits for it; the QQ and site texts are
        // checked after it appears.
        assertTrue(idleUntil { text(a, R.id.tv_email) == "service@videoapp.example" })
        assertEquals("10001", text(a, R.id.tv_qq))
        assertEquals("http://videoapp.example", text(a, R.id.tv_site))
    }

    @Test
    fun l7_copyContacts() {
        TestSupport.server()
        QUtils.initBean = InitBean().apply { contactEmail = "" }
        val a = TestSupport.launch(AboutActivity::class.java)
        assertTrue(idleUntil { text(a, R.id.tv_qq) == "10001" })
        // A tap on the QQ view copies its text and shows a toast; the e-mail row copies its text
        // without a toast check.
        a.findViewById<View>(R.id.tv_qq).performClick()
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        assertEquals("10001", clip(a))
        a.findViewById<View>(R.id.about_layout_email).performClick()
        assertEquals("service@videoapp.example", clip(a))
    }

    @Test
    fun l1_failedLoadMoreThenAFailedTabReloadKeepPagesAndTappedRows() {
        val s = logInAs()
        (7101..7111).forEach { addMessage(it) }
        val a = TestSupport.launch(MessageActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.refresh)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 })
        s.failNext("messageIndex", "网络异常")
        refresh.autoLoadMore()
        TestSupport.idleFor(1_500)
        refresh.autoLoadMore()
        // The failed load-more is followed by a second one that takes the count from 10 to 12, so
        // the failed page was not skipped.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 12 })
        // The comment tab's reload fails, so its rows stay while the shared list holds the system tab's.
        a.findViewById<View>(R.id.btn_sys).performClick()
        assertTrue(idleUntil { (rv.adapter as? MessageSysAdapter)?.data?.size == 1 })
        s.failNext("messageIndex", "网络异常")
        a.findViewById<View>(R.id.btn_comment).performClick()
        assertTrue(idleUntil { rv.adapter is MessageAdapter && rv.childCount > 0 })
        rv.getChildAt(0).findViewById<View>(R.id.btn_del).performClick()
        awaitToast("操作成功")
        // The delete reports success, yet all eleven tab-1 messages remain and none has a "hidden"
        // field.
        val left = synchronized(s.lock()) { s.state().getAsJsonArray("messages").map { it.asJsonObject } }
        assertEquals(11, left.count { it.get("tab").asInt == 1 })
        assertTrue(left.none { it.has("hidden") })
    }

    @Test
    fun l3_longPressOnAnEmptiedSlotRemovesNothing() {
        logInAs()
        val a = TestSupport.launch(FeedbackEditActivity::class.java)
        pickTwoShots(a)
        // After slot one is cleared, a long press on img_two removes nothing, and the count stays
        // at 1/3.
        a.findViewById<View>(R.id.ima_one).performLongClick()
        a.findViewById<View>(R.id.img_two).performLongClick()
        assertEquals("1/3", text(a, R.id.tv_img_num))
        // Lets queued work run before the test ends.
        TestSupport.idleFor(500)
    }

    @Test
    fun l4_failedRefreshAndLoadMoreLeaveTheNextPageToLoad() {
        val s = logInAs()
        synchronized(s.lock()) {
            (1..11).forEach { n ->
                s.state().getAsJsonArray("feedback").add(JsonObject().apply {
                    // Ids run from 9601 to 9611, and t is now minus n, so a higher n is older.
                    addProperty("id", 9600 + n); addProperty("uid", 1); addProperty("text", "反馈$n")
                    addProperty("reply_text", ""); addProperty("t", System.currentTimeMillis() - n)
                })
            }
        }
        val a = TestSupport.launch(OpinionFeedbackActivity::class.java)
        val rv = a.findViewById<SCRecyclerView>(R.id.single_rv)
        // Eleven rows were seeded, so the first page shows 10.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 })
        // Reads SCRecyclerView's private loadingListener by reflection, so refresh and load-more
        // can be driven without gestures; it throws if the field is renamed.
        val pull = SCRecyclerView::class.java.getDeclaredField("loadingListener").apply { isAccessible = true }.get(rv) as SCRecyclerView.LoadingListener
        s.failNext("selectFeedback", "网络异常")
        pull.onRefresh()
        TestSupport.idleFor(1_000)
        s.failNext("selectFeedback", "网络异常")
        pull.onLoadMore()
        TestSupport.idleFor(1_000)
        pull.onLoadMore()
        // After a failed refresh and a failed load-more, one more load-more reaches 12 rows, so
        // the failures did not move the page forward.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 12 })
    }

    /** Taps the first image slot of the feedback editor [a] and hands two small pictures back, as the picker does. */
    private fun pickTwoShots(a: FeedbackEditActivity) {
        a.findViewById<View>(R.id.ima_one).performClick()
        // Captures the picker intent started by the slot tap, so the result can be answered
        // against it.
        val pick = shadowOf(a).nextStartedActivityForResult
        val shots = ArrayList((1..2).map { n ->
            ImageItem().apply {
                // Writes a real 8×8 PNG into cacheDir for each item, so the editor has files to
                // upload.
                path = File(a.cacheDir, "shot$n.png").also { f -> f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
            }
        })
        // Answers with result code 1004 and the items under "extra_result_items", which is the key
        // this picker result is read from.
        shadowOf(a).receiveResult(pick.intent, 1004, Intent().putExtra("extra_result_items", shots))
    }
}
