/*
 * Shows one forum post with its paged comments. It lets a logged-in user like the post, follow its
 * author, comment, reply, like or delete comments, and share. onCreate reads the post id, and
 * initView wires the views and calls getDetail; when that succeeds, setDatas fills the header and
 * getCommentList(0) loads comment page 1. Each change request goes through an RClient callback
 * that edits postsBean or commentDatas in place and redraws the affected views, or reloads the
 * post or the list. Actions that need an account check QUtils.getUser().isLogin first and open
 * LoginActivity otherwise.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.coorchice.library.SuperTextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.bean.PostsBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.GlideRoundedCornersTransform
import com.valretro.app.ui.adapter.CommentAdapter1
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.ui.adapter.PostsPicAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CircleImageView
import com.valretro.app.ui.view.CommentRepayPopup
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.ToastUtils

import java.util.ArrayList
import java.util.LinkedHashMap

class PostsDetailActivity : BaseActivity() {


    /**
     * Post id taken from the launch intent in onCreate. It is sent as "id" to bbsDataInfo and as
     * "bid" when listing or adding comments.
     */
    var id: String = ""
    /**
     * Null until getDetail succeeds. The header click handlers that read it through ?.let do
     * nothing before then or after a failed load.
     */
    var postsBean: PostsBean? = null
    /**
     * Current comment page, starting at 1. Only getCommentList changes it.
     */
    var page: Int = 1
    /**
     * The post author's user id, set in setDatas. It stays 0 until the post loads, and onDestroy
     * sends it as arg1.
     */
    var uid: Int = 0

    /**
     * Backing list for the comment rows. A refresh replaces this reference with the server's list,
     * a load-more appends to it, and comment likes edit single items by position.
     */
    var commentDatas: MutableList<CommentBean>? = null
    var commentAdapter: CommentAdapter1? = null

    /**
     * Hands BaseActivity the view with id top_view_state.
     */
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    fun initView() {
        findViewById<TextView>(R.id.top_title).text = "帖子详情"
        // Starts as an empty list; the first successful refresh in getCommentList replaces it.
        commentDatas = ArrayList<CommentBean>()
        findViewById<View>(R.id.iv_pic).setOnClickListener(MyClick())
        findViewById<View>(R.id.send_comment_layout).setOnClickListener(MyClick())
        findViewById<View>(R.id.iv_icon).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_name).setOnClickListener(MyClick())
        findViewById<View>(R.id.btn_collect).setOnClickListener(MyClick())
        findViewById<View>(R.id.iv_like).setOnClickListener(MyClick())
        findViewById<View>(R.id.btn_send_comment).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_tag).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.btn_share).setOnClickListener(MyClick())

        // onItemClick is a property initialized when the activity object is constructed, so it
        // already exists when onCreate reaches this line.
        commentAdapter = CommentAdapter1(onItemClick)
        // Only ids registered here are delivered to the child-click listener set below, which
        // receives the row position as i.
        commentAdapter!!.addChildClickViewIds(
            R.id.btn_send_comment,
            R.id.iv_icon,
            R.id.tv_name,
            R.id.iv_like,
            R.id.btn_more,
            R.id.v_content,
            R.id.tv_content,
            R.id.btn_all_reply
        )
        findViewById<RecyclerView>(R.id.comment_rv)
            .setLayoutManager(LinearLayoutManager(mActivity))
        findViewById<RecyclerView>(R.id.comment_rv).setAdapter(commentAdapter)
        // The adapter shows this layout while it holds no comments, for example on a post nobody
        // has answered.
        commentAdapter!!.setEmptyView(R.layout.empty_layout)
        commentAdapter!!.setOnItemChildClickListener { baseQuickAdapter, view, i ->
            when (view.id) {
                R.id.btn_more -> {
                    if (QUtils.getUser().isLogin) {
                        // An existing item with is_del 0 gets the one-entry list with the report
                        // label. Any other is_del gets the one-entry list whose choice deletes the
                        // comment by its cid.
                        if (commentAdapter != null && (commentAdapter!!.getItem(i) != null && commentAdapter!!.getItem(
                                i
                            )!!.is_del == 0)
                        ) {
                            XPopup.Builder(mActivity)
                                .hasStatusBar(true)
                                .asBottomList(
                                    "", arrayOf<String>("举报"),
                                    { position, text -> }
                                )
                                .show()
                        } else {
                            // After the server confirms, commentDel reloads page 1 of the
                            // comments.
                            XPopup.Builder(mActivity)
                                .hasStatusBar(true)
                                .asBottomList(
                                    "", arrayOf<String>("删除"),
                                    { position, text ->
                                        commentDel(commentAdapter!!.getItem(i)!!.cid.toString())
                                    }
                                )
                                .show()
                        }
                    } else {
                        startActivity(Intent(mActivity, LoginActivity::class.java))
                    }
                }
                // Reply to a comment: the row's cid becomes fid in addComment, while the header
                // button sends an empty fid for a top-level comment.
                R.id.btn_send_comment -> {
                    if (QUtils.getUser().isLogin) {
                        // Kept in the field so addComment can dismiss this popup once the server
                        // accepts the text.
                        commentRepayPopup =
                            CommentRepayPopup(mActivity, "回复", object : CommentRepayPopup.OnClickListener {
                                override fun clickConfirm(content: String) {
                                    addComment(content, commentAdapter!!.getItem(i)!!.cid.toString())
                                }
                            })
                        XPopup.Builder(this@PostsDetailActivity)
                            .autoOpenSoftInput(true)
                            .autoFocusEditText(true)
                            .asCustom(commentRepayPopup)
                            .show()
                    } else {
                        startActivity(Intent(mActivity, LoginActivity::class.java))
                    }
                }
                // Opens the comment author's page, passing the comment's uid as a string.
                R.id.iv_icon, R.id.tv_name -> startActivity(
                    Intent(
                        mActivity,
                        PostsUserListActivity::class.java
                    ).putExtra(
                        "uid", commentDatas!![i].uid.toString()
                    )
                )
                R.id.iv_like -> {
                    if (QUtils.getUser().isLogin) {
                        // The row's current is_zan picks which local update zanComment applies,
                        // and i lets it redraw only that row.
                        zanComment(commentDatas!![i].is_zan, commentDatas!![i].cid.toString(), i)
                    } else {
                        startActivity(Intent(mActivity, LoginActivity::class.java))
                    }
                }
                // Tapping the text or the all-replies button opens the comment thread by cid, the
                // same as onItemClick.
                R.id.btn_all_reply, R.id.tv_content -> {
                    startActivity(
                        Intent(
                            mActivity,
                            CommentDetailsActivity1::class.java
                        ).putExtra("id", commentDatas!![i].cid)
                    )
                }
            }
        }
        // Load-more asks for the next page, and pull-to-refresh resets to page 1.
        findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnLoadMoreListener {
                getCommentList(1)
            }
        findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnRefreshListener {
                getCommentList(0)
            }
        // Comments are not requested here; getDetail loads them only after the post itself
        // arrives.
        getDetail()

    }

    /**
     * pageType 1 loads the next page and appends it. Any other value resets to page 1 and replaces
     * the list. The page number moves before the request is sent, so after a refresh and two
     * load-mores it is 3; a failed request puts it back.
     */
    fun getCommentList(pageType: Int) {
        // Saved so fail can undo the page change and a retry asks for the same page.
        val lastPage = page
        if (pageType == 1) {
            page++
        } else {
            page = 1
        }
        val map = mutableMapOf<String, Any>()
        map["bid"] = id
        map["page"] = page
        // Page size is fixed at seven comments per request.
        map["size"] = "7"
        RClient.getImpl(mActivity, true).getCommentIndex(
            map,object : ResponseCallBack<BaseBean<CommentBean>>() {
            override fun success(resultBean: BaseBean<CommentBean>?) {
                if (resultBean != null) {
                    // This checks for 0, while the page step above checks for 1. Callers pass only
                    // 0 or 1, so the two checks agree.
                    if (pageType == 0) {
                        if (commentDatas != null) {
                            commentDatas!!.clear()
                        }
                        // The server's list becomes the backing list itself, so later appends and
                        // like updates edit this object.
                        commentDatas = resultBean.list
                        if (commentAdapter != null) commentAdapter!!.setList(commentDatas)
                        if (commentAdapter != null) commentAdapter!!.notifyDataSetChanged()
                        // The argument is a delay in milliseconds. resetNoMoreData re-enables
                        // load-more after an earlier empty page turned it off.
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(500)
                        findViewById<SmartRefreshLayout>(R.id.refresh).resetNoMoreData()
                    } else {
                        // An empty page ends paging. For example, if pages 1 to 3 are full and
                        // page 4 is empty, page stays at 4 and load-more is off until a refresh
                        // sets page back to 1 and resets it.
                        if (resultBean.list?.size!! > 0) {
                            if (commentDatas != null) {
                                commentDatas!!.addAll(resultBean.list!!)
                            }
                            if (commentAdapter != null) commentAdapter!!.setList(commentDatas)
                            if (commentAdapter != null) commentAdapter!!.notifyDataSetChanged()
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMoreWithNoMoreData()
                        }
                    }
                }
            }

            // Example: after a failed load-more from page 2, page goes from 3 back to 2, so the
            // next load-more requests 3 again. The spinner that matches pageType is stopped either
            // way.
            override fun fail(msg: String?) {
                page = lastPage
                if (pageType == 0) {
                    findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(500)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(500)
                }
            }
        })
    }

    var commentRepayPopup: CommentRepayPopup? = null
    /**
     * Handles the header views by id; comment rows go through the adapter listener set in
     * initView.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.btn_collect -> {
                if (QUtils.getUser().isLogin) {
                    // The target is the poster's user id, not the logged-in user. Until the post
                    // has loaded there is nobody to follow.
                    postsBean?.user?.let { collect(it.id) }
                } else {
                    startActivity(Intent(mActivity, LoginActivity::class.java))
                }
            }
            R.id.btn_send_comment, R.id.send_comment_layout -> {
                if (QUtils.getUser().isLogin) {
                    commentRepayPopup = CommentRepayPopup(
                        mActivity, "回复",
                        object : CommentRepayPopup.OnClickListener {
                            override fun clickConfirm(content: String) {
                                // An empty fid marks a top-level comment on the post rather than a
                                // reply.
                                addComment(content, "")
                            }
                        })
                    XPopup.Builder(this@PostsDetailActivity)
                        .autoOpenSoftInput(true)
                        .autoFocusEditText(true)
                        .asCustom(commentRepayPopup)
                        .show()
                } else {
                    startActivity(Intent(mActivity, LoginActivity::class.java))
                }
            }
            // Share, the author's page, the like and the tag need the loaded post; before that
            // (or after a failed load) the taps do nothing.
            R.id.btn_share -> postsBean?.let { ShareUtil.shareText(mActivity!!, it.text, it.share_url) }
            R.id.iv_icon, R.id.tv_name -> postsBean?.user?.let { startActivity(
                Intent(
                    mActivity,
                    PostsUserListActivity::class.java
                ).putExtra(
                    "uid", it.id.toString()
                )
            ) }
            R.id.iv_like -> {
                if (QUtils.getUser().isLogin) {
                    // Passes the post's current is_zan, so zan decides whether to add or remove
                    // the favourite.
                    postsBean?.let { zan(it.is_zan, it.id) }
                } else {
                    startActivity(Intent(mActivity, LoginActivity::class.java))
                }
            }
            // setDatas makes iv_pic visible only when the post has exactly one picture; the viewer
            // then opens that first picture from this view.
            R.id.iv_pic -> XPopup.Builder(mActivity)
                .asImageViewer(
                    findViewById<ImageView>(R.id.iv_pic), postsBean!!.pics!![0],
                    SmartGlideImageLoader()
                )
                .show()
            // Passes the post's label object under the "datas" extra.
            R.id.tv_tag -> postsBean?.let { startActivity(
                Intent(
                    mActivity,
                    PostsListActivity::class.java
                ).putExtra(
                    "datas", it.label
                )
            ) }
        }
    }

    /**
     * Sends fansSend for the given user id whether or not the user is already followed. On success
     * it flips is_funco locally instead of reloading: a value above 0 becomes 0 with the
     * unfollowed style, and anything else becomes 1 with the followed style.
     */
    fun collect(uid: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["uid"] = uid
        RClient.getImpl(mActivity!!).fansSend(
            map, object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    if (postsBean!!.is_funco > 0) {
                        postsBean!!.is_funco = 0
                        // These styles must stay matched with the ones setDatas applies for the
                        // same is_funco values.
                        findViewById<TextView>(R.id.btn_collect)
                            .setBackgroundResource(R.drawable.btn_collect_1)
                        findViewById<TextView>(R.id.btn_collect).text = "关注"
                        findViewById<TextView>(R.id.btn_collect)
                            .setTextColor(ContextCompat.getColor(mActivity, R.color.white))
                    } else {
                        postsBean!!.is_funco = 1
                        findViewById<TextView>(R.id.btn_collect)
                            .setBackgroundResource(R.drawable.btn_collect_2)
                        findViewById<TextView>(R.id.btn_collect).text = "已关注"
                        findViewById<TextView>(R.id.btn_collect)
                            .setTextColor(ContextCompat.getColor(mActivity, R.color.color_33))
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            }
        )
    }

    /**
     * Loads the post by id. On success setDatas fills the header and the comments reload from page
     * 1. On failure only a toast shows and postsBean keeps its old value. addComment calls this
     * again, so both the header counts and the list refresh.
     */
    fun getDetail() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = id
        RClient.getImpl(mActivity!!).bbsDataInfo(map,
            object : ResponseCallBack<PostsBean>() {
                override fun success(resultBean: PostsBean?) {
                    if (resultBean != null) {
                        setDatas(resultBean!!)
                        getCommentList(0)
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            })
    }

    /**
     * Stores the post and draws the whole header from it: author, title, tag, text, counts,
     * badges, follow and like state, and pictures.
     */
    fun setDatas(resultBean: PostsBean) {
        // Needs a user on the post whose id string parses as an Int.
        uid = resultBean.user!!.id.toInt()
        postsBean = resultBean
        // Each badge shows only when its field, is_admin or ding, is above 0.
        findViewById<SuperTextView>(R.id.tv_gf)
            .setVisibility(if (postsBean?.is_admin!! > 0) View.VISIBLE else View.GONE)
        findViewById<SuperTextView>(R.id.tv_zhiding)
            .setVisibility(if (postsBean?.ding!! > 0) View.VISIBLE else View.GONE)
        QUtils.loadImage(findViewById<CircleImageView>(R.id.iv_icon), postsBean!!.user?.pic)
        // The comment count appears twice: inside the list heading text here and as a bare number
        // in tv_comment_count.
        findViewById<TextView>(R.id.tv_count).text =
            "全部评论（" + postsBean?.comment_num.toString() + "）"
        findViewById<TextView>(R.id.tv_name).text = postsBean?.user?.nickname
        findViewById<TextView>(R.id.tv_title).text = postsBean?.name
        findViewById<SuperTextView>(R.id.tv_tag).text = postsBean?.label?.name
        findViewById<TextView>(R.id.tv_content).text = postsBean?.text
        findViewById<TextView>(R.id.tv_comment_count).text = postsBean?.comment_num.toString()
        // is_funco above 0 draws the followed state. collect() later flips it and redraws the
        // button the same way.
        if (postsBean!!.is_funco > 0) {
            findViewById<TextView>(R.id.btn_collect).setBackgroundResource(R.drawable.btn_collect_2)
            findViewById<TextView>(R.id.btn_collect).text = "已关注"
            findViewById<TextView>(R.id.btn_collect).setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                )
            )
        } else {
            findViewById<TextView>(R.id.btn_collect).setBackgroundResource(R.drawable.btn_collect_1)
            findViewById<TextView>(R.id.btn_collect).text = "关注"
            findViewById<TextView>(R.id.btn_collect)
                .setTextColor(ContextCompat.getColor(mActivity, R.color.white))
        }
        // is_zan above 0 shows the filled like icon. zan() switches between the same two icons
        // after each request.
        if (postsBean!!.is_zan > 0) {
            findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like1)
        } else {
            findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like)
        }
        findViewById<TextView>(R.id.tv_like_count).text = postsBean?.zan.toString()


        // With zero pictures, neither branch runs, so rv_child and iv_pic keep whatever visibility
        // they already have.
        if ((if (postsBean == null) null else postsBean?.pics?.size)!! > 0) {
            // One picture goes into the single ImageView with 4f rounded corners and a
            // placeholder. Two or more go into a three-column grid.
            if (postsBean?.let { postsBean ->
                    postsBean.pics?.size
                } == 1) {
                findViewById<RecyclerView>(R.id.rv_child).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_pic).visibility = View.VISIBLE
                com.bumptech.glide.Glide.with(mActivity)
                    .load(postsBean!!.pics!![0])
                    .centerCrop()
                    .transform(
                        GlideRoundedCornersTransform(
                            mActivity!!,
                            4f,
                            GlideRoundedCornersTransform.CornerType.ALL
                        )
                    )
                    .placeholder(R.mipmap.load_1_bg)
                    .into(findViewById<ImageView>(R.id.iv_pic))
            } else {
                findViewById<RecyclerView>(R.id.rv_child).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_pic).visibility = View.GONE
                val picAdapter =
                    PostsPicAdapter(
                        false,
                        postsBean!!.pics!!.size
                    )
                findViewById<RecyclerView>(R.id.rv_child).setLayoutManager(
                    GridLayoutManager(
                        mActivity,
                        3
                    )
                )
                findViewById<RecyclerView>(R.id.rv_child).setAdapter(picAdapter)
                picAdapter.setList(postsBean!!.pics!!)
                // Opens the full picture list at the tapped index i so the viewer can move between
                // pictures. The tapped cell's item_iv is the view it starts from.
                picAdapter.setOnItemClickListener { adapter, view, i ->
                    XPopup.Builder(view.context)
                        .asImageViewer(
                            view.findViewById<ImageView>(R.id.item_iv),
                            i,
                            postsBean!!.pics,
                            false,
                            true,
                            -1,
                            -1,
                            10,
                            true,
                            Color.rgb(32, 36, 46),
                            { popupView, position -> },
                            SmartGlideImageLoader(R.mipmap.ic_launcher),
                            null
                        )
                        .show()
                }
            }
        }
    }

    /**
     * is_zan 0 sends favAdd for the post with type "bbs", and any other value sends favDel. On
     * success the local count moves by one and the icon and label redraw. For example, zan 10 with
     * is_zan 0 becomes 11 and is_zan becomes 1.
     */
    private fun zan(is_zan: Int, did: String) {
        if (is_zan == 0) {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["did"] = did
            map["type"] = "bbs"
            RClient.getImpl(mActivity!!).favAdd(
                map, object : ResponseCallBack<Any>() {
                    override fun success(resultBean: Any?) {
                        ToastUtils.showMessage(mActivity!!, "操作成功")
                        postsBean!!.is_zan = 1
                        if (postsBean != null) postsBean!!.zan = postsBean?.zan?.plus(1)!!
                        findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like1)
                        findViewById<TextView>(R.id.tv_like_count).text =
                            postsBean?.zan.toString()
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity!!, msg.toString())
                    }
                }
            )
        } else {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["did"] = did
            map["type"] = "bbs"
            RClient.getImpl(mActivity!!).favDel(
                map, object : ResponseCallBack<Any>() {
                    override fun success(resultBean: Any?) {
                        ToastUtils.showMessage(mActivity!!, "操作成功")
                        postsBean!!.is_zan = 0
                        if (postsBean != null) postsBean!!.zan = postsBean?.zan?.minus(1)!!
                        findViewById<ImageView>(R.id.iv_like).setBackgroundResource(R.mipmap.icon_comment_like)
                        findViewById<TextView>(R.id.tv_like_count).text =
                            postsBean?.zan.toString() + ""
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity!!, msg.toString())
                    }
                }
            )
        }
    }

    /**
     * Deletes a comment by id. Success reloads the list from page 1 rather than removing one row,
     * so paging starts over.
     */
    fun commentDel(id: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = id
        RClient.getImpl(mActivity!!).getCommentDel(
            map, object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    getCommentList(0)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
            }
        )
    }

    /**
     * Posts text for this post. fid is empty for a new comment or the parent comment's cid for a
     * reply. Success closes the popup last stored in commentRepayPopup and calls getDetail, which
     * reloads the post and then the comments.
     */
    private fun addComment(content: String, fid: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["bid"] = id
        map["text"] = content
        map["fid"] = fid
        RClient.getImpl(mActivity, true).getCommentAdd(
            map, object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    if (commentRepayPopup != null) commentRepayPopup!!.dismiss()
                    ToastUtils.showMessage(mActivity, "提交成功")
                    getDetail()
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }
            }
        )
    }

    /**
     * Both branches send the same getCommentZan request with the comment id; is_zan only picks the
     * local update. A value above 0 sets is_zan to 0 and lowers zanNUm, for example from 5 to 4.
     * Otherwise is_zan becomes 1 and zanNUm rises by one. setData then redraws only that row,
     * using position exactly as it was at the tap.
     */
    private fun zanComment(is_zan: Int, commentId: String, position: Int) {
        if (is_zan > 0) {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["id"] = commentId
            RClient.getImpl(mActivity!!).getCommentZan(
                map, object : ResponseCallBack<Any>() {
                    override fun success(resultBean: Any?) {
                        ToastUtils.showMessage(mActivity!!, "操作成功")
                        if (commentDatas != null) {
                            commentDatas!![position].is_zan = 0
                        }
                        if (commentDatas != null) commentDatas!![position].zanNUm =
                            commentDatas!![position].zanNUm - 1
                        if (commentAdapter != null) commentAdapter!!.setData(
                            position, if (commentDatas != null) commentDatas!![position] else null
                        )
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity!!, msg.toString())
                    }
                }
            )
        } else {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["id"] = commentId
            RClient.getImpl(mActivity!!).getCommentZan(
                map, object : ResponseCallBack<Any>() {
                    override fun success(resultBean: Any?) {
                        ToastUtils.showMessage(mActivity!!, "操作成功")
                        if (commentDatas != null) {
                            commentDatas!![position].is_zan = 1
                        }
                        if (commentDatas != null) commentDatas!![position].zanNUm =
                            commentDatas!![position].zanNUm + 1
                        if (commentAdapter != null) commentAdapter!!.setData(
                            position, if (commentDatas != null) commentDatas!![position] else null
                        )
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity!!, msg.toString())
                    }
                }
            )
        }
    }

    /**
     * Given to CommentAdapter1. It opens the comment thread for the row at position, looking up
     * the cid in commentDatas.
     */
    val onItemClick: ItemClickListener = object : ItemClickListener {
        override fun click(position: Int) {
            startActivity(
                Intent(
                    mActivity,
                    CommentDetailsActivity1::class.java
                ).putExtra("id", commentDatas!![position].cid)
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // id must be set before initView, because initView ends by calling getDetail, which sends
        // it.
        id = intent.getStringExtra("id").toString()
        setContentView(R.layout.activity_posts_detail)
        initView()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Only when a handler is registered under "community" does it get a message. The message
        // carries what 5050, the author uid as arg1 and the current postsBean as obj, which is
        // null if the post never loaded.
        if (QUtils.handlers["community"] != null) {
            val msg = Message()
            msg.what = 5050
            msg.arg1 = uid
            msg.obj = postsBean
            QUtils.handlers["community"]!!.sendMessage(msg)
        }
    }
}
