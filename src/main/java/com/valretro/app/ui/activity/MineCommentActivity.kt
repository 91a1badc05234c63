/*
 * Lists the comments returned by getCommentMy page by page in a refreshable SCRecyclerView, and
 * lets each row open its video, post or short video or delete the comment. initView sets up the
 * list and adapter before the first initData call. Refresh and load-more both end in initData,
 * which appends rows to mCommentList and takes page and pagejs from the response. Those two fields
 * decide whether load-more stays on. Delete asks for confirmation, sends the row's cid to
 * getCommentDel, and on success tells the adapter to drop the row.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.MineCommentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.ToastUtils

class MineCommentActivity : BaseActivity() {
    /**
     * Created in initView; the handlers below use it with !!, so they must not run before
     * initView.
     */
    var mAdapter: MineCommentAdapter? = null;
    /**
     * Page to request next; it starts at 0, so the first initData sends page 0. Refresh resets it
     * to 1, load-more adds 1, and a successful response overwrites it with the server's page.
     */
    var page = 0
    /**
     * Page count from the last response, where 0 counts as unknown and keeps load-more allowed.
     * With pagejs 3, load-more works while page is 1 or 2.
     */
    var pagejs = 0
    private var pull_state = false
    var total=0;

    /**
     * Handed to the adapter in initView; new rows are appended here and shown through
     * notifyDataSetChanged.
     */
    var mCommentList: MutableList<CommentBean> = ArrayList()
    private var itemClick = ItemClick()
    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Refresh restarts at page 1 and empties the list first, so the reload replaces the
            // rows instead of adding to them.
            page = 1
            pagejs=0
            pull_state = true
            mCommentList.clear()
            mAdapter!!.notifyDataSetChanged()
            initData()
        }

        override fun onLoadMore() {
            // Example: page 2 with pagejs 3 asks for page 3, while page 3 with pagejs 3 shows the
            // "no more" toast and switches load-more off.
            if (pagejs == 0 || page < pagejs) {
                page += 1
                initData()
            } else {
                ToastUtils.showMessage(mActivity, "没有更多内容了");
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
            }
        }
    }

    /**
     * index is a position in mCommentList, and a cid of 0 sends nothing. On success the adapter
     * removes the row at the same index, so that index must still point at the comment when the
     * response arrives.
     */
    internal fun delCommentById(index: Int) {
        val id = mCommentList[index].cid
        if (id == 0) {
            return;
        }
        val params = mutableMapOf<String, Any>()
        params["id"] = id
        RClient.getImpl(mActivity).getCommentDel(params, object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }

            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "删除评论成功!")
                mAdapter!!.delOneComment(index)
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, since initView and every handler look their
        // views up with findViewById.
        setContentView(R.layout.common_activity_reccycler)
        initView()
    }

    private fun initRecycleView() {
        val mLayoutManager = LinearLayoutManager(mActivity)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        // Load-more starts off; initData's success handler switches it on only when more pages
        // remain.
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
        findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = mLayoutManager
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_title).text = "我的评论"
        findViewById<View>(R.id.top_menu_view).visibility = View.VISIBLE
        initRecycleView()
        // Built after the RecyclerView is set up and before initData, so the first response
        // already has an adapter to notify.
        mAdapter = MineCommentAdapter(mActivity, mCommentList, itemClick)
        findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
        initData()
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> finish()
        }
    }

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    /*====================================接口处理===========================*/

    fun initData() {
        val params = mutableMapOf<String, Any>()
        // page goes out as it stands, so a load-more request carries the number onLoadMore just
        // raised.
        params["page"] = page
        RClient.getImpl(mActivity).getCommentMy(params, object : ResponseCallBack<BaseBean<CommentBean>>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
                // A failed load-more (page 2 or later) puts the page back, so the next one asks for
                // the same page again; both spinners stop, as the request may have been either.
                if (page > 1) page -= 1
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }

            override fun success(resultBean: BaseBean<CommentBean>?) {
                // An empty response turns off load-more. When no comment is listed at all it also
                // turns off pull-to-refresh and swaps the list for the empty view, until a later
                // load brings rows again.
                if (resultBean!!.list!!.size > 0) {
                    mCommentList.addAll(resultBean.list!!)
                    mAdapter!!.notifyDataSetChanged()
                    findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE;
                    findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                    findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
                } else {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
                    if (mCommentList.isEmpty()) {
                        findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(false)
                        findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE;
                        findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.GONE
                    }
                }
                // The server's page and page count replace the local ones, so the next load-more
                // asks for the page after this one.
                page = resultBean.page
                pagejs = resultBean.pageJs
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
                // Same rule as onLoadMore: a pageJs of 0, or page below pageJs, keeps load-more
                // on.
                if (resultBean.pageJs == 0 || resultBean.page < resultBean.pageJs) {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
                } else {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
                }

            }

        })
    }

    /**
     * Taps from the comment rows ([index] 1 = the row, 2 = its delete button; [position] = the row): a row
     * opens what was commented (video, post or short video); delete asks first, then deletes the comment.
     */
    inner class ItemClick : com.valretro.app.inf.OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            // A position past the end of the list is ignored.
            val comment = mCommentList.getOrNull(position) ?: return
            if (index == 2) {
                android.app.AlertDialog.Builder(mActivity).setMessage("确认删除这条评论？")
                    .setPositiveButton("删除") { _, _ -> delCommentById(position) }
                    .setNegativeButton("取消", null).show()
                return
            }
            // Only the first positive id among vid, bid and did is used. vid goes as a number
            // extra, while bid and did go as strings. When none is positive, nothing opens.
            val intent = when {
                comment.vid > 0 -> android.content.Intent(mActivity, VideoDetailsActivity::class.java).putExtra("videoId", comment.vid)
                comment.bid > 0 -> android.content.Intent(mActivity, PostsDetailActivity::class.java).putExtra("id", comment.bid.toString())
                comment.did > 0 -> android.content.Intent(mActivity, SortVideoDetailActivity::class.java).putExtra("id", comment.did.toString())
                else -> return
            }
            startActivity(intent)
        }
    }
}
