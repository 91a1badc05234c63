/*
 * Checks MainActivity's home tab against the stub server. It covers the feed modules on the
 * visible category page, the category tabs that drive the pager, and a banner ad that opens a
 * browser chooser. It also checks the ad show and click counts kept in the server state, and a
 * feed that still fills after a failed ad request. home() launches MainActivity and waits for
 * FragmentHome to attach. firstPage then picks the visible FragmentHomeItem from its child
 * fragments, so tests wait for pages with views before calling it.
 */
package com.valretro.app.area

import android.content.Intent
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.ui.activity.ClassificationSingleActivity
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.fragment.FragmentHome
import com.valretro.app.ui.fragment.FragmentHomeItem
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Area A, the home tab: A14 to A16. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Both are replaced with new empty objects before each test so settings and login state
        // set by an earlier test are not carried over.
        QUtils.initBean = InitBean()
        QUtils.user = User()
    }

    private fun home(): Pair<MainActivity, FragmentHome> {
        val main = TestSupport.launch(MainActivity::class.java)
        var home: FragmentHome? = null
        // The fragment is captured inside the condition, so once idleUntil succeeds home is set
        // and the !! below cannot fail.
        assertTrue(idleUntil { main.supportFragmentManager.fragments.firstOrNull { it is FragmentHome }?.also { home = it as FragmentHome } != null })
        return main to home!!
    }

    /**
     * first throws NoSuchElementException when no page is visible yet, which is why callers wait
     * for a page with a root view first.
     */
    private fun firstPage(home: FragmentHome): FragmentHomeItem =
        home.childFragmentManager.fragments.first { it is FragmentHomeItem && it.isVisible } as FragmentHomeItem

    /**
     * Unlike a single TestSupport.nextStarted call, this polls for up to 3_000, because the clicks
     * here may start their activity only after the main looper has run.
     */
    private fun nextStarted(): Intent? {
        var intent: Intent? = null
        idleUntil(3_000) { TestSupport.nextStarted()?.also { intent = it } != null }
        return intent
    }

    @Test
    fun a14_homeFeedShowsModulesAndOpensVideosAndSections() {
        val server = TestSupport.server()
        val (_, home) = home()
        assertTrue(idleUntil { home.childFragmentManager.fragments.any { it is FragmentHomeItem && it.rootView != null } })
        val page = firstPage(home)
        val modules = page.rootView!!.findViewById<RecyclerView>(R.id.list_recycler)
        assertTrue(idleUntil { modules.adapter!!.itemCount > 0 && modules.childCount > 0 })
        val grid = modules.getChildAt(0).findViewById<RecyclerView>(R.id.item_rv)
        assertTrue(idleUntil { grid.childCount > 0 })
        // Drains intents started while the home screen loaded, so the next read returns the one
        // this click starts.
        while (TestSupport.nextStarted() != null) { }
        grid.getChildAt(0).performClick()
        val video = nextStarted()!!
        assertEquals(VideoDetailsActivity::class.java.name, video.component!!.className)
        assertTrue(video.getIntExtra("videoId", 0) > 0)
        modules.getChildAt(0).findViewById<android.view.View>(R.id.item_tv_more).performClick()
        assertEquals(ClassificationSingleActivity::class.java.name, nextStarted()!!.component!!.className)
        // Every index-slot ad in the server state must have a positive show count; a missing show
        // field counts as 0 and fails the check.
        assertTrue(server.state().getAsJsonArray("ads").map { it.asJsonObject }
            .filter { it.get("slot").asString == "index" }.all { (it.get("show")?.asLong ?: 0) > 0 })
    }

    @Test
    fun a15_categoryTabsFollowTheServerCategories() {
        TestSupport.server()
        val (_, home) = home()
        val tabs = home.rootView!!.findViewById<RadioGroup>(R.id.rg_view)
        assertTrue(idleUntil { tabs.childCount > 1 })
        // The first tab must read 推荐, and the pager must have exactly one page per tab.
        assertEquals("推荐", (tabs.getChildAt(0) as android.widget.TextView).text.toString())
        val pager = home.rootView!!.findViewById<ViewPager>(R.id.vp_pager)
        assertEquals(tabs.childCount, pager.adapter!!.count)
        // Checking tab 1 and idling 200 must move the pager to page 1.
        tabs.check(tabs.getChildAt(1).id)
        TestSupport.idleFor(200)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun a16_homeAdBannerReportsClickAndOffersBrowser() {
        val server = TestSupport.server()
        val (_, home) = home()
        assertTrue(idleUntil { home.childFragmentManager.fragments.any { it is FragmentHomeItem && it.rootView != null } })
        // A browser is installed before the click so the ad link has something to resolve to, and
        // the tap then starts a chooser.
        TestSupport.installBrowser()
        val banner = firstPage(home).rootView!!.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.fragmentCity_banner)
        // Finds the banner's first child as a ViewPager2 and that pager's first child as its
        // RecyclerView. Each call reads them again, so before the banner has loaded it returns
        // null instead of throwing.
        val pages = { (banner.getChildAt(0) as? ViewPager2)?.let { (it.getChildAt(0) as RecyclerView) } }
        assertTrue(idleUntil { (pages()?.childCount ?: 0) > 0 })
        while (TestSupport.nextStarted() != null) { }
        pages()!!.getChildAt(0).performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextStarted()!!.action)
        // The index-slot banner ad must record exactly one click on the server after one tap.
        assertTrue(idleUntil { server.state().getAsJsonArray("ads").map { it.asJsonObject }
            .first { it.get("slot").asString == "index" && it.get("group").asString == "banner" }.get("click")?.asLong == 1L })
    }

    @Test
    fun a14_refreshingTwiceKeepsOneRowOfAds() {
        val server = TestSupport.server()
        val (_, home) = home()
        assertTrue(idleUntil { home.childFragmentManager.fragments.any { it is FragmentHomeItem && it.rootView != null } })
        val page = firstPage(home).rootView!!
        // Reads ad 6's show count while holding server.lock(); a missing count reads as 0.
        val shown = { synchronized(server.lock()) { server.state().getAsJsonArray("ads").map { it.asJsonObject }
            .first { it["id"].asString == "6" }["show"]?.asLong ?: 0 } }
        // At least: a home page left loading by an earlier test may report its show late.
        assertTrue(idleUntil { shown() >= 2L }) // the next tab's page shows it too
        val refresh = page.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh_city)
        // Each pass waits for the previous refresh to settle in state None before calling
        // autoRefresh, and the show count must then reach 3 and then 4.
        for (n in 3L..4L) {
            assertTrue(idleUntil { refresh.state == com.scwang.smart.refresh.layout.constant.RefreshState.None })
            refresh.autoRefresh()
            assertTrue(idleUntil { shown() >= n })
        }
        val modules = page.findViewById<RecyclerView>(R.id.list_recycler)
        TestSupport.idleFor(300)
        // After two refreshes, exactly one attached module row may show its ad image.
        assertEquals(1, (0 until modules.childCount).count { modules.getChildAt(it).findViewById<android.view.View>(R.id.item_iv_ad).visibility == android.view.View.VISIBLE })
    }

    @Test
    fun a14_feedShowsWhenTheAdRequestFails() {
        val server = TestSupport.server()
        // Only the next adsIndex request fails. At least two pages with views must then exist, and
        // each one must still fill its module list.
        server.failNext("adsIndex", "busy")
        val (_, home) = home()
        assertTrue(idleUntil { home.childFragmentManager.fragments.count { it is FragmentHomeItem && it.rootView != null } >= 2 })
        // The list of pages is taken once here; pages created after this line are not checked.
        val pages = home.childFragmentManager.fragments.filterIsInstance<FragmentHomeItem>().filter { it.rootView != null }
        assertTrue(idleUntil { pages.all { it.rootView!!.findViewById<RecyclerView>(R.id.list_recycler).adapter!!.itemCount > 0 } })
    }
}
