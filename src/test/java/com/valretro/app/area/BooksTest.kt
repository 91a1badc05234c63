package com.valretro.app.area

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.Book
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.BookContentActivity
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Area E, books. */
@RunWith(RobolectricTestRunner::class)
class BooksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        QUtils.initBean = InitBean()
        QUtils.user = User()
    }

    private fun login(server: StubServer, tel: String = "13800000000") {
        QUtils.user = Gson().fromJson(server.userBean(tel), User::class.java).apply { token = server.tokenFor(tel); login = true }
    }

    /** The book page as its like-grid opens it: the id and a Book holding id, name and picture. */
    private fun bookPage(id: Int = 501): BookContentActivity {
        val book = Book().apply { this.id = id; name = "x"; pic = "" }
        val page = TestSupport.launch(BookContentActivity::class.java,
            Intent(app, BookContentActivity::class.java).putExtra("id", id).putExtra("book", book))
        assertTrue(idleUntil { page.mBook.author != null && page.mBook.hits != null && page.findViewById<View>(R.id.content_layout).visibility == View.VISIBLE })
        return page
    }

    /** Row [i] of a list, laid out off screen when the list sits below the fold. */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 480, rv.measuredHeight)
        return rv.getChildAt(i)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps the row or button reading [label] in the newest dialog. */
    private fun tapInDialog(label: String) {
        val d: Dialog = ShadowDialog.getLatestDialog()
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(d.window!!.decorView)!!.performClick()
    }

    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun e1_bookPageShowsTheBook() {
        TestSupport.server()
        val page = bookPage()
        assertEquals("九州行", text(page, R.id.bookContent_tv_name))
        assertEquals("青山", text(page, R.id.bookContent_tv_author))
        assertEquals("点击阅读", text(page, R.id.bookContent_tv_read))
        val like = page.findViewById<GridView>(R.id.bookContent_rv_like)
        assertTrue(like.adapter.count > 0)
        assertTrue(idleUntil { page.findViewById<RecyclerView>(R.id.book_rv_comment).adapter!!.itemCount == 1 })
        assertTrue(idleUntil { page.findViewById<RecyclerView>(R.id.fans_recycler).adapter!!.itemCount == 2 })
        like.performItemClick(like, 0, 0)
        val next = TestSupport.awaitStarted()!!
        assertEquals(BookContentActivity::class.java.name, next.component!!.className)
        assertEquals(page.mBook.bottom.list[0].id, next.getIntExtra("id", 0))
    }

    @Test
    fun e26_authorsOtherBooksAreListedAndOpen() {
        TestSupport.server()
        val page = bookPage()
        val other = page.findViewById<RecyclerView>(R.id.bookContent_rv_other)
        assertTrue(idleUntil { other.adapter!!.itemCount > 0 })
        TestSupport.idleFor(900)
        row(other, 0).findViewById<View>(R.id.itemCityScore_iv_icon).performClick()
        val next = TestSupport.awaitStarted()!!
        assertEquals(page.mBook.bottom.list[0].id, next.getIntExtra("id", 0))
    }

    @Test
    fun e5_addToShelf() {
        val server = TestSupport.server()
        login(server)
        val page = bookPage()
        assertEquals("添加书架成功", toastAfter { page.findViewById<View>(R.id.collect_hint).performClick() })
        assertEquals(1, page.mBook.fav)
        assertEquals(1, server.snapshot("shelf").asJsonArray.count { it.asJsonObject.get("did").asInt == 501 && it.asJsonObject.get("uid").asInt == 1 })
    }

    @Test
    fun e6_likeTheBook() {
        val server = TestSupport.server()
        login(server)
        val page = bookPage()
        val before = text(page, R.id.like_num).toInt()
        assertEquals("提交成功", toastAfter { page.findViewById<View>(R.id.like_hint).performClick() })
        assertTrue(idleUntil { text(page, R.id.like_num).toInt() == before + 1 })
    }

    @Test
    fun e7_reportAnErrorFromTheMoreMenu() {
        val server = TestSupport.server()
        val page = bookPage()
        page.findViewById<View>(R.id.bookContent_iv_more).performClick()
        assertEquals("提交成功", toastAfter { tapInDialog("报错") })
        assertEquals(1, server.snapshot("errors").asJsonArray.count { it.asJsonObject.get("did").asInt == 501 })
    }
}
