/*
 * Shows a paged list of comments from getCommentMy, with pull-to-refresh and load-more, seven
 * items per page. initView builds the adapter, routes taps on child views to other screens and
 * starts the first load. getCommentList keeps the page counter and commentDatas in step with the
 * adapter. commentDel deletes one comment and then reloads from page 1. The click handlers read
 * commentDatas with adapter positions, so that list must always match what the adapter shows.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.lxj.xpopup.XPopup
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.CommentMyAdapter
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_my_comment_list.*

class MyCommentListActivity : BaseActivity() {

    // Created in initView, so it stays null until onCreate has run.
    var commentAdapter: CommentMyAdapter? = null
    // One-based number of the most recently requested page.
    var page = 1

    // After a refresh this becomes the response's own list rather than a copy of it, and load-more
    // appends to whatever list it holds.
    var commentDatas: MutableList<CommentBean>? = null

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_comment_list)
        // Must come after setContentView, because the synthetic view properties used in initView
        // look up views in the inflated layout.
        initView()
    }

    /**
     * 我的评论列表
     * */
    fun getCommentList(pageType: Int) {
        // pageType 1 loads the next page; any other value restarts from page 1. The page counter
        // moves before the request is sent, and a failure puts it back.
        val lastPage = page
        // For example, with page at 3, pageType 1 requests page 4, and a failure puts page back to
        // 3.
        if (pageType == 1) {
            page += 1
        } else {
            page = 1
        }
        val map = mutableMapOf<String, Any>()
        map["page"] = page
        // The map values are typed Any, so page goes as an Int and size as the string "7".
        map["size"] = "7"
        RClient.getImpl(mActivity, true).getCommentMy(map,

            object : ResponseCallBack<BaseBean<CommentBean>>() {
                override fun success(resultBean: BaseBean<CommentBean>?) {
                    if (null != resultBean) {
                        // Only 0 takes the replace path here. Every caller in this class passes 0
                        // or 1, so no other value reaches this branch.
                        if (pageType == 0) {
                            commentDatas?.clear()
                            commentDatas = resultBean.list
                            commentAdapter?.setList(commentDatas)
                            commentAdapter?.notifyDataSetChanged()
                            refresh.finishRefresh(500)
                            // Turns load-more back on if an earlier empty page had switched it
                            // off.
                            refresh.resetNoMoreData()
                        } else {
                            // An empty page means the end of the list. Load-more stays off until
                            // the next refresh calls resetNoMoreData.
                            if (resultBean.list?.size!! > 0) {
                                commentDatas?.addAll(resultBean.list!!)
                                commentAdapter?.setList(commentDatas)
                                commentAdapter?.notifyDataSetChanged()
                                refresh.finishLoadMore(500)
                            } else {
                                refresh.finishLoadMore(500)
                                refresh.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                }

                override fun fail(msg: String?) {
                    // Ends whichever indicator was started, so the spinner never stays visible
                    // after a failed request; the next load-more asks for the page after the
                    // listed ones.
                    page = lastPage
                    if (pageType == 0) {
                        refresh.finishRefresh(500)
                    } else {
                        refresh.finishLoadMore(500)
                    }
                }

            })
    }

    /**
     * 删除评论
     */
    fun commentDel(id: String) {
        val map = mutableMapOf<String, Any>()
        map["id"] = id
        RClient.getImpl(mActivity!!).getCommentDel(map,
            object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    // Reloading from page 1 drops the deleted row, so later positions still match
                    // commentDatas.
                    getCommentList(0)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            })
    }

    fun initView() {
        top_title.text = "我的评论"
        commentDatas = ArrayList()
        // onItemClick is a property declared further down. It is set while the activity is
        // constructed, so it is non-null by the time onCreate reaches this call.
        commentAdapter = CommentMyAdapter(onItemClick)
        // onItemChildClick fires only for the view ids registered here.
        commentAdapter!!.addChildClickViewIds(
            R.id.btn_all_reply,
            com.valretro.app.R.id.btn_more,
            com.valretro.app.R.id.tv_content,
            com.valretro.app.R.id.iv_icon,
            R.id.v_name,
            com.valretro.app.R.id.tv_name
        )
        comment_rv.layoutManager = LinearLayoutManager(mActivity)
        comment_rv.adapter = commentAdapter

        // Shown in place of rows whenever the adapter's list is empty.
        commentAdapter!!.setEmptyView(R.layout.empty_layout)
        commentAdapter!!.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                when (view.id) {
                    // Both views open the comment's detail screen with its cid, the same screen
                    // onItemClick opens.
                    R.id.btn_all_reply, com.valretro.app.R.id.tv_content -> {
                        startActivity(
                            Intent(mActivity, CommentDetailsActivity1::class.java)
                                .putExtra("id", commentDatas!![position].cid)
                        )
                    }
                    com.valretro.app.R.id.iv_icon, com.valretro.app.R.id.tv_name -> {
                        startActivity(
                            Intent(mActivity, PostsUserListActivity::class.java)
                                .putExtra("uid", commentDatas!![position].uid.toString())
                        )
                    }
                    com.valretro.app.R.id.btn_more -> {
                        //更多
                        if (QUtils.getUser().isLogin()) {
                            // When is_del() is 0, the menu offers only 举报, which shows a toast and
                            // sends no request. Any other value, or a null item, offers 删除
                            // instead, which calls commentDel with the comment's cid.
                            if (commentAdapter?.getItem(position)?.is_del() == 0) {
                                XPopup.Builder(mActivity).hasStatusBar(true)
                                    .asBottomList("", arrayOf("举报"),
                                        { _, _ ->
                                            ToastUtils.showMessage(mActivity!!, "举报成功")
                                        }).show()
                            } else {
                                XPopup.Builder(mActivity).hasStatusBar(true)
                                    .asBottomList("", arrayOf("删除"),
                                        { _, _ ->
                                            commentDel(commentDatas!![position].cid.toString())
                                        }).show()
                            }

                        } else {
                            // Users who are not logged in are sent to the login screen instead of
                            // seeing the menu.
                            startActivity(Intent(mActivity, LoginActivity::class.java))
                        }

                    }

                    R.id.v_name -> {
                        //所属内容
                        when {
                            // Checks vid, then bid, then did. The first positive id picks the
                            // screen; if none is positive, the tap does nothing.
                            commentDatas!![position]?.vid!! > 0 -> startActivity(
                                Intent(
                                    mActivity,
                                    VideoDetailsActivity::class.java
                                ).putExtra("videoId", commentDatas!![position].vid)
                            )
                            commentDatas!![position]?.bid!! > 0 -> startActivity(
                                Intent(
                                    mActivity,
                                    PostsDetailActivity::class.java
                                ).putExtra(
                                    "id",
                                    commentDatas!![position].bid.toString()
                                )
                            )

                            commentDatas!![position]?.did!! > 0 -> startActivity(
                                Intent(
                                    mActivity,
                                    SortVideoDetailActivity::class.java
                                ).putExtra("id", commentDatas!![position].did.toString())
                            )
                        }
                    }

                }
            }
        })

        // Load-more asks for the page after the current one.
        refresh.setOnLoadMoreListener {
            getCommentList(1)
        }

        // Pull-to-refresh restarts from page 1 and replaces the list.
        refresh.setOnRefreshListener {
            getCommentList(0)
        }
        // The first load uses the refresh path, so it also calls resetNoMoreData and
        // finishRefresh.
        getCommentList(0)

    }

    // Opens the same comment detail screen as the btn_all_reply and tv_content taps, keyed by the
    // comment's cid.
    val onItemClick = ItemClickListener { position ->
        //查看评论详情
        startActivity(
            Intent(mActivity, CommentDetailsActivity1::class.java)
                .putExtra("id", commentDatas!![position].cid)
        )
    }
}
