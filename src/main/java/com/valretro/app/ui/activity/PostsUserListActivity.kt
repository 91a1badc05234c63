/*
 * Shows one user's header and posts, built from the general community feed filtered to that uid.
 * onCreate runs readUser first, because initView uses uid to decide whether the follow button
 * shows, and then loads page 1. Each response either appends the matching posts or, when none
 * match and more pages exist, requests the next page itself. Follow and like calls change the
 * local post beans and views only after the server accepts them. onDestroy hands a changed follow
 * state to the community tab's handler.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.PostsBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.ui.adapter.PostsAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.ToastUtils

/**
 * A user's page (extra `"uid"`, a String; an Int is read too): avatar, name and post count with a follow
 * button, and the user's community posts, paged (the feed of `bbsDataList` kept to this user's posts).
 * Posts can be opened, liked and shared; a follow change is passed to the community tab on leaving.
 */
open class PostsUserListActivity : BaseActivity() {
    /**
     * Empty when the intent has no uid; the follow button is then hidden.
     */
    protected var uid = ""
    /**
     * Nothing in this class sets it, so the header falls back to the uid text unless an overriding
     * readUser fills it.
     */
    protected var userName = ""
    private val posts = ArrayList<PostsBean>()
    private lateinit var adapter: PostsAdapter
    /**
     * The last page loaded: at least the page requested, and raised to the page the server
     * reports.
     */
    private var page = 1
    /**
     * The page count reported by the server. 0 means unknown, which is treated as more pages
     * possibly remaining.
     */
    private var pageJs = 0
    private var following = false
    /**
     * Set once the user toggles follow here. After that, loaded posts no longer overwrite
     * following, and onDestroy notifies the community tab.
     */
    private var followChanged = false

