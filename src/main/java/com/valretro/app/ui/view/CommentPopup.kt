/*
 * Shows the comment list for one post or video in a bottom popup, with paging, posting, liking and
 * deleting. onCreate builds the list, wires pull-to-refresh and load-more, and then requests page
 * 1. getCommentList either replaces the list or appends to it, and the shared page counter tracks
 * which page was last asked for. Taps on a row's child views go to CommentItemChildClickListener,
 * which calls back into AddComment, zanComment and commentDel; each of these reports its result
 * with a toast. commentDatas and commentAdapter are null until onCreate runs, so the other methods
 * depend on it having run first.
 */
package com.valretro.app.ui.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.activity.CommentDetailsActivity1
import com.valretro.app.ui.adapter.CommentAdapter1
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

/**
 * type picks the request key that carries id: "bbs" sends bid, "s_viode" sends did, "video" sends
 * vid, and any other value sends no target key.
 */
class CommentPopup(context: Context, private val type: String, private val id: String) :  BottomPopupView(context){
    /**
     * Rows in adapter order; listeners index it by adapter position, so it must match what the
     * adapter shows.
     */
    var commentDatas: MutableList<CommentBean>? = null
    var commentAdapter: CommentAdapter1? = null

    /**
     * 1-based number of the last page requested: a refresh resets it to 1, and load-more raises it
     * before sending.
     */
    var page: Int = 1
    /**
     * Kept so AddComment's success can close the reply popup that the item listener opened.
     */
    var commentRepayPopup: CommentRepayPopup? = null
    override fun getImplLayoutId(): Int {
        return R.layout.comment_list_pop_layout
    }

    override fun getPopupHeight(): Int {
        // Height is 70% of XPopupUtils.getScreenHeight(context), truncated toward zero, so 1000 gives 700.
        return (XPopupUtils.getScreenHeight(context) * 0.7f).toInt()
    }

    interface OnClickListener{
        fun clickConfirm(content: String)
    }

