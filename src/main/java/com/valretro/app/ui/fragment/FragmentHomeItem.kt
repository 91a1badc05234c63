/*
 * A fragment for one home tab that loads a video feed and ads, then fills a banner, a notice
 * marquee and a vertical list of modules. initView reads the tab type from arguments and wires
 * refresh, buttons and the lists. initData then starts the request chain. When the feed request
 * succeeds it stores homeBean and asks for ads. Only the ad callback calls setShowData, which
 * merges ad banners with feed videos and splits the feed's list into a banner part and a module
 * part. Click listeners turn banner, star and module taps into activity launches.
 */
package com.valretro.app.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.to.aboomy.pager2banner.Banner
import com.to.aboomy.pager2banner.IndicatorView
import com.valretro.app.R
import com.valretro.app.bean.AdsIndexBean
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.HomeBean
import com.valretro.app.bean.StarListBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.activity.ClassificationAllActivity
import com.valretro.app.ui.activity.ClassificationSingleActivity
import com.valretro.app.ui.activity.RankingOneActivity
import com.valretro.app.ui.activity.SpecialActivity
import com.valretro.app.ui.activity.StarBankActivity
import com.valretro.app.ui.activity.StarDetailsActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.adapter.HomeModuleAdapter
import com.valretro.app.ui.adapter.HomeStarAdapter
import com.valretro.app.ui.adapter.ImageBannerAdapter
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.view.MarqueeTextView
import com.valretro.app.ui.view.MyScrollView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import java.io.Serializable

import me.jessyan.retrofiturlmanager.RetrofitUrlManager

class FragmentHomeItem: BaseFragment() {
    /**
     * Tab type read from the "type" argument: 0 selects the recommend feed plus star data; any
     * other value is sent as "cid" to the per-category feed.
     */
    var mType = 0
    private var mStarAdapter: HomeStarAdapter? = null
    private var mModuleAdapter: HomeModuleAdapter? = null
    /**
     * Backing list for the banner. The ImageBannerAdapter gets this same instance on first build,
     * so clearing and refilling it in setShowData changes what the banner shows.
     */
    private val bannerList: MutableList<VideoBean> = ArrayList()
    private val mStarList: MutableList<StarListBean.Module> = ArrayList()
    private val mModuleList: MutableList<HomeBean.ModuleView> = ArrayList()
    private var indicatorView: IndicatorView? = null
    private var imageBannerAdapter: ImageBannerAdapter? = null//首页头部banner
    /**
     * Set by getAds before setShowData runs, so setShowData can add ad banners and strip ads ahead
     * of the feed content; it stays null while no ad reply came.
     */
    var adsIndexBean: AdsIndexBean? = null
    /**
     * Last feed response. getAds later passes it to setShowData with a non-null assertion, so it
     * must be assigned before getAds is called.
     */
    var homeBean: HomeBean? = null

    //首页广告
    private fun getAds() {
        // The "index" type asks for the ad set of the home screen. A failed or null reply keeps
        // the last ads, and the feed is drawn either way.
        val param = mutableMapOf<String, Any>()
        param["type"] = "index"
        RClient.getImpl(this.mActivity!!,false).adsIndex(param,object : ResponseCallBack<AdsIndexBean>(){
            override fun success(resultBean: AdsIndexBean?) {
                if (resultBean != null){
                    adsIndexBean = resultBean
                }
                setShowData(homeBean!!)
            }

            override fun fail(msg: String?) {
                setShowData(homeBean!!)
            }
        })
    }

