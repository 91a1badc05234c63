/*
 * Builds a home screen of paged category feeds with a matching row of radio-button tabs, plus
 * header buttons that open other activities. initView sets up the pager's adapter over
 * mListFragment and links pager and tabs both ways: a checked tab moves the pager to the position
 * stored in that button's tag, and a selected page checks the tab at the same child index.
 * initData then adds the id-0 page and calls getTypeData, which fetches categories, puts an id-0
 * entry first, builds the tabs, appends one page per other category and returns both views to
 * position 0. initView has to run before initData, because initData dereferences mAdapter with !!.
 */
package com.valretro.app.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.iterator
import androidx.viewpager.widget.ViewPager
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.TypeBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.activity.SearchActivity
import com.valretro.app.ui.activity.StarBankActivity
import com.valretro.app.ui.activity.WatchHistoryActivity
import com.valretro.app.ui.adapter.HomeFragmentAdapter
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.utils.FontUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.ViewUtils

class FragmentHome : BaseFragment() {
    /**
     * Pages shown by the pager, handed to HomeFragmentAdapter in initView; after each append the
     * adapter is told with notifyDataSetChanged.
     */
    private var mListFragment=ArrayList<BaseFragment>()
    private var mAdapter: HomeFragmentAdapter?=null
    private fun getTypeData(){
        var params = mutableMapOf<String,Any>()
        params["size"]=99
        RClient.getImpl(mActivity!!).getVodClassify(params,object : ResponseCallBack<BaseBean<TypeBean>>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }
            override fun success(resultBean: BaseBean<TypeBean>?) {
                resultBean?.let {
                    // An empty category list returns here, leaving only the id-0 page and no tabs;
                    // a null list throws through the !!.
                    if(it.list!!.size==0)return
                    var typeItemBean= TypeBean()
                    typeItemBean.id=0
                    typeItemBean.name="推荐"
                    // Putting the id-0 entry first keeps tabs and pages aligned: with 3 server
                    // categories the list holds 4 entries, giving 4 tab buttons and, with the page
                    // from initData, 4 pages.
                    resultBean.list!!.add(0,typeItemBean)
                    val rgView = rootView!!.findViewById<RadioGroup>(R.id.rg_view)
                    ViewUtils.addHomeMenu(rgView,resultBean.list!!)
                    // Tab 0 shows the id-0 page that initData added; the categories follow it.
                    for(i in 1 until it.list!!.size){
                        mListFragment.add(FragmentHomeItem.newInstance(it.list!![i].id!!))
                    }
                    mAdapter!!.notifyDataSetChanged()
                    // Checking the first tab fires the RadioGroup listener, which also sets the
                    // pager to 0; the next two lines repeat this through the view's root view.
                    rootView!!.findViewById<RadioGroup>(R.id.rg_view).check(rootView!!.findViewById<RadioGroup>(R.id.rg_view).getChildAt(0).id)
                    rootView!!.findViewById<ViewPager>(R.id.vp_pager).rootView.findViewById<RadioGroup>(R.id.rg_view).check(rootView!!.findViewById<ViewPager>(R.id.vp_pager).rootView.findViewById<RadioGroup>(R.id.rg_view).getChildAt(0).id)
                    rootView!!.findViewById<ViewPager>(R.id.vp_pager).rootView.findViewById<ViewPager>(R.id.vp_pager).currentItem=0
                    }
                }
        })
    }
    override fun click(v: View?, arg: Int) {
        // A null view throws through !!, and ids not listed here do nothing.
        when(v!!.id){
            R.id.tv_seek -> {
                mActivity!!.startActivity(Intent(mActivity!!, SearchActivity::class.java))
            }
            R.id.iv_history -> {
                mActivity!!.startActivity(Intent(mActivity!!, WatchHistoryActivity::class.java))
            }
            R.id.iv_download -> {
                mActivity!!.startActivity(Intent(mActivity!!, DownloadActivity::class.java))
            }
            R.id.btn_start->{
                this.startActivity(Intent(mActivity!!, StarBankActivity::class.java))
            }
        }
    }

    override fun dealMessage(msg: Message) {
        when(msg.what){
        }
    }

    override fun initData() {
        super.initData()
        // The id-0 page is added before the request so the pager has something to show while
        // categories load.
        mListFragment.add(FragmentHomeItem.newInstance(0))
        mAdapter!!.notifyDataSetChanged()
        rootView!!.findViewById<ViewPager>(R.id.vp_pager).rootView.findViewById<ViewPager>(R.id.vp_pager).currentItem = 0
        getTypeData()
    }
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView(rootView: View) {
        println("更新书架视图.....")
        rootView.findViewById<TextView>(R.id.tv_seek).background=QUtils.getGradientDrawable(mActivity!!, 15, R.color.color_f6f)
        rootView.findViewById<View>(R.id.top_view).layoutParams.height = ScreenUtils.stateHeight
        rootView.findViewById<TextView>(R.id.tv_seek).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.iv_history).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.iv_download).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.btn_start).setOnClickListener(MyClick())
        mAdapter = HomeFragmentAdapter(childFragmentManager, mListFragment)
        rootView.findViewById<ViewPager>(R.id.vp_pager).adapter = mAdapter
        rootView.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
        rootView.findViewById<RadioGroup>(R.id.rg_view).setOnCheckedChangeListener(object :RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group:RadioGroup?, checkedId:Int) {
                // Each child is cast to RadioButton, and its tag is read as an Int, so a child of
                // another type or a missing tag throws.
                for(child in group!!){
                    val   rb=child as RadioButton
                    if (checkedId == rb.id) {
                        index_view = rb.tag as Int
                        // The checked tab is drawn at 20 and bold, and every other tab at 15 with
                        // bold set to 0.
                        rb.textSize = 20F
                        FontUtils.setTextBold(rb)
                    } else {
                        rb.textSize = 10F*1.5F
                        FontUtils.setTextBold(rb,0F)
                    }
                }
                Logger.i("index_view--", "$checkedId---$index_view")
                // Changing the page calls onPageSelected, which checks this same id again;
                // RadioGroup ignores a check of the already checked id, so the two listeners stop
                // there.
                rootView.findViewById<ViewPager>(R.id.vp_pager).currentItem=index_view
            }
        })
    }
    /**
     * Pager position taken from the tag of the last checked tab button.
     */
    private  var index_view: Int = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
    fun pagerChange():ViewPager.OnPageChangeListener{
        return PagerChange()
    }
    /**
     * Only page selection is handled; scroll callbacks are left empty.
     */
    private inner class PagerChange:ViewPager.OnPageChangeListener{
        @SuppressLint("UseCompatLoadingForDrawables")
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }
        override fun onPageSelected(p0: Int) {
            (rootView!!.findViewById<RadioGroup>(R.id.rg_view)).check((rootView!!.findViewById<RadioGroup>(R.id.rg_view)).getChildAt(p0).id)
        }
        override fun onPageScrollStateChanged(p0: Int) {}
    }

    override fun addHandler(): String {
        return "shelf"
    }

    override fun getLayout(): Int {
        return R.layout.fragment_menu_home
    }
}
