/*
 * Shows a three-column grid of star entries for the category id passed in the intent, loaded from
 * the server one page at a time. initView reads the extras, sets up the list and adapter, then
 * calls initData for the first request. Pull-to-refresh resets paging and clears the list, while
 * load-more advances page before fetching again. Each successful response appends its items, then
 * sets page and pagejs, which decide whether load-more stays on.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.StarBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.StarTypeListAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.common_activity_reccycler.*

class StarTypeListActivity : BaseActivity() {

    // Read from the "cid" extra, defaulting to 0, and sent with every request.
    private var cid: Int = 0
    var page: Int = 0
    var total: Int = 0
    // Page count from the last response; 0 means not known yet, so the load-more check never
    // blocks a request while it is 0.
    var pagejs: Int = 0
    var mListData: MutableList<StarBean> = ArrayList()
    private var pull_state: Boolean = false
    var mAdapter: StarTypeListAdapter? = null
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
        }
    }

    override fun getStateView(): View? = findViewById<View>(R.id.top_view_state)

    private val itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            val intent = Intent(mActivity, StarDetailsActivity::class.java)
            // The position is used as an index into mListData, so this relies on the adapter
            // showing items in the same order as mListData.
            intent.putExtra("sid", mListData[position].id)
            startActivity(intent)
        }
    }

    /**
     * 上拉刷新监听
     */
    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onLoadMore() {
            // Example: page 4 with pagejs 4 shows the toast and turns load-more off without a
            // request, while pagejs 0 always fetches.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                recyclerview.loadMoreComplete()
                recyclerview.setLoadingMoreEnabled(false)
            } else {
                // The page is advanced before the request, and fail() steps it back.
                ++page
                initData()
            }
        }

        override fun onRefresh() {
            // Clearing the list before fetching page 1 keeps the append in success() from
            // duplicating the old items.
            page = 1
            pagejs = 0
            pull_state = true
            mListData.clear()
            mAdapter!!.notifyDataSetChanged()
            initData()
        }
    }

    private fun initRecycleView() {
        //设置recyclerview
        val layoutManager = GridLayoutManager(mActivity, 3)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.setLoadingListener(loadingListener)
        recyclerview.setPullRefreshEnabled(true)
        // Load-more starts off, and success() turns it on only while more pages remain.
        recyclerview.setLoadingMoreEnabled(false)
        recyclerview.setItemViewCacheSize(200)
        recyclerview.setHasFixedSize(true)
        recyclerview.setNestedScrollingEnabled(false)
        recyclerview.setLayoutManager(layoutManager)
    }

    private fun initView() {
        cid = intent.getIntExtra("cid", 0)
        val title = intent.getStringExtra("title")
        top_back!!.setOnClickListener(MyClick())
        top_title.text = title
        top_menu_view.visibility = View.VISIBLE
        initRecycleView()
        mAdapter = StarTypeListAdapter(mActivity,mListData,itemClick)
        recyclerview.setAdapter(mAdapter)
        initData()
    }

    // Requests the current page for cid and appends whatever comes back to mListData.
    fun initData(){
        val map = mutableMapOf<String,Any>()
        map.put("page",page)
        map.put("cid",cid)
        RClient.getImpl(mActivity).getStarData(map,object : ResponseCallBack<BaseBean<StarBean>>(){
            override fun success(resultBean: BaseBean<StarBean>?) {
                // resultBean and its list are asserted non-null, so a null response or list throws
                // here.
                if (resultBean!!.list!!.size > 0){
                    mListData.addAll(resultBean.list!!)
                    mAdapter!!.notifyDataSetChanged()
                    no_message.visibility = View.GONE
                    recyclerview.visibility = View.VISIBLE
                }else if (mListData.isEmpty()){
                    // An empty page with nothing listed turns off both pull-to-refresh and
                    // load-more and shows the empty view, so the list stays empty until the
                    // activity is opened again. An empty later page keeps the loaded items.
                    recyclerview.setLoadingMoreEnabled(false)
                    recyclerview.setPullRefreshEnabled(false)
                    no_message.visibility = View.VISIBLE
                    recyclerview.visibility = View.GONE
                }

                // The server's page and page count replace the local values, whatever onLoadMore
                // or onRefresh set.
                page = resultBean.page
                pagejs = resultBean.pageJs

                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()

                // Example: page 2 with pageJs 5 leaves load-more on, and page 5 with pageJs 5
                // turns it off.
                if (resultBean.pageJs != 0 && page >= resultBean.pageJs) {
                    recyclerview.setLoadingMoreEnabled(false)
                } else {
                    recyclerview.setLoadingMoreEnabled(true)
                }
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity,msg.toString())
                // Ends the spinners and puts back the page that onLoadMore advanced.
                if (page > 1) page--
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
            }
        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_reccycler)
        initView()

    }
}
