/*
 * Shows a three-column grid of videos that the user narrows with rows of filter chips: top-level
 * class, sub-type, language, area, letter, year and sort order. Startup runs in a fixed order.
 * onCreate builds the rows and the grid, getModuleType loads the top-level classes, getClassify
 * loads that class's sub-filters, and getDatas then requests page 1 through initData. All requests
 * share the mutable map screenPar, which every chip click writes one key of before reloading.
 * Paging state (page, pagejs, loadingMore) is shared between initData's callbacks, the load-more
 * listener and the outer scroll view's bottom check.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.ClassifyTypeBean
import com.valretro.app.bean.TypeBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.HomeModuleItemAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class ClassificationAllActivity : BaseActivity() {

    private val TAG = ClassificationAllActivity::class.java.simpleName

    //首页模块
    var mModuleID = 0
    /**
     * Top-level classes from getVodClassify, shown in rv_module; selection lives in each bean's
     * is_check flag, and click handlers clear every flag before setting one.
     */
    var mModuleType : MutableList<TypeBean> = mutableListOf()
    /**
     * Each adapter backs one horizontal chip row in the layout; all are created in initView, so
     * they are null only before onCreate has run it.
     */
    var moduleAdapter : RvType? = null
    var classifyTypeAdapter : RvType? = null
    var langAdapter : RvType? = null
    var areaAdapter : RvType? = null
    var letterAdapter : RvType? = null
    var yearAdapter : RvType? = null
    var newestAdapter : RvType? = null

    //配置分类数据
    var mClassifyType : ClassifyTypeBean = ClassifyTypeBean()

    var mTypeIndex = 0

    /**
     * typeList stays empty until the first getClassify that returns sub-types, and getClassify
     * uses that emptiness to tell the first load (keep the intent's cid) from a later module
     * switch (reset to 全部).
     */
    var typeList : MutableList<TypeBean> = mutableListOf()
    var langList : MutableList<TypeBean> = mutableListOf()
    var areaList : MutableList<TypeBean> = mutableListOf()
    var letterList : MutableList<TypeBean> = mutableListOf()
    var yearList : MutableList<TypeBean> = mutableListOf()
    var newestList : MutableList<TypeBean> = mutableListOf()

    /**
     * The one request map for getVodData: cid, fid, lang, area, zm, year, sort and page are all
     * written here. It starts as the intent's "toMap" map, so its keys carry over from the caller.
     */
    private var screenPar : MutableMap<String, Any> = mutableMapOf()

    //数据
    var mListData : MutableList<VideoBean> = mutableListOf()
    /**
     * page is the last page requested or returned, and pagejs is the page count from the server,
     * where 0 is treated as "no limit known" by both initData and onLoadMore.
     */
    var page = 0
    var pagejs = 0
    var total = 0
    var mAdapter : HomeModuleItemAdapter? = null
    private var oneLoad : Boolean = true
    private var oneLoadData : Boolean = true
    private var pull_state : Boolean = false    //是否下来刷新需要清楚数据
    private var loadingMore = false    // a load-more request is on its way

    /**
     * Fetches the sub-filters for class cid, rebuilds every chip row with a leading 全部 entry
     * checked, resets the matching screenPar keys and finally calls getDatas. Both startup and a
     * module click end here, so this is where a class change resets the filters.
     */
    private fun getClassify(cid : String) {
        val map : MutableMap<String, Any> = mutableMapOf()
        map["cid"] = cid
        RClient.getImpl(this).getVodType(map, object : ResponseCallBack<ClassifyTypeBean>() {
            override fun success(resultBean: ClassifyTypeBean?) {
                mClassifyType = resultBean!!
                Logger.i("screenPar", screenPar.toString())
                if (mClassifyType.type.size > 0) {
                    findViewById<View>(R.id.rv_type).visibility = View.VISIBLE
                    // The 全部 entry is inserted into the response list itself, so typeList and
                    // mClassifyType.type share it at index 0.
                    mClassifyType.type.add(0, TypeBean(0, "全部"))
                    // A non-empty typeList means this is a module switch: the old sub-types are
                    // dropped and cid becomes 全部's id.
                    if (typeList.size > 0) {
                        typeList.clear()
                        typeList.addAll(mClassifyType.type)
                        typeList[0].`is_check` = true
                        screenPar["cid"] = typeList[0].`id`
                    } else {
                        // First load. If the intent's cid equals fid, it named a top-level class,
                        // so 全部 is checked and cid becomes "0". Otherwise the sub-type whose id
                        // matches cid is checked. For example, cid 12 under fid 3 checks sub-type
                        // 12, and if no id matches, no chip is checked.
                        if (screenPar["cid"].toString() == screenPar["fid"].toString()) {
                            mClassifyType.type[0].`is_check` = true
                            screenPar["cid"] = "0"
                        } else {
                            for (i in mClassifyType.type.indices) {
                                if (mClassifyType.type[i].`id`.toString() == screenPar["cid"].toString()) {
                                    mClassifyType.type[i].`is_check` = true
                                }
                            }
                        }
                        typeList.addAll(mClassifyType.type)
                    }
                    classifyTypeAdapter?.setList(typeList)
                    classifyTypeAdapter?.notifyDataSetChanged()
                } else {
                    // Without sub-types, the rv_type row is hidden and cid is forced to "0".
                    // typeList keeps whatever it held, so a later call still takes the
                    // module-switch branch.
                    screenPar["cid"] = "0"
                    findViewById<View>(R.id.rv_type).visibility = View.GONE
                }
                // Each of these four blocks runs only when the response has entries. For an empty
                // list, the previous row and its screenPar key are left as they were.
                if (mClassifyType.lang.size > 0) {
                    langList.clear()
                    for (i in mClassifyType.lang.indices)
                        // The plain strings from the server are wrapped as beans, and the click
                        // handler sends each chip's name as the filter value.
                        langList.add(TypeBean("0", mClassifyType.lang[i]))
                    langList.add(0, TypeBean("0", "全部"))
                    screenPar["lang"] = ""
                    langList[0].`is_check` = true
                    langAdapter?.setList(langList)
                    langAdapter?.notifyDataSetChanged()
                }
                if (mClassifyType.area.size > 0) {
                    areaList.clear()
                    for (i in mClassifyType.area.indices)
                        areaList.add(TypeBean("0", mClassifyType.area[i]))
                    areaList.add(0, TypeBean("0", "全部"))
                    screenPar["area"] = ""
                    areaList[0].`is_check` = true
                    areaAdapter?.setList(areaList)
                    areaAdapter?.notifyDataSetChanged()
                }
                if (mClassifyType.letter.size > 0) {
                    letterList.clear()
                    for (i in mClassifyType.letter.indices)
                        letterList.add(TypeBean("0", mClassifyType.letter[i]))
                    letterList.add(0, TypeBean("0", "全部"))
                    screenPar["zm"] = ""
                    letterList[0].`is_check` = true
                    letterAdapter?.setList(letterList)
                    letterAdapter?.notifyDataSetChanged()
                }
                if (mClassifyType.year.size > 0) {
                    yearList.clear()
                    for (i in mClassifyType.year.indices)
                        yearList.add(TypeBean("0", mClassifyType.year[i]))
                    yearList.add(0, TypeBean("0", "全部"))
                    screenPar["year"] = ""
                    yearList[0].`is_check` = true
                    yearAdapter?.setList(yearList)
                    yearAdapter?.notifyDataSetChanged()
                }
                // Indexes newestList directly, so initView must already have added the three sort
                // entries, which onCreate guarantees by calling initView before getModuleType. The
                // other sort flags are not cleared here.
                newestList[0].`is_check` = true
                screenPar["sort"] = newestList[0].`txt`
                newestAdapter?.setList(newestList)
                newestAdapter?.notifyDataSetChanged()

                // Loads the video list only after every filter key has been reset, so the first
                // data request already carries the new cid and defaults.
                getDatas()
            }

            override fun fail(msg: String?) {
            }

        })
    }

    /**
     * Loads the top-level classes, checks the one whose id equals the intent's cid and records it
     * as fid, then hands fid to getClassify. Failure is only logged, so the screen stays without
     * filters or data.
     */
    private fun getModuleType() {
        RClient.getImpl(getMActivity()).getVodClassify(mutableMapOf(), object : ResponseCallBack<BaseBean<TypeBean>>(){
            override fun success(resultBean: BaseBean<TypeBean>?) {
                mModuleType = resultBean!!.`list`!!
                if (mModuleType.size > 0) {
                    for (i in mModuleType.indices) {
                        // If no class id matches cid, fid keeps whatever the intent map held, and
                        // getClassify receives its string form.
                        if (screenPar["cid"].toString() == mModuleType[i].`id`.toString()) {
                            mModuleType[i].`is_check` = true
                            screenPar["fid"] = mModuleType[i].`id`
                        }
                    }
                }
                moduleAdapter?.setList(mModuleType)
                moduleAdapter?.notifyDataSetChanged()
                getClassify(screenPar["fid"].toString())
            }

            override fun fail(msg: String?) {
                Logger.i(TAG, msg.toString())
            }

        })
    }

    /**
     * Sends screenPar, with the current page written in, to getVodData. Rows are appended to
     * mListData rather than replaced, so callers that want a fresh list must clear it first, as
     * getDatas and onRefresh do.
     */
    private fun initData() {
        Logger.i(TAG, "请求接口数据")
        screenPar["page"] = page
        Logger.i("screenPar", screenPar.toString())
        RClient.getImpl(getMActivity(), true).getVodData(screenPar, object : ResponseCallBack<BaseBean<VideoBean>>() {
            override fun success(resultBean: BaseBean<VideoBean>?) {
                loadingMore = false
                // An empty response with nothing listed shows no_message and hides the list, with
                // pull refresh and load-more turned off; an empty later page keeps the list.
                if (resultBean!!.list!!.size > 0) {
                    mListData.addAll(resultBean.list!!)
                    mAdapter!!.notifyDataSetChanged()
                    findViewById<View>(R.id.no_message).visibility = View.GONE
                    findViewById<View>(R.id.recyclerview).visibility = View.VISIBLE
                } else if (mListData.isEmpty()) {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
                    findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(false)
                    findViewById<View>(R.id.no_message).visibility = View.VISIBLE
                    findViewById<View>(R.id.recyclerview).visibility = View.GONE
                }
                // The server's page and pageJs overwrite local state, so the next onLoadMore
                // increments from what the server reports.
                page = resultBean.page
                pagejs = resultBean.pageJs
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
                // This check runs after the empty-list branch as well, so load-more ends up set by
                // the page count. For example, page 2 of 5 keeps it on, page 5 of 5 turns it off,
                // and pageJs 0 keeps it on.
                if (resultBean.pageJs == 0 || page < resultBean.pageJs) {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
                } else {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
                }
            }

            override fun fail(msg: String?) {
                // A failed load-more puts back its page, so the next one asks for it again.
                if (loadingMore) page--
                loadingMore = false
                ToastUtils.showMessage(getMActivity(), msg.toString())
            }

        })
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Sets up the video grid (3 columns, vertical) and the load-more trigger. The grid sits inside
     * scrollView with nested scrolling off, so reaching the bottom is detected on the outer scroll
     * view instead.
     */
    private fun initRecycleView(){
        val mLayoutManager = GridLayoutManager(getMActivity(), 3)
        mLayoutManager.orientation = RecyclerView.VERTICAL
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(false)
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
        findViewById<RecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = mLayoutManager
        QUtils.setBottomMargin(findViewById<SCRecyclerView>(R.id.recyclerview))
        // The adapter is given mListData and onItemClick, and initData calls notifyDataSetChanged
        // on it after appending to that same list.
        mAdapter = HomeModuleItemAdapter(getMActivity(), mListData, onItemClick)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {

            override fun onScrollChange(
                    v: NestedScrollView?,
                    scrollX: Int,
                    scrollY: Int,
                    oldScrollX: Int,
                    oldScrollY: Int
            ) {
                val view = v!!.getChildAt(0)
                // Bottom means scrollY equals content height minus viewport height; for example,
                // 3000 and 1800 fire at 1200. The loadingMore guard stops repeated scroll events
                // at the bottom from sending a second request while one is pending.
                if (scrollY == view.measuredHeight - v.measuredHeight && !loadingMore) {
                    //滚动到了底部
                    loadingListener.onLoadMore()
                }
            }
        })
    }

    /**
     * 上拉加载下拉刷新
     * */
    private val loadingListener = object: SCRecyclerView.LoadingListener {

        // Restarts from page 1 with an empty list and load-more re-enabled, then requests again
        // with the current filters.
        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            mListData.clear()
            findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
            initData()
        }

        // Requests the next page while pages remain. For example, page 2 with pagejs 4 requests
        // page 3, and page 4 with pagejs 4 shows the "no more" toast and turns load-more off.
        override fun onLoadMore() {
            if (pagejs == 0 || page < pagejs) {
                page ++
                loadingMore = true
                initData()
            }else{
                ToastUtils.showMessage(getMActivity(), "没有更多内容了")
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
            }
        }
    }

    private val onItemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            val intent = Intent(getMActivity(), VideoDetailsActivity::class.java)
            // position is used directly as an index into mListData, the list the grid adapter
            // displays.
            intent.putExtra("videoId", mListData[position].`vid`)
            startActivity(intent)
        }
    }

    /**
     * Reads the launch extras and wires the header and each chip row. Every row's handler checks
     * one chip, writes one screenPar key and reloads. The module row reloads through getClassify,
     * and the other rows call getDatas.
     */
    private fun initView() {
        if (intent != null) {
            val map = intent.getSerializableExtra("toMap")
            // The Serializable map under "toMap" becomes screenPar, so its cid and fid seed the
            // first selection; without it the filters start empty.
            screenPar = (map as? MutableMap<String, Any>) ?: mutableMapOf()
            // mModuleID is only stored from the "modeId" extra here.
            mModuleID = intent.getIntExtra("modeId", 0)
        }
        Logger.i("screenPar", screenPar.toString())
        findViewById<TextView>(R.id.top_title).text = "全部影片"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.top_right1).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.top_right1).setImageDrawable(getDrawable(R.mipmap.icon_seek_black))
        findViewById<ImageView>(R.id.top_right1).setOnClickListener(MyClick())
        findViewById<RecyclerView>(R.id.rv_module).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        moduleAdapter = RvType()
        findViewById<RecyclerView>(R.id.rv_module).adapter = moduleAdapter
        moduleAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Switching class sets fid and calls getClassify, which rebuilds every sub-filter
                // row and resets cid before any data request is made.
                for (i in mModuleType.indices)
                    mModuleType[i].`is_check` = false
                mModuleType[position].`is_check` = true
                screenPar["fid"] = mModuleType[position].`id`
                moduleAdapter?.setList(mModuleType)
                getClassify(mModuleType[position].id.toString())
            }


        })
        findViewById<RecyclerView>(R.id.rv_type).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        classifyTypeAdapter = RvType()
        findViewById<RecyclerView>(R.id.rv_type).adapter = classifyTypeAdapter
        classifyTypeAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
            ) {
                for (i in typeList.indices)
                    typeList[i].`is_check` = false
                typeList[position].`is_check` = true
                // Sub-type chips filter by bean id, while the language, area, letter and year rows
                // below send the chip's name.
                screenPar["cid"] = typeList[position].`id`
                classifyTypeAdapter!!.setList(typeList)
                getDatas()
            }

        })
        findViewById<RecyclerView>(R.id.rv_lang).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        langAdapter = RvType()
        findViewById<RecyclerView>(R.id.rv_lang).adapter = langAdapter
        langAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
            ) {
                for (i in langList.indices)
                    langList[i].`is_check` = false
                langList[position].`is_check` = true
                // Choosing 全部 sends its name like any other chip. The same four-step pattern
                // repeats for area, letter and year.
                screenPar["lang"] = langList[position].`name`
                langAdapter!!.setList(langList)
                getDatas()
            }

        })
        findViewById<RecyclerView>(R.id.rv_area).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        areaAdapter = RvType()
        findViewById<RecyclerView>(R.id.rv_area).adapter = areaAdapter
        areaAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
            ) {
                for (i in areaList.indices)
                    areaList[i].`is_check` = false
                areaList[position].`is_check` = true
                screenPar["area"] = areaList[position].`name`
                areaAdapter!!.setList(areaList)
                getDatas()
            }

        })
        findViewById<RecyclerView>(R.id.rv_letter).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        letterAdapter = RvType()
        findViewById<RecyclerView>(R.id.rv_letter).adapter = letterAdapter
        letterAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
            ) {
                for (i in letterList.indices)
                    letterList[i].`is_check` = false
                letterList[position].`is_check` = true
                screenPar["zm"] = letterList[position].`name`
                letterAdapter!!.setList(letterList)
                getDatas()
            }

        })
        findViewById<RecyclerView>(R.id.rv_year).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        yearAdapter = RvType()
        findViewById<RecyclerView>(R.id.rv_year).adapter = yearAdapter
        yearAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
            ) {
                for (i in yearList.indices)
                    yearList[i].`is_check` = false
                yearList[position].`is_check` = true
                screenPar["year"] = yearList[position].`name`
                yearAdapter!!.setList(yearList)
                getDatas()
            }

        })
        // These three entries must exist before getClassify runs, because it checks newestList[0].
        // Their txt is what goes into screenPar["sort"].
        newestList.add(TypeBean("addtime", "最新"))
        newestList.add(TypeBean("shits", "最热"))
        newestList.add(TypeBean("score", "好评"))
        findViewById<RecyclerView>(R.id.rv_newest).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        newestAdapter = RvType()
        findViewById<RecyclerView>(R.id.rv_newest).adapter = newestAdapter
        newestAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
            ) {
                for (i in newestList.indices)
                    newestList[i].`is_check` = false
                newestList[position].`is_check` = true
                // Changing the sort keeps every other filter and restarts from page 1 through
                // getDatas.
                screenPar["sort"] = newestList[position].`txt`
                newestAdapter!!.setList(newestList)
                getDatas()
            }
        })
    }

    /**
     * Handles the header buttons: top_right1 opens SearchActivity and top_back closes this screen.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_right1 -> startActivity(
                Intent(
                    getMActivity()!!,
                    SearchActivity::class.java
                )
            )
            R.id.top_back -> finish()
        }
    }

    /**
     * Resets paging and empties the grid before requesting page 1, so results from different
     * filters never mix. mAdapter must already exist, which initRecycleView ensures.
     */
    fun getDatas() {
        page = 1
        pagejs = 0
        pull_state = true
        mListData.clear()
        mAdapter!!.notifyDataSetChanged()
        initData() //视频数据
    }

    /**
     * A RESULT_OK answer to request 1001 is forwarded as the "com.book.classify.update" broadcast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            val intent = Intent("com.book.classify.update")
            getMActivity().sendBroadcast(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classification_all)
        initView()
        // initRecycleView must run before getModuleType, because the request chain ends in
        // getDatas, which uses mAdapter.
        initRecycleView()
        getModuleType()
    }

    /**
     * Adapter shared by all seven chip rows. Each item is a RadioButton showing the bean's name,
     * and its checked state comes only from is_check, so a row shows one selection only when the
     * click handler clears the other flags.
     */
    class RvType : BaseQuickAdapter<TypeBean, BaseViewHolder>(R.layout.classify_type_button) {
        override fun convert(holder: BaseViewHolder, item: TypeBean) {
            holder.getView<RadioButton>(R.id.tv_limit).text = item.name
            holder.getView<RadioButton>(R.id.tv_limit).isChecked = item.is_check
        }

    }
}
