/*
 * Robolectric tests for the comic detail page and the screens it opens, run against a stub server.
 * Each test starts the stub through TestSupport.server() before launching any activity, sometimes
 * logs in, then launches an activity with the intent extras a real caller would pass. It idles the
 * main looper until the views fill, then checks view text, toasts, the next started intent or
 * service, or the server's recorded state. Shared helpers wrap the launch-and-wait steps, and
 * fresh resets the global QUtils state that every test reads.
 */
package com.valretro.app.area

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.TestSupport.toastAfter
import com.valretro.app.bean.Book
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.services.ComicDownloadService
import com.valretro.app.ui.activity.BuyRecordActivity
import com.valretro.app.ui.activity.CartoonContentActivity
import com.valretro.app.ui.activity.CartoonSingleActivity
import com.valretro.app.ui.activity.ChapterDirActivity
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Area F, comics. */
@RunWith(RobolectricTestRunner::class)
class ComicsTest {
    /**
     * A getter, so each use reads the application Robolectric built for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // As the server's init answers: a banner slot without an ad, the share text.
        QUtils.initBean = InitBean().apply {
            adsList = InitBean.AdsList().apply { banner = InitBean.Banner() }
            shareText = "share"; shareUrl = "http://videoapp.example/share"
        }
        // A fresh User is logged out and not a year member. f8 sets year_vip on this object, and
        // without this reset that setting would carry into later tests.
        QUtils.user = User()
        TestSupport.forgetLastClick()
    }

    /**
     * Idles half a second after each test so callbacks still queued run before the test ends.
     */
    @After
    fun settle() = TestSupport.idleFor(500)

