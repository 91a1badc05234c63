/*
 * Hosts four ranking lists in a ViewPager and keeps a RadioGroup of tabs in step with it in both
 * directions. Each page is a FragmentRankingItem built with one key, and a tab's id maps to its
 * page index through index_view. Swiping calls onPageSelected, which checks the RadioGroup child
 * at the same position, so the group's children must be in the same order as mListFragment.
 */
package com.valretro.app.ui.fragment

import android.view.View
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.valretro.app.R
import com.valretro.app.ui.adapter.RankingFragmentAdapter
import com.valretro.app.ui.base.BaseFragment
import java.util.ArrayList

class FragmentRanking : BaseFragment() {

    var TAG = "FragmentRanking"
    private val mListFragment: ArrayList<BaseFragment> = ArrayList()
    private var index_view = 0

    override fun getLayout(): Int {
        return R.layout.fragment_menu_ranking
    }

    override fun click(v: View?, what: Int) {
    }

    override fun initView(rootView: View) {
        super.initView(rootView)

        //日榜，周榜，月榜，评分榜
        mListFragment.add(FragmentRankingItem("rhits"))
        mListFragment.add(FragmentRankingItem("zhits"))
        mListFragment.add(FragmentRankingItem("yhits"))
        mListFragment.add(FragmentRankingItem("score"))

        rootView.findViewById<RadioGroup>(R.id.rg_view)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // An id not listed here leaves index_view unchanged, so the pager is sent back
                    // to the last chosen page.
                    when (checkedId) {
                        R.id.rb_top_score -> {
                            index_view = 3
                        }
                        R.id.rb_month -> {
                            index_view = 2
                        }
                        R.id.rb_week -> {
                            index_view = 1
                        }
                        R.id.rb_day -> {
                            index_view = 0
                        }
                    }
                    rootView.findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(index_view)

                }

            })
        rootView.findViewById<ViewPager>(R.id.vp_pager).adapter =
            RankingFragmentAdapter(
                childFragmentManager,
                mListFragment
            )
        rootView.findViewById<ViewPager>(R.id.vp_pager).addOnPageChangeListener(pagerChange())
        // Checking the first tab comes after the listener and adapter are attached, so this
        // initial check goes through the listener and reaches the pager.
        rootView.findViewById<RadioGroup>(R.id.rg_view)
            .check(rootView.findViewById<RadioGroup>(R.id.rg_view).getChildAt(0).id)
    }

    private fun pagerChange(): ViewPager.OnPageChangeListener {

        return object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // position is a page index used directly as a child index, so swiping to page 2
                // checks the group's third child.
                rootView!!.findViewById<RadioGroup>(R.id.rg_view)
                    .check(rootView!!.findViewById<RadioGroup>(R.id.rg_view).getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        }
    }

    override fun initData() {
        super.initData()
    }

    override fun addHandler(): String {
        return "welfare"
    }


}