    /** Reads the user shown from the intent. */
    protected open fun readUser() {
        // get() accepts any extra type, so a String or Int uid both become text; a missing extra
        // gives an empty uid.
        uid = intent.extras?.get("uid")?.toString() ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_posts_user_list)
        readUser()
        initView()
        load(1)
    }

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_title).text = "个人主页"
        findViewById<TextView>(R.id.tv_user_name).text = userName.ifEmpty { "用户$uid" }
        val follow = findViewById<TextView>(R.id.btn_follow)
        follow.setOnClickListener(MyClick())
        // Hidden for an empty uid and for the signed-in user's own page.
        follow.visibility = if (uid.isEmpty() || uid == QUtils.user.id.toString()) View.GONE else View.VISIBLE
        showFollow()
        adapter = PostsAdapter(false, ItemClickListener { openPost(it) })
        adapter.setList(posts)
        adapter.setOnItemChildClickListener { _, view, position ->
            val post = posts.getOrNull(position) ?: return@setOnItemChildClickListener
            when (view.id) {
                R.id.iv_like -> like(position)
                R.id.btn_share -> ShareUtil.shareText(mActivity, post.text, post.share_url)
                R.id.tv_tag -> if (post.label != null) startActivity(Intent(mActivity, PostsListActivity::class.java).putExtra("datas", post.label))
                // Avatar and name taps do nothing, since this page already shows that user.
                R.id.iv_icon, R.id.tv_name -> {}
                else -> openPost(position)
            }
        }
        val list = findViewById<RecyclerView>(R.id.recyclerview)
        list.layoutManager = LinearLayoutManager(mActivity)
        list.adapter = adapter
        val refresh = findViewById<SmartRefreshLayout>(R.id.refresh)
        refresh.setOnRefreshListener { load(1) }
        // Requests the next page while the count is unknown or not yet reached; otherwise it marks
        // the end without a request.
        refresh.setOnLoadMoreListener { if (pageJs == 0 || page < pageJs) load(page + 1) else it.finishLoadMoreWithNoMoreData() }
    }

    override fun click(v: View?, arg: Int) {
        when (v?.id) {
            R.id.top_back -> finish()
            R.id.btn_follow -> follow()
        }
    }

    /** Loads [requested] of the feed and keeps this user's posts; pages without any are skipped. */
    private fun load(requested: Int) {
        val map = mutableMapOf<String, Any>("page" to requested, "size" to "10", "sort" to "addtime", "uid" to uid)
        RClient.getImpl(mActivity, false).bbsDataList(map, object : ResponseCallBack<BaseBean<PostsBean>>() {
            override fun success(resultBean: BaseBean<PostsBean>?) {
                // Only a first-page load clears the list, so refresh replaces the posts while
                // load-more appends to them.
                if (requested <= 1) posts.clear()
                // Keeps posts whose author id equals this uid and drops entries whose id is "-1".
                val mine = resultBean?.list.orEmpty().filter { it.id != "-1" && it.user?.id == uid }
                posts.addAll(mine)
                // Asking for page 3 when the server reports 2 keeps page at 3, so the next request
                // still moves forward.
                page = maxOf(requested, resultBean?.page ?: 0)
                pageJs = resultBean?.pageJs ?: 0
                // More remains only when this page had any entries and the page count is unknown
                // or not yet reached.
                val more = !resultBean?.list.isNullOrEmpty() && (pageJs == 0 || page < pageJs)
                // A page with none of this user's posts chains straight to the next page without
                // touching the views. The indicators therefore keep spinning until a page with
                // posts, or the last page, arrives.
                if (mine.isEmpty() && more) {
                    load(page + 1)
                    return
                }
                showPosts(more)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg)
                // Both indicators are stopped, since either a refresh or a load-more may be
                // waiting.
                findViewById<SmartRefreshLayout>(R.id.refresh).apply { finishRefresh(); finishLoadMore() }
            }
        })
    }

    private fun showPosts(more: Boolean) {
        posts.firstOrNull()?.user?.let { user ->
            QUtils.loadImage(findViewById<ImageView>(R.id.iv_user_icon), user.pic, CircleCrop())
            if (!user.nickname.isNullOrEmpty()) findViewById<TextView>(R.id.tv_user_name).text = user.nickname
            // The follow state comes from the first post's flag or its author's flag; once the
            // user has toggled it here, the local value wins.
            if (!followChanged) following = posts[0].is_funco > 0 || user.is_funco > 0
        }
        showFollow()
        findViewById<TextView>(R.id.tv_post_num).text = "帖子 ${posts.size}"
        adapter.setList(posts)
        findViewById<View>(R.id.no_message).visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE
        val refresh = findViewById<SmartRefreshLayout>(R.id.refresh)
        refresh.finishRefresh()
        if (more) {
            refresh.finishLoadMore()
            // Re-enables load-more after an earlier end-of-data mark, for example after a refresh.
            refresh.resetNoMoreData()
        } else {
            refresh.finishLoadMoreWithNoMoreData()
        }
    }

    private fun showFollow() {
        val follow = findViewById<TextView>(R.id.btn_follow)
        follow.text = if (following) "已关注" else "关注"
        follow.setBackgroundResource(if (following) R.drawable.btn_collect_2 else R.drawable.btn_collect_1)
    }

    private fun follow() {
        // A signed-out user goes to login instead of sending the request.
        if (!QUtils.user.isLogin()) {
            startActivity(Intent(mActivity, LoginActivity::class.java))
            return
        }
        RClient.getImpl(mActivity).fansSend(mapOf("uid" to uid), object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                // The same request both follows and unfollows, so the state flips only after the
                // server accepts it.
                following = !following
                followChanged = true
                // Every loaded post and its author get the new flag, so later redraws and the
                // message sent in onDestroy agree with it.
                posts.forEach {
                    it.is_funco = if (following) 1 else 0
                    it.user?.is_funco = it.is_funco
                }
                showFollow()
                ToastUtils.showMessage(mActivity, "操作成功")
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg)
            }
        })
    }

    private fun like(position: Int) {
        if (!QUtils.user.isLogin()) {
            startActivity(Intent(mActivity, LoginActivity::class.java))
            return
        }
        val post = posts[position]
        // The current liked state picks the call: a liked post is removed with favDel, otherwise
        // it is added with favAdd.
        val liked = post.is_zan > 0
        val map = mapOf("did" to post.id, "type" to "bbs")
        val callback = object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                post.is_zan = if (liked) 0 else 1
                // The count is kept at 0 or above; unliking a post whose count is 0 leaves it at
                // 0.
                post.zan = maxOf(0, post.zan + if (liked) -1 else 1)
                // The header count shifts the data position to the adapter position.
                adapter.notifyItemChanged(position + adapter.headerLayoutCount)
                ToastUtils.showMessage(mActivity, "操作成功")
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg)
            }
        }
        if (liked) RClient.getImpl(mActivity).favDel(map, callback) else RClient.getImpl(mActivity).favAdd(map, callback)
    }

    private fun openPost(position: Int) {
        val post = posts.getOrNull(position) ?: return
        startActivity(Intent(mActivity, PostsDetailActivity::class.java).putExtra("id", post.id))
    }

    override fun onDestroy() {
        super.onDestroy()
        val community = QUtils.handlers["community"]
        // Sent only for a changed follow state with at least one post; the first post carries the
        // updated flags.
        if (followChanged && community != null && posts.isNotEmpty()) {
            val msg = Message.obtain()
            msg.what = 5050
            // A non-numeric uid is sent as 0.
            msg.arg1 = uid.toIntOrNull() ?: 0
            msg.obj = posts[0]
            community.sendMessage(msg)
        }
    }
}
