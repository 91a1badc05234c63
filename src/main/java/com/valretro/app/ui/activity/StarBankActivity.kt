/*
 * Shows a paged list of star entries from RClient.getStarIndex in an SCRecyclerView, and opens a
 * detail or category screen when an item is tapped. Each request sends the current page, and the
 * response supplies the page it answered and the total page count, which the load-more listener
 * checks before asking for page + 1. The adapter reads the shared mListData directly, so every
 * success only appends to that list and notifies the adapter.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.StarListBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.StarBankAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

//明星库
class StarBankActivity : BaseActivity() {
    /**
     * Created in initView around mListData itself, so appending to the list and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    var mAdapter: StarBankAdapter? = null
    private var pull_state = false//状态(true:下拉刷新，false:上拉加载)
    var mListData: MutableList<StarListBean> = ArrayList()
    /**
     * Page number sent with the next request; it starts at 0 for the first load and is then
     * overwritten by the page the server reports.
     */
    var page = 0
    /**
     * Total page count from the last response; 0 means not known yet, which keeps loading more
     * allowed.
     */
    var pagejs = 0
    var total = 0

    private val itemClick: OnRecyclerViewIndexClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            var intent: Intent
            // Index 1 sends the second argument straight on as the star id; any other index treats
            // it as a row in mListData and passes that row's id and name.
            if (index == 1) {
                intent = Intent(mActivity, StarDetailsActivity::class.java)
                intent.putExtra("sid", position)
            } else {
                val bean = mListData[position]
                intent = Intent(mActivity, StarTypeListActivity::class.java)
                intent.putExtra("cid", bean.id)
                intent.putExtra("title", bean.name)
            }
            startActivity(intent)
        }
    }

    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Counters go back to page 1 and the list is emptied before the request, so the
            // response replaces the old rows rather than adding to them.
            page = 1
            pagejs = 0
            pull_state = true
            mListData.clear()
            initData()
        }

        override fun onLoadMore() {
            // With pagejs 3 and page 3 nothing is requested and load-more is switched off; with
            // pagejs 0 the next page is always asked for.
            if (pagejs != 0 && page >= pagejs) {
                val recyclerview = findViewById<SCRecyclerView>(R.id.recyclerview)
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                recyclerview.loadMoreComplete()
                recyclerview.setLoadingMoreEnabled(false)
            } else {
                page++
                initData()
            }
        }
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.getId() == R.id.top_back) {
            finish()
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_reccycler)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_title).setText("明星库")
        findViewById<View>(R.id.top_menu_view).visibility = View.VISIBLE
        initRecycleView()
        mAdapter = StarBankAdapter(mActivity, mListData, 1, itemClick)
        findViewById<SCRecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
        initData()
    }

    private fun initRecycleView() {
        val linearLayoutManager: LinearLayoutManager =
            LinearLayoutManager(mActivity) // 设置 recyclerview 布局方式为竖直布局
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        val recyclerview = findViewById<SCRecyclerView>(R.id.recyclerview)
        recyclerview.setLoadingListener(loadingListener)
        // Both gestures stay off until the first response decides whether more pages exist.
        recyclerview.setPullRefreshEnabled(false)
        recyclerview.setLoadingMoreEnabled(false)
        recyclerview.setItemViewCacheSize(200)
        recyclerview.setHasFixedSize(true)
        recyclerview.setNestedScrollingEnabled(false)
        recyclerview.setLayoutManager(linearLayoutManager)
        recyclerview.addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    mActivity,
                    5f
                ), true
            )
        )
    }

    /**
     * Results arrive asynchronously, and success appends to mListData, so callers clear the list
     * first when they want a fresh set.
     */
    fun initData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["page"] = page
        RClient.getImpl(mActivity).getStarIndex(map, object : ResponseCallBack<BaseBean<StarListBean>>() {
            override fun success(resultBean: BaseBean<StarListBean>?) {
                val recyclerview = findViewById<SCRecyclerView>(R.id.recyclerview)
                val no_message = findViewById<ConstraintLayout>(R.id.no_message)
                // An empty list hides the recycler, shows the no-message view and turns off both
                // gestures.
                if (resultBean!!.list!!.size > 0) {
                    mListData.addAll(resultBean.list!!)
                    mAdapter!!.notifyDataSetChanged()
                    no_message.visibility = View.GONE
                    recyclerview.visibility = View.VISIBLE
                } else {
                    recyclerview.setLoadingMoreEnabled(false)
                    recyclerview.setPullRefreshEnabled(false)
                    no_message.visibility = View.VISIBLE
                    recyclerview.visibility = View.GONE
                }
                // The server's page and page count replace the local ones, so a later load-more
                // continues from what the server reported.
                page = resultBean.page
                pagejs = resultBean.pageJs
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
                // Same rule as onLoadMore: page 2 of 2 disables loading more, while page 1 of 2,
                // or an unknown count of 0, enables it.
                if (resultBean.pageJs != 0 && page >= resultBean.pageJs) {
                    recyclerview.setLoadingMoreEnabled(false)
                } else {
                    recyclerview.setLoadingMoreEnabled(true)
                }
            }

            // Failure only shows the message text.
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }

        })
    }
}
