/*
 * Shows the exchange records as two FragmentExchangeRecord pages, built with arguments 0 and 1, in
 * a ViewPager switched by a radio group. A tab change sets the pager's current item, and a swipe
 * checks the matching radio button, so the two controls follow each other both ways.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.valretro.app.R
import com.valretro.app.ui.adapter.CommonFragmentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.fragment.FragmentExchangeRecord

import kotlinx.android.synthetic.main.give_reward_layout.*

class ExchangeRecodeActivity : BaseActivity() {
    private var index_view: Int = 0
    private var mListFragment: ArrayList<BaseFragment> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.give_reward_layout)
        initView()
    }

    private fun initView() {
        top_back.setOnClickListener(MyClick())
        top_title.text = "兑换记录"
        // List order is page order: index 0 pairs with rb_one and index 1 with rb_two.
        mListFragment.add(FragmentExchangeRecord(0))
        mListFragment.add(FragmentExchangeRecord(1))

        // An id other than rb_one or rb_two leaves index_view unchanged, so the pager goes back to
        // the last chosen page.
        give_rg_view.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_one -> {
                    index_view = 0
                }
                R.id.rb_two -> {
                    index_view = 1
                }
            }
            vp_pager.currentItem = index_view
        }

        vp_pager.adapter = CommonFragmentAdapter(supportFragmentManager, mListFragment)
        vp_pager.addOnPageChangeListener(pagerChange())
        // Runs after the adapter is set, so the listener's currentItem call has pages to select;
        // checking the first child opens page 0.
        give_rg_view.check(give_rg_view.getChildAt(0).id)
    }

    //viewPager滑动监听
    private fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Relies on the radio group's children being in the same order as the pages.
                give_rg_view.check(give_rg_view.getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> {
                finish()
            }
        }
    }

    override fun getStateView(): View? {
        return top_view_state
    }
}