    /** The comic page as a list row or another comic page opens it. */
    private fun comic(id: Int = 601, chapters: Int = 6): CartoonContentActivity {
        val page = TestSupport.launch(CartoonContentActivity::class.java, Intent(app, CartoonContentActivity::class.java).putExtra("id", id))
        val strip = page.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { text(page, R.id.cartoon_name).isNotEmpty() && strip.adapter!!.itemCount == chapters })
        return page
    }

    /**
     * Takes the intent the previous screen started, checks its target class, and launches that
     * same intent so its extras reach the new activity. A null intent fails at the !!.
     */
    private fun <T : Activity> follow(cls: Class<T>): T {
        val intent = TestSupport.awaitStarted()!!
        assertEquals(cls.name, intent.component!!.className)
        return TestSupport.launch(cls, intent)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The list is never laid out by a parent in these tests. It is measured at exactly 480 px wide
     * and up to 4000 px tall, then laid out, so child views exist. The index counts laid-out
     * children, not adapter positions.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 480, rv.measuredHeight)
        return rv.getChildAt(i)
    }

    /** Opens the page's more menu and taps [label]. */
    private fun menu(page: Activity, label: String) {
        page.findViewById<View>(R.id.bookContent_iv_more).performClick()
        val d = ShadowDialog.getLatestDialog()
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(d.window!!.decorView)!!.performClick()
    }

    @Test
    fun f1_comicPageShowsTheComic() {
        TestSupport.server()
        val page = comic()
        assertEquals("云上王国", text(page, R.id.cartoon_name))
        assertEquals("小岚", text(page, R.id.author_name))
        assertEquals("更新至: 第6话", text(page, R.id.new_chapter_name))
        assertEquals("开始阅读", text(page, R.id.toRead))
        // The chapter loading indicator must be hidden once the chapters have arrived.
        assertEquals(View.GONE, page.findViewById<View>(R.id.iv_chapter_load).visibility)
    }

    @Test
    fun f3_chapterDirectoryOfTheComic() {
        TestSupport.server()
        val page = comic()
        // The update time view is the entry to the chapter directory.
        page.findViewById<View>(R.id.update_time).performClick()
        val dir = follow(ChapterDirActivity::class.java)
        assertEquals(6, dir.findViewById<RecyclerView>(R.id.chapter_rv).adapter!!.itemCount)
        assertEquals("倒序", text(dir, R.id.chapter_tv_sort))
        // Opened before the chapters arrived, the directory fetches them and counts them.
        val empty = Book().apply { id = 601; name = "云上王国" }
        // The book carries only id and name, so the directory has to load the chapters itself.
        val late = TestSupport.launch(ChapterDirActivity::class.java, Intent(app, ChapterDirActivity::class.java)
            .putExtra("book", empty).putExtra("state", true).putExtra("type", "comic"))
        assertTrue(idleUntil { late.findViewById<RecyclerView>(R.id.chapter_rv).adapter!!.itemCount == 6 })
        // Checks the chapter count through the app's own format string with 6.
        assertEquals(late.getString(R.string.chapter_dir, 6), text(late, R.id.chapter_tv_sum))
    }

    @Test
    fun f4_addTheComicToTheShelf() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val page = comic()
        assertEquals("加入书架成功", toastAfter { page.findViewById<View>(R.id.add_shelf).performClick() })
        // After a successful add, the button must also end up disabled.
        assertFalse(page.findViewById<View>(R.id.add_shelf).isEnabled)
        // The shelf entry is recorded with type comic and did equal to 601.
        assertTrue(server.snapshot("shelf").asJsonArray.any { it.asJsonObject.get("type").asString == "comic" && it.asJsonObject.get("did").asInt == 601 })
    }

    @Test
    fun f5_recommendTheComic() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val page = comic()
        assertEquals("推荐成功,感谢支持", toastAfter { menu(page, "推荐") })
        // Exactly one record, so a single tap sends a single recommendation.
        assertEquals(1, server.snapshot("recommends").asJsonArray.size())
    }

    @Test
    fun f6_reportAnErrorInTheComic() {
        val server = TestSupport.server()
        // There is no loginAs here, unlike f4 and f5: reporting is expected to succeed while
        // logged out.
        val page = comic()
        assertEquals("提交成功,感谢支持", toastAfter { menu(page, "报错") })
        assertTrue(server.snapshot("errors").asJsonArray.any { it.asJsonObject.get("kind").asString == "comic" })
    }

    @Test
    fun f7_shareTheComic() {
        TestSupport.server()
        menu(comic(), "分享")
        // Sharing goes out through the system chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, TestSupport.awaitStarted()!!.action)
    }

    @Test
    fun f8_downloadTheWholeComicForYearMembers() {
        TestSupport.server()
        val page = comic()
        // The first tap uses the default user from fresh, who is not a year member, and is
        // refused.
        assertEquals("只支持年费会员下载", toastAfter { menu(page, "下载") })
        QUtils.user.year_vip = 1
        assertEquals("已经添加到下载列表", toastAfter { menu(page, "下载") })
        // Takes the service intent the download tap queued on the application.
        val service = shadowOf(app).nextStartedService
        assertEquals(ComicDownloadService::class.java.name, service.component!!.className)
        assertEquals(601, service.getIntExtra("id", 0))
        // All 6 chapters of 601 are written to the download cache table.
        assertEquals(6, SqlDataUtils.selectCacheChapters(601).size)
    }

    @Test
    fun f9_authorsOtherWorks() {
        TestSupport.server()
        val page = comic()
        val works = page.findViewById<RecyclerView>(R.id.rv_author_works)
        assertTrue(idleUntil { works.adapter!!.itemCount == 2 })
        // Both works are already shown, so asking for another batch yields the no-more toast.
        assertEquals("没有更多", toastAfter { page.findViewById<View>(R.id.tv_author_works_change).performClick() })
        row(works, 1).performClick()
        assertEquals(602, TestSupport.awaitStarted()!!.getIntExtra("id", 0))
    }

    @Test
    fun f10_guessYouLike() {
        TestSupport.server()
        // Comic 602 has 2 chapters in the stub data.
        val page = comic(602, 2)
        val like = page.findViewById<RecyclerView>(R.id.rv_change_works)
        assertTrue(idleUntil { like.adapter!!.itemCount == 1 })
        page.findViewById<View>(R.id.change_works).performClick()
        TestSupport.idleFor(500)
        // After the change tap and half a second of idling, the list still holds its one item.
        assertEquals(1, like.adapter!!.itemCount)

        val server = StubServer.get()
        // The stub's state is edited under its lock, the same lock the server takes.
        synchronized(server.lock()) { // two more comics of the same kind fill the grid's first row
            val comics = server.state().getAsJsonArray("comics")
            // Each copy of comics[1] gets only a new id, keeping the other fields of that entry.
            for (id in listOf(691, 692)) comics.add(comics[1].deepCopy().asJsonObject.apply { addProperty("id", id) })
        }
        // A new page is launched so it fetches from the enlarged state.
        val full = comic(602, 2)
        val grid = full.findViewById<RecyclerView>(R.id.rv_change_works)
        assertTrue(idleUntil { grid.adapter!!.itemCount == 3 })
        val tops = (0..2).map { row(grid, it).top }
        // Equal tops for items 0 to 2 mean all three sit on one row, so the grid has at least
        // three columns.
        assertEquals(listOf(tops[0], tops[0], tops[0]), tops)
        // The row is tapped on the first page's list, which is still attached to that page.
        row(like, 0).performClick()
        assertEquals(602, TestSupport.awaitStarted()!!.getIntExtra("id", 0))
    }

    @Test
    fun f11_comicCategoryListOpensTheTappedComic() {
        TestSupport.server()
        val list = TestSupport.launch(CartoonSingleActivity::class.java, Intent(app, CartoonSingleActivity::class.java)
            .putExtra("type", 2).putExtra("cid", 2).putExtra("cName", "日常")) // as a comic category tap passes them
        // The title comes from the cName extra.
        assertEquals("日常", text(list, R.id.top_title))
        val rows = list.findViewById<RecyclerView>(R.id.single_rv)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 1 })
        row(rows, 0).performClick()
        assertEquals(602, TestSupport.awaitStarted()!!.getIntExtra("id", 0))
    }

    @Test
    fun f12_purchaseRecordsFromTheMineTab() {
        TestSupport.server()
        TestSupport.loginAs()
        val main = TestSupport.launch(MainActivity::class.java)
        TestSupport.tapMineMenu(main, "购买记录")
        val records = follow(BuyRecordActivity::class.java)
        assertEquals("购买记录", text(records, R.id.top_title))
        records.findViewById<View>(R.id.rb_comic).performClick()
        // Gives the pager half a second to move to the tapped tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Page 1 is the tab behind rb_comic.
        assertEquals(1, records.findViewById<ViewPager>(R.id.vp_pager).currentItem)
        assertTrue(TestSupport.texts(records.window.decorView).contains("暂无购买记录"))
    }

    @Test
    fun f1_f11_failedLoadsCloseTheLoadingAndAskForTheSamePageAgain() {
        val server = TestSupport.server()
        // The next cartoonDetails request fails with this message.
        server.failNext("cartoonDetails", "网络异常")
        val page = TestSupport.launch(CartoonContentActivity::class.java, Intent(app, CartoonContentActivity::class.java).putExtra("id", 601))
        assertTrue(idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "网络异常" })
        // Once the error is shown, no DialogFragment may still be displaying a dialog.
        assertTrue(idleUntil { page.supportFragmentManager.fragments.none { it is androidx.fragment.app.DialogFragment && it.dialog?.isShowing == true } })

        synchronized(server.lock()) { // ten more comics in category 2: pages of 10 and 1
            val comics = server.state().getAsJsonArray("comics")
            val first = comics.map { it.asJsonObject }.first { it["id"].asInt == 602 }
            for (i in 1..10) comics.add(first.deepCopy().apply { addProperty("id", 700 + i) })
        }
        val list = TestSupport.launch(CartoonSingleActivity::class.java, Intent(app, CartoonSingleActivity::class.java)
            .putExtra("type", 2).putExtra("cid", 2).putExtra("cName", "日常"))
        val rows = list.findViewById<RecyclerView>(R.id.single_rv)
        // The first page of 10 is loaded and at least one row is laid out.
        assertTrue(idleUntil { rows.adapter!!.itemCount == 10 && rows.childCount > 0 })
        // Only the next cartoonData request fails, so the load-more below fails and a later one
        // succeeds.
        server.failNext("cartoonData", "网络异常")
        rows.scrollBy(0, 100_000)
        TestSupport.idleFor(1_000)
        // Scrolling back and then to the end again triggers a second load-more. A count of 11
        // means it asked for page 2 again; if it had skipped to page 3, that page would be empty
        // and the count would stay at 10.
        rows.scrollBy(0, -100)
        rows.scrollBy(0, 100_000)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 11 })
    }
}
