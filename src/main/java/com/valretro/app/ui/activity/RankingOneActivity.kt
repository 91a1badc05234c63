/*
 * Shows four ranking lists in a ViewPager, one FragmentRankingItem per key, and keeps a
 * four-button RadioGroup in step with it. Checking a button moves the pager to the matching page.
 * Selecting a page checks the button at the same child position, so the button order in the layout
 * must match the fragment order built here.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup

import androidx.viewpager.widget.ViewPager

import com.valretro.app.R
import com.valretro.app.ui.adapter.RankingFragmentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.fragment.FragmentRankingItem

class RankingOneActivity: BaseActivity() {
    var TAG = "RankingOneActivity"
    private var mListFragment = ArrayList<BaseFragment>()
    /**
     * This holds the page index last chosen by a button. A checked id not listed below leaves it
     * unchanged, so the pager is sent to the previous page again.
     */
    private var index_view = 0
    override fun click(v: View?, arg: Int) {
    }

    override fun getStateView(): View? = findViewById<View>(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_menu_ranking)
        initView()
    }

    override fun addHandler(): String = "welfare"
    fun initView() {
        // List order fixes the page numbers 0 to 3, which the button ids in the listener map onto.
        mListFragment.add(FragmentRankingItem("rhits"))
        mListFragment.add(FragmentRankingItem("zhits"))
        mListFragment.add(FragmentRankingItem("yhits"))
        mListFragment.add(FragmentRankingItem("score"))
        findViewById<RadioGroup>(R.id.rg_view).setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.rb_day -> {
                        index_view = 0
                    }
                    R.id.rb_week -> {
                        index_view = 1
                    }
                    R.id.rb_month -> {
                        index_view = 2
                    }
                    R.id.rb_top_score -> {
                        index_view = 3
                    }
                }
                findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(index_view)
            }


        })
        findViewById<ViewPager>(R.id.vp_pager).apply {
            adapter = RankingFragmentAdapter(
                supportFragmentManager,
                mListFragment
            )
            addOnPageChangeListener(pagerChange())
            // The first button is checked only after the adapter and page listener are in place.
            // Because the button listener is already attached, this check also moves the pager to
            // page 0.
            this@RankingOneActivity.findViewById<RadioGroup>(R.id.rg_view).check(this@RankingOneActivity.findViewById<RadioGroup>(R.id.rg_view).getChildAt(0).id)
        }
    }

    private fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The page position is used directly as the child index in the radio group.
                findViewById<RadioGroup>(R.id.rg_view).check(findViewById<RadioGroup>(R.id.rg_view).getChildAt(position).id)
            }
        }
    }
}
