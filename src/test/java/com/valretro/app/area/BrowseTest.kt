/*
 * Drives the app's browsing screens under Robolectric against the stub server: category and hot
 * grids, the filter sheet, search and its history, rankings, topics, stars and the home shortcuts.
 * It also covers paging and failure cases. Each test starts the server, opens a screen with open
 * and its extras, waits for replies with idleUntil, and then acts through clicks, scrolls or a
 * synthetic pull. Results are checked on rows, toasts, started intents or the server's state.
 * fresh resets the QUtils globals and drains any leftover started intents, so started and
 * awaitStarted see only this test's intents. moreVideos, dropMoreVideos and the star seeding
 * change server data under its lock.
 */
package com.valretro.app.area

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.awaitStarted
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.ClassificationAllActivity
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.ClassificationSingleActivity
import com.valretro.app.ui.activity.ClassifyConditionActivity
import com.valretro.app.ui.activity.RankingActivity
import com.valretro.app.ui.activity.RankingOneActivity
import com.valretro.app.ui.activity.SearchActivity
import com.valretro.app.ui.activity.SearchResultActivity
import com.valretro.app.ui.activity.SpecialActivity
import com.valretro.app.ui.activity.SpecialDetailsActivity
import com.valretro.app.ui.activity.StarBankActivity
import com.valretro.app.ui.activity.StarDetailsActivity
import com.valretro.app.ui.activity.StarTypeListActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.adapter.RankingFragmentAdapter
import com.valretro.app.ui.fragment.FragmentRankingItem
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Area I, browsing: I1 to I17. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // A blank InitBean and User: no configured sites, and a guest until loginAs.
        QUtils.initBean = InitBean()
        QUtils.user = User()
        // Takes every intent left in the started queue, so the first started call in a test cannot
        // pick up another test's intent.
        while (TestSupport.nextStarted() != null) { }
    }

    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(app, cls)
        // Int and String are matched before Serializable, which both of them also are. This makes
        // an Int go in through the int overload, so getIntExtra finds it. Values of any other type
        // are skipped without error.
        for ((k, v) in extras) when (v) {
            is Int -> intent.putExtra(k, v)
            is String -> intent.putExtra(k, v)
            is java.io.Serializable -> intent.putExtra(k, v)
        }
        return TestSupport.launch(cls, intent)
    }

    /**
     * Waits for an adapter, at least n items and at least one laid-out child, because clicks go to
     * children and not to adapter items.
     */
    private fun rows(rv: RecyclerView, n: Int = 1) = assertTrue(idleUntil { rv.adapter != null && rv.adapter!!.itemCount >= n && rv.childCount > 0 })

    /**
     * Takes the next started intent and fails unless it targets cls. Calls therefore consume
     * intents in the order the app started them.
     */
    private fun started(cls: Class<*>): Intent {
        val intent = awaitStarted()!!
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    /**
     * Polls the latest toast, since toasts that follow a network reply appear only after idling.
     */
    private fun toast(text: String) = assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == text })

    /** A finger pulling the list down from its top: SCRecyclerView's pull to refresh. */
    private fun pull(rv: RecyclerView) {
        // All three events share one down time. The move and up land 590 pixels below the down
        // point, past the point where a pull starts a refresh.
        val t = SystemClock.uptimeMillis()
        rv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        rv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, 600f, 0))
        rv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, 600f, 0))
    }

    /**
     * Reads only attached children, so this lists the rows on screen, not the whole adapter.
     */
    private fun names(rv: RecyclerView): List<String> =
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.item_tv_name).text.toString() }

    @Test
    fun i1_allVideosSortByScoreAndOpenOne() {
        TestSupport.server()
        // toMap is a LinkedHashMap and so Serializable. modeId 0 goes in as an int.
        val a = open(ClassificationAllActivity::class.java, "toMap" to linkedMapOf("cid" to "1"), "modeId" to 0)
        val grid = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(grid)
        assertEquals("全部影片", a.findViewById<TextView>(R.id.top_title).text.toString())
        val sorts = a.findViewById<RecyclerView>(R.id.rv_newest)
        // The sort bar holds three choices. The third one sorts by score.
        assertTrue(idleUntil { sorts.childCount == 3 })
        sorts.getChildAt(2).performClick()
        // The shown names must equal themselves sorted by each video's score on the server,
        // highest first. Any row out of order fails the check.
        assertTrue(idleUntil { grid.childCount > 1 && names(grid) == names(grid).sortedByDescending { n -> score(n) } })
        grid.getChildAt(0).performClick()
        assertTrue(started(VideoDetailsActivity::class.java).getIntExtra("videoId", 0) > 0)
    }

    @Test
    fun i1_bottomReachedTwiceLoadsTheNextPageOnce() {
        // Nine copies in category 1 give a first page of 10 and a second page of 1.
        moreVideos(9)
        val a = open(ClassificationAllActivity::class.java, "toMap" to linkedMapOf("cid" to "1"), "modeId" to 0)
        val grid = a.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { grid.adapter?.itemCount == 10 })
        val scroll = a.findViewById<androidx.core.widget.NestedScrollView>(R.id.scrollView)
        // The largest scroll offset: the content's height minus the scroll view's own height.
        val bottom = scroll.getChildAt(0).measuredHeight - scroll.measuredHeight
        // Reaches the bottom, leaves it by one pixel and reaches it again. That is two bottom
        // events before the first page-2 reply.
        for (y in listOf(bottom, bottom - 1, bottom)) scroll.scrollTo(0, y)
        // 10 + 1 = 11 shows page 2 was loaded once. A second load would have added the same row
        // again.
        assertTrue(idleUntil { grid.adapter?.itemCount == 11 })
        TestSupport.idleFor(500)
        // The grid is still shown after the extra bottom event.
        assertEquals(View.VISIBLE, grid.visibility)
    }

    /** Adds [n] copies of video 101 (category 1) named "片1".. to the server's data. */
    private fun moreVideos(n: Int) = synchronized(TestSupport.server().lock()) {
        // Each copy is a deep copy of the first video, so it keeps that video's other fields. It
        // gets vid 200 + i and name "片" + i, for example vid 203 named 片3.
        val videos = StubServer.get().state().getAsJsonArray("videos")
        // The first video in the server's list is copied, so copies are always of that video.
        for (i in 1..n) videos.add(videos[0].deepCopy().asJsonObject.apply { addProperty("vid", 200 + i); addProperty("name", "片$i") })
    }

    @Test
    fun i4_moreResultsAreAppended() {
        // Eleven copies whose names contain the key: a first page of 10, then 1 more.
        moreVideos(11)
        val r = open(SearchResultActivity::class.java, "key" to "片")
        val grid = r.findViewById<RecyclerView>(R.id.searchResult_rv)
        assertTrue(idleUntil { grid.adapter?.itemCount == 10 && grid.childCount > 0 })
        // Scrolling far past the end reaches the bottom and starts the load-more.
        grid.scrollBy(0, 100_000)
        assertTrue(idleUntil { grid.adapter?.itemCount == 11 })
    }

    /**
     * first throws if no video carries that name, and with duplicate names it takes the first one.
     */
    private fun score(name: String): Double = synchronized(StubServer.get().lock()) {
        StubServer.get().state().getAsJsonArray("videos").map { it.asJsonObject }.first { it.get("name").asString == name }.get("score").asDouble
    }

    @Test
    fun i2_hotRecommendationsRefreshKeepsTheGridInStep() {
        TestSupport.server()
        // Sorting by "rhits" is sent in the query map the grid loads with.
        val a = open(ClassificationSingleActivity::class.java, "toMap" to linkedMapOf("tid" to "1", "sort" to "rhits"), "cName" to "热门推荐")
        assertEquals("热门推荐", a.findViewById<TextView>(R.id.top_title).text.toString())
        val grid = a.findViewById<RecyclerView>(R.id.single_rv)
        rows(grid)
        val before = names(grid)
        pull(grid)
        TestSupport.idleFor(500)
        // After a pull the grid shows the same names in the same order. A refresh that appended or
        // shifted rows would differ.
        assertTrue(idleUntil { grid.childCount > 0 && names(grid) == before })
        grid.getChildAt(0).performClick()
        val vid = started(VideoDetailsActivity::class.java).getIntExtra("videoId", 0)
        // The tapped first row must open the video whose server name is the first name shown
        // before the refresh.
        assertEquals(before[0], synchronized(StubServer.get().lock()) {
            StubServer.get().state().getAsJsonArray("videos").map { it.asJsonObject }.first { it.get("vid").asInt == vid }.get("name").asString })
    }

    /** Opens the mine tab's menu row [title] and returns the intent it starts. */
    private fun fromMineMenu(main: MainActivity, title: String, cls: Class<*>): Intent {
        TestSupport.tapMineMenu(main, title)
        return started(cls)
    }

    @Test
    fun i3_filterSheetFromTheMineMenuListsTheChoiceAndTicksItAgain() {
        TestSupport.server()
        val main = TestSupport.launch(MainActivity::class.java)
        val ask = fromMineMenu(main, "筛选", ClassifyConditionActivity::class.java)
        var sheet = TestSupport.launch(ClassifyConditionActivity::class.java, ask)
        var rv = sheet.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { rv.childCount >= 5 })
        // Row 2's choice group, third button. The test later expects it to send state "2".
        rv.getChildAt(2).findViewById<RadioGroup>(R.id.item_flow_rg).getChildAt(2).performClick() // 状态: 完结
        // Two tags are ticked in row 0. The reopened sheet must show them ticked in this order.
        TestSupport.clickText(rv.getChildAt(0), "热血")
        TestSupport.clickText(rv.getChildAt(0), "慢热")
        sheet.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).resultCode)
        // Main started the sheet for a result, so main is handed the sheet's result and opens the
        // filtered list from it.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(sheet).resultIntent)
        @Suppress("UNCHECKED_CAST")
        assertEquals("2", (started(ClassificationSingleActivity::class.java).getSerializableExtra("toMap") as Map<String, String>)["state"])

        // Opened again from the same menu row. The sheet must restore the earlier choices by
        // itself.
        sheet = TestSupport.launch(ClassifyConditionActivity::class.java, fromMineMenu(main, "筛选", ClassifyConditionActivity::class.java))
        rv = sheet.findViewById(R.id.recyclerview)
        assertTrue(idleUntil { rv.childCount >= 5 })
        // A short idle after the rows appear, so the sheet's restore of the ticks has run before
        // they are read.
        TestSupport.idleFor(200)
        val state = rv.getChildAt(2).findViewById<RadioGroup>(R.id.item_flow_rg)
        assertEquals(state.getChildAt(2).id, state.checkedRadioButtonId)
        val tags = rv.getChildAt(0).findViewById<android.view.ViewGroup>(R.id.rg_flow)
        assertEquals(listOf("热血", "慢热"), (0 until tags.childCount).map { tags.getChildAt(it).findViewById<android.widget.CheckBox>(R.id.item_check) }
            .filter { it.isChecked }.map { it.text.toString() })
    }

    @Test
    fun i4_searchFromTheKeyboardSavesHistoryAndOpensAResult() {
        TestSupport.server()
        val a = open(SearchActivity::class.java)
        val edit = a.findViewById<EditText>(R.id.search_et)
        edit.setText("长安")
        // Sends the keyboard's search action, as pressing its search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val intent = started(SearchResultActivity::class.java)
        assertEquals("长安", intent.getStringExtra("key"))
        val r = TestSupport.launch(SearchResultActivity::class.java, intent)
        val grid = r.findViewById<RecyclerView>(R.id.searchResult_rv)
        rows(grid)
        assertEquals(listOf("长安月"), names(grid))
        // The search word is saved to local history under type "video" as soon as the search
        // starts.
        assertTrue(SqlDataUtils.selectRecordByType("video").contains("长安"))
        val bar = r.findViewById<EditText>(R.id.search_et)
        bar.setText("星海")
        // A new search from the result page's own bar replaces the grid's rows and does not add to
        // them.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(idleUntil { grid.childCount > 0 && names(grid) == listOf("星海少年") })
        grid.getChildAt(0).performClick()
        val video = started(VideoDetailsActivity::class.java)
        assertEquals(105, video.getIntExtra("videoId", 0))
        // The search flag tells the video page it was opened from search results.
        assertEquals(1, video.getIntExtra("search", 0))
    }

    @Test
    fun i5_clearSearchHistory() {
        TestSupport.server()
        SqlDataUtils.addSeekRecord("旧词", "video")
        val a = open(SearchActivity::class.java)
        a.findViewById<View>(R.id.search_tv_clear).performClick()
        // Read without waiting because the toast is shown at once, without a request.
        assertEquals("清空历史记录！", ShadowToast.getTextOfLatestToast())
        assertTrue(SqlDataUtils.selectRecordByType("video").isEmpty())
    }

    @Test
    fun i6_recommendedVideosOnTheSearchPage() {
        TestSupport.server()
        val a = open(SearchActivity::class.java)
        val grid = a.findViewById<RecyclerView>(R.id.hot_book_recycler)
        rows(grid)
        grid.getChildAt(0).performClick()
        assertTrue(started(VideoDetailsActivity::class.java).getIntExtra("videoId", 0) > 0)
    }

    @Test
    fun i7_askForAMissingTitle() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val r = open(SearchResultActivity::class.java, "key" to "求片")
        // A key with no results shows the empty view, which holds the request-a-title button.
        assertTrue(idleUntil { r.findViewById<View>(R.id.no_message).visibility == View.VISIBLE })
        r.findViewById<View>(R.id.tv_sub_vod).performClick()
        val flow = r.findViewById<android.view.ViewGroup>(R.id.flow_list)
        assertTrue(idleUntil { flow.childCount > 0 })
        // Tapping the first offered choice sends the request for the searched key.
        flow.getChildAt(0).performClick()
        toast("提交成功")
        // The request stored on the server carries the key that was searched.
        assertEquals("求片", server.snapshot("forumRequests")!!.asJsonArray[0].asJsonObject.get("key").asString)
    }

    @Test
    fun i8_rankingButtonsAndPagerStayInStep() {
        TestSupport.server()
        open(VideoDetailsActivity::class.java, "videoId" to 106) // seen today: 森林小屋 heads the day board
        // Waits until the server has logged the view, so the day board below already counts it.
        assertTrue(idleUntil { StubServer.get().snapshot("events")!!.asJsonArray.size() > 0 })
        val a = open(RankingOneActivity::class.java)
        val pager = a.findViewById<ViewPager>(R.id.vp_pager)
        // getItem(0) is the day board's fragment. requireView throws if its view was not created
        // yet.
        val day = (pager.adapter as RankingFragmentAdapter).getItem(0).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        rows(day)
        assertEquals("森林小屋", names(day)[0])
        // Checking a button moves the pager: the month button selects page 2.
        a.findViewById<RadioGroup>(R.id.rg_view).check(R.id.rb_month)
        assertEquals(2, pager.currentItem)
        // Moving the pager checks the matching button, so the two stay in step both ways.
        pager.currentItem = 3
        assertEquals(R.id.rb_top_score, a.findViewById<RadioGroup>(R.id.rg_view).checkedRadioButtonId)
        assertTrue(idleUntil { a.supportFragmentManager.fragments.any { (it.view?.findViewById<RecyclerView>(R.id.recyclerview)?.adapter?.itemCount ?: 0) > 0 } })
    }

    @Test
    fun i8_pullingUpLoadsTheNextPageThenStopsAtTheEnd() {
        moreVideos(9)
        val a = open(RankingOneActivity::class.java)
        // Reads the fragment again on every call, because the pager creates its pages after the
        // activity opens.
        val page = { a.supportFragmentManager.fragments.filterIsInstance<FragmentRankingItem>().firstOrNull()?.view }
        assertTrue(idleUntil { page()?.findViewById<RecyclerView>(R.id.recyclerview)?.adapter?.itemCount == 10 })
        val list = page()!!.findViewById<RecyclerView>(R.id.recyclerview)
        val refresh = page()!!.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh)
        refresh.autoLoadMore()
        // The first pull-up adds a second page, taking the list from 10 to 15 rows.
        assertTrue(idleUntil { list.adapter!!.itemCount == 15 })
        refresh.autoLoadMore()
        TestSupport.idleFor(1_000)
        assertEquals(15, list.adapter!!.itemCount)
        // The second pull-up finds no more rows. The list stays at 15, and the refresh layout goes
        // back to its None state instead of staying in loading.
        assertEquals(com.scwang.smart.refresh.layout.constant.RefreshState.None, refresh.state)
    }

    @Test
    fun i9_rankingsInFiveTabs() {
        TestSupport.server()
        val main = TestSupport.launch(MainActivity::class.java)
        val a = TestSupport.launch(RankingActivity::class.java, fromMineMenu(main, "排行榜", RankingActivity::class.java))
        assertEquals("排行榜", a.findViewById<TextView>(R.id.top_title).text.toString())
        val pager = a.findViewById<ViewPager>(R.id.ranking_vp)
        assertEquals(5, pager.adapter!!.count)
        assertTrue(TestSupport.onScreen(a.findViewById(R.id.ranking_tab)))
        // All five pages are attached to the pager as children.
        assertTrue(idleUntil { pager.childCount == 5 })
    }

    @Test
    fun i10_topicCollectionOpensTheTappedTopic() {
        TestSupport.server()
        val a = open(SpecialActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        rv.getChildAt(0).performClick()
        // The first topic is 401 in the stub data.
        assertEquals(401, started(SpecialDetailsActivity::class.java).getIntExtra("vid", 0))
    }

    @Test
    fun i11_topicShowsItsVideos() {
        TestSupport.server()
        val a = open(SpecialDetailsActivity::class.java, "vid" to 401)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        // Four items. The adapter holds one more than the three videos the count label shows.
        rows(rv, 4)
        assertEquals("热门推荐", a.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("共3部", a.findViewById<TextView>(R.id.tv_number).text.toString())
        // findViewHolderForAdapterPosition uses adapter positions, unlike getChildAt. Position 1
        // is video 103 here.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(103, started(VideoDetailsActivity::class.java).getIntExtra("videoId", 0))
    }

    @Test
    fun i12_favouriteTheTopic() {
        TestSupport.server()
        TestSupport.loginAs()
        val a = open(SpecialDetailsActivity::class.java, "vid" to 401)
        val collect = a.findViewById<TextView>(R.id.tv_collect)
        assertTrue(idleUntil { collect.text.toString() == "收藏" })
        collect.performClick()
        toast("收藏成功")
        // The label changes right after the success toast, without a reload.
        assertEquals("已收藏", collect.text.toString())
        collect.performClick()
        // A second tap removes the favourite again.
        toast("取消收藏")
    }

    @Test
    fun i13_favouriteAVideoOfTheTopic() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val a = open(SpecialDetailsActivity::class.java, "vid" to 401)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv, 4)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item_tv_collect).performClick()
        toast("收藏成功")
        // The favourite is stored on the server with type "vod" and the video's id, not the
        // topic's.
        assertTrue(synchronized(server.lock()) { server.state().getAsJsonArray("favs").any { it.asJsonObject.get("type").asString == "vod" && it.asJsonObject.get("did").asInt == 103 } })
    }

    @Test
    fun i14_starLibraryOpensAGroupAndAStar() {
        TestSupport.server()
        val a = open(StarBankActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        val group = rv.getChildAt(0)
        // The group's more link opens the full list for the group's category id.
        group.findViewById<View>(R.id.item_tv_more).performClick()
        val list = started(StarTypeListActivity::class.java)
        assertEquals(1, list.getIntExtra("cid", 0))
        // Each group row holds its own nested list of stars.
        val stars = group.findViewById<RecyclerView>(R.id.item_rv)
        assertTrue(idleUntil { stars.childCount > 0 })
        stars.getChildAt(0).performClick()
        // Star ids in the stub data are above 300.
        assertTrue(started(StarDetailsActivity::class.java).getIntExtra("sid", 0) > 300)
    }

    @Test
    fun i15_starGroupListsItsStars() {
        TestSupport.server()
        val a = open(StarTypeListActivity::class.java, "cid" to 1, "title" to "内地明星")
        assertEquals("内地明星", a.findViewById<TextView>(R.id.top_title).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv)
        rv.getChildAt(0).performClick()
        assertTrue(started(StarDetailsActivity::class.java).getIntExtra("sid", 0) > 300)
    }

    @Test
    fun i16_starPageShowsProfileAndTabs() {
        TestSupport.server()
        val a = open(StarDetailsActivity::class.java, "sid" to 301)
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.tv_name).text.toString() == "周岩" })
        // The description joins the star's stored fields with spaces.
        assertEquals("中国 狮子座 北京", a.findViewById<TextView>(R.id.tv_describe).text.toString())
        val tabs = a.findViewById<RadioGroup>(R.id.rg_view)
        assertTrue(idleUntil { tabs.childCount == 4 })
        assertEquals("资料", (tabs.getChildAt(0) as TextView).text.toString())
        // Checking the third tab turns the pager to page 2.
        tabs.check(tabs.getChildAt(2).id)
        assertEquals(2, a.findViewById<ViewPager>(R.id.vp_pager).currentItem)
    }

    @Test
    fun i17_shareTheStar() {
        TestSupport.server()
        val a = open(StarDetailsActivity::class.java, "sid" to 301)
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() })
        // The share icon must be on screen, not just present in the layout.
        assertTrue(TestSupport.onScreen(a.findViewById(R.id.iv_share)))
        a.findViewById<View>(R.id.iv_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, awaitStarted()!!.action)
    }

    @Test
    fun a18_homeShortcutsOpenTheirSections() {
        TestSupport.server()
        val main = TestSupport.launch(com.valretro.app.ui.activity.MainActivity::class.java)
        var page: com.valretro.app.ui.fragment.FragmentHomeItem? = null
        // Searches the child fragments of main's fragments for a visible home page that has a
        // view, and keeps it in page.
        assertTrue(idleUntil { main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstOrNull { it is com.valretro.app.ui.fragment.FragmentHomeItem && it.isVisible && it.view != null }
            ?.also { page = it as com.valretro.app.ui.fragment.FragmentHomeItem } != null })
        val root = page!!.view!!
        // Each shortcut starts one screen. started checks the class and takes that intent before
        // the next tap.
        root.findViewById<View>(R.id.btn_sort).performClick()
        @Suppress("UNCHECKED_CAST")
        assertEquals("1", (started(ClassificationAllActivity::class.java).getSerializableExtra("toMap") as Map<String, String>)["cid"])
        root.findViewById<View>(R.id.btn_rank).performClick()
        started(RankingOneActivity::class.java)
        root.findViewById<View>(R.id.btn_tj).performClick()
        assertEquals("热门推荐", started(ClassificationSingleActivity::class.java).getStringExtra("cName"))
        root.findViewById<View>(R.id.btn_zt).performClick()
        started(SpecialActivity::class.java)
        root.findViewById<View>(R.id.btn_mxk).performClick()
        started(StarBankActivity::class.java)
    }

    /** Takes the videos that [moreVideos] added out of the server's data again. */
    private fun dropMoreVideos() = synchronized(StubServer.get().lock()) {
        // Removes every video with vid above 200, which includes all the 201 onwards ids that
        // moreVideos gave.
        StubServer.get().state().getAsJsonArray("videos").removeAll { it.asJsonObject.get("vid").asInt > 200 }
    }

    /** Scrolls [rv] up a little and down to its end, so its last row shows again. */
    private fun toEnd(rv: RecyclerView) {
        // Scrolling up first lets the following scroll reach the end again, so the grid sees the
        // bottom a second time and retries.
        rv.scrollBy(0, -200)
        rv.scrollBy(0, 100_000)
    }

    @Test
    fun i2_failedRequestsStopTheSpinnerAndAnEmptyPageKeepsTheGrid() {
        moreVideos(11)
        // Eleven copies in category 1 make 13 videos there: pages of 10 and then 3.
        val a = open(ClassificationSingleActivity::class.java, "toMap" to linkedMapOf("cid" to "1"), "cName" to "电影")
        val grid = a.findViewById<RecyclerView>(R.id.single_rv)
        assertTrue(idleUntil { grid.adapter?.itemCount == 10 && grid.childCount > 0 })
        // The top padding before any pull. The grid is treated as having closed its refresh header
        // once the padding is back to this value.
        val top = grid.paddingTop
        StubServer.get().failNext("getVodData", "busy")
        pull(grid)
        // The failed refresh must still close the header.
        assertTrue(idleUntil { grid.paddingTop == top })
        StubServer.get().failNext("getVodData", "busy")
        // The failed load-more is triggered here by reaching the end.
        grid.scrollBy(0, 100_000)
        TestSupport.idleFor(500)
        toEnd(grid)
        // The retry after the failure gets page 2: 10 + 3 = 13 rows.
        assertTrue(idleUntil { grid.adapter?.itemCount == 13 })
        grid.scrollToPosition(0)
        TestSupport.idleFor(200)
        pull(grid)
        // The refresh resets to one page, 10 rows, and closes its header.
        assertTrue(idleUntil { grid.paddingTop == top && grid.adapter?.itemCount == 10 })
        // With the copies gone the next page is empty.
        dropMoreVideos()
        grid.scrollBy(0, 100_000)
        TestSupport.idleFor(500)
        // An empty later page keeps the 10 rows already shown and does not show the empty view.
        assertEquals(View.GONE, a.findViewById<View>(R.id.no_message).visibility)
        assertEquals(10, grid.adapter?.itemCount)
    }

    @Test
    fun i4_failedSearchRequestsAreAskedAgainAndRefreshEmptiesTheGrid() {
        moreVideos(11)
        val r = open(SearchResultActivity::class.java, "key" to "片")
        val grid = r.findViewById<RecyclerView>(R.id.searchResult_rv)
        assertTrue(idleUntil { grid.adapter?.itemCount == 10 && grid.childCount > 0 })
        // The first page holds 10 rows, and the retried load-more takes the grid to 11.
        failedMoreThenRefresh(grid, "getVodData", 10, 11)
    }

    @Test
    fun i11_failedRefreshClosesTheHeaderAndPullingAgainReloads() {
        TestSupport.server()
        val a = open(SpecialDetailsActivity::class.java, "vid" to 401)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rows(rv, 4)
        val top = rv.paddingTop
        StubServer.get().failNext("getTopicInfo", "busy")
        pull(rv)
        // The server's failure message reaches the user as a toast.
        toast("busy")
        assertTrue(idleUntil { rv.paddingTop == top })
        pull(rv)
        // The next pull reloads all four items.
        rows(rv, 4)
    }

    @Test
    fun i15_failedLoadIsAskedAgainAndAnEmptyPageKeepsTheStars() {
        synchronized(TestSupport.server().lock()) {
            val stars = StubServer.get().state().getAsJsonArray("stars")
            // Twelve copies of the first star in group 1, with ids 901 to 912.
            for (i in 1..12) stars.add(stars[0].deepCopy().asJsonObject.apply { addProperty("id", 900 + i) })
        }
        val a = open(StarTypeListActivity::class.java, "cid" to 1, "title" to "内地明星")
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { rv.adapter?.itemCount == 12 && rv.childCount > 0 })
        // The first load shows 12 rows, and the retry of the failed load-more adds the last 2,
        // making 14.
        failedMoreThenRefresh(rv, "getStarData", 12, 14)
        // Removes the copies again, so the next page comes back empty.
        synchronized(StubServer.get().lock()) { StubServer.get().state().getAsJsonArray("stars").removeAll { it.asJsonObject.get("id").asInt > 900 } }
        rv.scrollBy(0, 100_000)
        TestSupport.idleFor(500)
        assertEquals(View.VISIBLE, rv.visibility)
        // The empty page leaves the list visible with its 12 rows.
        assertEquals(12, rv.adapter?.itemCount)
    }

    /** A load-more of [rv] fails on [method] and is asked again ([full] rows); then a pull, scrolled before its reply, reloads [first] rows. */
    private fun failedMoreThenRefresh(rv: RecyclerView, method: String, first: Int, full: Int) {
        StubServer.get().failNext(method, "busy")
        // This scroll reaches the end and sends the load-more, which fails.
        rv.scrollBy(0, 100_000)
        toast("busy")
        // The retry comes from reaching the end again, not from any retry button.
        toEnd(rv)
        assertTrue(idleUntil { rv.adapter?.itemCount == full })
        // The pull below starts from the top of the list, where the pull is recognised as a
        // refresh.
        rv.scrollToPosition(0)
        TestSupport.idleFor(200)
        pull(rv)
        rv.scrollBy(0, 300) // before the reply: rows of the emptied list must not be bound
        // Only the first page is left after the refresh, for example 10 rows where there were 11.
        assertTrue(idleUntil { rv.adapter?.itemCount == first && rv.childCount > 0 })
    }
}
