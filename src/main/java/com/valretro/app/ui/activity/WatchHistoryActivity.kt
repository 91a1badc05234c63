/*
 * Shows the user's watch history as a paged list fetched through RClient.getWatchIndex, with
 * pull-to-refresh, load-more and an edit mode for deleting selected entries. mVideoList is the one
 * store of rows: initData appends each page to it and hands it to MineHistoryAdapter, while
 * refresh and deletion clear it and reset page and pagejs before reloading. page and pagejs are
 * overwritten by every successful response and decide whether load-more stays enabled. editMode is
 * flipped through showOrHideBottom, and the adapter's row mode and the item-click listener both
 * follow it to choose between selecting a row and opening VideoDetailsActivity.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.MineHistoryAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import kotlinx.android.synthetic.main.common_activity_reccycler.*

// 观看历史
class WatchHistoryActivity : BaseActivity() {
    // True makes a row click select the row instead of opening it; showOrHideBottom flips it, and
    // deleteVideoData's fail path also sets it directly before flipping.
    private var editMode = false

    var mAdapter: MineHistoryAdapter? = null

    // Page sent with the next request; it starts at 0, so the first request sends page 0, and each
    // successful response then overwrites it with the page the server reports.
    var page: Int = 0

    // Page count from the last response; 0 means unknown, and every end-of-list check treats 0 as
    // more pages being available.
    var pagejs: Int = 0

    var total: Int = 0

    // 当前是否为下拉刷新状态
    private var pull_state = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_reccycler)
        initView()
    }

    // Load-more starts disabled; initData turns it on after the first response if pages remain.
    private fun initRecycleView() {
        val manager = LinearLayoutManager(mActivity)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.setLoadingListener(loadingListener)
        recyclerview.setPullRefreshEnabled(true)
        recyclerview.setLoadingMoreEnabled(false)
        recyclerview.setItemViewCacheSize(200)
        recyclerview.setHasFixedSize(true)
        recyclerview.isNestedScrollingEnabled = false
        recyclerview.setLayoutManager(manager)
        recyclerview.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 15f), true))
    }

    // Load-more compares page with pagejs: with page 3 and pagejs 3 it stops and disables itself,
    // while with pagejs 0 it always asks for page + 1.
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onLoadMore() {
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                recyclerview.loadMoreComplete()
                recyclerview.setLoadingMoreEnabled(false)
            } else {
                page += 1
                initData()
            }
        }

        override fun onRefresh() {
            // Refresh restarts from page 1 with an unknown page count and drops the held rows
            // first, so the reloaded pages are not appended after the old ones.
            page = 1
            pagejs = 0
            pull_state = true
            mVideoList.clear()
            mAdapter!!.notifyDataSetChanged()
            initData()
        }
    }

    // Runs once from onCreate; the adapter is created before initData because the request callback
    // dereferences mAdapter.
    private fun initView() {
        top_back.setOnClickListener(MyClick())
        top_title.text = "观看历史"
        top_menu_view.visibility = View.VISIBLE
        top_right1_text.text = "编辑"
        top_right1_text.visibility = View.VISIBLE
        top_right1_text.setOnClickListener(MyClick())
        tv_all.setOnClickListener(MyClick())
        tv_delete.setOnClickListener(MyClick())

        initRecycleView()
        // The adapter gets the same mVideoList instance, so appending to or clearing it followed
        // by notifyDataSetChanged changes the rows shown.
        mAdapter = MineHistoryAdapter(mActivity, mVideoList, itemClick, 1)
        recyclerview.adapter = mAdapter
        initData()
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    // 监听
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.top_right1_text -> {
                // Edit mode can only be entered while rows are held.
                if (mVideoList.size > 0) {
                    showOrHideBottom()
                }
            }
            R.id.tv_all -> mAdapter!!.chooseAll()
            R.id.tv_delete -> deleteVideoData()
        }
    }

    private fun showOrHideBottom() {
        editMode = !editMode
        if (editMode) {
            edit_layout_layout.visibility = View.VISIBLE
            top_right1_text.text = "取消"
        } else {
            edit_layout_layout.visibility = View.GONE
            top_right1_text.text = "编辑"
        }
        mAdapter!!.setMode(editMode)
    }

    // 观看历史
    fun initData() {
        var params: MutableMap<String, Any> = mutableMapOf()
        params.put("page", page)
        RClient.getImpl(mActivity).getWatchIndex(params, object : ResponseCallBack<BaseBean<VideoBean>>() {
            override fun success(resultBean: BaseBean<VideoBean>?) {
                resultBean!!.let {
                    // 视频列表

                    if (it.getList()!!.size > 0) {
                        mVideoList.addAll(it.getList()!!)
                        mAdapter!!.setListData(mVideoList)
                        mAdapter!!.notifyDataSetChanged()
                        no_message.visibility = View.GONE
                        recyclerview.visibility = View.VISIBLE
                    } else {
                        // An empty response disables load more; only when no rows are held does it
                        // hide the list, show no_message and disable pull refresh.
                        recyclerview.setLoadingMoreEnabled(false)
                        if (mVideoList.isEmpty()) {
                            recyclerview.setPullRefreshEnabled(false)
                            no_message.visibility = View.VISIBLE
                            recyclerview.visibility = View.GONE
                        }
                    }

                    // Paging state follows what the server reports, not the value that was
                    // requested.
                    page = it.getPage()
                    pagejs = it.getPageJs()

                    recyclerview.loadMoreComplete()
                    recyclerview.refreshComplete()

                    // This runs after the empty-list branch and can turn load-more back on: an
                    // empty response with pageJs 0 leaves it enabled, while page 3 with pageJs 3
                    // disables it.
                    if (it.getPageJs() != 0 && page >= it.getPageJs()) {
                        recyclerview.setLoadingMoreEnabled(false)
                    } else {
                        recyclerview.setLoadingMoreEnabled(true)
                    }
                }
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
                // Both indicators end as on success; a failed load-more (page 2 on) gives back the
                // page onLoadMore advanced.
                if (page > 1) page -= 1
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
            }
        })
    }

    // 删除所有选中视频
    private fun deleteVideoData() {
        // 获取选中的视频
        var list: MutableList<VideoBean> = mAdapter!!.getDeleteList()
        // With nothing selected no delete request is sent.
        if (list.size == 0) {
            return
        }
        var sb = StringBuffer("")

        list.apply {
            for (i in this.indices) {
                sb.append(get(i).getVid()).append(",")
            }
        }
        // Drops the trailing comma, so selected vids 5 and 8 go from "5,8," to "5,8".
        sb.delete(sb.length - 1, sb.length)

        val map: MutableMap<String, Any> = mutableMapOf("vid" to sb.toString())

        RClient.getImpl(mActivity!!).getWatchDel(map, object : ResponseCallBack<VideoBean>() {
            override fun success(resultBean: VideoBean?) {
                Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show()
                // editMode is true while deleting, so this toggle leaves edit mode and hides the
                // edit bar before the list is reset to page 1 and reloaded.
                showOrHideBottom()
                mVideoList.clear()
                mAdapter!!.notifyDataSetChanged()
                page = 1
                pagejs = 0
                initData() // 重新加载
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
                // Forcing false first makes the following toggle land on true, so after a failed
                // delete the edit bar stays shown with "取消" and the screen remains in edit mode.
                editMode = false
                showOrHideBottom()
            }
        })
    }

    // The initializer runs when the instance is built, before onCreate, so initView can already
    // pass this list to the adapter.
    var mVideoList: MutableList<VideoBean> = mutableListOf()

    // position indexes mVideoList directly, which lines up with the adapter's rows because both
    // hold the same list.
    private var itemClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            if (editMode) {
                mAdapter!!.choose(position) // 选中
            } else {
                val intent = Intent(mActivity, VideoDetailsActivity::class.java)
                intent.putExtra("videoId", mVideoList[position].getVid()) // 视频id
                startActivity(intent)
            }
        }
    }
}
