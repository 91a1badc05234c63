/*
 * Shows one star's profile above a tab strip whose pages are a material fragment followed by one
 * video fragment per category. The star id comes from the "sid" extra, and when it is 0 the screen
 * shows a toast and makes no request. Two independent requests follow. getVodClassify builds the
 * tab labels and fragments and installs the ViewPager adapter, and getStarInfo fills the header
 * and stores the StarBean used for sharing. Two listeners keep the radio buttons and pager pages
 * in step, each moving the other by index.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.StarBean
import com.valretro.app.bean.TypeBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.CommonFragmentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.fragment.FragmentStarMaterial
import com.valretro.app.ui.fragment.FragmentStarVideoType
import com.valretro.app.ui.view.CircleImageView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.ViewUtils
import com.valretro.app.utils.StatusBarUtils

//明星详情
class StarDetailsActivity : BaseActivity() {
    /**
     * Index 0 is the material fragment added in initView, and category fragments are appended
     * after it, so pager positions match the label list.
     */
    private val listFragment: MutableList<BaseFragment?> = ArrayList()
    private var indexPage = 0
    var sid = 0//明星ID
    /**
     * Replaced by the loaded star on success; sharing reads its text and url from whichever bean
     * is current.
     */
    var mStar = StarBean()
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.iv_return -> finish()
            R.id.iv_share -> ShareUtil.shareText(mActivity, mStar.getShare_text(), mStar.getShare_url())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_star_details)
        StatusBarUtils.setTransparentBar(false, this)
        // initView must run before getModuleData so the material fragment sits at index 0, ahead
        // of the category fragments.
        initView()
        sid = intent.getIntExtra("sid", 0)
        if (sid == 0) {
            ToastUtils.showMessage(mActivity, "id异常～")
            return
        }
        getModuleData()
        initData()
    }

    override fun getStateView(): View? {
        return null
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_return).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.iv_share).setOnClickListener(MyClick())

        listFragment.add(FragmentStarMaterial())
        findViewById<RadioGroup>(R.id.rg_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // The child view at checkedId is looked up; its tag, parsed as an int, gives the
                // page, and a missing child falls back to page 0.
                indexPage = 0
                val item: View? = group!!.getChildAt(checkedId)
                if (item != null) {
                    indexPage = item.getTag().toString().toInt()
                }
                findViewById<ViewPager>(R.id.vp_pager).currentItem = indexPage
            }
        })
    }

    /**
     * Header shows the avatar and name, then nationality, constellation and city joined by single
     * spaces, with a blurred copy of the avatar as background.
     */
    private fun initData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = sid
        RClient.getImpl(mActivity).getStarInfo(map, object : ResponseCallBack<StarBean>() {
            override fun success(resultBean: StarBean?) {
                mStar = resultBean!!
                QUtils.loadImage(findViewById<CircleImageView>(R.id.head_pic), resultBean.pic)
                findViewById<TextView>(R.id.tv_name).setText(resultBean.getName())
                findViewById<TextView>(R.id.tv_describe).setText(
                    resultBean.getNationality() + " " + resultBean.constellation + " " + resultBean.getCity()
                )
                ViewUtils.setImageBgVague(findViewById<ImageView>(R.id.bg_top), resultBean.pic)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }

        })
    }

    private fun getModuleData() {
        RClient.getImpl(mActivity).getVodClassify(
            LinkedHashMap(),
            object : ResponseCallBack<BaseBean<TypeBean>>() {
                override fun success(resultBean: BaseBean<TypeBean>?) {
                    // With no categories nothing is set up: no buttons are added and the pager
                    // gets no adapter.
                    if (resultBean!!.list!!.size > 0) {
                        // Labels start with the material tab and gain one entry per category
                        // alongside its fragment, so three categories give four labels and four
                        // pages.
                        val list: MutableList<String> = mutableListOf("资料")
                        for (item in resultBean.list!!) {
                            listFragment.add(FragmentStarVideoType(item.id.toString()))
                            list.add(item.name)
                        }
                        val rg_view = findViewById<RadioGroup>(R.id.rg_view)
                        val vp_pager = findViewById<ViewPager>(R.id.vp_pager)
                        ViewUtils.addStarButton(rg_view, list)
                        vp_pager.setAdapter(
                            CommonFragmentAdapter(
                                supportFragmentManager,
                                listFragment as List<BaseFragment>
                            )
                        )
                        vp_pager.setOnPageChangeListener(pagerChange())
                        // Checking the first button fires the checked-change listener, which moves
                        // the pager to the page in that button's tag.
                        rg_view.check(rg_view.getChildAt(0).id)
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg.toString())
                }
            })
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                val rg_view = findViewById<RadioGroup>(R.id.rg_view)
                // Swiping checks the button at the same index, which in turn sets the pager's
                // current item to that page again.
                rg_view.check(rg_view.getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }
}
