/*
 * Shows a paged list of topics fetched through RClient.getTopicIndex, with pull-to-refresh and
 * load-more driven by SCRecyclerView's listener. onCreate builds the views and then asks for the
 * first page. onRefresh resets paging and clears the list, while onLoadMore advances page before
 * calling initData. Each successful response is appended to mDataList, which the adapter reads
 * directly, and its page and pageJs are copied back into page and pagejs, which decide whether
 * more can load. Tapping a topic opens SpecialDetailsActivity with its vid.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.HomeSpecialAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.fragment_menu_special.*

class SpecialActivity : BaseActivity() {

    var mAdapter: HomeSpecialAdapter? = null
    // Starts at 0, so the first request from onCreate sends page 0; after each success it holds
    // the page the server reported.
    var page: Int = 0
    // Zero means no bound is known yet, so onLoadMore keeps requesting until a response sets it.
    var pagejs: Int = 0
    private var pull_state = false
    var total: Int = 0
    var mDataList: MutableList<VideoBean> = ArrayList()
    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onLoadMore() {
            // With page 3 and pagejs 3 loading stops here; with pagejs 0 it always requests the
            // next page.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity!!, "没有更多内容了")
                recyclerview.loadMoreComplete()
                recyclerview.setLoadingMoreEnabled(false)
            } else {
                // Advanced before the request; fail moves it back when it is above 1.
                page++
                initData()
            }
        }

        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            // Clearing before the request makes the refreshed results replace the old rows instead
            // of being appended to them.
            mDataList.clear()
            mAdapter!!.notifyDataSetChanged()
            initData()
        }
    }
    private val itemClick = object : OnRecyclerViewClickListener {

        override fun click(position: Int) {
            val intent = Intent(mActivity, SpecialDetailsActivity::class.java)
            // The adapter position is used as an index into mDataList, so rows must stay in list
            // order.
            intent.putExtra("vid", mDataList[position].vid)
            startActivity(intent)

        }
    }

    private fun initRecycleView() {
        val manager = LinearLayoutManager(mActivity)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.setLoadingListener(loadingListener)
        recyclerview.setPullRefreshEnabled(true)
        // Load-more stays off until the first successful response turns it on.
        recyclerview.setLoadingMoreEnabled(false)
        recyclerview.setItemViewCacheSize(200)
        recyclerview.setHasFixedSize(true)
        recyclerview.setNestedScrollingEnabled(false)
        recyclerview.layoutManager = manager
        recyclerview.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity!!,15f),true))
    }

    override fun click(v: View?, arg: Int) {
        // The empty-state view resends the request for the current page.
        if (v!!.id == R.id.no_message){
            initData()
        }
    }

    override fun getStateView(): View? {
       return top_view_state
    }

    fun initData() {
        val params = LinkedHashMap<String, Any?>()
        params["page"] = page
        RClient.getImpl(mActivity!!).getTopicIndex(params, object : ResponseCallBack<BaseBean<VideoBean>>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
                Logger.i("请求报错：", msg.toString())
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
                no_message.visibility=View.VISIBLE
                // Puts back the page that onLoadMore advanced, so a retry asks for it again.
                if (page > 1) page--
            }

            override fun success(resultBean: BaseBean<VideoBean>?) {

                if (resultBean!!.list!!.size > 0) {
                    // Results are appended, so each page adds to the rows already loaded.
                    mDataList.addAll(resultBean.list!!)
                    mAdapter!!.notifyDataSetChanged()
                    no_message.visibility=View.GONE
                    recyclerview.visibility = View.VISIBLE
                }else if (mDataList.isEmpty()){
                    // An empty result with nothing listed turns off pull-to-refresh as well,
                    // leaving the empty-state tap as the only way to request again. An empty later
                    // page keeps the loaded topics.
                    recyclerview.setLoadingMoreEnabled(false)
                    recyclerview.setPullRefreshEnabled(false)
                    no_message.visibility=View.VISIBLE
                    recyclerview.visibility = View.GONE
                }
                // The server's values replace the local ones, so a response can move page away
                // from what was requested.
                page = resultBean.page
                pagejs = resultBean.pageJs

                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
                // For example, page 2 with pageJs 5 enables load-more, and page 5 with pageJs 5
                // disables it.
                if (resultBean.pageJs != 0 && page >= resultBean.pageJs) {
                    recyclerview.setLoadingMoreEnabled(false)
                } else {
                    recyclerview.setLoadingMoreEnabled(true);
                }
            }
        })
    }

    fun initView() {

        top_title.text = "专题合集"
        initRecycleView()
        no_message.setOnClickListener(MyClick())
        // The adapter is given mDataList itself, so adding rows and calling notifyDataSetChanged
        // updates the screen.
        mAdapter = HomeSpecialAdapter(mActivity!!,mDataList,itemClick)
        recyclerview.adapter = mAdapter
    }

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_menu_special)
        initView()
        // Runs after initView, because the callback uses mAdapter and the views set up there.
        initData()
    }

}
