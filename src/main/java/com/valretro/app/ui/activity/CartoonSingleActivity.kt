/*
 * Shows a paged list of books, either for one category or for a fixed filter or ordering chosen by
 * the "sort" extra. onCreate reads the "cid", "cName" and "sort" extras and closes the screen when
 * they are unusable. Otherwise initView wires up the recycler and the adapter, and getData loads
 * the first page. getData turns sort into query fields. A response that follows a pull-refresh
 * replaces cartoonDataBean, and any other response is appended to it. loadingListener and getData
 * share page, pagejs and pull_state. Tapping a row opens CartoonContentActivity.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Book
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.CartoonSingleListAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.ToastUtils

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_single.*

/**
 * 漫画-首页二级页面
 * 点击条目可进入到详情
 */
class CartoonSingleActivity : BaseActivity() {
    // Set to an empty list in initView, so the appends in getData have a list to add to. Replaced
    // as a whole after a pull-refresh.
    private var cartoonDataBean: MutableList<Book>? = null
    private lateinit var adapter: CartoonSingleListAdapter
    var page = 0
    var pagejs = 0
    var total = 0
    private var categoryId = 0
    private var cName: String? = ""
    private var sort = 0
    // Set by onRefresh and cleared by the next successful response. It tells getData to replace
    // the list instead of appending.
    private var pull_state = false // 下拉状态
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single)
        categoryId = intent.getIntExtra("cid", -1)
        cName = intent.getStringExtra("cName")
        sort = intent.getIntExtra("sort", 0)
        // && binds tighter than ||, so the screen closes when cName is missing, or when there is
        // no cid and sort is 0. For example, sort 3 with no cid goes ahead.
        if (categoryId == -1 && sort == 0 || cName == null) {
            finish()
        } else {
            initView()
            getData()
        }
    }

    private fun getData() {
        val map: MutableMap<String, Any> = mutableMapOf()
        // Sort 0 filters by category. Sorts 1, 3, 4 and 5 pick a sort field, and sorts 2 and 6
        // filter by state. Any other value sends only the page.
        when (sort) {
            0 -> map["cid"] = categoryId
            1 -> map["sort"] = "uptime"
            2 -> map["state"] = 2
            3 -> map["sort"] = "dhits"
            4 -> map["sort"] = "id"
            5 -> map["sort"] = "score"
            6 -> map["state"] = 1
        }
        map["page"] = page
        RClient.getImpl(mActivity, false).cartoonData(map, object : ResponseCallBack<BaseBean<Book>?>() {
            override fun fail(msg: String?) {
                println("分类  获取数据失败")
                single_rv.loadMoreComplete()
                single_rv.refreshComplete()
                // A failed load-more asks for the same page next time; a refresh already set page 1.
                if (!pull_state) page--
            }

            override fun success(resultBean: BaseBean<Book>?) {
                val beans = resultBean!!.list
                // An empty or missing list shows the empty view, turns off both gestures and
                // returns early. page, pagejs and the shown rows stay as they were.
                if (beans == null || beans.size == 0) {
                    no_message.visibility = View.VISIBLE
                    single_rv.setPullRefreshEnabled(false)
                    single_rv.setLoadingMoreEnabled(false)
                    return
                }
                single_rv.loadMoreComplete()
                single_rv.refreshComplete()// 结束重载
                if (pull_state) {
                    cartoonDataBean = beans
                    pull_state = false
                } else {
                    cartoonDataBean!!.addAll(beans)
                }
                // The adapter is given the same list instance that later appends add to.
                adapter.setList(cartoonDataBean!!)
                page = resultBean.page
                total = resultBean.total
                pagejs = resultBean.pageJs
                // For example, page 2 of pageJs 2 turns load-more off. A pageJs of 0 leaves it on.
                if (pagejs != 0 && page >= pagejs) {
                    single_rv.setLoadingMoreEnabled(false)
                } else {
                    single_rv.setLoadingMoreEnabled(true)
                }
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back ->
                finish()
        }
    }

    override fun getStateView() = findViewById<View>(R.id.top_view_state)

    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            getData()
        }

        override fun onLoadMore() {
            // Uses the last server page count. The first load-more after a refresh is never
            // blocked, because onRefresh resets pagejs to 0.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(applicationContext, "没有更多内容了")
                single_rv!!.loadMoreComplete()
                single_rv!!.setLoadingMoreEnabled(false)
            } else {
                ++page
                getData()
            }
        }
    }

    private fun initView() {
        top_title.text = cName
        val linearLayoutManager = LinearLayoutManager(mActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        single_rv!!.setLoadingListener(loadingListener)
        single_rv!!.setPullRefreshEnabled(true)
        single_rv!!.setLoadingMoreEnabled(true)
        single_rv!!.itemViewCacheSize = 200
        single_rv!!.setHasFixedSize(true)

        single_rv!!.isNestedScrollingEnabled = false //禁止嵌套滑动
        single_rv!!.layoutManager = linearLayoutManager
        cartoonDataBean = ArrayList<Book>()
        // Built without a list; rows arrive only through setList in getData.
        adapter = CartoonSingleListAdapter(mActivity, null, onClick)
        single_rv.layoutManager = linearLayoutManager
        single_rv.adapter = adapter
        top_back.setOnClickListener(MyClick()) // 给返回绑定监听
    }

    private var onClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            val intent = Intent(mActivity, CartoonContentActivity::class.java)
            // The tapped row's position is passed under the "id" extra.
            intent.putExtra("id", position)
            startActivity(intent)
        }
    }
}