    private fun getModuleData(){
        val param = mutableMapOf<String, Any>()
        // The tab type doubles as the category id, e.g. tab type 3 requests the list for cid 3.
        param["cid"]=mType
        RClient.getImpl(this.mActivity!!).getVodLists(
            param,
            object : ResponseCallBack<HomeBean>() {
                override fun success(resultBean: HomeBean?) {
                    // Ads are fetched after the feed, not in parallel, so setShowData always sees
                    // the fresh homeBean. A null response leaves the previous feed unchanged.
                    if (resultBean != null) {
                        homeBean = resultBean
                        getAds()
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            })
    }

    //推荐页数据
    private fun getRecommendData() {
        RClient.getImpl(this.mActivity!!).getVodIndex(mutableMapOf(),
            object : ResponseCallBack<HomeBean>() {
                override fun success(resultBean: HomeBean?) {
                    // A null response leaves the previous homeBean and view unchanged and skips
                    // the ad request.
                    if (resultBean != null) {
                        homeBean = resultBean
                        getAds()
                    }
                }
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            })
    }

    //明星位数据
    private fun getStarData() {
        RClient.getImpl(this.mActivity!!).getStarIndex(mutableMapOf(),
            object : ResponseCallBack<BaseBean<StarListBean>>() {
                override fun success(resultBean: BaseBean<StarListBean>?) {
                    // Only the stars of the first element of list are shown. The list is refilled
                    // in place because the adapter holds this same instance.
                    if (resultBean?.list?.isNotEmpty() == true) {
                        mStarList.clear()
                        mStarList.addAll(resultBean.list!![0].star)
                        mStarAdapter!!.notifyDataSetChanged()
                    }
                }

                override fun fail(msg: String?) {

                }
            })
    }

    /**
     * The star list scrolls horizontally and the module list vertically, with a 10dp spacing
     * decoration between modules. This runs after the listeners it passes in are initialised, as
     * part of initView.
     */
    private fun initRecyclerview() {
        //明星列表
        val starLayoutManager = LinearLayoutManager(mActivity)
        starLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rootView!!.findViewById<RecyclerView>(R.id.star_recycler).layoutManager =
            starLayoutManager
        mStarAdapter = HomeStarAdapter(mActivity!!, mStarList, starItemClick)
        rootView!!.findViewById<RecyclerView>(R.id.star_recycler).adapter = mStarAdapter

        val moduleLayoutManager = LinearLayoutManager(mActivity)
        moduleLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView!!.findViewById<RecyclerView>(R.id.list_recycler).layoutManager =
            moduleLayoutManager
        mModuleAdapter = HomeModuleAdapter(mActivity!!, mModuleList, moduleItemClick)
        rootView!!.findViewById<RecyclerView>(R.id.list_recycler).adapter = mModuleAdapter
        rootView!!.findViewById<RecyclerView>(R.id.list_recycler).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(mActivity!!, 10f),
                false
            )
        )
    }

    /**
     * resolveActivity returns null when no installed app can view the URL, so a toast is shown
     * instead of launching. Otherwise the user always gets a chooser, even when one app matches.
     */
    private fun selectBrowser(url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(url)
        if (intent.resolveActivity(mActivity!!.packageManager) != null) {
            val name = intent.resolveActivity(mActivity!!.packageManager)
            Logger.i("h5Click", "tester = " + name!!.className)
            startActivity(Intent.createChooser(intent, "请选择浏览器"))
        }else{
            ToastUtils.showMessage(mActivity!!,"链接错误或无浏览器")
        }
    }

