/*
 * Shows one comment at the top of the screen and pages in its replies below it, letting the user
 * like, delete or report any of them and post a new reply. onCreate runs initView, which reads the
 * comment and video ids from the intent and sets up the list, then initData, which loads a page;
 * only a page-0 response also fills the header. Pull-to-refresh, load-more, posting a reply and
 * most activity results all set page and then call initData again. Its success handler decides
 * whether more pages may be loaded. Likes and deletes call setResult(RESULT_OK) so the screen that
 * opened this one can refresh.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.CommentBaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.CommonRequest
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.CommentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CornerImageView
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.StatusBarUtils

/**
 * 评论详情
 */
class CommentDetailsActivity:BaseActivity() {
    /**
     * Id of the comment whose replies are listed. It is sent as id when loading and as fid when
     * replying; 0 means the intent carried none.
     */
    var mCId = 0
    /**
     * Video id sent as vid with a new reply and passed on to the reply editor.
     */
    var mVideoId = 0
    private var pull_state = false
    private lateinit var mCommentList:MutableList<CommentBean>
    private lateinit var mCommentAdapter: CommentAdapter

    /**
     * Page counter. A value of 0 makes initData fill the header as well; after each successful
     * load it holds the page number the server reports.
     */
    var page = 0//当前页
    /**
     * Total pages from the last response. 0 means not yet known, which keeps load-more enabled.
     */
    var pagejs = 0//总页数
    /**
     * The comment shown in the header. It is replaced only when a page-0 response arrives, and its
     * like fields are changed in place by commentLikeById.
     */
    private var mComment = CommentBean()
    /**
     * 获取数据
     */
    private fun initData() {
        // Requests ten replies of comment mCId for the current page. Results are appended, so
        // callers that want a fresh list clear mCommentList first.
        val map:MutableMap<String,Any> = mutableMapOf()
        map["id"] = mCId
        map["page"] = page
        map["size"] = 10
        RClient.getImpl(mActivity, false).getCommentReply(map, object : ResponseCallBack<CommentBaseBean<CommentBean>>(){
            override fun fail(msg: String?) {
                Logger.i("getCommentData","获取评论信息异常")
                // A failed load-more (page 2 or later) puts the page back, so the next one asks
                // for the same page again; both spinners stop, as the request may have been either.
                if (page > 1) page -= 1
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }

            override fun success(resultBean: CommentBaseBean<CommentBean>?) {
                // Only a page-0 load redraws the header. A pull refresh starts at page 1 and
                // leaves the header as it was, while a reload after posting or after an activity
                // result redraws it.
                if (page == 0){
                     mComment = resultBean!!.comment
                    QUtils.loadImage(findViewById<CornerImageView>(R.id.item_img), mComment.pic)//头像
                    findViewById<TextView>(R.id.item_name).text = mComment.username//用户名
                    findViewById<TextView>(R.id.item_content).text = mComment.replyContent//评论内容
                    findViewById<TextView>(R.id.item_content).maxLines = 10
                    findViewById<TextView>(R.id.item_time).text = mComment.time//时间
                    findViewById<TextView>(R.id.item_like_num).text = mComment.zanNUm.toString()//点赞
                    findViewById<TextView>(R.id.tv_content).hint = "回复 ${mComment.username}"
                    if (mComment.is_zan == 1){//0取消点赞 1点赞
                        findViewById<TextView>(R.id.item_like_num).setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.mipmap.icon_comment_select, null),null,null,null)
                    }else{
                        findViewById<TextView>(R.id.item_like_num).setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.mipmap.icon_comment_unselect, null),null,null,null)
                    }
                }
                // A non-empty page is appended and the total count is shown. An empty page shows
                // the no_message image but keeps whatever rows are already listed.
                val list = resultBean!!.list!!
                if (list.size > 0){
                    if (pull_state){
                        pull_state = false
                    }
                    findViewById<TextView>(R.id.tv_com_tit_hint).text ="全部评论(${resultBean.total})"
                    mCommentList.addAll(resultBean.list!!)
                    mCommentAdapter.notifyDataSetChanged()

                    findViewById<ImageView>(R.id.no_message).visibility = View.GONE
                }else{
                    findViewById<ImageView>(R.id.no_message).visibility = View.VISIBLE
                }


