/*
 * Shows a five-tab ranking screen. onCreate reads the "type" extra from the launching intent, then
 * initView builds one RankingFragment per tab, each with an argument Bundle holding its tab index
 * as "sort" plus that type. The fragments are served by a FragmentPagerItemAdapter on the
 * ranking_vp ViewPager, and SmartTabLayout binds its tabs to that pager. type must be read before
 * initView runs, because the Bundles take its value when they are built.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.fragment.RankingFragment

class RankingActivity : BaseActivity() {
    /**
     * Becomes null when the intent carries no "type" extra, since getStringExtra then returns
     * null; the empty default is always overwritten in onCreate.
     */
    var type: String? = ""

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)
        type = intent.getStringExtra("type")
        println("排行榜类型： $type")
        initView()
    }

    private fun initView() {
        val titleTextView = findViewById<TextView>(R.id.top_title)
        titleTextView.text = "排行榜"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())

        val lists = ArrayList<Bundle>()
        // The inclusive range 0..4 gives five Bundles, one per tab below, so tab i gets "sort" =
        // i; for example ranking_tab3 receives sort 2.
        for (i in 0..4) {
            lists.add(Bundle())
            lists[i].putInt("sort", i)
            lists[i].putString("type", type)
        }
        val adapter = FragmentPagerItemAdapter(
                supportFragmentManager, FragmentPagerItems.with(this)
                .add(R.string.ranking_tab1, RankingFragment::class.java, lists[0])
                .add(R.string.ranking_tab2, RankingFragment::class.java, lists[1])
                .add(R.string.ranking_tab3, RankingFragment::class.java, lists[2])
                .add(R.string.ranking_tab4, RankingFragment::class.java, lists[3])
                .add(R.string.ranking_tab5, RankingFragment::class.java, lists[4])
                .create()
        )
        findViewById<ViewPager>(R.id.ranking_vp).adapter = adapter
        // With five pages, at most four lie on either side of the current one, so a limit of 5
        // keeps every fragment alive once it is created.
        findViewById<ViewPager>(R.id.ranking_vp).offscreenPageLimit = 5

        val viewPagerTab = findViewById<SmartTabLayout>(R.id.ranking_tab)
        viewPagerTab.setViewPager(findViewById<ViewPager>(R.id.ranking_vp))
        findViewById<ViewPager>(R.id.ranking_vp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        // The !! throws if the view is null, and any id other than top_back is ignored.
        when (v!!.id) {
            R.id.top_back -> finish()
        }
    }
}
