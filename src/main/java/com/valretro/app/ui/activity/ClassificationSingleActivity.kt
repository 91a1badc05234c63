/*
 * Shows one category's videos in a three-column grid that pages through server results, filtered
 * by values taken from the launching intent. onCreate reads the extras, sets up the list and
 * adapter, then asks for the first page. Later requests come from the loading listener, and each
 * one goes through getData. getData builds a single query map, and its callback either replaces or
 * extends videoList depending on pull_state. page and pagejs are shared by the listener and the
 * callback, which use them to decide whether more pages remain.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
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

import kotlinx.android.synthetic.main.activity_single.*

/**
 * 单个分类页面
 */
class ClassificationSingleActivity : BaseActivity() {
    private val TAG = "ClassificationSingleActivity"
    // Stays -1 when the intent has no "cid" extra, and then getData sends no cid.
    private var cid = 0

    // Becomes null only when the intent lacks "cName", which makes onCreate finish before any view
    // setup or request.
    private var cName: String? = ""

    // 1 -> sort=id, 2 -> state=2, 3 -> sort=uptime, 4 -> state=1, 5 -> sort=dhits, 6 -> sort=yhits
    private var sort = 0

    //人气推荐
    private var reco = 0
    // Set by onRefresh so the next successful response replaces the list rather than appending to
    // it, and cleared on both success and failure.
    private var pull_state = false
    // Extra key/value pairs copied into every request; it stays empty when the "toMap" extra is
    // missing or cannot be cast, because the exception is caught.
    private var parMap: MutableMap<String, String> = LinkedHashMap()
    private lateinit var adapter: HomeModuleItemAdapter
    private var videoList: MutableList<VideoBean>? = null

    // Sent as the request page, then overwritten with the page the server reports; it starts at 0,
    // so the first request sends page=0.
    var page: Int = 0
    var total: Int = 0
    // Page count reported by the server, where 0 means unknown and leaves load-more allowed.
    var pagejs: Int = 0

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single)
        getIntentData()

        if (cName == null) {
            finish()
            return
        }

        initView()
        getData()
    }

    // Maps an adapter position straight into videoList, so it depends on the adapter showing items
    // in videoList order.
    private val click = OnRecyclerViewClickListener { position: Int ->
        val intent = Intent(mActivity, VideoDetailsActivity::class.java)
        intent.putExtra("videoId", videoList!![position].vid)
        startActivity(intent)
    }

    private fun getIntentData() {
        cid = intent.getIntExtra("cid", -1)
        cName = intent.getStringExtra("cName")
        sort = intent.getIntExtra("sort", 0)
        //人气推荐
        reco = intent.getIntExtra("reco", 0)
        try {
            parMap = intent.getSerializableExtra("toMap") as MutableMap<String, String>
        } catch (e: Exception) {
            Logger.i(TAG, "parMap 参数空")
        }
    }

    private fun initView() {
        val top_title = findViewById<TextView>(R.id.top_title)
        top_title.text = cName
        val gridManager = GridLayoutManager(mActivity, 3)
        gridManager.orientation = LinearLayoutManager.VERTICAL
        single_rv!!.setLoadingListener(loadingListener)
        single_rv!!.setPullRefreshEnabled(true)
        single_rv!!.setLoadingMoreEnabled(true)
        single_rv!!.setItemViewCacheSize(200)
        single_rv!!.setHasFixedSize(true)
        single_rv!!.setNestedScrollingEnabled(false)
        // This is the list getData later clears and fills before calling notifyDataSetChanged.
        videoList = ArrayList()
        adapter = HomeModuleItemAdapter(mActivity, videoList!!, click)
        single_rv!!.layoutManager = gridManager
        QUtils.setBottomMargin(single_rv!!,20f)
        single_rv!!.adapter = adapter
        top_back.setOnClickListener(MyClick())
    }

    override fun click(v: View?, arg: Int) {
        when(v!!.id) {
            R.id.top_back -> finish()
        }
    }

    private fun getData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        // Sort values outside 1 to 6 add no key. parMap is copied afterwards, so it overrides
        // these keys; for example, sort=1 with parMap {"sort":"uptime"} sends sort=uptime.
        when (sort) {
            1 -> map["sort"] = "id"
            2 -> map["state"] = 2
            3 -> map["sort"] = "uptime"
            4 -> map["state"] = 1
            5 -> map["sort"] = "dhits"
            6 -> map["sort"] = "yhits"
        }

        if (cid != -1) {
            map["cid"] = cid
        }

        if (parMap.isNotEmpty()) {
            for (entry in parMap.entries) {
                map[entry.key] = entry.value
                Logger.i("parMap", entry.key + "----" + entry.value)
            }
        }

        // Written last, so a "page" key in parMap never replaces the current page.
        map["page"] = page

        RClient.getImpl(mActivity,true).getVodData(map,object :
            ResponseCallBack<BaseBean<VideoBean>>() {
            override fun success(resultBean: BaseBean<VideoBean>?) {
                val list = resultBean!!.list
                // An empty or missing list ends the spinners and turns off load-more; only while
                // nothing is listed does it show no_message and turn off pull-refresh.
                if(list == null || list.size == 0) {
                    single_rv!!.loadMoreComplete()
                    single_rv!!.refreshComplete()
                    if (videoList!!.isEmpty()) {
                        no_message.visibility = View.VISIBLE
                        single_rv.setPullRefreshEnabled(false)
                    }
                    single_rv.setLoadingMoreEnabled(false)
                    return
                }

                single_rv!!.loadMoreComplete()
                single_rv!!.refreshComplete()
                if (pull_state) {
                    videoList!!.clear()
                    videoList!!.addAll(list)
                    pull_state = false
                } else {
                    videoList!!.addAll(list)
                }
                adapter.notifyDataSetChanged()

                // With page=3 and pagejs=3, load-more is disabled; with pagejs=0, it stays enabled
                // whatever the page is.
                page = resultBean.page
                total = resultBean.total
                pagejs = resultBean.pageJs
                if (pagejs != 0 && page >= pagejs) {
                    single_rv!!.setLoadingMoreEnabled(false)
                } else {
                    single_rv!!.setLoadingMoreEnabled(true)
                }
            }
            override fun fail(msg: String?) {
                // Ends the spinners and puts back the page that onLoadMore advanced, so a retry
                // asks for it again.
                single_rv!!.loadMoreComplete()
                single_rv!!.refreshComplete()
                // A failed request for page 3 sets page back to 2, while page 1 or 0 is left as it
                // is.
                if (page > 1) page--
                pull_state = false
            }
        })
    }

    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Resetting pagejs to 0 makes the load-more check pass again until the next response
            // reports a page count.
            page = 1
            pagejs = 0
            pull_state = true
            getData()
        }

        override fun onLoadMore() {
            // With page=2 and pagejs=5, page becomes 3 and that page is requested; with page=5,
            // the toast is shown and load-more is turned off.
            if (pagejs == 0 || page < pagejs) {
                page++
                getData()
            } else {
                ToastUtils.showMessage(applicationContext, "没有更多内容了")
                single_rv!!.loadMoreComplete()
                single_rv!!.setLoadingMoreEnabled(false)
            }
        }
    }
}