                // The server's page numbers overwrite the local counter, so the next load-more
                // continues from what was actually returned.
                page = resultBean.page
                pagejs = resultBean.pageJs

                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
                // Example: pageJs 3 and page 3 turns load-more off; pageJs 0 keeps it on.
                if (pagejs != 0 && page>= pagejs){ // 停止加载更多
                    findViewById<SCRecyclerView>(R.id.recyclerview).isLoadingMoreEnabled = false
                }else{
                    findViewById<SCRecyclerView>(R.id.recyclerview).isLoadingMoreEnabled = true
                }
            }
        })
    }
    /**
     * 初始化
     */
    private fun initView() {

        StatusBarUtils.setTransparentBar(true, this)
        mCId = intent.getIntExtra("cId", 0)
        // Falls back to a bookId extra, then to 0, when no videoId extra is present.
        mVideoId = intent.getIntExtra("videoId", intent.getIntExtra("bookId", 0))

        // Without a comment id the screen shows the empty image and returns; none of the setup
        // below this check runs.
        if (mCId == 0){
            ToastUtils.showMessage(mActivity,"评论ID异常！")
            findViewById<ImageView>(R.id.no_message).visibility = View.VISIBLE
            return
        }
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_send).setOnClickListener(MyClick())

        findViewById<TextView>(R.id.tv_content).setOnClickListener(MyClick())

        findViewById<View>(R.id.v_line).visibility = View.GONE
        findViewById<TextView>(R.id.tv_content).background = QUtils.getGradientDrawable(mActivity,15, R.color.color_f7f)//设置背景颜色
        findViewById<TextView>(R.id.tv_send).background = QUtils.getGradientDrawable(mActivity,20, R.color.theme_color)//设置背景颜色
        // The header's own menu and like button pass index -1, which the handlers treat as the
        // header comment rather than a list row.
        findViewById<ImageView>(R.id.item_select).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                commentMoreOperation(mComment,-1)
            }
        })

        findViewById<TextView>(R.id.item_like_num).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                commentLikeById(mComment,-1)
            }
        })
        findViewById<ConstraintLayout>(R.id.reply_layout).visibility = View.GONE

        findViewById<TextView>(R.id.top_title).text = "评论详情"
        findViewById<TextView>(R.id.top_title).setTextColor(getColor(R.color.black))
        findViewById<View>(R.id.top_view_state).setBackgroundColor(mActivity.getColor(R.color.white))
        findViewById<View>(R.id.title_layout).setBackgroundColor(mActivity.getColor(R.color.white))


        findViewById<TextView>(R.id.top_back).setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.mipmap.icon_return, null),null,null,null)
        // The list and adapter are created right after the RecyclerView setup; initData, called
        // next from onCreate, appends to them.
        initRecycleView()//初始化RecycleView 设置适配器

        mCommentList = mutableListOf()
        // The adapter shares mCommentList, so rows change by adding to or clearing that list and
        // then calling notifyDataSetChanged.
        mCommentAdapter = CommentAdapter(mActivity, mCommentList,commentItemClick,2)

        findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mCommentAdapter
    }
    /**
     * 初始化RecycleView
     */
    private fun initRecycleView() {
        val manager = LinearLayoutManager(mActivity)
        manager.orientation = RecyclerView.VERTICAL//垂直
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)//上滑监听
        findViewById<SCRecyclerView>(R.id.recyclerview).isPullRefreshEnabled = true//刷新
        findViewById<SCRecyclerView>(R.id.recyclerview).isLoadingMoreEnabled  = true//加载更多

        findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(20)
        findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)

        findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = manager//配置管理器

        // Spacing between rows is 15dp converted to pixels.
        findViewById<SCRecyclerView>(R.id.recyclerview).addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 15f),true))
    }
    /**
     * 数据监听
     */
    private val loadingListener = object :SCRecyclerView.LoadingListener {
        override fun onLoadMore() {
            // Once the last known page is reached, a toast is shown and load-more is switched off
            // instead of asking the server.
            if (pagejs != 0 && page >= pagejs){
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).isLoadingMoreEnabled = false
            }else{
                // page is advanced before the request; the response then replaces it with the
                // server's value, a failure puts it back.
                page += 1
                initData()
            }
        }

        override fun onRefresh() {
            // Refresh restarts at page 1, not 0, so the header comment is not reloaded. The list
            // is emptied before the request so the new page replaces it.
            page = 1
            pagejs = 0
            pull_state = true
            mCommentList.clear()
            mCommentAdapter.notifyDataSetChanged()
            initData()
        }
    }
    /**
     * 评论列表点击事件
     */
    private val commentItemClick = object : OnRecyclerViewIndexClick{
        // index picks the action inside a row: 2 likes and 3 opens the menu; other values are
        // ignored. position indexes mCommentList.
        override fun click(index: Int, position: Int) {
            val bean = mCommentList[position]
            when(index){
                2 -> commentLikeById(bean,position)
                3 -> commentMoreOperation(bean,position)
            }
        }
    }

    /**
     * 评论点赞操作
     */
    private fun commentLikeById(bean:CommentBean,index:Int) {
        // A comment without a cid is ignored and no request is sent.
        if (bean.cid == 0){
            return
        }
        val map:MutableMap<String,Any> = mutableMapOf()
        map["id"] = bean.cid
        RClient.getImpl(mActivity).getCommentZan(map, object :ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
            override fun success(resultBean: Any?) {
                // state is the like status before this call. The server call toggles it, so is_zan
                // 1 means this call removed the like.
                val state = bean.is_zan == 1
                ToastUtils.showMessage(mActivity, if (state) "取消点赞" else "点赞成功")

                // After any successful like, the result tells the opening screen to refresh.
                val intent = Intent()
                intent.putExtra("req_type", "refresh")
                setResult(RESULT_OK,intent)
                // For the header (-1) the count and icon are updated here; for example, 5 likes
                // with is_zan 0 becomes 6 with is_zan 1. For a list row, the adapter updates that
                // position using the earlier state.
                if (index == -1) {
                    if (!state) {
                        ++mComment.zanNUm
                        mComment.is_zan = 1
                        findViewById<TextView>(R.id.item_like_num).setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.mipmap.icon_comment_select, null),null,null,null)
                        findViewById<TextView>(R.id.item_like_num).text = mComment.zanNUm.toString()
                    } else {
                        --mComment.zanNUm
                        mComment.is_zan = 0
                        findViewById<TextView>(R.id.item_like_num).setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.mipmap.icon_comment_unselect, null),null,null,null)
                        findViewById<TextView>(R.id.item_like_num).text = mComment.zanNUm.toString()
                    }
                } else  mCommentAdapter.updateOneLike(index, state)
            }
        })
    }

    /**
     * 评论更多操作
     */
    private fun commentMoreOperation(bean:CommentBean,index:Int) {
        // Own comments get a delete entry and others a report entry, followed by a cancel entry.
        val me = bean.uid == QUtils.getUser().id//是否本人评论
        GetDialog.textMenuPopupWindow(mActivity, mutableListOf(if (me) "删除" else "举报", "取消"), object : GetDialog.OnClick{
            override fun click(i: Int) {
                // Only choice 1 acts; it deletes or reports depending on ownership, and any other
                // value does nothing.
                if (i == 1) {
                    if (me) {
                        delCommentById(bean,index)
                    } else {
                        CommonRequest.commentReport(mActivity, bean.cid)
                    }
                }
            }

        })
    }

    /**
     * 删除该评论
     */
    private fun delCommentById(bean:CommentBean,index:Int) {
        // A comment without a cid is ignored and no request is sent.
        if (bean.cid == 0){
            return
        }
        val map:MutableMap<String,Any> = mutableMapOf()
        map["id"] = bean.cid
        RClient.getImpl(mActivity).getCommentDel(map, object :ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "删除评论成功!")
                setResult(RESULT_OK)
                // Deleting the header comment closes the screen with RESULT_OK. Deleting a row
                // removes it through the adapter at that position.
                if (index == -1) {
                    //返回到详情
                    setResult(RESULT_OK)
                    finish()
                } else {
                    //删除这条评论
                    mCommentAdapter.delOneComment(index)
                }
            }
        })
    }

    /**
     * Routes clicks by view id. Back closes the screen, send posts the reply box text, and tapping
     * the reply box opens ImportTextReturn with request code 2014.
     */
    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            com.valretro.app.R.id.top_back -> finish()
            com.valretro.app.R.id.tv_send -> sendComment()//发表评论

            com.valretro.app.R.id.tv_content -> {

                // fid is the id of the comment being replied to, and text lets the editor continue
                // from what is already typed.
                val intent = Intent(mActivity, ImportTextReturn::class.java)
                intent.putExtra("videoId", mVideoId)//视频ID
                intent.putExtra("fid", mCId)//回复的评论ID
                intent.putExtra("text","${findViewById<TextView>(R.id.tv_content).text}")//设置已经编辑的内容
                startActivityForResult(intent, 2014)
            }
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK do nothing.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == 2014){
            // For request 2014, a false state means the editor only returned text, which is put
            // back into the reply box without reloading. Any other OK result, such as the login
            // request 2001, falls through to the reload below.
            val state = data!!.getBooleanExtra("state",false)
            if (!state){//正常返回
                val text = data.getStringExtra("text")
                findViewById<TextView>(R.id.tv_content).text = text
                return
            }
        }
        // The list is cleared and refetched from the first page.
        page = 0
        mCommentList.clear()
        mCommentAdapter.notifyDataSetChanged()
        initData()
    }
    /**
     * 发表评论
     */
    private fun sendComment() {
        // A logged-out user is sent to LoginActivity with code 2001. An OK result from it reloads
        // the list in onActivityResult.
        if (!QUtils.getUser().isLogin) {
            ToastUtils.showMessage(mActivity, "请登录后评论")
            startActivityForResult(Intent(mActivity, LoginActivity::class.java), 2001)
            return
        }

        val content = findViewById<TextView>(R.id.tv_content).text.toString()
        // Only an exactly empty box is rejected; text made of spaces is still sent.
        if (content == "") {
            ToastUtils.showMessage(mActivity,"评论内容不能为空")
            return
        }

        val map:MutableMap<String,Any> = mutableMapOf()
        map["text"] = content
        map["vid"] = mVideoId

        // fid ties the new reply to this comment.
        map["fid"] = mCId
        RClient.getImpl(mActivity).getCommentAdd(map, object :ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "评论成功!")
                // After posting, the box is cleared and replies are reloaded from page 0, which
                // also redraws the header.
                findViewById<TextView>(R.id.tv_content).text = ""
                page = 0
                mCommentList.clear()//清除数据
                mCommentAdapter.notifyDataSetChanged()
                initData()
            }
        })
    }
    /**
     * initView must run before initData because it creates the list and adapter that the response
     * handler appends to.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_details)
        initView()
        initData()
    }
}
