/*
 * Drives the app's book screens under Robolectric against the stub server: the book page, chapter
 * list, source sites, comments, tags, ticket and tip boards, leaderboards and categories. Most
 * tests start the server, often sign in, open the book page through bookPage, and follow each
 * started intent into the next screen with follow. Replies arrive asynchronously, so every check
 * on loaded data waits with idleUntil. Checks are made on views, toasts, started intents and
 * server.snapshot tables. fresh resets the global QUtils state before each test, and settle idles
 * afterwards so late replies land in the test that asked for them.
 */
package com.valretro.app.area

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.TestSupport.toastAfter
import android.widget.CheckBox
import android.widget.RadioGroup
import com.valretro.app.bean.SourceBean
import com.valretro.app.services.CatchService
import com.valretro.app.ui.activity.AllCommentActivity
import com.valretro.app.ui.activity.AuthorHomeActivity
import com.valretro.app.ui.activity.BookRankingActivity
import com.valretro.app.ui.activity.CartoonSingleActivity
import com.valretro.app.ui.activity.ChapterDirActivity
import com.valretro.app.ui.activity.ClassificationActivity
import com.valretro.app.ui.activity.ClassificationSingleActivity
import com.valretro.app.ui.activity.CommentDetailsActivity
import com.valretro.app.ui.activity.FansRankingActivity
import com.valretro.app.ui.activity.GiveGiftActivity
import com.valretro.app.ui.activity.GiveRankingActivity
import com.valretro.app.ui.activity.ImportTextReturn
import com.valretro.app.ui.activity.LoginActivity
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.MineMonthlyActivity
import com.valretro.app.ui.activity.ReportActivity
import com.valretro.app.ui.activity.SigninWelfareActivity
import com.valretro.app.ui.activity.WebsiteListActivity
import com.valretro.app.ui.fragment.FragmentGiftGive
import com.valretro.app.ui.fragment.FragmentGiftMonth
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.SqlDataUtils
import org.robolectric.Shadows.shadowOf
import com.google.gson.JsonParser
import com.valretro.app.bean.Book
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.BookContentActivity
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Area E, books. */
@RunWith(RobolectricTestRunner::class)
class BooksTest {
    /**
     * A getter, so every use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Two sites, in this order. e4 picks the second row and expects type "bq" with its name,
        // so changing this list changes that test.
        QUtils.initBean = InitBean().apply {
            source = listOf("qd" to "青灯书站", "bq" to "白桥书站").map { (t, n) -> SourceBean().apply { type = t; name = n } }
            shareText = "share"; shareUrl = "http://videoapp.example/share"
        }
        // A blank User leaves each test a guest until it calls TestSupport.loginAs.
        QUtils.user = User()
        // Clears the time of the last accepted click, so a tap made by an earlier test cannot make
        // this test's first tap look like a repeat.
        TestSupport.forgetLastClick()
    }

    /** Lets the replies still on their way land within the test that asked for them. */
    @After
    fun settle() = TestSupport.idleFor(500)

    /** Starts the activity the app asked for, with the intent it built. */
    private fun <T : Activity> follow(cls: Class<T>): T {
        // The !! fails the test when the app started nothing. The class check comes before launch
        // so a wrong screen shows up as a name mismatch, not as a later missing view.
        val intent = TestSupport.awaitStarted()!!
        assertEquals(cls.name, intent.component!!.className)
        // The intent passes through as the app built it, so the new screen reads the same extras
        // it would get on a device.
        return TestSupport.launch(cls, intent)
    }

    /** Taps [id] on the book page and starts the screen it asks for. */
    private fun <T : Activity> fromBook(id: Int, cls: Class<T>): T = bookPage().let { tap(it, id); follow(cls) }

    /** Lets the app's double-tap guard (QUtils.isFastClick) pass the next tap. */
    private fun pastFastClick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * performClick runs the view's listener at once on the test thread. Any network reply it
     * triggers still needs idling.
     */
    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** The book page as its like-grid opens it: the id and a Book holding id, name and picture. */
    private fun bookPage(id: Int = 501): BookContentActivity {
        // Only id, name and pic are set, so author and hits stay null until the page's own request
        // fills mBook. The wait below depends on this.
        val book = Book().apply { this.id = id; name = "x"; pic = "" }
        val page = TestSupport.launch(BookContentActivity::class.java,
            Intent(app, BookContentActivity::class.java).putExtra("id", id).putExtra("book", book))
        // All three conditions are needed. Author and hits show that the book reply arrived, and
        // the visible content layout shows that the page has been drawn with it.
        assertTrue(idleUntil { page.mBook.author != null && page.mBook.hits != null && page.findViewById<View>(R.id.content_layout).visibility == View.VISIBLE })
        return page
    }