    //广告点击事件
    private val bannerClick = object: OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // Ad entries built in setShowData only get picx, share_url and aid. An item with vid 0
            // is treated as an ad: the click is reported, then its URL opens in a browser. Any
            // other vid opens the video details page.
            val v = bannerList[position]
            if (v.vid == 0){
                //广告跳转
                adsClick(v.aid)
                selectBrowser(v.share_url)
            }else{
                val intent = Intent(activity, VideoDetailsActivity::class.java)
                intent.putExtra("videoId", bannerList[position].vid)
                startActivity(intent)
            }

        }
    }
    //明星点击
    private val starItemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // Position indexes mStarList directly, which is the same list the star adapter
            // displays.
            val sid = mStarList[position].id
            val intent = Intent(mActivity!!,StarDetailsActivity::class.java)
            intent.putExtra("sid",sid)
            startActivity(intent)
        }
    }

    //点击跳转
    private val moduleItemClick = object : OnRecyclerViewIndexClick{
        // Index 1 means a video tap, and position then carries the video id rather than a list
        // index. Index 2 means a module header tap, where position indexes mModuleList.
        override fun click(index: Int, position: Int) {
            var intent: Intent? = null
            if (index == 1){
                intent = Intent(activity, VideoDetailsActivity::class.java)
                intent.putExtra("videoId", position)
            }else if (index == 2){
                // On the recommend tab the first two modules open a single-category page; on other
                // tabs only the first does. For example, with mType 0 and position 1 the
                // single-category page opens, while with mType 3 and position 1 the all-categories
                // page opens with modeId 3.
                if ((mType == 0&&position<2)||(mType>0&&position==0)){
                    val query = mModuleList[position].query
                    intent = Intent(
                        activity,
                        ClassificationSingleActivity::class.java
                    )
                    // The module's query map is passed as a Serializable extra under "toMap". The
                    // target activity is expected to read it back under that key.
                    intent.putExtra("toMap", query as Serializable)
                    intent.putExtra("cName", mModuleList[position].name)
                }else{
                    val query = mModuleList[position].query
                    intent = Intent(activity, ClassificationAllActivity::class.java)
                    intent.putExtra("toMap", query as Serializable) //传递的数据
                    intent.putExtra("modeId", mType)
                }
            }
            startActivity(intent)
        }
    }

    /**
     * The first call creates the indicator (anchored bottom-right with 3dp and 20dp margins) and
     * the adapter, and attaches both to the banner. Later calls only hand the refilled list to the
     * existing adapter.
     */
    private fun setBanner(){
        if (imageBannerAdapter == null) {
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.bottomMargin = QUtils.dip2px(mActivity!!, 3f)
            params.rightMargin = QUtils.dip2px(mActivity!!, 20f)
            indicatorView = IndicatorView(activity)
                .setIndicatorColor(
                    ResourcesCompat.getColor(mActivity!!.resources, R.color.color_af, null)
                )
                .setIndicatorSelectorColor(
                    ResourcesCompat.getColor(mActivity!!.resources, R.color.white, null)
                )
                .setIndicatorStyle(2)
                .setIndicatorSelectedRatio(2f)
                .setIndicatorSpacing(3f)
                .setIndicatorRadius(3f)
                .setParams(params)
            imageBannerAdapter = ImageBannerAdapter(
                mActivity!!,
                bannerList,
                bannerClick
            )
            rootView!!.findViewById<Banner>(R.id.fragmentCity_banner).setIndicator(
                indicatorView!!)
            rootView!!.findViewById<Banner>(R.id.fragmentCity_banner).adapter = imageBannerAdapter
        }else {
            imageBannerAdapter!!.setList(bannerList)
        }

        rootView!!.findViewById<Banner>(R.id.fragmentCity_banner).background = null
        // A new BannerListener is registered on every call, including each refresh.
        rootView!!.findViewById<Banner>(R.id.fragmentCity_banner).setOuterPageChangeListener(BannerListener())
    }

    /**
     * Does nothing when the feed list is empty, so the old content stays on screen. Otherwise
     * list[0] feeds the banner and list[1..] become modules. For example, a list of 4 elements
     * gives banner videos from element 0 and three modules.
     */
    private fun setShowData(resultBean:HomeBean){
        rootView!!.findViewById<MarqueeTextView>(R.id.tv_roll_hint).text = resultBean.notice
        if (resultBean.list.isNotEmpty()) {
            mModuleList.clear()
            bannerList.clear()
            mModuleAdapter!!.mAdList.clear()

            if (adsIndexBean != null){
                // Ad banners are added first, so they come before the feed videos in the banner
                // order. Each one is reported to the ad display endpoint as it is added.
                if (adsIndexBean?.banner!!.isNotEmpty()){
                    //首页轮播
                    for (x in adsIndexBean!!.banner!!){
                        val adItem = VideoBean()
                        adItem.picx = x.pic
                        adItem.share_url = x.url
                        adItem.aid = x.id
                        bannerList.add(adItem)
                        adsShow(x.id)//广告显示
                    }
                }

                // Horizontal ads go straight into the module adapter's mAdList, cleared above.
                if (adsIndexBean?.heng!!.isNotEmpty()){
                    for (x in adsIndexBean!!.heng!!){
                        val adItem = VideoBean()
                        adItem.pic = x.pic
                        adItem.share_url = x.url
                        mModuleAdapter!!.mAdList.add(adItem)
                        adsShow(x.id)//广告显示
                    }
                }
            }

            // Visibility depends only on feed videos: if list[0] has no videos, the banner is
            // hidden even when ad banners were added.
            if (resultBean.list[0].vod.isNotEmpty()){
                rootView!!.findViewById<Banner>(R.id.fragmentCity_banner).visibility = View.VISIBLE
            }else{
                rootView!!.findViewById<Banner>(R.id.fragmentCity_banner).visibility = View.GONE
            }

            bannerList.addAll(resultBean.list[0].vod)
            setBanner();

            // subList(1, size) skips the banner element. With a single-element list it adds
            // nothing.
            mModuleList.addAll(resultBean.list.subList(1, resultBean.list.size))
            mModuleAdapter!!.notifyDataSetChanged()
        }
    }

    //广告点击统计
    fun adsClick(aid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel(RClient.BASE_URL)
        val param: MutableMap<String, Any> = LinkedHashMap()
        param["aid"] = aid
        RClient.getImpl(this.mActivity!!).adsClick(param, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {}
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }
        })
    }

    //广告显示统计
    fun adsShow(aid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel(RClient.BASE_URL)
        val param: MutableMap<String, Any> = LinkedHashMap()
        param["aid"] = aid
        RClient
            .getImpl(this.mActivity!!)
            .adsShow(param
                ,object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                }
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
        })
    }

    override fun getLayout(): Int {
        return R.layout.item_menu_home
    }

    /**
     * Returns the fixed handler key "welfare" to BaseFragment.
     */
    override fun addHandler() = "welfare"

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.btn_sort -> {//跳转排序
                val map = LinkedHashMap<String, String>()
                // Sorting opens the all-categories page at cid 1, with this tab's type as modeId.
                map["cid"] = "1"
                val intent = Intent(activity, ClassificationAllActivity::class.java)
                intent.putExtra("toMap", map)
                intent.putExtra("modeId", mType)
                startActivity(intent)
            }
            R.id.btn_rank ->//跳转排行榜
                startActivity(Intent(mActivity!!, RankingOneActivity::class.java))
            R.id.btn_tj -> {//跳转热门推荐
                val map = LinkedHashMap<String, String>()
                // Hot recommendations open the single-category page for tid 1 sorted by "rhits".
                map["tid"] = "1"
                map["sort"] = "rhits"
                val intent = Intent(activity, ClassificationSingleActivity::class.java)
                intent.putExtra("toMap", map)
                intent.putExtra("cName", "热门推荐")
                startActivity(intent)
            }
            R.id.btn_zt ->//跳转专题
                startActivity(Intent(mActivity!!, SpecialActivity::class.java))
            R.id.btn_mxk ->//跳转明星位
                startActivity(Intent(mActivity!!, StarBankActivity::class.java))
        }
    }

    override fun initData() {
        super.initData()
        // Type 0 loads the recommend feed and the star row; other types load only their category
        // feed. This runs again on every pull-to-refresh.
        if (mType == 0){
            getRecommendData()
            getStarData()
        }else{
            getModuleData()
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        // The type comes only from arguments, so the fragment must be created through newInstance
        // or this non-null assertion throws.
        mType = arguments!!.getInt("type")
        // Both branches hide the star title, star list and "more" link, so the star row stays
        // hidden for every tab type.
        if (mType == 0){
            rootView.findViewById<TextView>(R.id.star_title).visibility = View.GONE
            rootView.findViewById<RecyclerView>(R.id.star_recycler).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.tv_more_star).visibility = View.GONE
        }else {
            rootView.findViewById<TextView>(R.id.star_title).visibility = View.GONE
            rootView.findViewById<RecyclerView>(R.id.star_recycler).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.tv_more_star).visibility = View.GONE
        }

        // Load-more is turned off, so the layout only supports pull-to-refresh.
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh_city).setEnableLoadMore(false)
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh_city).setOnRefreshListener(object :
            OnRefreshListener {
            // The refresh indicator is dismissed at once rather than when the data arrives;
            // initData then reloads in the background and setShowData redraws on success.
            override fun onRefresh(it: RefreshLayout) {
                rootView.findViewById<SmartRefreshLayout>(R.id.refresh_city).finishLoadMore()
                rootView.findViewById<SmartRefreshLayout>(R.id.refresh_city).finishRefresh()
                initData()
            }
        })

        rootView.findViewById<TextView>(R.id.btn_sort).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.btn_rank).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.btn_tj).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.btn_zt).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.btn_mxk).setOnClickListener(MyClick())
        rootView.findViewById<MyScrollView>(R.id.scroll_view).setOnScrollChangeListener(MyScrollChangeListener())

        // Must come after the listeners above and after mType is set, since the adapters capture
        // the click objects and moduleItemClick reads mType.
        initRecyclerview()
    }

    companion object {
        /**
         * Stores the tab type under "type", the key that initView reads back.
         */
        fun newInstance(type: Int): FragmentHomeItem {
            val fragmentHomeItem = FragmentHomeItem()
            val bundle = Bundle()
            bundle.putInt("type", type)
            fragmentHomeItem.arguments = bundle

            return fragmentHomeItem
        }
    }
}
