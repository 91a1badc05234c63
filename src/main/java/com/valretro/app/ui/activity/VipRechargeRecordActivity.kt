/*
 * Shows a paged list of recharge records fetched from the server, with pull-to-refresh and
 * load-more. onCreate sets the layout, then initView wires the back button, list and adapter and
 * asks for the first page. initData sends the current page number. Its success callback appends
 * rows to mRecordList, redraws, and takes page and pagejs from the reply. The loading listener
 * then uses those two values to decide whether another page exists.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.ExchangeBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.ExchangeRecordAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.common_activity_reccycler.*

import java.util.ArrayList
import java.util.LinkedHashMap

class VipRechargeRecordActivity: BaseActivity() {
    var mAdapter: ExchangeRecordAdapter? = null                          // 列表适配器
    var mRecordList: MutableList<ExchangeBean> = ArrayList()
    private var itemClick = ItemClick()                              // 列表适配器点击监听
    var page = 0                                                     // 第几页
    var pagejs = 0                                                   // 共多少页
    var total = 0                                                    // 列表条数
    private var pull_state = false                                   // 是否是下拉刷新

    /**
     * 处理列表 item 点击事件
     */
    private inner class ItemClick : ExchangeRecordAdapter.OnItemClickListener{
        /**
         * Both handlers are empty, so taps and long presses on rows do nothing.
         */
        override fun onItemLongClick(v: View?, post: Int) {

        }

        override fun onItemClick(v: View?, post: Int) {

        }

    }
     /**
     * 列表下拉刷新与加载更多
     */
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        // Refresh restarts from page 1 with the page count unknown (pagejs 0) and empties the list
        // first, so the reply replaces the old rows instead of adding to them.
        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            mRecordList.clear()
            mAdapter!!.notifyDataSetChanged()
            initData()
        }

        override fun onLoadMore() {
            // pagejs of 0 means the count is not yet known, so loading goes on. For example, page
            // 3 with pagejs 3 stops here without a request, while page 2 of 3 asks for page 3.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                recyclerview!!.loadMoreComplete()
                recyclerview!!.setLoadingMoreEnabled(false)
            } else {
                page = page + 1
                initData()
            }
        }
    }
    /**
     * 初始化列表组件
     */
    private fun initRecycleView() {
        val linearLayoutManager = LinearLayoutManager( mActivity )
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // Load-more starts off; initData's success turns it on once the reply shows more pages
        // exist.
        recyclerview!!.setLoadingListener(loadingListener)
        recyclerview!!.setPullRefreshEnabled(true)
        // 上拉加载更多
        recyclerview.setLoadingMoreEnabled(false)
        recyclerview!!.setItemViewCacheSize(200)
        recyclerview!!.setHasFixedSize(true)
        recyclerview.setNestedScrollingEnabled(false)
        recyclerview!!.setLayoutManager(linearLayoutManager)
    }

    private fun initView(){
        top_back.setOnClickListener(MyClick())
        top_title.setText("充值记录")
        top_menu_view.setVisibility(View.VISIBLE)
        initRecycleView()
        // The adapter is given mRecordList, which initData and onRefresh change before calling
        // notifyDataSetChanged. The first request below runs with page still 0.
        mAdapter = ExchangeRecordAdapter(mActivity, mRecordList, 0, itemClick)
        recyclerview!!.setAdapter(mAdapter)
        initData()
    }

    override fun click(v: View?, arg: Int) {
        // Only the back button is handled, and it closes the screen; v must not be null.
        when(v!!.id){
            com.valretro.app.R.id.top_back->{
                finish()
            }
        }
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    /**
     * The request carries only the page number.
     */
    fun initData(){
        var map = LinkedHashMap<String, Any>()
        map["page"] = page
        RClient.getImpl(mActivity).getPayLists(map,object: ResponseCallBack<BaseBean<ExchangeBean>>(){
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity,msg.toString())
                // Both indicators end as on success; a failed load-more (page 2 on) gives back the
                // page onLoadMore advanced, so the next one asks for it again.
                if (page > 1) page = page - 1
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
            }

            override fun success(resultBean: BaseBean<ExchangeBean>?) {
                // An empty page disables load-more; it hides the list behind the empty-state view
                // only when no rows are held.
                if(resultBean!!.list!!.size>0){
                    mRecordList.addAll(resultBean.list!!)
                    // Every held row, including rows from earlier pages, gets cid 3 before the
                    // redraw.
                    for (i in mRecordList.indices) {
                        mRecordList[i].setCid(3)
                    }

                    mAdapter!!.notifyDataSetChanged()
                    no_message.setVisibility(View.GONE)
                    recyclerview.setVisibility(View.VISIBLE)
                }else{
                    recyclerview!!.setLoadingMoreEnabled(false)
                    if (mRecordList.isEmpty()) {
                        no_message.setVisibility(View.VISIBLE)
                        recyclerview.setVisibility(View.GONE)
                    }
                }
                // The server's page and page count replace the local ones, so the next load-more
                // asks for the reported page plus 1.
                page = resultBean.page
                pagejs = resultBean.pageJs
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
                // This runs after the empty-page branch, so it sets the final state: page 2 of 5
                // turns load-more on, page 5 of 5 turns it off, and pageJs 0 turns it on even
                // after an empty page.
                if (resultBean.pageJs != 0 && page >= resultBean.pageJs) {
                    recyclerview!!.setLoadingMoreEnabled(false)
                } else {
                    recyclerview!!.setLoadingMoreEnabled(true)
                }
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because the synthetic view properties look their
        // views up in it.
        setContentView(R.layout.common_activity_reccycler)
        initView()
    }
}
