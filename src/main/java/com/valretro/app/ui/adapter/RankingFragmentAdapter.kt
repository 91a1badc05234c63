/*
 * Serves prebuilt fragments from the list by position. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
 * only the page in view reaches the resumed state.
 */
package com.valretro.app.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.valretro.app.ui.base.BaseFragment

/** Pages of the ranking tabs, one fragment each. */
class RankingFragmentAdapter(fm: FragmentManager, private val list: ArrayList<BaseFragment>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Fragment = list[position]
}
