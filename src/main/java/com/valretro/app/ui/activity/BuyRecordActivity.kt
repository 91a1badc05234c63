/*
 * Shows purchase records in two fragments inside a ViewPager, with a radio group acting as tabs
 * and kept in sync in both directions. Checking a tab hands its index to CatchUtils.setAppParams
 * and moves the pager. Swiping the pager checks the matching tab. At start, both the pager and the
 * tab are set from CatchUtils.getAppParams().moduleSite.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.valretro.app.R
import com.valretro.app.ui.adapter.RecordFragmentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.fragment.FragmentBuyBook
import com.valretro.app.ui.fragment.FragmentBuyCartoon
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.ScreenUtils

//购买记录页面
class BuyRecordActivity:BaseActivity(){
    //书籍/漫画记录Fragment
   private  val mListFragment: ArrayList<BaseFragment> = arrayListOf(FragmentBuyBook(), FragmentBuyCartoon())

    private fun initView() {
        findViewById<TextView>(R.id.top_back).visibility = View.VISIBLE
        // Sizes the top spacer to the height given by ScreenUtils.getStateHeight.
        findViewById<View>(R.id.top_view_state).getLayoutParams().height = ScreenUtils.getStateHeight()
        findViewById<RadioGroup>(R.id.menu_rg_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.top_title).text = "购买记录"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<RadioGroup>(R.id.menu_rg_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // An id that is not one of the two buttons falls back to index 0, the book
                // records.
                var index = 0
                when (checkedId) {
                    R.id.rb_book -> {
                        index = 0
                    }
                    R.id.rb_comic -> {
                        index = 1
                    }
                }
              CatchUtils.setAppParams(index)
                findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(index)
            }
        })
        // The adapter must be set before setCurrentItem so that the stored item exists.
        findViewById<ViewPager>(R.id.vp_pager).adapter =
            RecordFragmentAdapter(supportFragmentManager, mListFragment)
        findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
        findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(CatchUtils.getAppParams().moduleSite)
        // moduleSite is used as a child index, so it must be 0 or 1 to match the two buttons and
        // two fragments.
        findViewById<RadioGroup>(R.id.menu_rg_view).check(
            findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(
                CatchUtils.getAppParams().moduleSite
            ).id
        )
    }
    override fun click(v: View?, arg: Int) {
          when(v!!.id){
                  R.id.top_back->finish()
          }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buy_record_layout)
        initView()
    }

    //Viewpage页面切换监听
    fun pagerChange():ViewPager.OnPageChangeListener{
        return object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            /**
             * Checking a button that is already checked does not call the group's listener, so a
             * swipe that comes from a tab check stops here instead of looping.
             */
            override fun onPageSelected(position: Int) {
                findViewById<RadioGroup>(R.id.menu_rg_view).check(
                    findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(
                        position
                    ).id
                )
            }
        }
    }

}
