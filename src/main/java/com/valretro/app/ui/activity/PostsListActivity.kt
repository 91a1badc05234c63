/*
 * Shows a paged list of posts for one tag, which arrives as the "datas" extra, sorted either by
 * likes or by add time. onCreate reads the tag, then initView wires the header, the sort buttons,
 * the refresh layout and the adapter, and loads page 1. getListData is the one loader for both
 * pull-to-refresh and load-more, and it shares the page counter and the postsDatas list with the
 * adapter. Row child clicks lead to like, follow or share actions, or open the detail, user or tag
 * screens. Like and follow change the cached PostsBean and redraw only that row after the server
 * confirms.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.coorchice.library.SuperTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.PostsBean
import com.valretro.app.bean.PostsTagsBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.ui.adapter.PostsAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.ToastUtils

class PostsListActivity : BaseActivity() {

    /**
     * Tag shown by this screen. initView and getListData dereference it with !!, so starting the
     * activity without a "datas" extra throws.
     */
    var datas: PostsTagsBean? = null
    /**
     * Holds the rows the adapter shows. A refresh replaces it with the server's list and load-more
     * appends to it. Click positions from the adapter index straight into it.
     */
    var postsDatas: MutableList<PostsBean>? = null
    var postsAdapter: PostsAdapter? = null
    /**
     * The 1-based page last requested. getListData changes it before sending and restores it if
     * the request fails.
     */
    var page: Int = 1
    /**
     * Sort mode: any value above 0 sends sort "zan", and 0 sends "addtime". The default of 1 makes
     * the first load sort by likes.
     */
    var is_reco: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_posts_list)
        datas = intent.getSerializableExtra("datas") as PostsTagsBean?
        initView()
    }

    /**
     * initView binds btn_reco with arg 1 and btn_new with arg 0, so arg here is the sort mode for
     * those two ids.
     */
    override fun click(
        v: View?,
        arg: Int
    ) {
        when (v!!.id) {
            R.id.btn_new, R.id.btn_reco -> {
                // The choice is stored so that later pull-to-refresh and load-more calls keep the
                // same sort.
                is_reco = arg
                if (arg > 0) {
                    findViewById<SuperTextView>(R.id.line_reco).visibility = View.VISIBLE
                    findViewById<SuperTextView>(R.id.line_new).visibility = View.GONE
                } else {
                    findViewById<SuperTextView>(R.id.line_reco).visibility = View.GONE
                    findViewById<SuperTextView>(R.id.line_new).visibility = View.VISIBLE
                }
                // Changing the sort always reloads from page 1.
                getListData(0, is_reco)
            }

            R.id.btn_add -> {
                if (QUtils.user.isLogin()) {
                    startActivity(Intent(mActivity, AddPostsActivity::class.java))
                } else {
                    startActivity(Intent(mActivity, LoginActivity::class.java))
                }
            }
            else -> {
            }
        }
    }

    /**
     * pageType 0 resets to page 1. Any positive value asks for the next page, so the counter moves
     * before the request is sent; a failed request puts it back.
     */
    private fun getListData(pageType: Int, isReco: Int) {
        val lastPage = page
        // Example: on page 3, a load-more asks for page 4, and if it fails the fail callback sets
        // page back to 3.
        if (pageType > 0) { //加载更多
            page += 1
        } else { //刷新
            page = 1
        }
        val map: MutableMap<String, Any?> = mutableMapOf()
        map.put("cid", datas!!.id)
        map["page"] = page
        // The page size is sent as the string "10", while page itself is sent as an Int.
        map["size"] = "10"
        if (isReco > 0) { //热门
            map["sort"] = "zan"
        } else { //最新
            map["sort"] = "addtime"
        }
        RClient.getImpl(mActivity!!).bbsDataList(map,
            object : ResponseCallBack<BaseBean<PostsBean>?>() {
                override fun fail(msg: String?) {
                    // Undoes the increment, so the next load-more asks for the same page again.
                    page = lastPage
                    if (pageType == 0) { //刷新
                        findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                    }
                }

                override fun success(resultBean: BaseBean<PostsBean>?) {
                    resultBean?.run {
                        // The total count is refreshed on every successful response, whether it
                        // came from a refresh or a load-more.
                        findViewById<SuperTextView>(R.id.tv_posts_count).text = "帖子：" + resultBean.total
                        if (pageType == 0) { //刷新
                            // Empties the old list before the response's list object takes its
                            // place. If the response list is null, postsDatas becomes null, and
                            // later appends are skipped by the ?.run.
                            postsDatas?.run { this.clear() }
                            postsDatas = resultBean.list
                            postsAdapter?.setList(postsDatas)
                            postsAdapter?.notifyDataSetChanged()
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                            // Turns load-more back on after an earlier page ended with
                            // finishLoadMoreWithNoMoreData.
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                        } else { //加载新数据
                            if (resultBean.list?.size!! > 0) { //有加载的数据
                                postsDatas?.run {
                                    this.addAll(resultBean.list!!)
                                }
                                postsAdapter?.setList(postsDatas)
                                postsAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                            } else {
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Gives BaseActivity the view with id top_view_state.
     */
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Must run after setContentView and after datas is read, because it looks up views and
     * dereferences datas.
     */
    fun initView() {
        findViewById<SuperTextView>(R.id.tv_tag).text = "#" + datas!!.name

        Glide.with(mActivity).load(datas!!.pic)
            .centerCrop().into(findViewById<ImageView>(R.id.top_bg))

        findViewById<SuperTextView>(R.id.btn_add).setOnClickListener(MyClick())
        findViewById<LinearLayout>(R.id.btn_reco).setOnClickListener(MyClick(1))
        findViewById<LinearLayout>(R.id.btn_new).setOnClickListener(MyClick(0))

        findViewById<RecyclerView>(R.id.posts_rv).layoutManager = LinearLayoutManager(mActivity)
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(OnLoadMoreListener {
            getListData(1, is_reco)
        })
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(OnRefreshListener {
            getListData(0, is_reco)
        })

        // onItemClick is declared below, but property initializers run when the object is built,
        // before onCreate, so it is already set here.
        postsAdapter = PostsAdapter(true, onItemClick)
        // The adapter only reports child clicks for ids registered here, so a new clickable view
        // in the row layout must be added to this list.
        postsAdapter?.addChildClickViewIds(
            R.id.btn_collect,
            R.id.iv_like, R.id.btn_send_comment,
            R.id.btn_share,
            R.id.tv_content, R.id.tv_title, R.id.iv_pic,
            R.id.iv_icon, R.id.tv_name,
            R.id.iv_icon, R.id.tv_name, R.id.tv_tag
        )

        findViewById<RecyclerView>(R.id.posts_rv)?.adapter = postsAdapter

        // The adapter shows empty_layout whenever its list has no items.
        postsAdapter!!.setEmptyView(R.layout.empty_layout)
        // i is the adapter position. It indexes postsDatas directly because the adapter was given
        // that same list through setList.
        postsAdapter?.setOnItemChildClickListener { adapter, view, i ->
            when (view.id) {
                R.id.btn_collect -> {
                    if (QUtils.user.isLogin()) {
                        // Passes the post author's id, not the post id.
                        collect(postsDatas!![i].user!!.id, i)
                    } else {
                        startActivity(Intent(mActivity, LoginActivity::class.java))
                    }
                }
                R.id.btn_share -> {
                    ShareUtil.shareText(mActivity!!, postsDatas!![i].text, postsDatas!![i].share_url)
                }
                R.id.iv_like -> { //点赞
                    if (QUtils.user.isLogin()) {
                        // The post's current is_zan decides whether zan adds or removes the like.
                        zan(postsDatas!![i].is_zan, postsDatas!![i].id, i)
                    } else {
                        startActivity(Intent(mActivity, LoginActivity::class.java))
                    }
                }
                R.id.btn_send_comment, R.id.tv_content, R.id.tv_title, R.id.iv_pic -> {
                    startActivity(
                        Intent(
                            mActivity,
                            PostsDetailActivity::class.java
                        ).putExtra("id", postsDatas!![i].id)
                    )
                }
                R.id.iv_icon, R.id.tv_name -> {
                    startActivity(
                        Intent(
                            mActivity,
                            PostsUserListActivity::class.java
                        ).putExtra("uid", postsDatas!![i].user!!.id)
                    )
                }
                // Opens this same activity again, with the post's label as the new tag.
                R.id.tv_tag -> {
                    startActivity(
                        Intent(
                            mActivity,
                            PostsListActivity::class.java
                        ).putExtra("datas", postsDatas!![i].label)
                    )
                }
            }
        }
        // The first load uses the default sort, is_reco 1.
        getListData(0, is_reco)
    }

    /**
     * A tap on the whole row opens the post detail. Taps on registered child views go to the child
     * listener instead.
     */
    val onItemClick = object : ItemClickListener {
        override fun click(position: Int) {
            startActivity(Intent(mActivity, PostsDetailActivity::class.java).putExtra("id", postsDatas!![position].id))
        }
    }

    //点赞 是否赞过，帖子id
    private fun zan(is_zan: Int, postId: String, position: Int) {
        // When is_zan is 0 the post is not liked yet, so favAdd is called. Any other value calls
        // favDel. Both send the same "did" and "type" fields.
        if (is_zan == 0) {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map.put("did", postId)
            map.put("type", "bbs")
            RClient.getImpl(mActivity!!).favAdd(map, object : ResponseCallBack<Any?>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, "$msg")
                }

                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    // Local state changes only after the server succeeds, so a failed tap leaves
                    // the row as it was.
                    postsDatas?.get(position)?.is_zan = 1
                    // A null count counts as 0. Example: a count of 5 becomes 6 here, and the
                    // delete branch brings it back to 5.
                    postsDatas?.get(position)?.zan = (postsDatas?.get(position)?.zan ?: 0) + 1
                    // setData redraws only this row, not the whole list.
                    postsAdapter?.setData(position, postsDatas?.get(position))
                }
            })
        } else {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map.put("did", postId)
            map.put("type", "bbs")
            RClient.getImpl(mActivity!!).favDel(map, object : ResponseCallBack<Any?>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, "$msg")
                }

                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    postsDatas?.get(position)?.is_zan = 0
                    postsDatas?.get(position)?.zan = (postsDatas?.get(position)?.zan ?: 0) - 1
                    postsAdapter?.setData(position, postsDatas?.get(position))
                }
            })
        }
    }

    //关注/取消关注用户
    fun collect(uid: String, position: Int) {
        // One fansSend call serves both follow and unfollow. The server decides which one happens,
        // and the success path mirrors it locally.
        val map: MutableMap<String, Any?> = mutableMapOf()
        map.put("uid", uid)
        RClient.getImpl(mActivity!!).fansSend(map, object : ResponseCallBack<Any?>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, "$msg")
            }

            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity!!, "操作成功")
                // Flips is_funco between 0 and 1, with null read as 0. Only the tapped post
                // changes, so other rows by the same author keep their old value until the next
                // refresh.
                if (postsDatas?.get(position)?.is_funco ?: 0 == 0) {
                    postsDatas?.get(position)?.is_funco = 1
                } else {
                    postsDatas?.get(position)?.is_funco = 0
                }
                postsAdapter?.setData(position, postsDatas?.get(position))
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The message is sent only when some other screen has registered a handler under
        // "community". The receiver tells it apart by what 5050 and arg1 0.
        if (QUtils.handlers["community"] != null) {
            val message = Message()
            message.what = 5050
            message.arg1 = 0
            QUtils.handlers["community"]?.sendMessage(message)
        }
    }
}
