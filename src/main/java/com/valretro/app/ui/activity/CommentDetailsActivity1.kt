/*
 * Shows one comment together with its replies. The header comment and a paged reply list both come
 * from the same getCommentReply request, keyed by the "id" extra. getCommentList drives loading:
 * mode 0 goes back to page 1 and replaces the header and the rows, while mode 1 asks for the next
 * page and appends it. Header controls and list rows route to liking, reporting, deleting or a
 * reply popup, and most of these send a logged-out user to LoginActivity instead. The handlers
 * share commentBean and commentDatas, which only a successful load fills. Likes patch the local
 * counts in place, while deletes and replies reload the list, except that deleting the header
 * comment closes the screen.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSelectListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.R
import com.valretro.app.bean.CommentBaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.CommentReplyForDetailAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CircleImageView
import com.valretro.app.ui.view.CommentRepayPopup
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class CommentDetailsActivity1 : BaseActivity() {
    /**
     * Id of the comment this screen shows, taken from the "id" extra (0 when absent). It is sent
     * as "id" in list requests, used as "fid" for every reply, and used as "bid" when the header
     * comment has not loaded yet.
     */
    var id = 0
    /**
     * Header comment, null until the first successful refresh calls setInfo. The like, report,
     * delete and profile handlers all read it.
     */
    var commentBean: CommentBean? = null
    /**
     * One-based page counter. getCommentList changes it before each request and puts it back if
     * the request fails.
     */
    var page = 1
    /**
     * Rows shown by the adapter. Row click positions index into this list, so it must be the same
     * list handed to adapter.setList.
     */
    var commentDatas: MutableList<CommentBean>? = null
    var adapter: CommentReplyForDetailAdapter? = null
    /**
     * Kept in a field so that addComment's success callback can dismiss the popup that sent the
     * reply.
     */
    var commentRepayPopup: CommentRepayPopup? = null

    /**
     * Click handler for the header controls. v!! throws on a null view, and position is not used
     * here.
     */
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            // Opens the reply popup. Confirming it posts the text as a reply to this screen's
            // comment.
            com.valretro.app.R.id.send_comment_layout -> if (QUtils.user.isLogin) {
                commentRepayPopup = CommentRepayPopup(
                    mActivity,
                    "回复",
                    object : CommentRepayPopup.OnClickListener {
                        override fun clickConfirm(content: String) {
                            // Replies are posted against this screen's comment (fid); bid is its post.
                            addComment(content, id.toString())
                        }
                    })
                // Opens the soft keyboard and focuses the popup's text field so the user can type
                // at once.
                XPopup.Builder(this).autoOpenSoftInput(true).autoFocusEditText(true)
                    .asCustom(commentRepayPopup)
                    .show()
            } else {
                startActivity(Intent(mActivity, LoginActivity::class.java))
            }

            // Needs no login. If the header has not loaded, commentBean?.uid.toString() gives the
            // string "null" as the uid.
            com.valretro.app.R.id.tv_name, com.valretro.app.R.id.iv_icon -> startActivity(
                Intent(mActivity, PostsUserListActivity::class.java)
                    .putExtra("uid", commentBean?.uid.toString())
            )

            // The outer if checks login, and its else opens LoginActivity. Inside it, a loaded
            // header with is_del() == 0 gets a report menu. Any other case, including a header
            // that has not loaded, gets a delete menu, whose listener does nothing while
            // commentBean is null.
            com.valretro.app.R.id.btn_more -> if (QUtils.user.isLogin) if (commentBean != null && commentBean!!.is_del() == 0) {
                // The report screen receives the header comment's cid under "did".
                XPopup.Builder(mActivity).hasStatusBar(true).asBottomList("", arrayOf("举报")
                ) { _, _ ->
                    startActivity(
                        Intent(mActivity, ReportActivity::class.java).putExtra(
                            "did",
                            commentBean!!.getCid().toString()
                        )
                    )
                }.show()
            } else {
                XPopup.Builder(mActivity).hasStatusBar(true).asBottomList("", arrayOf("删除")
                    , ClickDeleteCommentListener()).show()
            } else {
                startActivity(Intent(mActivity, LoginActivity::class.java))
            }

            com.valretro.app.R.id.iv_like -> if (QUtils.user.isLogin) {
                // type 1 makes the like apply to the header comment, not to a list row. Until a load
                // has brought the header comment there is nothing to like.
                commentBean?.let { zanComment(1, it.is_zan(), it.getCid().toString(), 0) }
            } else {
                startActivity(Intent(mActivity, LoginActivity::class.java))
            }

            // Same reply flow as send_comment_layout: the popup's text goes to addComment with
            // this screen's id as the parent.
            com.valretro.app.R.id.btn_send_comment -> if (QUtils.user.isLogin) {
                commentRepayPopup = CommentRepayPopup(
                    mActivity,
                    "回复",
                    object : CommentRepayPopup.OnClickListener {
                        override fun clickConfirm(content: String) {
                            addComment(content, id.toString())
                        }
                    })
                XPopup.Builder(this).autoOpenSoftInput(true).autoFocusEditText(true)
                    .asCustom(commentRepayPopup)
                    .show()
            } else {
                startActivity(Intent(mActivity, LoginActivity::class.java))
            }
        }
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        // id must be read before initView, because initView ends with getCommentList(0), which
        // sends it.
        id = intent.getIntExtra("id", 0)
        setContentView(R.layout.activity_comment_details1)
        initView()
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    fun initView() {
        val tv_title = findViewById<TextView>(R.id.top_title)
        tv_title.text = "评论详情"
        findViewById<View>(R.id.send_comment_layout).setOnClickListener(MyClick())
        findViewById<View>(R.id.iv_icon).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_name).setOnClickListener(MyClick())
        findViewById<View>(R.id.btn_more).setOnClickListener(MyClick())
        findViewById<View>(R.id.iv_like).setOnClickListener(MyClick())
        findViewById<View>(R.id.btn_send_comment).setOnClickListener(MyClick())
        findViewById<RecyclerView>(R.id.rv_comment).layoutManager =
            LinearLayoutManager(mActivity)
        // Pulling up loads the next page (mode 1), and pulling down reloads from page 1 (mode 0).
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener {
            getCommentList(
                1
            )
        }
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener {
            getCommentList(
                0
            )
        }
        // Starts as an empty list so that row handlers and load-more have a list before the first
        // response replaces it.
        commentDatas = ArrayList()
        adapter = CommentReplyForDetailAdapter()
        // Only views registered here reach setOnItemChildClickListener, so the like and more
        // buttons in each row must be listed.
        adapter?.addChildClickViewIds(
            com.valretro.app.R.id.iv_like,
            com.valretro.app.R.id.btn_more
        )
        findViewById<RecyclerView>(R.id.rv_comment).adapter = adapter
        adapter!!.setEmptyView(R.layout.empty_layout)
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                com.valretro.app.R.id.iv_like ->                     //点赞
                    if (QUtils.user.isLogin) {
                        // Type 0 marks a list row, and position is passed so the success callback
                        // can update that row alone.
                        zanComment(
                            0,
                            commentDatas!![position].is_zan(),
                            commentDatas!![position].getCid().toString(),
                            position
                        )
                    } else {
                        startActivity(Intent(mActivity, LoginActivity::class.java))
                    }

                com.valretro.app.R.id.btn_more -> if (QUtils.user.isLogin) {
                    // Same rule as the header: is_del() == 0 gives a report option, anything else
                    // gives delete. The listener keeps the row index so it can find the comment
                    // later.
                    if (commentDatas!![position].is_del() == 0) {
                        XPopup.Builder(mActivity).hasStatusBar(true).asBottomList(
                            "", arrayOf("举报")
                            , ItemReportListener(position)
                        ).show()
                    } else {
                        XPopup.Builder(mActivity).hasStatusBar(true).asBottomList(
                            "", arrayOf("删除")
                            , ItemDeleteListener(position)
                        ).show()
                    }
                } else {
                    startActivity(Intent(mActivity, LoginActivity::class.java))
                }
            }
        }
        // First load. It fills both the header and page 1 of the replies.
        getCommentList(0)
    }


    /**
     * 设置主评论
     */
    private fun setInfo(comment: CommentBean?) {
        // Expects a non-null comment. The ?. reads let null through, but the !! on zanNUm throws,
        // so the null check on the like icon below always passes.
        commentBean = comment
        val tv_name = findViewById<TextView>(R.id.tv_name)
        tv_name.text = comment?.username
        val tv_content = findViewById<TextView>(R.id.tv_content)
        tv_content.text = comment?.replyContent
        val tv_time = findViewById<TextView>(R.id.tv_time)
        tv_time.text = comment?.time
        val tv_like_count = findViewById<TextView>(R.id.tv_like_count)
        tv_like_count.text = java.lang.String.valueOf(comment!!.zanNUm)
        val tv_comment_count = findViewById<TextView>(R.id.tv_comment_count)
        tv_comment_count.text = java.lang.String.valueOf(comment.reply_num)
        val iv_icon = findViewById<CircleImageView>(R.id.iv_icon)
        QUtils.loadImage(iv_icon, comment.pic)
        // The VIP badge shows only when vip is above 0.
        findViewById<ImageView>(R.id.iv_vip).visibility = if (comment.vip > 0) View.VISIBLE else View.GONE
        // The like icon uses icon_comment_like1 when is_zan() is 1 and icon_comment_like for any
        // other value.
        if (comment != null && comment.is_zan() == 1) {
            findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like1)
        } else {
            findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like)
        }
    }

    /**
     * i == 1 loads the next page, and any other value reloads from page 1. For example, with page
     * 3, a load-more requests page 4 and a failure sets page back to 3. A refresh requests page 1
     * and on failure also restores 3.
     */
    fun getCommentList(i: Int) {
        val lastPage = page
        if (i == 1) {
            page++
        } else {
            page = 1
        }
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = id
        map["page"] = page
        // Page size is sent as the string "7".
        map["size"] = "7"
        RClient.getImpl(mActivity, true)
            .getCommentReply(
                map,
                object : ResponseCallBack<CommentBaseBean<CommentBean>>() {
                    override fun success(resultBean: CommentBaseBean<CommentBean>?) {
                        if (resultBean != null) {
                            val tv_reply_count = findViewById<TextView>(R.id.tv_reply_count)
                            // The count shows the server total in nums, not the number of rows
                            // loaded so far.
                            tv_reply_count.text = "回复（" + resultBean.nums + "）"
                            // Refresh path. It replaces the header and the rows, and
                            // resetNoMoreData turns load-more back on after an earlier end of
                            // data.
                            if (i == 0) {
                                setInfo(resultBean.comment)
                                if (commentDatas != null) {
                                    // Empties the old list before the field is pointed at the list
                                    // from the response.
                                    commentDatas!!.clear()
                                }
                                commentDatas = resultBean.list
                                adapter?.setList(commentDatas)
                                if (adapter != null) {
                                    adapter!!.notifyDataSetChanged()
                                }
                                findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh).resetNoMoreData()
                            } else {
                                // resultBean.list!! throws if the response has no list. An empty
                                // page ends load-more, and page keeps its incremented value until
                                // the next refresh sets it back to 1.
                                if (resultBean.list!!.size > 0) {
                                    if (commentDatas != null) {
                                        // Appends to the same list the adapter already holds, so
                                        // positions stay valid.
                                        commentDatas!!.addAll(resultBean.list!!)
                                    }
                                    adapter?.setList(commentDatas)
                                    if (adapter != null) {
                                        adapter!!.notifyDataSetChanged()
                                    }
                                    findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                                    findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }

                    // Stops the spinner and puts the page counter back to the page the list shows,
                    // so the next load-more asks for the page after it.
                    override fun fail(msg: String?) {
                        page = lastPage
                        if (i == 0) {
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(500)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                        }
                    }
                })
    }

    /**
     * type > 0 means the header comment was deleted, and the screen closes because nothing is left
     * to show. Otherwise the list reloads from page 1, which drops any later pages already loaded.
     */
    fun commentDel(type: Int, pid: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = pid
        RClient.getImpl(mActivity!!).getCommentDel(map, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity!!, "操作成功")
                if (type > 0) {
                    finish()
                } else {
                    getCommentList(0)
                }
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }
        })
    }


    //点赞
    private fun zanComment(type: Int, is_zan: Int, pid: String, position: Int) {

        //如果已经点赞则取消点赞
        if (is_zan > 0) {
            // Both branches send the same getCommentZan request with the comment id. is_zan only
            // decides which local state is written on success.
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["id"] = pid
            RClient.getImpl(mActivity!!).getCommentZan(map, object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    // Header case: it clears the flag, lowers the count by one and redraws the
                    // header's count and icon directly.
                    if (type > 0) {
                        commentBean?.set_zan(0)
                        if (commentBean != null) {
                            commentBean?.setZanNUm(commentBean?.zanNUm!! - 1)
                        }
                        findViewById<TextView>(R.id.tv_like_count).text =
                            "${commentBean?.zanNUm}"
                        findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like)
                    } else {
                        // Row case: it clears the flag, lowers zanNUm by one (for example 5 to 4)
                        // and hands the row to adapter.setData so that row is redrawn.
                        commentDatas?.get(position)?.set_zan(0)
                        commentDatas?.get(position)?.let {
                            commentDatas?.get(position)?.zanNUm?.minus(
                                1
                            )
                        }?.let { commentDatas?.get(position)?.setZanNUm(it) }
                        adapter?.let {
                            commentDatas?.get(position)?.let { it1 ->
                                it.setData(position,
                                    it1
                                )
                            }
                        }
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            })
        } else {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["id"] = pid
            RClient.getImpl(mActivity!!).getCommentZan(map, object : ResponseCallBack<Any>() {
                // Mirror of the unlike path. It sets the flag to 1 and raises the count by one,
                // for example from 4 to 5.
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    if (type > 0) {
                        commentBean?.set_zan(1)
                        if (commentBean != null) {
                            commentBean?.setZanNUm(commentBean?.zanNUm!! + 1)
                        }
                        findViewById<TextView>(R.id.tv_like_count).text =
                            "${commentBean?.zanNUm}"
                        findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like1)
                    } else {
                        commentDatas?.get(position)?.set_zan(1)
                        commentDatas?.get(position)?.let {
                            commentDatas?.get(position)?.zanNUm?.plus(
                                1
                            )
                        }?.let { commentDatas?.get(position)?.setZanNUm(it) }
                        adapter?.let {
                            commentDatas?.get(position)?.let { it1 ->
                                it.setData(position,
                                    it1
                                )
                            }
                        }
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            })
        }
    }

    /**
     * Deletes the header comment with type 1, so a successful delete closes the screen. The index
     * chosen in the one-item menu is ignored.
     */
    inner class ClickDeleteCommentListener : OnSelectListener {
        override fun onSelect(
            position: Int,
            text: String
        ) {
            if (commentBean != null) {
                commentDel(1, commentBean!!.getCid().toString())
            }
        }
    }

    /**
     * row is the list index captured when the menu opened. The position argument is only the index
     * within the one-item menu.
     */
    inner class ItemReportListener(private val row: Int) : OnSelectListener {
        override fun onSelect(
            position: Int,
            text: String
        ) {
            startActivity(
                Intent(mActivity, ReportActivity::class.java).putExtra(
                    "did",
                    commentDatas?.get(row)?.getCid().toString()
                )
            )
        }
    }

    /**
     * Deletes the captured row's comment with type 0, so on success the list reloads from page 1.
     * Nothing happens if the row no longer exists in the list.
     */
    inner class ItemDeleteListener(private val row: Int) : OnSelectListener {
        override fun onSelect(
            position: Int,
            text: String
        ) {
            commentDatas?.get(row)?.let {
                commentDel(
                    0,
                    it.getCid().toString()
                )
            }
        }
    }

    /**
     * Posts a reply, and on success reloads the list from page 1 so the new reply shows. A failure
     * message of null makes msg!! throw.
     */
    private fun addComment(content: String, pid: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        // Falls back to this screen's id when the header comment has not loaded yet.
        map["bid"] = commentBean?.bid ?: id
        map["text"] = content
        map["fid"] = pid
        // bid is the comment's post and fid is the parent being replied to.
        RClient.getImpl(mActivity, true)
            .getCommentAdd(map, object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    // The popup is dismissed only on success, so the typed text stays in it after
                    // a failed submit.
                    if (commentRepayPopup != null) {
                        commentRepayPopup!!.dismiss()
                    }
                    ToastUtils.showMessage(mActivity, "提交成功")
                    getCommentList(0)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }
            })
    }
}
