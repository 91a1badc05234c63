/*
 * Shows a two-page ranking screen in which a radio group decides which of two fragments is visible
 * in one container. onCreate inflates the layout and then calls initView. initView adds the pages
 * (or reuses restored ones) all hidden, wires the radio listener, then shows the page picked by
 * the "type" extra and checks the matching button. listFragment is shared by every method, and
 * addFragment may swap its entries for restored instances, so showing and hiding only work on
 * attached pages once addFragment has run.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.fragment.FragmentGiftGive
import com.valretro.app.ui.fragment.FragmentGiftMonth
import com.valretro.app.utils.FontUtils

class GiveRankingActivity : BaseActivity() {
    /**
     * The list order is the page index used everywhere: 0 is FragmentGiftMonth and 1 is
     * FragmentGiftGive.
     */
    private val listFragment = arrayListOf<Fragment?>(
        FragmentGiftMonth(1),   //1月榜
        FragmentGiftGive(2), //2赠送榜
    )

    private fun initView() {
        findViewById<RadioGroup>(R.id.menu_rg_view).visibility=View.VISIBLE

        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())


        // With no extra, type is 0 and opens the first page. The same number picks the radio
        // group's child at that index, so the button order must match the list order.
        var type:Int =intent.getIntExtra("type",0)

        addFragment()

        // This listener is set before the check at the end of initView. That check therefore goes
        // through it whenever it changes the selection, which is what bolds the starting button.
        findViewById<RadioGroup>(R.id.menu_rg_view).setOnCheckedChangeListener { group, checkedId ->
            // 取出被选中的Fragment的索引值
            val index = when (checkedId) {
                // Every id other than rb_give maps to page 0.
                R.id.rb_give -> 1   //礼物贡献榜
                else -> 0  //魅力总榜
            }
            showFragment(listFragment[index])
            // Each child is cast to RadioButton, so the group must hold only radio buttons. The
            // checked one is bolded and the rest get 0f.
            group!!.iterator().forEach {
                if (checkedId == (it as RadioButton).id){
                    FontUtils.setTextBold(it)
                }else{
                    FontUtils.setTextBold(it,0f)
                }
            }
        }
        showFragment(listFragment[type])
        findViewById<RadioGroup>(R.id.menu_rg_view).check(findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(type).id)

    }


    /**
     * 添加所有页面
     */
    fun addFragment()
    {
        // All adds and hides go into one transaction, so the pages are never briefly shown on top
        // of each other.
        val transaction = supportFragmentManager.beginTransaction()
        for (i in listFragment.indices)
        {
            // A re-created screen gets its pages back from the fragment manager: those are used
            // (and hidden or shown) instead of adding a second copy.
            val restored = supportFragmentManager.fragments.firstOrNull { it.javaClass == listFragment[i]!!.javaClass }
            if (restored != null) listFragment[i] = restored else transaction.add(R.id.fragment_page, listFragment[i]!!)
        }
        // Restored pages are hidden too, so a re-created screen starts with nothing visible until
        // showFragment runs.
        hideFragment(transaction)
        transaction.commit()
    }


    /**
     * 切换到某个页面
     */
    fun showFragment(fragment: Fragment?)
    {
        // Hides every page and shows one in a single commit. For example, index 1 leaves
        // FragmentGiftGive visible and FragmentGiftMonth hidden. The argument must not be null.
        val transaction = supportFragmentManager.beginTransaction()
        hideFragment(transaction)
        transaction.show(fragment!!)
        transaction.commit()
    }

    /**
     * 隐藏所有
     */
    private fun hideFragment(transaction: FragmentTransaction)
    {
        for (i in listFragment.indices)
        {
            if (listFragment[i] != null)
            {
                transaction.hide(listFragment[i]!!)
            }
        }
    }


    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
        }
    }



    /**
     * setContentView must come before initView, because initView looks up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.give_ranking_activity)

        initView()

    }




}