    /**
     * A row tap opens CommentDetailsActivity1 with that row's cid under "id".
     */
    val onItemClick: ItemClickListener = object : ItemClickListener{
        override fun click(position: Int) {
            context.startActivity(Intent(context, CommentDetailsActivity1::class.java).putExtra("id",commentDatas!![position].cid))
        }
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }

        })
        findViewById<LinearLayout>(R.id.btn_send).setOnClickListener(CommentSendClickListener(this))
        commentDatas = ArrayList<CommentBean>()
        commentAdapter = CommentAdapter1(onItemClick)
        // Only the views listed here send their taps to the child-click listener set below.
        commentAdapter!!.addChildClickViewIds(com.valretro.app.R.id.iv_like, R.id.btn_all_reply, com.valretro.app.R.id.btn_more, com.valretro.app.R.id.tv_content,com.valretro.app.R.id.iv_icon,com.valretro.app.R.id.tv_name,R.id.v_content,com.valretro.app.R.id.btn_send_comment)
        findViewById<RecyclerView>(R.id.comment_rv).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.comment_rv).adapter = commentAdapter
        commentAdapter!!.setEmptyView(R.layout.empty_layout)
        commentAdapter!!.setOnItemChildClickListener(CommentItemChildClickListener(this))
        // Load-more fetches the next page and appends it; refresh fetches page 1 and replaces the
        // list.
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                getCommentList(1)
            }
        })
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                getCommentList(0)
            }

        })
        // First load, run once the views and adapter exist.
        getCommentList(0)
    }

    /**
     * 发送评论
     */
    fun AddComment(content: String, fid:String) {
        // Builds the same target key as getCommentList; fid is posted along with the text.
        val map: MutableMap<String, Any> = LinkedHashMap()
        if (type == "bbs") {
            map["bid"] = id
        } else if (type == "s_viode") {
            map["did"] = id
        } else if (type == "video") {
            map["vid"] = id
        }
        map["text"] = content
        map["fid"] = fid
        RClient.getImpl(context,true).getCommentAdd(map,object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(context, msg!!)
            }

            override fun success(resultBean: Any?) {
                // Null when no reply popup was opened, and then nothing is dismissed.
                commentRepayPopup?.dismiss()
                ToastUtils.showMessage(context, "提交成功")
                // Reloads from page 1 so the new comment appears, which drops any later pages
                // already loaded.
                getCommentList(0)
                // Posts a MessageEventBase with code 5033 and an empty payload on the EventBus.
                EventBus.getDefault().post(MessageEventBase<String>(5033, ""))
            }

        })
    }

    /**
     * is_zan above 0 means the row is already liked. Both branches call the same endpoint and
     * differ only in how the row is updated afterwards.
     */
    fun zanComment(is_zan: Int, commentId: String, position: Int) {
        if (is_zan > 0) {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["id"] = commentId
            RClient.getImpl(context).getCommentZan(map,object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(context, msg.toString())
                }

                // On success the row becomes unliked and its count drops by one, so zanNUm 5
                // becomes 4.
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(context, "操作成功")
                    // position is read when the reply arrives, so a refresh in between can make it
                    // point at a different row.
                    commentDatas?.get(position)?.is_zan = 0;
                    commentDatas?.get(position)?.let {
                        it.zanNUm = commentDatas?.get(position)?.let {
                            commentDatas?.get(position)?.zanNUm?.minus(1)
                        }!!
                    }
                    // Only this row is redrawn, not the whole list.
                    commentAdapter?.setData(position,commentDatas?.get(position))
                }
            }
            )
        } else {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["id"] = commentId
            RClient.getImpl(context).getCommentZan(map,object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(context, msg.toString())
                }

                // On success the row becomes liked and its count rises by one, so zanNUm 5 becomes
                // 6.
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(context, "操作成功")
                    commentDatas?.get(position)?.is_zan = 1;
                    commentDatas?.get(position)?.let {
                        it.zanNUm = commentDatas?.get(position)?.let {
                            commentDatas?.get(position)?.zanNUm?.plus(1)
                        }!!
                    }
                    commentAdapter?.setData(position,commentDatas?.get(position))
                }
            }
            )
        }
    }

    fun commentDel(commentId: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = commentId
        RClient.getImpl(context).getCommentDel(map,object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(context, msg.toString())
                }

                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(context, "操作成功")
                    // The list is reloaded from page 1 instead of having the row removed locally.
                    getCommentList(0)
                }
            }
        )
    }

    fun getCommentList(pageType: Int) {
        // pageType 1 asks for the next page, and any other value restarts at page 1; with page 3,
        // pageType 1 requests page 4.
        if (pageType == 1) {
            page++
        } else {
            page = 1
        }
        val map: MutableMap<String, Any> = LinkedHashMap()
        if (type == "bbs") {
            map["bid"] = id
        } else if (type == "s_viode") {
            map["did"] = id
        } else if (type == "video") {
            map["vid"] = id
        }
        map["page"] = page
        // Seven comments per page, sent as a string.
        map["size"] = "7"
        RClient.getImpl(context,true).getCommentIndex(map,object : ResponseCallBack<BaseBean<CommentBean>>() {
                override fun fail(msg: String?) {
                    // A failure ends whichever indicator matches pageType after 500 ms; a failed
                    // load-more puts page back, so the next one asks for the same page again.
                    if (pageType == 0) {
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(500)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                        page--
                    }
                }

                override fun success(resultBean: BaseBean<CommentBean>?) {
                    if (resultBean != null) {
                        // The title shows the server's total, not the number of rows loaded.
                        findViewById<TextView>(R.id.tv_title).text = "评论（${resultBean.total}）"
                        if (pageType == 0) {
                            commentDatas?.clear()
                            // After a refresh, commentDatas is the response's own list, so later
                            // pages are appended to that list.
                            commentDatas = resultBean.list
                            commentAdapter?.setList(commentDatas)
                            commentAdapter?.notifyDataSetChanged()
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(500)
                            // Turns load-more back on after a previous end-of-data mark.
                            findViewById<SmartRefreshLayout>(R.id.refresh).resetNoMoreData()
                        } else {
                            if (resultBean.list?.size!! > 0) {
                                commentDatas?.addAll(resultBean.list!!)
                                commentAdapter?.setList(commentDatas)
                                commentAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                            } else {
                                // An empty page marks the end, so load-more stays off until the
                                // next refresh.
                                findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                }
            }
        )
    }
}