    /** Row [i] of a list, laid out off screen when the list sits below the fold. */
    private fun row(rv: RecyclerView, i: Int): View {
        // The list is 480 pixels wide exactly and at most 4000 high, so rows below a short visible
        // area are still created. getChildAt counts attached children, which matches adapter
        // positions only while every row fits inside those 4000 pixels.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 480, rv.measuredHeight)
        return rv.getChildAt(i)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps the row or button reading [label] in the newest dialog. */
    private fun tapInDialog(label: String) {
        // Only the newest dialog is searched. A test that opens a second dialog before tapping
        // reaches only that one.
        val d: Dialog = ShadowDialog.getLatestDialog()
        // A depth-first search that returns the first TextView whose whole text equals the label.
        // Partial matches never count.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test when no view in the dialog reads the label.
        find(d.window!!.decorView)!!.performClick()
    }

    @Test
    fun e1_bookPageShowsTheBook() {
        TestSupport.server()
        val page = bookPage()
        // The expected name and author come from the stub server's record for book 501. They
        // replace the placeholder name "x" that bookPage passed in.
        assertEquals("九州行", text(page, R.id.bookContent_tv_name))
        assertEquals("青山", text(page, R.id.bookContent_tv_author))
        assertEquals("点击阅读", text(page, R.id.bookContent_tv_read))
        val like = page.findViewById<GridView>(R.id.bookContent_rv_like)
        assertTrue(like.adapter.count > 0)
        // Book 501 has one comment and two fans in the stub data. Both lists load separately from
        // the book itself, hence the separate waits.
        assertTrue(idleUntil { page.findViewById<RecyclerView>(R.id.book_rv_comment).adapter!!.itemCount == 1 })
        assertTrue(idleUntil { page.findViewById<RecyclerView>(R.id.fans_recycler).adapter!!.itemCount == 2 })
        // Back from a comment's thread after deleting it: RESULT_OK without data reloads the page.
        row(page.findViewById(R.id.book_rv_comment), 0).findViewById<View>(R.id.item_tv_content).performClick()
        assertEquals(CommentDetailsActivity::class.java.name, TestSupport.awaitStarted()!!.component!!.className)
        // Robolectric does not return activity results by itself, so the test hands the page the
        // result that the comment screen would set.
        shadowOf(page).receiveResult(Intent(app, CommentDetailsActivity::class.java), Activity.RESULT_OK, null)
        TestSupport.idleFor(500)
        // Position 0 with id 0 clicks the first cell of the like-grid, as a finger tap would.
        like.performItemClick(like, 0, 0)
        val next = TestSupport.awaitStarted()!!
        assertEquals(BookContentActivity::class.java.name, next.component!!.className)
        // The like-grid is filled from mBook.bottom.list, so its first cell must open that entry's
        // id.
        assertEquals(page.mBook.bottom.list[0].id, next.getIntExtra("id", 0))
    }

    @Test
    fun e26_authorsOtherBooksAreListedAndOpen() {
        TestSupport.server()
        val page = bookPage()
        val other = page.findViewById<RecyclerView>(R.id.bookContent_rv_other)
        assertTrue(idleUntil { other.adapter!!.itemCount > 0 })
        // Moves the main looper clock on by one second, so QUtils.isFastClick accepts the icon tap
        // below.
        pastFastClick()
        row(other, 0).findViewById<View>(R.id.itemCityScore_iv_icon).performClick()
        val next = TestSupport.awaitStarted()!!
        // The test expects the first book by the same author to carry the same id as
        // mBook.bottom.list[0].
        assertEquals(page.mBook.bottom.list[0].id, next.getIntExtra("id", 0))
    }

    @Test
    fun e5_addToShelf() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val page = bookPage()
        assertEquals("添加书架成功", toastAfter { page.findViewById<View>(R.id.collect_hint).performClick() })
        // fav flips to 1 on the page's own copy of the book as soon as the add succeeds.
        assertEquals(1, page.mBook.fav)
        // Exactly one shelf row must exist for book 501 and uid 1, the user loginAs signs in by
        // default, so a duplicate add would fail here.
        assertEquals(1, server.snapshot("shelf").asJsonArray.count { it.asJsonObject.get("did").asInt == 501 && it.asJsonObject.get("uid").asInt == 1 })
    }

