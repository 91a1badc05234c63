/*
 * Shows the user's submitted feedback as a paged list with pull-to-refresh and load-more. onCreate
 * builds the adapter over a shared mData list, sets up single_rv and requests the first page. Each
 * request sends page and size 10; on success the rows are either appended to mData or, after a
 * refresh, replace it, and page, total and pagejs are taken from the server. Those page counters
 * then decide whether load-more stays enabled. Tapping an answered item opens FeedbackResult, and
 * a successful return from FeedbackEditActivity clears the list and reloads it.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.FeedbackBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.OpinionFeedbackAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.activity_single.*

import java.util.ArrayList

class OpinionFeedbackActivity : BaseActivity() {


    /**
     * True between onRefresh and the next non-empty success or failure, so that response replaces
     * mData instead of being appended to it.
     */
    var pull_state = false
    /**
     * Page number sent with each request; a successful response overwrites it with the server's
     * page.
     */
    var page = 1
    // Total number of pages reported by the server; 0 while unknown
    var pagejs = 0
    var total = 0

    private var mData: MutableList<FeedbackBean>? = null
    private lateinit var mAdapter: OpinionFeedbackAdapter

    /**
     * Only items whose reply_time is positive open FeedbackResult, with the id passed as a string
     * under "fid"; other taps do nothing.
     */
    private var itemClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            if (mData!![position].reply_time > 0) {
                var intent = Intent(getMActivity(), FeedbackResult::class.java)
                intent.putExtra("fid", mData!![position].id.toString())
                startActivityForResult(intent, 100)
            }
        }
    }

    private fun initData() {
        val maps: MutableMap<String, Any> = mutableMapOf()
        maps["page"] = page
        maps["size"] = 10
        RClient.getImpl(getMActivity(), false)
            .selectFeedback(maps, object : ResponseCallBack<BaseBean<FeedbackBean>>() {
                // A failed request shows the empty placeholder and keeps mData; a failed load-more
                // puts its page back, and both indicators are closed.
                override fun fail(msg: String?) {
                    if (!pull_state && page > 1) page -= 1
                    pull_state = false
                    single_rv.loadMoreComplete()
                    single_rv.refreshComplete()
                    no_message.visibility = View.VISIBLE
                }

                override fun success(resultBean: BaseBean<FeedbackBean>?) {
                    if (resultBean!!.list != null && resultBean.list!!.size != 0) {
                        no_message.visibility = View.GONE
                        // On refresh mData becomes the server's list object, so setList is needed
                        // to point the adapter at it.
                        if (pull_state) mData = resultBean.list
                        else mData!!.addAll(resultBean.list!!)
                        pull_state = false
                        mAdapter.setList(mData)
                        mAdapter.notifyDataSetChanged()
                        page = resultBean.page
                        total = resultBean.total
                        pagejs = resultBean.pageJs

                        single_rv.loadMoreComplete()
                        single_rv.refreshComplete()

                        // Example: pagejs 3 and page 3 disables load-more, while pagejs 0
                        // (unknown) keeps it enabled.
                        if (pagejs != 0 && page >= pagejs) {
                            single_rv.setLoadingMoreEnabled(false)
                        } else {
                            single_rv.setLoadingMoreEnabled(true)
                        }
                    } else {
                        no_message.visibility = View.VISIBLE
                        single_rv.setLoadingMoreEnabled(false)
                    }
                }
            })
    }

    private fun initRecycleView() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        single_rv.setLoadingListener(loadingListener)
        single_rv.setPullRefreshEnabled(true)
        single_rv.setLoadingMoreEnabled(true)
        single_rv.itemViewCacheSize = 200
        single_rv.setHasFixedSize(true)
        single_rv.isNestedScrollingEnabled = false
        single_rv.layoutManager = linearLayoutManager
    }

    private fun initView() {
        // mData must exist before initData runs, since a non-refresh success appends to it through
        // !!.
        mData = ArrayList()
        mAdapter = OpinionFeedbackAdapter(getMActivity(), mData, itemClick)
        single_rv.adapter = mAdapter
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            // onActivityResult checks only the result code, so request code 100 is not
            // distinguished.
            R.id.top_right2 -> startActivityForResult(Intent(getMActivity(), FeedbackEditActivity::class.java), 100)
        }
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clearing mData while pull_state is false makes the reload append into an empty list,
        // starting again at page 1.
        if (resultCode == Activity.RESULT_OK) {
            mData!!.clear()
            mAdapter.notifyDataSetChanged()
            page = 1
            initData()
            ToastUtils.showMessage(getMActivity(),"提交反馈成功！")
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single)
        top_title.text = "我的反馈"
        top_right2.visibility = View.VISIBLE
        top_right2.setPadding(
            QUtils.dip2px(this, 8f),
            QUtils.dip2px(this, 8f),
            QUtils.dip2px(this, 16f),
            QUtils.dip2px(this, 8f)
        )
        layout_right1.visibility = View.GONE
        top_back.setOnClickListener(MyClick())
        top_right2.setOnClickListener(MyClick())

        // Order matters: mAdapter and mData are created before single_rv is configured and before
        // the first request can use them.
        initView()
        initRecycleView()
        initData()
    }

    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Resetting pagejs to 0 marks the page count as unknown, which keeps load-more allowed
            // until the server reports it again.
            page = 1
            pagejs = 0
            pull_state = true
            initData()
        }

        override fun onLoadMore() {
            // The same limit as in success: stop at the last reported page, otherwise request the
            // next one and append it.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(applicationContext, "没有更多内容了")
                single_rv.loadMoreComplete()
                single_rv.setLoadingMoreEnabled(false)
            } else {
                page += 1
                initData()
            }
        }
    }
}
