/*
 * Shows the paginated comment list for one video, whose id comes from the "videoId" intent extra.
 * onCreate builds the list and requests the first page. Pull-to-refresh and load-more both go
 * through initData, which appends server results to mCommentList and stores the page and page
 * count the server returns. Item taps lead to the detail screen, a like toggle, or a delete/report
 * menu. Results from the detail and text-input screens either reload the list from page 1 or put
 * returned text on screen.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.CommonRequest
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.CommentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.activity_video_comment.*

class VideoCommentActivity : BaseActivity() {
    // The same list instance is handed to CommentAdapter, so it is changed in place with
    // clear/addAll and then the adapter is notified, never reassigned.
    private var mCommentList = mutableListOf<CommentBean>()
    private lateinit var mCommentAdapter: CommentAdapter
    var videoId = 0
    var total = 0
    // Page count reported by the server. 0 means it is not known yet, and load-more treats that as
    // more pages being available.
    var pagejs = 0
    private var pull_state = false

    /**
     * 详情、点赞、更多操作
     */
    private val itemClick: OnRecyclerViewIndexClick = object : OnRecyclerViewIndexClick {
        // Index 1 opens details, 2 toggles the like and 3 opens the more-operations menu. The tap
        // is dropped whenever QUtils.isFastClick() returns false.
        override fun click(index: Int, position: Int) {
            if (!QUtils.isFastClick()) return
            when (index) {
                1 -> {
                    goToCommentDetails(position)
                }
                2 -> {
                    commentLikeById(position)
                }
                3 -> {
                    commentMoreOperation(position)
                }
            }
        }
    }

    // 刷新监听
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        // Resets paging and empties the list before the request, so the response replaces the old
        // items instead of being appended to them.
        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            mCommentList.clear()
            initData()
        }

        override fun onLoadMore() {
            // For example, with pagejs = 3 and page = 2 the next request asks for page 3. With
            // page = 3 it shows a toast instead and turns load-more off.
            if (pagejs == 0 || page < pagejs) {
                page++
                initData()
            } else {
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                recyclerview.loadMoreComplete()
                recyclerview.setLoadingMoreEnabled(false)
            }
        }
    }

    // Starts at 0, so the first request from onCreate sends page 0. After each successful response
    // it is overwritten with the page the server reports.
    var page = 0
    /**
     * 处理返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2014 -> {
                    // For request 2014, a false "state" extra means only the returned "text" goes
                    // into tv_content and the method returns without reloading. data is assumed
                    // non-null here.
                    val state = data!!.getBooleanExtra("state", false)
                    if (!state) {
                        val text = data.getStringExtra("text")
                        tv_content.text = text
                        return
                    }
                }
            }
            // Any other OK result, including request 2013 from comment details, clears the list
            // and reloads it from page 1.
            mCommentList.clear()
            mCommentAdapter.notifyDataSetChanged()
            page = 1
            initData()
        }
    }

    /**
     * 点击切换
     *
     * @param v
     */
    override fun click(v: View?, arg: Int) {
        // Both the close icon and top_view finish the activity.
        when (v!!.id) {
            com.valretro.app.R.id.iv_clone, com.valretro.app.R.id.top_view -> finish()
            com.valretro.app.R.id.tv_edit -> {
                // Opens the text-input screen with the video id, fid 0 and the current tv_edit
                // text. Its result comes back as request 2014 in onActivityResult.
                val intent = Intent(mActivity, ImportTextReturn::class.java)
                intent.putExtra("videoId", videoId)
                intent.putExtra("fid", 0)
                intent.putExtra("text", tv_edit.text.toString())
                startActivityForResult(intent, 2014)
            }
        }
    }

    /**
     * 界面初始化
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_comment)
        // Defaults to 0 when the extra is missing, and 0 is then sent as "vid" in every page
        // request.
        videoId = intent.getIntExtra("videoId", 0)
        tv_edit.background = QUtils.getGradientDrawable(mActivity, 18, R.color.color_f7f)
        tv_edit.setOnClickListener(MyClick())
        top_view.setOnClickListener(MyClick())
        iv_clone.setOnClickListener(MyClick())
        // Must run before initData, because the response callback uses the lateinit
        // mCommentAdapter.
        initRecycleView()
        initData()
    }

    /**
     * 获取数据
     */
    private fun initData() {
        val hashMap: MutableMap<String, Any> = mutableMapOf()
        hashMap["vid"] = videoId
        hashMap["page"] = page
        RClient.getImpl(mActivity).getCommentIndex(hashMap, object : ResponseCallBack<BaseBean<CommentBean>>() {
            override fun success(resultBean: BaseBean<CommentBean>?) {
                tv_num.text = "共${resultBean!!.total}条"
                // An empty page disables both refresh and load-more, hides the list and shows the
                // empty message. This also happens when a later page comes back empty after items
                // were already loaded.
                if (resultBean.list!!.size > 0) {
                    mCommentList.addAll(resultBean.list!!)
                    mCommentAdapter.notifyDataSetChanged()
                    recyclerview.visibility = View.VISIBLE
                    no_comment_message.visibility = View.GONE
                } else {
                    recyclerview.setLoadingMoreEnabled(false)
                    recyclerview.setPullRefreshEnabled(false)
                    recyclerview.visibility = View.GONE
                    no_comment_message.visibility = View.VISIBLE
                }

                // The server's page and page count replace the local values, so a locally
                // incremented page is corrected by the response.
                page = resultBean.page
                pagejs = resultBean.pageJs
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
                // Same rule as onLoadMore: with page 1 of pageJs 1 load-more is turned off, and
                // with pageJs 0 it stays on.
                if (resultBean.pageJs == 0 || page < resultBean.pageJs) {
                    recyclerview.setLoadingMoreEnabled(true)
                } else {
                    recyclerview.setLoadingMoreEnabled(false)
                }
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }

    /**
     * 列表初始化
     */
    private fun initRecycleView() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.setLoadingListener(loadingListener)
        recyclerview.setPullRefreshEnabled(true)
        recyclerview.setLoadingMoreEnabled(false)
        // A large view cache combined with disabled nested scrolling keeps already bound rows
        // around while the list scrolls.
        recyclerview.setItemViewCacheSize(200)
        recyclerview.setHasFixedSize(true)
        recyclerview.isNestedScrollingEnabled = false
        recyclerview.layoutManager = linearLayoutManager
        // A 10dp gap, converted to pixels, is placed between rows.
        recyclerview.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 10.0f), true))
        mCommentAdapter = CommentAdapter(mActivity, mCommentList, itemClick, 1)
        recyclerview.adapter = mCommentAdapter
    }

    // No state view is supplied for this screen.
    override fun getStateView(): View? {
        return null
    }

    /**
     * 根据评论的id去点赞或者取消点赞
     *
     * @param position
     */
    private fun commentLikeById(position: Int) {
        // The bean is captured before the request, so the callback reads is_zan from this same
        // object when the response arrives.
        val commentBean = mCommentList[position]
        val cId = commentBean.cid
        // Comments with cid 0 are skipped and no request is sent.
        if (cId == 0) {
            return
        }
        val hashMap: MutableMap<String, Any> = mutableMapOf()
        hashMap["id"] = cId
        RClient.getImpl(mActivity).getCommentZan(hashMap, object : ResponseCallBack<Any?>() {
            override fun success(resultBean: Any?) {
                // is_zan == 1 is read as "liked before this toggle". That decides the toast
                // ("取消点赞" vs "点赞成功") and is passed to updateOneLike.
                val isAgreeState = commentBean.is_zan == 1
                ToastUtils.showMessage(mActivity, if (isAgreeState) "取消点赞" else "点赞成功")
                mCommentAdapter.updateOneLike(position, isAgreeState)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    /**
     * 更多操作：自己的评论可删除，他人的评论可举报
     */
    private fun commentMoreOperation(position: Int) {
        val bean = mCommentList[position]
        val uid = bean.uid
        // The comment is treated as the user's own when its uid equals the id of QUtils.getUser(),
        // which decides whether the menu offers delete or report.
        val isOwnComment = uid == QUtils.getUser().id
        GetDialog.textMenuPopupWindow(mActivity, mutableListOf(if (isOwnComment) "删除" else "举报", "取消"), object : GetDialog.OnClick {
            override fun click(index: Int) {
                // The action runs only when the dialog reports index 1. Any other index does
                // nothing.
                if (index == 1) {
                    if (isOwnComment) {
                        delCommentById(position)
                    } else {
                        CommonRequest.commentReport(mActivity, bean.cid)
                    }
                }
            }
        })
    }

    /**
     * 根据评论的id去删除
     * @param position
     */
    private fun delCommentById(position: Int) {
        // The position is used both to read the cid now and, after the response, to remove the row
        // through delOneComment.
        val cId = mCommentList[position].cid
        if (cId == 0) {
            return
        }
        val hashMap: MutableMap<String, Any> = mutableMapOf()
        hashMap["id"] = cId
        RClient.getImpl(mActivity).getCommentDel(hashMap, object : ResponseCallBack<Any?>() {
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "删除评论成功!")
                mCommentAdapter.delOneComment(position)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    /**
     * 跳转到评论详情界面
     * @param position
     */
    private fun goToCommentDetails(position: Int) {
        // If a Handler is registered under "video_details", message 3008 is sent to it before the
        // detail screen opens.
        if (QUtils.handlers["video_details"] != null) {
            val videoDetailsHandler = QUtils.handlers["video_details"] as Handler
            videoDetailsHandler.sendEmptyMessage(3008)
        }
        val bean = mCommentList[position]
        val intent = Intent(mActivity, CommentDetailsActivity::class.java)
        intent.putExtra("cId", bean.cid)
        intent.putExtra("videoId", videoId)
        // Request 2013 has no case of its own, so an OK result from the detail screen clears the
        // list and reloads it from page 1.
        startActivityForResult(intent, 2013)
    }
}