    @Test
    fun e6_likeTheBook() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val page = bookPage()
        // The count is read as a number before the tap, so the check below holds whatever the stub
        // data starts with.
        val before = text(page, R.id.like_num).toInt()
        assertEquals("提交成功", toastAfter { page.findViewById<View>(R.id.like_hint).performClick() })
        // The count refreshes after the toast, so the test waits for before + 1, for example 7
        // becoming 8.
        assertTrue(idleUntil { text(page, R.id.like_num).toInt() == before + 1 })
    }

    @Test
    fun e7_reportAnErrorFromTheMoreMenu() {
        // No login here. Error reports are accepted from guests.
        val server = TestSupport.server()
        val page = bookPage()
        page.findViewById<View>(R.id.bookContent_iv_more).performClick()
        assertEquals("提交成功", toastAfter { tapInDialog("报错") })
        // One error row for book 501 proves the menu item sent the book's id.
        assertEquals(1, server.snapshot("errors").asJsonArray.count { it.asJsonObject.get("did").asInt == 501 })
    }

    @Test
    fun e3_chapterListSortsAndAsksGuestsToLogIn() {
        TestSupport.server()
        // The join button on the book page opens the chapter list.
        val dir = fromBook(R.id.bookContent_tv_join, ChapterDirActivity::class.java)
        val rv = dir.findViewById<RecyclerView>(R.id.chapter_rv)
        // Book 501 has three chapters in the stub data.
        assertEquals(3, rv.adapter!!.itemCount)
        // The sort label switches to the reverse-order text, and the list turns around with it.
        tap(dir, R.id.chapter_layout_sort)
        assertEquals("倒序", text(dir, R.id.chapter_tv_sort))
        pastFastClick()
        // With three rows, index 1 is the middle chapter in both orders. For example, 1,2,3
        // reversed is 3,2,1, and chapter 2 stays at index 1.
        row(rv, 1).performClick() // 第二章, login only, in either order
        tapInDialog("确定")
        // A guest tapping a login-only chapter gets a dialog whose confirm starts the login screen
        // for a result. This intent is what the result is answered against.
        val login = shadowOf(dir).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login happens before the result is delivered, so the list the chapter screen fetches
        // again sees a signed-in user.
        TestSupport.loginAs()
        shadowOf(dir).receiveResult(login, Activity.RESULT_OK, null)
        // The refetched list and its label agree again.
        assertTrue(idleUntil { text(dir, R.id.chapter_tv_sort) == "顺序" })
        // After the refetch the list is back in ascending order, so the first row is chapter one.
        assertEquals("第一章 出山", row(rv, 0).findViewById<TextView>(R.id.item_tv_name).text.toString())
    }

    @Test
    fun e4_changeTheSourceSite() {
        TestSupport.server()
        val page = bookPage()
        page.findViewById<View>(R.id.change_source).performClick()
        val sites = follow(WebsiteListActivity::class.java)
        val rv = sites.findViewById<RecyclerView>(R.id.recycler_layout)
        // iv_load goes away only when the site check finishes. Counting rows before that would see
        // an empty list.
        assertTrue(idleUntil { sites.findViewById<View>(R.id.iv_load).visibility == View.GONE })
        // One row for each of the two sites that fresh put in QUtils.initBean.
        assertEquals(2, rv.adapter!!.itemCount)
        row(rv, 1).performClick()
        // resultIntent is what the site list passed to setResult when the row was tapped. It
        // carries the chosen type.
        val result = shadowOf(sites).resultIntent
        assertEquals("bq", result.getStringExtra("type"))
        // The page's toast names the new site, so receiveResult is wrapped in toastAfter to catch
        // it.
        assertEquals("更换站源到白桥书站", toastAfter { shadowOf(page).receiveResult(Intent(app, WebsiteListActivity::class.java), Activity.RESULT_OK, result) })
        assertEquals("白桥书站", text(page, R.id.source_name))
    }

    @Test
    fun e8_shareTheBook() {
        TestSupport.server()
        val page = bookPage()
        tap(page, R.id.bookContent_iv_more)
        tapInDialog("分享")
        val share = TestSupport.awaitStarted()!!
        // Sharing goes through the system chooser, not straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
    }

    @Test
    fun e9_downloadTheWholeBookForYearMembers() {
        TestSupport.server()
        val page = bookPage()
        tap(page, R.id.bookContent_iv_more)
        // The first try, made as a non-member, is refused with a toast and starts no download.
        assertEquals("只支持年费会员下载", toastAfter { tapInDialog("下载") })
        // Setting year_vip on the in-memory user is enough. The page reads membership from
        // QUtils.user when the menu item is tapped.
        QUtils.user.year_vip = 1
        tap(page, R.id.bookContent_iv_more)
        tapInDialog("下载")
        var service: Intent? = null
        // Polls started services until one appears and keeps it in service. The download starts
        // only after the chapter list is fetched.
        assertTrue(idleUntil { shadowOf(app).nextStartedService?.also { service = it } != null })
        assertEquals(CatchService::class.java.name, service!!.component!!.className)
        assertEquals(501, service!!.getIntExtra("id", 0))
        // The three chapters of book 501 are stored in the local cache table before the service
        // runs.
        assertEquals(3, SqlDataUtils.selectCacheChapters(501).size)
    }

    @Test
    fun e10_tagTheBook() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val page = bookPage()
        page.findViewById<View>(R.id.like_hint).performClick() // reloads the book and its tag list
        TestSupport.idleFor(1000)
        // Five tags, loaded with the book again after the like. The test checks the list before it
        // opens the tag dialog.
        assertEquals(5, page.listLabel.size)
        tap(page, R.id.tv_show_label)
        val d = ShadowDialog.getLatestDialog()
        // Ticks the checkbox reading the chosen tag among dlg_labels' children. first throws if no
        // box has that text, so a missing tag fails the test.
        d.findViewById<android.view.ViewGroup>(R.id.dlg_labels).let { g -> (0 until g.childCount).map { g.getChildAt(it) as CheckBox }.first { it.text == "爽文" }.isChecked = true }
        assertEquals("提交成功", toastAfter { d.findViewById<View>(R.id.dlg_confirm).performClick() })
        // Confirms the server recorded the ticked tag for the book.
        assertTrue(server.snapshot("bookTagsAdded").asJsonArray.any { it.asJsonObject.get("tag").asString == "爽文" })
    }

    @Test
    fun e11_tagChipOpensTheTagList() {
        TestSupport.server()
        val page = bookPage()
        // The first chip in the tag strip is taken to be the first tag of book 501.
        page.findViewById<android.view.ViewGroup>(R.id.label_list_layout).getChildAt(0).performClick()
        val list = TestSupport.awaitStarted()!!
        assertEquals(ClassificationSingleActivity::class.java.name, list.component!!.className)
        assertEquals("热血", list.getStringExtra("cName"))
        // The tag travels twice: as the screen title in cName, and as the query map under "tags".
        assertEquals(mapOf("tags" to "热血"), list.getSerializableExtra("toMap"))
    }

    /**
     * With tel set, signs in as that number before the page opens. Without it the comments are
     * read as a guest.
     */
    private fun comments(server: StubServer, tel: String? = null): AllCommentActivity {
        if (tel != null) TestSupport.loginAs(tel)
        val page = bookPage()
        // The more-comments link shows only once the page's comments have loaded, so tapping
        // before that could do nothing.
        assertTrue(idleUntil { page.findViewById<View>(R.id.tv_more_comment).visibility == View.VISIBLE })
        tap(page, R.id.tv_more_comment)
        val all = follow(AllCommentActivity::class.java)
        assertTrue(idleUntil { all.findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount > 0 })
        // Lets the caller's first tap on the comment list pass the double-tap guard.
        pastFastClick()
        return all
    }

    @Test
    fun e12_readTheBooksComments() {
        val all = comments(TestSupport.server())
        assertEquals("九州行", text(all, R.id.tv_book_name))
        // One stored comment for book 501 gives a count label of 1.
        assertEquals("1条评论", text(all, R.id.tv_comment_num))
        assertTrue(TestSupport.texts(row(all.findViewById(R.id.recyclerview), 0)).contains("开篇节奏很好。"))
    }

    @Test
    fun e13_writeABookCommentInTheEditor() {
        val server = TestSupport.server()
        val all = comments(server, "13800000000")
        tap(all, R.id.tv_content)
        val editor = follow(ImportTextReturn::class.java)
        // The text is set directly on the editor field, with no typing events.
        editor.findViewById<TextView>(R.id.et_content).text = "好书"
        assertEquals("评论成功!", toastAfter { tap(editor, R.id.tv_send) })
        val added = server.snapshot("comments").asJsonArray.map { it.asJsonObject }.first { it.get("text").asString == "好书" }
        assertEquals(501, added.get("did").asInt)
        // vid is 0 while did holds the book's id, which marks the comment as one on the book.
        assertEquals(0, added.get("vid").asInt)
        // The editor's own result intent is handed back, so the comment list reacts as it would on
        // a device.
        shadowOf(all).receiveResult(Intent(app, ImportTextReturn::class.java), Activity.RESULT_OK, shadowOf(editor).resultIntent)
        // The count goes from 1 to 2 only after the list reloads from the server.
        assertTrue(idleUntil { text(all, R.id.tv_comment_num) == "2条评论" })
    }

    @Test
    fun e14_likeABookComment() {
        val all = comments(TestSupport.server(), "13800000000")
        val rv = all.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals("点赞成功", toastAfter { row(rv, 0).findViewById<View>(R.id.item_tv_like).performClick() })
    }

    @Test
    fun e15_deleteOwnBookComment() {
        val server = TestSupport.server()
        // Signed in as the comment's author, the more menu offers delete.
        val all = comments(server, "13800000001") // user 2 wrote 904
        row(all.findViewById(R.id.recyclerview), 0).findViewById<View>(R.id.item_iv_more).performClick()
        assertEquals("删除评论成功!", toastAfter { tapInDialog("删除") })
        // Deletion is checked on the server's table, not just on the screen.
        assertTrue(server.snapshot("comments").asJsonArray.none { it.asJsonObject.get("cid").asInt == 904 })
    }

    @Test
    fun e16_reportAnothersBookComment() {
        // Signed in as a different user, the same menu offers report instead of delete.
        val all = comments(TestSupport.server(), "13800000000")
        row(all.findViewById(R.id.recyclerview), 0).findViewById<View>(R.id.item_iv_more).performClick()
        tapInDialog("举报")
        val report = TestSupport.awaitStarted()!!
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        // The report screen gets the comment id as a string extra, not as an int.
        assertEquals("904", report.getStringExtra("did"))
    }

    @Test
    fun e17_fansRankingOfTheBookAndOfAll() {
        TestSupport.server()
        val page = bookPage()
        assertTrue(idleUntil { page.findViewById<RecyclerView>(R.id.fans_recycler).adapter!!.itemCount == 2 })
        row(page.findViewById(R.id.fans_recycler), 0).performClick()
        // A fan row opens that user's home page with the user id as a string.
        assertEquals("3", follow(AuthorHomeActivity::class.java).intent.getStringExtra("id"))
        tap(page, R.id.tv_fans_ranking)
        val fans = follow(FansRankingActivity::class.java)
        val rv = fans.findViewById<SCRecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 2 })
        // Rank and count labels come from the stub server's fan data for this book.
        assertEquals("1000+", text(fans, R.id.tv_ranking_num))
        assertEquals("40", text(fans, R.id.tv_fans_num))
        // Switches the board from this book's fans to the site-wide fans.
        tap(fans, R.id.rv_all_ranking)
        // The test waits until the book-board button is enabled again, since that marks the switch
        // as finished.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 2 && fans.findViewById<View>(R.id.rv_book_ranking).isEnabled })
        // Pull to refresh reloads the same board, not a second copy of it.
        (SCRecyclerView::class.java.getDeclaredField("loadingListener").apply { isAccessible = true }.get(rv) as SCRecyclerView.LoadingListener).onRefresh()
        TestSupport.idleFor(1500)
        // The count stays at 2 after the refresh, where a refresh that appended to the old rows
        // would give 4.
        assertEquals(2, rv.adapter!!.itemCount)
    }

    @Test
    fun e18_ticketAndTipBoardsOfTheBook() {
        TestSupport.server()
        // The monthly-pass button opens the boards screen on its ticket tab.
        val boards = fromBook(R.id.tv_book_monthly_pass, GiveRankingActivity::class.java)
        // first throws if the ticket fragment was never added, which fails the test there.
        val month = boards.supportFragmentManager.fragments.first { it is FragmentGiftMonth } as FragmentGiftMonth
        assertTrue(month.isVisible)
        val root = month.rootView!!
        assertEquals("九州行", root.findViewById<TextView>(R.id.tv_book_name).text.toString())
        root.findViewById<View>(R.id.rv_all_ranking).performClick()
        assertTrue(idleUntil { root.findViewById<TextView>(R.id.tv_one_name).text.toString() == "影迷小王" })
        // The podium shows the top voter's ticket count with its unit.
        assertEquals("1月票", root.findViewById<TextView>(R.id.tv_one_num).text.toString())
        // The radio button switches the pager to the tip fragment. The test waits for it below
        // because it shows after the switch, not during it.
        tap(boards, R.id.rb_give)
        val tips = boards.supportFragmentManager.fragments.first { it is FragmentGiftGive } as FragmentGiftGive
        assertTrue(idleUntil { tips.isVisible })
        tips.rootView!!.findViewById<View>(R.id.rv_all_ranking).performClick()
        assertTrue(idleUntil { tips.rootView!!.findViewById<TextView>(R.id.tv_one_name).text.toString() == "官方小编" })
    }

    @Test
    fun e19_voteMonthlyTicketsFromTheBoard() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        // Launched directly, with the extras the boards screen reads to know the book.
        val boards = TestSupport.launch(GiveRankingActivity::class.java, Intent(app, GiveRankingActivity::class.java)
            .putExtra("type", 0).putExtra("bookId", 501).putExtra("pic", "").putExtra("bookName", "九州行"))
        val month = boards.supportFragmentManager.fragments.first { it is FragmentGiftMonth } as FragmentGiftMonth
        month.rootView!!.findViewById<View>(R.id.tv_give_submit).performClick()
        val give = follow(GiveGiftActivity::class.java)
        // The signed-in user starts with 5 tickets in the stub data.
        assertTrue(idleUntil { text(give, R.id.tv_book_num) == "月票5" })
        assertEquals("投票", text(give, R.id.tv_give_submit))
        // Submitting with no amount chosen is refused before any request is sent.
        assertEquals("请选择", toastAfter { tap(give, R.id.tv_give_submit) })
        val rv = give.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 3 })
        row(rv, 1).performClick() // 2 tickets
        assertEquals("赠送成功", toastAfter { tap(give, R.id.tv_give_submit) })
        // 5 tickets minus the 2 just given leaves 3, shown after the balance reloads.
        assertTrue(idleUntil { text(give, R.id.tv_book_num) == "月票3" })
    }

    @Test
    fun e20_tipTheBookWithAGift() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        // The gift button on the book page opens the give screen in tip mode, as the button text
        // checked next shows.
        val give = fromBook(R.id.give_layout, GiveGiftActivity::class.java)
        assertEquals("打赏", text(give, R.id.tv_give_submit))
        val rv = give.findViewById<RecyclerView>(R.id.recyclerview)
        // Three gifts and a 100-coin balance must both be loaded before the first row is tapped.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 3 && text(give, R.id.tv_book_num) == "书币100" })
        assertEquals("10书币", row(rv, 0).findViewById<TextView>(R.id.item_tv_price).text.toString())
        row(rv, 0).performClick() // 鲜花, 10 coins
        assertEquals("打赏成功", toastAfter { tap(give, R.id.tv_give_submit) })
        // 100 coins minus the 10 paid leaves 90.
        assertTrue(idleUntil { text(give, R.id.tv_book_num) == "书币90" })
        // E21: more coins come from the coin recharge page.
        tap(give, R.id.tv_get_gold)
        // The recharge page is told which currency to sell through its type extra.
        assertEquals("icon", TestSupport.awaitStarted()!!.getStringExtra("type"))
        // Short of coins: the server refuses and the task centre is offered.
        row(rv, 2).performClick() // 跑车, 200 coins
        tap(give, R.id.tv_give_submit)
        // The offer comes as a dialog after the server's refusal, so the test waits for a showing
        // dialog that holds the go-to text.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && TestSupport.texts(it.window!!.decorView).contains("前往") } == true })
        tapInDialog("前往")
        assertEquals(SigninWelfareActivity::class.java.name, TestSupport.awaitStarted()!!.component!!.className)
    }

    @Test
    fun e22_leaderboardsSwitchWithoutMixingRows() {
        TestSupport.server()
        // showIndex 2 opens the monthly-ticket board, the one where the week filter is hidden.
        val ranking = TestSupport.launch(BookRankingActivity::class.java, Intent(app, BookRankingActivity::class.java).putExtra("showIndex", 2))
        TestSupport.idleFor(1500)
        // Four books are ranked. Switching boards below must replace these rows, not add to them.
        assertEquals(4, ranking.mListData.size)
        assertEquals(View.GONE, ranking.findViewById<View>(R.id.rb_week).visibility)
        // On the ticket board, book 502 leads with two tickets this month.
        assertEquals(502, ranking.mListData[0].id) // 2 tickets this month
        tap(ranking, R.id.rb_popularity)
        TestSupport.idleFor(1500)
        assertEquals(4, ranking.mListData.size)
        // The popularity board offers a week filter, so the button becomes visible.
        assertEquals(View.VISIBLE, ranking.findViewById<View>(R.id.rb_week).visibility)
        row(ranking.findViewById(R.id.recyclerview), 0).performClick()
        // The first row after the switch opens the book that now heads mListData.
        assertEquals(ranking.mListData[0].id, TestSupport.awaitStarted()!!.getIntExtra("id", 0))
    }

    @Test
    fun e23_myMonthlyTickets() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val main = TestSupport.launch(MainActivity::class.java)
        TestSupport.tapMineMenu(main, "我的月票")
        val mine = follow(MineMonthlyActivity::class.java)
        // The same 5 tickets that e19 starts from.
        assertEquals("5", text(mine, R.id.monthly_num))
        tap(mine, R.id.iv_back)
        // The back icon finishes the screen, and isFinishing is true right after.
        assertTrue(mine.isFinishing)
    }

    @Test
    fun e25_bookCategoriesOpenTheirBookList() {
        TestSupport.server()
        // The type extra chooses between book and cartoon categories.
        val types = TestSupport.launch(ClassificationActivity::class.java, Intent(app, ClassificationActivity::class.java).putExtra("type", "book"))
        val rv = types.findViewById<RecyclerView>(R.id.classification_rv)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 3 })
        row(rv, 0).performClick() // 玄幻
        val list = follow(BookRankingActivity::class.java)
        TestSupport.idleFor(1500)
        // Compared as a set, so only which books are in the category is checked, not their order.
        assertEquals(setOf(501, 504), list.mListData.map { it.id }.toSet())
        val comics = TestSupport.launch(ClassificationActivity::class.java, Intent(app, ClassificationActivity::class.java).putExtra("type", "cartoon"))
        assertTrue(idleUntil { comics.findViewById<RecyclerView>(R.id.classification_rv).adapter!!.itemCount == 3 })
        // Index 1 is the second cartoon category.
        row(comics.findViewById(R.id.classification_rv), 1).performClick() // 日常
        val single = TestSupport.awaitStarted()!!
        assertEquals(CartoonSingleActivity::class.java.name, single.component!!.className)
        // Cartoon categories open their own screen with the category id and name, not the book
        // list.
        assertEquals(2, single.getIntExtra("cid", 0))
        assertEquals("日常", single.getStringExtra("cName"))
    }

    /** Starts a refresh or a load-more of [rv] as the list does itself: its [flag] set, then its listener called. */
    private fun startLoad(rv: SCRecyclerView, flag: String) {
        // getDeclaredField throws if the name is not a field of SCRecyclerView. Any flag other
        // than "refreshing" ends up calling onLoadMore.
        SCRecyclerView::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(rv, true)
        val listener = SCRecyclerView::class.java.getDeclaredField("loadingListener").apply { isAccessible = true }.get(rv) as SCRecyclerView.LoadingListener
        // The flag is set first, so the code that clears the spinner on a reply has a spinner to
        // clear. loading checks that afterwards.
        if (flag == "refreshing") listener.onRefresh() else listener.onLoadMore()
    }

    /** Whether [rv] still shows its refresh ("refreshing") or load-more ("loadingMore") spinner. */
    private fun loading(rv: SCRecyclerView, flag: String) =
        SCRecyclerView::class.java.getDeclaredField(flag).apply { isAccessible = true }.getBoolean(rv)

    /** Adds [json] rows to the server's list [key]. */
    private fun seed(server: StubServer, key: String, json: List<String>) = synchronized(server.lock()) {
        // Runs under the server's lock so its request thread never reads a half-filled list. The
        // key must already hold an array, or getAsJsonArray returns null and add throws.
        json.forEach { server.state().getAsJsonArray(key).add(JsonParser.parseString(it)) }
    }

    @Test
    fun e12_commentPagesReloadFromTheTopAndFailedLoadsStop() {
        val server = TestSupport.server()
        val now = System.currentTimeMillis()
        // 24 extra comments by user 3 on book 501, each one second older than the one before. The
        // first of them is the newest: its timestamp is now minus 1000 ms.
        seed(server, "comments", (1..24).map { """{"cid":${7000 + it},"id":${7000 + it},"uid":3,"did":501,"text":"第${it}条","zans":[],"t":${now - it * 1000}}""" })
        val all = comments(server, "13800000000")
        val rv = all.findViewById<SCRecyclerView>(R.id.recyclerview)
        // The first page holds 10 rows.
        assertEquals(10, rv.adapter!!.itemCount)
        // A failed load-more stops its spinner and asks for the same page next time.
        server.failNext("getCommentIndex", "网络异常，请检查网络")
        startLoad(rv, "loadingMore")
        assertTrue(idleUntil { !loading(rv, "loadingMore") })
        startLoad(rv, "loadingMore")
        // The retry asks again for page 2, so the list grows from 10 to 20, not to 30.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 20 })
        // Row 10 is the eleventh newest comment. The first 10 rows are the ten newest seeded ones.
        assertTrue(TestSupport.texts(row(rv, 10)).contains("第11条"))
        // A failed refresh stops its spinner; the next pull loads page 1.
        server.failNext("getCommentIndex", "网络异常，请检查网络")
        startLoad(rv, "refreshing")
        assertTrue(idleUntil { !loading(rv, "refreshing") })
        startLoad(rv, "refreshing")
        // After the failed refresh, the next refresh loads page 1 again: 10 rows, not 20.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 })
        // Sending a comment after paging on starts the list again at the newest.
        startLoad(rv, "loadingMore")
        assertTrue(idleUntil { rv.adapter!!.itemCount == 20 })
        // Written straight into the inline comment box on the list screen, not in the separate
        // editor.
        all.findViewById<TextView>(R.id.tv_content).text = "刚写的"
        assertEquals("评论成功!", toastAfter { tap(all, R.id.tv_send) })
        // Back to a single page of 10, with the new comment first because it is the newest.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 && TestSupport.texts(row(rv, 0)).contains("刚写的") })
        // So does coming back from a thread.
        startLoad(rv, "loadingMore")
        assertTrue(idleUntil { rv.adapter!!.itemCount == 20 })
        pastFastClick()
        row(rv, 0).findViewById<View>(R.id.item_tv_content).performClick()
        // Answers the thread screen with the intent that was actually started, and RESULT_OK
        // without data.
        shadowOf(all).receiveResult(TestSupport.awaitStarted()!!, Activity.RESULT_OK, null)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 && TestSupport.texts(row(rv, 0)).contains("刚写的") })
    }

    @Test
    fun e17_fansBoardWithoutABookAndAfterAFailedSwitch() {
        val server = TestSupport.server()
        // Without a bookId extra the screen finishes at once.
        assertTrue(TestSupport.launch(FansRankingActivity::class.java).isFinishing)
        TestSupport.idleFor(1000) // nothing may reach the list it never built
        val fans = TestSupport.launch(FansRankingActivity::class.java, Intent(app, FansRankingActivity::class.java).putExtra("bookId", 501))
        val rv = fans.findViewById<SCRecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 2 })
        server.failNext("getGiftFansHot", "网络异常，请检查网络")
        // The failed switch to the site-wide board shows the server's message as a toast.
        assertEquals("网络异常，请检查网络", toastAfter { tap(fans, R.id.rv_all_ranking) })
        // The book-board button stays enabled after the failure, so the user can switch back.
        assertTrue(fans.findViewById<View>(R.id.rv_book_ranking).isEnabled)
        // The empty view replaces the list while the failed board has no rows.
        assertEquals(View.VISIBLE, fans.findViewById<View>(R.id.no_message).visibility)
        tap(fans, R.id.rv_book_ranking)
        // Going back to the book board brings both its two rows and the list's visibility back.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 2 && rv.visibility == View.VISIBLE })
    }

    @Test
    fun e22_failedLoadsOfALeaderboardStopTheirSpinners() {
        val server = TestSupport.server()
        val ranking = TestSupport.launch(BookRankingActivity::class.java, Intent(app, BookRankingActivity::class.java).putExtra("showIndex", 2))
        TestSupport.idleFor(1500)
        val rv = ranking.findViewById<SCRecyclerView>(R.id.recyclerview)
        server.failNext("bookData", "网络异常，请检查网络")
        startLoad(rv, "refreshing")
        assertTrue(idleUntil { !loading(rv, "refreshing") })
        // A failed refresh keeps the four rows already shown.
        assertEquals(4, ranking.mListData.size)
        server.failNext("bookData", "网络异常，请检查网络")
        startLoad(rv, "loadingMore")
        assertTrue(idleUntil { !loading(rv, "loadingMore") })
        // A failed load-more leaves the page counter at 1, so the next load-more asks for page 2
        // again.
        assertEquals(1, ranking.page)
    }

    @Test
    fun e4_retryTappedTwiceWhileTheSitesAreAsked() {
        TestSupport.server()
        // Neither site has the book, so every site check ends empty.
        QUtils.initBean!!.source = listOf("xs", "ys").map { SourceBean().apply { type = it; name = it } } // sites without the book
        val sites = TestSupport.launch(WebsiteListActivity::class.java, Intent(app, WebsiteListActivity::class.java)
            .putExtra("bookName", "九州行").putExtra("bookId", 501).putExtra("source", ArrayList<SourceBean>()).putExtra("web_name", "xs").putExtra("web_type", "xs"))
        assertTrue(idleUntil { sites.findViewById<View>(R.id.no_message).visibility == View.VISIBLE })
        tap(sites, R.id.no_message)
        // The second tap comes while the first retry is still waiting for replies.
        tap(sites, R.id.no_message)
        TestSupport.idleFor(1500)
        // After both retries settle, the empty view still shows. Two overlapping retries must not
        // leave the screen in a loading state.
        assertEquals(View.VISIBLE, sites.findViewById<View>(R.id.no_message).visibility)
    }

    @Test
    fun e18_boardsPageOnBelowTheirPodium() {
        val server = TestSupport.server()
        val now = System.currentTimeMillis()
        // Twelve voters with uids 100 to 111 and 100 to 111 tickets, so the highest seeded total
        // is 111.
        seed(server, "votes", (0 until 12).map { """{"id":${7100 + it},"uid":${100 + it},"did":501,"num":${100 + it},"t":$now}""" })
        // Twelve tips for the same uids, with coin totals from 100 to 111.
        seed(server, "rewards", (0 until 12).map { """{"id":${7200 + it},"uid":${100 + it},"did":501,"gid":1,"cion":${100 + it},"name":"鲜花","t":$now}""" })
        val boards = TestSupport.launch(GiveRankingActivity::class.java, Intent(app, GiveRankingActivity::class.java)
            .putExtra("type", 0).putExtra("bookId", 501).putExtra("pic", "").putExtra("bookName", "九州行"))
        val month = boards.supportFragmentManager.fragments.first { it is FragmentGiftMonth } as FragmentGiftMonth
        pageOn(server, month.rootView!!, "getGiftTicketHot", "111月票", 3) // page 2: 101, 100 and 影迷小王
        tap(boards, R.id.rb_give)
        val tips = boards.supportFragmentManager.fragments.first { it is FragmentGiftGive } as FragmentGiftGive
        pageOn(server, tips.rootView!!, "getGiftRewardHot", "111书币", 4) // page 2: 101, 100, 官方小编 and 影迷小王
    }

    /** Pages a board on to its end, a failed load-more first, then switches its tab; the podium and paging hold. */
    private fun pageOn(server: StubServer, root: View, method: String, top: String, second: Int) {
        val rv = root.findViewById<SCRecyclerView>(R.id.recyclerview)
        val one = root.findViewById<TextView>(R.id.tv_one_num)
        // The podium's first place must show the highest total, and seven rows must be listed
        // below it before paging starts.
        assertTrue(idleUntil { one.text.toString() == top && rv.adapter!!.itemCount == 7 })
        server.failNext(method, "网络异常，请检查网络")
        startLoad(rv, "loadingMore")
        assertTrue(idleUntil { !loading(rv, "loadingMore") })
        startLoad(rv, "loadingMore")
        // The retried load-more adds the second page. For example, the ticket board goes from 7 to
        // 7 + 3 = 10 rows.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 7 + second })
        // Paging on must not change who stands on the podium.
        assertEquals(top, one.text.toString())
        // One more load-more finds nothing and reports the end with a toast.
        assertEquals("没有更多内容了", toastAfter { startLoad(rv, "loadingMore") })
        root.findViewById<View>(R.id.rv_all_ranking).performClick()
        // Switching to the site-wide board turns load-more back on and starts again from one page
        // of seven rows.
        assertTrue(idleUntil { rv.isLoadingMoreEnabled && rv.adapter!!.itemCount == 7 })
    }
}
