/*
 * Shows the user's liked and collected items in four tabs (videos, specials, short videos and
 * forum posts) using one RecyclerView inside one SmartRefreshLayout. When the tab changes, the
 * layout manager and adapter are swapped. index_view holds the current tab, and getListDatas uses
 * it both to bind the matching adapter and to call the matching RClient fetch, sharing a single
 * page counter. updateEditState toggles edit mode: it flips edit_state, shows or hides the bottom
 * edit bar, turns pull-to-refresh off while editing and copies the flag into the current tab's
 * rows through editChangeRv. In edit mode, row taps toggle is_choose, select-all flips every row,
 * and delete sends the chosen ids to getFavDel and reloads page one; outside edit mode, row taps
 * open the item's detail screen.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.PostsBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.CollectRecordSVodeoAdapter
import com.valretro.app.ui.adapter.CollectRecordSpecialAdapter
import com.valretro.app.ui.adapter.CollectRecordVodeoAdapter
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.ui.adapter.PostsAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.ScreenUtils
import com.valretro.app.utils.ToastUtils

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Each tab owns one adapter and one backing list. A page-one load replaces the list field, so
 * every place that changes a list hands the current field back to the adapter with setList
 * afterwards.
 */
class CollectRecordActivity : BaseActivity() {
    /**
     * All four adapters are built in initView. Only one at a time is attached to the RecyclerView,
     * by getListDatas.
     */
    var specialAdapter: CollectRecordSpecialAdapter? = null
    var vodeoAdapter: CollectRecordVodeoAdapter? = null
    var sVodeoAdapter: CollectRecordSVodeoAdapter? = null
    var postsAdapter: PostsAdapter? = null
    /**
     * Backing lists, in order, for tab 1 (specials), tab 0 (videos), tab 2 (short videos) and tab
     * 3 (posts). A page-one response replaces the reference and a load-more appends to it, so the
     * object held here changes after each refresh.
     */
    var specialDatas: MutableList<VideoBean>? = ArrayList<VideoBean>()
    var vodeoDatas: MutableList<VideoBean>? = ArrayList<VideoBean>()
    var sVodeoDatas: MutableList<VideoBean>? = ArrayList<VideoBean>()
    var postsDatas: MutableList<PostsBean>? = ArrayList<PostsBean>()
    /**
     * Page number sent with every fetch, shared by all tabs. getListDatas(0) sets it to 1,
     * getListDatas(1) adds one, and a failed load-more subtracts one. Every tab switch calls
     * getListDatas(0), so a newly opened tab always starts at page 1.
     */
    var page: Int = 1

    /**
     * True while the edit bar is shown. Code that wants to leave edit mode sets it to true and
     * then calls updateEditState, which flips it to false and hides the bar.
     */
    private var edit_state: Boolean = false
    /**
     * Current tab: 0 videos, 1 specials, 2 short videos, 3 posts. Every when block in this class
     * branches on these four values, and any other value matches no branch and does nothing.
     */
    private var index_view: Int = 0
    /**
     * Value the next select-all tap writes into is_choose. It starts true, so the first tap
     * selects every row and the second clears them. It is shared by all tabs and is not reset on a
     * tab switch, a delete or leaving edit mode, so the first tap on another tab may clear rather
     * than select.
     */
    private var is_all: Boolean = true

    /**
     * Returns the status-bar placeholder view, whose height initView sets from
     * ScreenUtils.stateHeight.
     */
    override fun getStateView(): View? {
        return findViewById<View>(R.id.top_view_state)
    }

    override fun addHandler(): String {
        return "record"
    }

    override fun click(v: View?, arg: Int) {
        // Dispatches on the tapped view's id; v is dereferenced with !!, so a null view throws
        // here.
        when (v!!.id) {
            R.id.top_back -> finish()
            // The right-hand top button toggles edit mode; its text is switched by
            // updateEditState.
            R.id.top_right1_text -> updateEditState()

            // The four tab branches differ only in which label gets color_ff74 while the rest get
            // color_33, and in which index_view they set. Each then forces edit mode off and
            // reloads page one of the new tab. Example: tapping rb_bbs highlights only that label,
            // sets index_view to 3, and getListDatas(0) binds postsAdapter and calls getFavBBs
            // with page 1.
            R.id.rb_video -> {
                findViewById<TextView>(R.id.rb_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_ff74
                ))
                findViewById<TextView>(R.id.rb_special).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_s_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_bbs).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                index_view = 0
                // Setting edit_state to true first makes the following updateEditState leave edit
                // mode whatever state the previous tab was in. Its editChangeRv call then clears
                // edit_state on the new tab's rows, because index_view has already been changed.
                edit_state = true
                updateEditState()
                this.getListDatas(0)
            }

            R.id.rb_special -> {
                findViewById<TextView>(R.id.rb_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_special).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_ff74
                ))
                findViewById<TextView>(R.id.rb_s_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_bbs).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                index_view = 1
                edit_state = true
                updateEditState()
                this.getListDatas(0)
            }

            R.id.rb_s_video -> {
                findViewById<TextView>(R.id.rb_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_special).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_s_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_ff74
                ))
                findViewById<TextView>(R.id.rb_bbs).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                index_view = 2
                edit_state = true
                updateEditState()
                this.getListDatas(0)
            }

            R.id.rb_bbs -> {
                findViewById<TextView>(R.id.rb_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_special).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_s_video).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_33
                ))
                findViewById<TextView>(R.id.rb_bbs).setTextColor(ContextCompat.getColor(
                    mActivity,
                    R.color.color_ff74
                ))
                index_view = 3
                edit_state = true
                updateEditState()
                this.getListDatas(0)
            }

            // Select all or clear all for the current tab: writes is_all into each row's
            // is_choose, rebinds the adapter, then inverts is_all. Example: on tab 0 with three
            // videos, the first tap marks all three chosen and sets is_all to false; a second tap
            // unmarks them and sets it back to true.
            R.id.tv_all -> {
                when (index_view) {
                    0 -> {
                        for (bean in vodeoDatas!!) {
                            bean.is_choose = is_all
                        }
                        vodeoAdapter?.setList(vodeoDatas)
                        vodeoAdapter?.notifyDataSetChanged()
                    }

                    1 -> {
                        for (bean in specialDatas!!) {
                            bean.is_choose = is_all
                        }
                        specialAdapter?.setList(specialDatas)
                        specialAdapter?.notifyDataSetChanged()
                    }

                    2 -> {
                        for (bean in sVodeoDatas!!) {
                            bean.is_choose = is_all
                        }
                        sVodeoAdapter?.setList(sVodeoDatas)
                        sVodeoAdapter?.notifyDataSetChanged()
                    }

                    3 -> {
                        for (bean in postsDatas!!) {
                            bean.is_choose = is_all
                        }
                        postsAdapter?.setList(postsDatas)
                        postsAdapter?.notifyDataSetChanged()
                    }
                }
                is_all = !is_all
            }

            // The confirmation dialog appears only when check finds at least one chosen row on the
            // current tab; otherwise a toast is shown. deleteSelectData runs only from the
            // dialog's click callback, so it never runs with an empty selection from this path.
            R.id.tv_delete -> {
                if (check(index_view)) {
                    GetDialog.titleMessageWindow(
                        mActivity!!,
                        "删除记录",
                        "确认删除已选记录？",
                        null,
                        object : GetDialog.OnClick {
                            override fun click(position: Int) {
                                deleteSelectData()
                            }
                        },
                        false
                    )
                } else {
                    ToastUtils.showMessage(mActivity, "请选择")
                }
            }
        }
    }

    /**
     * Sets up the top bar, wires the click listeners, builds all four adapters with their row-tap
     * handling, hooks refresh and load-more to getListDatas, and finally opens tab 0. It looks up
     * views with findViewById, so it must run after setContentView.
     */
    private fun initView() {
        findViewById<TextView>(R.id.top_back).visibility = View.VISIBLE
        findViewById<View>(R.id.top_view_state).layoutParams.height = ScreenUtils.stateHeight

        // The right button starts as 编辑; updateEditState later switches it between 编辑 and 取消.
        findViewById<TextView>(R.id.top_title).text = "点赞收藏"
        findViewById<TextView>(R.id.top_right1_text).text = "编辑"
        findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE

        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.rb_video).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.rb_special).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.rb_s_video).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.rb_bbs).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())

        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())


        // PostsAdapter also receives onItemClick, declared at the bottom of the class. Property
        // initializers run when the activity is constructed, before onCreate, so it is already set
        // here.
        this.postsAdapter = PostsAdapter(true, this.onItemClick)
        postsAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // Edit mode is detected from the edit bar's visibility, not from edit_state;
                // updateEditState changes both together. In edit mode a tap flips the row's
                // is_choose and rebinds the list; otherwise it opens the post's detail by its id.
                if (findViewById<ConstraintLayout>(R.id.edit_layout_layout).isShown) {
                    postsDatas!![i].is_choose = !postsDatas!![i].is_choose
                    postsAdapter!!.setList(postsDatas)
                    postsAdapter!!.notifyDataSetChanged()
                } else {
                    startActivity(
                        Intent(mActivity, PostsDetailActivity::class.java)
                            .putExtra("id", postsDatas!![i].id)
                    )
                }
            }
        })

        specialAdapter = CollectRecordSpecialAdapter()
        specialAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // Same edit-mode test as the posts list. Outside edit mode, special rows open
                // SpecialDetailsActivity with the row's vid under the key vid.
                if (findViewById<ConstraintLayout>(R.id.edit_layout_layout).isShown) {
                    specialDatas!![i].is_choose = !(specialDatas!![i].is_choose)
                    specialAdapter!!.setList(specialDatas)
                    specialAdapter!!.notifyDataSetChanged()
                } else {
                    val intent = Intent(mActivity, SpecialDetailsActivity::class.java)
                    intent.putExtra("vid", specialDatas!![i].vid)
                    startActivity(intent)
                }
            }
        })

        vodeoAdapter = CollectRecordVodeoAdapter()
        vodeoAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // Outside edit mode, video rows open VideoDetailsActivity with the row's vid under
                // the key videoId.
                if (findViewById<ConstraintLayout>(R.id.edit_layout_layout).isShown) {
                    vodeoDatas!![i].is_choose = !vodeoDatas!![i].is_choose
                    vodeoAdapter!!.setList(vodeoDatas)
                    vodeoAdapter!!.notifyDataSetChanged()
                } else {
                    val intent = Intent(mActivity, VideoDetailsActivity::class.java)
                    intent.putExtra("videoId", vodeoDatas!![i].vid)
                    startActivity(intent)
                }
            }
        })

        sVodeoAdapter = CollectRecordSVodeoAdapter()
        sVodeoAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // Outside edit mode, short-video rows open SortVideoDetailActivity with vid
                // converted to a String under the key id, unlike the other tabs, which put the
                // value unconverted.
                if (findViewById<ConstraintLayout>(R.id.edit_layout_layout).isShown) {
                    sVodeoDatas!![i].is_choose = !sVodeoDatas!![i].is_choose
                    sVodeoAdapter!!.setList(sVodeoDatas)
                    sVodeoAdapter!!.notifyDataSetChanged()
                } else {
                    val intent = Intent(mActivity, SortVideoDetailActivity::class.java)
                    startActivity(intent.putExtra("id", sVodeoDatas!![i].vid.toString()))
                }
            }
        })

        // Load-more asks for the next page of whichever tab is current; pull-to-refresh reloads
        // page one. updateEditState turns off refresh and auto load-more while editing.
        findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    getListDatas(1)
                }
            })

        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getListDatas(0)
            }
        })


        //默认选中第一个
        findViewById<TextView>(R.id.rb_video).setTextColor(ContextCompat.getColor(
            mActivity,
            R.color.color_ff74
        ))
        findViewById<TextView>(R.id.rb_special).setTextColor(ContextCompat.getColor(
            mActivity,
            R.color.color_33
        ))
        findViewById<TextView>(R.id.rb_s_video).setTextColor(ContextCompat.getColor(
            mActivity,
            R.color.color_33
        ))
        findViewById<TextView>(R.id.rb_bbs).setTextColor(ContextCompat.getColor(
            mActivity,
            R.color.color_33
        ))
        // Leaves the screen in the same state as tapping rb_video: tab 0, edit mode forced off,
        // first page requested.
        index_view = 0
        edit_state = true
        updateEditState()
        getListDatas(0)
    }

    /**
     * Counts the chosen rows in the list for the given tab and returns true when at least one is
     * chosen; an index outside 0..3 gives false. Example: two chosen videos among ten on tab 0
     * give size 2 and return true.
     */
    fun check(index: Int): Boolean {
        var size = 0
        when (index) {
            0 -> for (i in vodeoDatas!!.indices) {
                if (vodeoDatas!![i].is_choose) {
                    size++
                }
            }

            1 -> for (i in specialDatas!!.indices) {
                if (specialDatas!![i].is_choose) {
                    size++
                }
            }

            2 -> for (i in sVodeoDatas!!.indices) {
                if (sVodeoDatas!![i].is_choose) {
                    size++
                }
            }

            3 -> for (i in postsDatas!!.indices) {
                if (postsDatas!![i].is_choose) {
                    size++
                }
            }
        }

        return size > 0
    }

    /**
     * Builds one getFavDel request for all chosen rows of the current tab. type names the tab's
     * category (vod, topic, myopia or bbs), and did carries the ids joined by commas; posts use
     * id, the other tabs use vid.
     */
    fun deleteSelectData() {
        val map: MutableMap<String, Any> = LinkedHashMap<String, Any>()
        val id = StringBuffer("")

        when (index_view) {
            0 -> {
                map["type"] = "vod"
                for (bean in vodeoDatas!!) {
                    if (bean.is_choose) {
                        id.append(bean.vid).append(",")
                    }
                }
            }

            1 -> {
                map["type"] = "topic"
                for (bean in specialDatas!!) {
                    if (bean.is_choose) {
                        id.append(bean.vid).append(",")
                    }
                }
            }

            2 -> {
                map["type"] = "myopia"
                for (bean in sVodeoDatas!!) {
                    if (bean.is_choose) {
                        id.append(bean.vid).append(",")
                    }
                }
            }

            3 -> {
                map["type"] = "bbs"
                for (bean in postsDatas!!) {
                    if (bean.is_choose) {
                        id.append(bean.id).append(",")
                    }
                }
            }
        }
        // Drops the trailing comma: chosen vids 5 and 9 build "5,9," and leave "5,9". This needs
        // at least one appended id, which the delete button ensures by calling check first.
        id.delete(id.length - 1, id.length)
        map["did"] = id.toString()

        // On success, the edit bar is hidden. With edit_state still true, as it is while the bar
        // is shown, updateEditState then leaves edit mode, and page one is reloaded so the deleted
        // rows disappear. On failure the message is shown and the selection stays as it was.
        RClient.getImpl(mActivity!!).getFavDel(map, object : ResponseCallBack<VideoBean?>() {
            public override fun success(resultBean: VideoBean?) {
                ToastUtils.showMessage(mActivity!!, "删除成功")
                findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = View.GONE
                updateEditState()
                getListDatas(0)
            }

            public override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }
        })
    }

    /**
     * Copies the edit flag into every row of the current tab only, then rebinds that tab's adapter
     * so its rows redraw with the new flag.
     */
    fun editChangeRv(state: Boolean) {
        when (index_view) {
            0 -> {
                for (bean in vodeoDatas!!) {
                    bean.edit_state = state
                }
                vodeoAdapter?.setList(vodeoDatas)
                vodeoAdapter?.notifyDataSetChanged()
            }

            1 -> {
                for (bean in specialDatas!!) {
                    bean.edit_state = state
                }
                specialAdapter?.setList(specialDatas)
                specialAdapter?.notifyDataSetChanged()
            }

            2 -> {
                for (bean in sVodeoDatas!!) {
                    bean.edit_state = state
                }
                sVodeoAdapter?.setList(sVodeoDatas)
                sVodeoAdapter?.notifyDataSetChanged()
            }

            3 -> {
                for (bean in postsDatas!!) {
                    bean.edit_state = state
                }
                postsAdapter?.setList(postsDatas)
                postsAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * setContentView must come before initView, because initView looks up every view by id.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.collect_record_layout)
        initView()
    }

    /**
     * Flips edit mode. Leaving it hides the edit bar, sets the button to 编辑 and turns refresh and
     * auto load-more back on. Entering it shows the bar and 取消 and turns both off, since a reload
     * replaces the list and with it every is_choose flag.
     */
    fun updateEditState() {
        if (edit_state) {
            findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = View.GONE
            findViewById<TextView>(R.id.top_right1_text).text = "编辑"
            edit_state = false
            findViewById<SmartRefreshLayout>(R.id.refresh).setEnableAutoLoadMore(true)
            findViewById<SmartRefreshLayout>(R.id.refresh).setEnableRefresh(true)
        } else {
            findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.top_right1_text).text = "取消"
            edit_state = true
            findViewById<SmartRefreshLayout>(R.id.refresh).setEnableAutoLoadMore(false)
            findViewById<SmartRefreshLayout>(R.id.refresh).setEnableRefresh(false)
        }

        // Runs after the flip, so the rows receive the new edit_state.
        editChangeRv(edit_state)
    }

    /**
     * pageType 0 means reload the first page, and any positive value means fetch the next page. It
     * first binds the current tab's layout and adapter: a 3-column grid for videos, a list for
     * specials and posts, and a 2-column grid for short videos. The empty layout is shown when the
     * list has no rows.
     */
    fun getListDatas(pageType: Int) {
        when (index_view) {
            0 -> {
                findViewById<RecyclerView>(R.id.recyclerview)
                    .layoutManager = GridLayoutManager(mActivity, 3)
                findViewById<RecyclerView>(R.id.recyclerview)
                    .adapter = vodeoAdapter
                vodeoAdapter?.setEmptyView(R.layout.empty_layout)
            }

            1 -> {
                findViewById<RecyclerView>(R.id.recyclerview)
                    .layoutManager = LinearLayoutManager(mActivity)
                findViewById<RecyclerView>(R.id.recyclerview)
                    .adapter = specialAdapter
                specialAdapter?.setEmptyView(R.layout.empty_layout)
            }

            2 -> {
                findViewById<RecyclerView>(R.id.recyclerview)
                    .layoutManager = GridLayoutManager(mActivity, 2)
                findViewById<RecyclerView>(R.id.recyclerview)
                    .adapter = sVodeoAdapter
                sVodeoAdapter?.setEmptyView(R.layout.empty_layout)
            }

            3 -> {
                findViewById<RecyclerView>(R.id.recyclerview)
                    .layoutManager = LinearLayoutManager(mActivity)
                findViewById<RecyclerView>(R.id.recyclerview)
                    .adapter = postsAdapter
                postsAdapter?.setEmptyView(R.layout.empty_layout)
            }
        }
        // Example: a refresh sends page 1 and two load-mores send 2 and 3. If the load-more for
        // page 3 fails, its fail callback drops page back to 2, so the next attempt asks for 3
        // again.
        if (pageType > 0) {
            page++
        } else {
            page = 1
        }

        val map: MutableMap<String, Any> = LinkedHashMap<String, Any>()
        map["page"] = page

        // The branch is chosen when the request is sent, so each response writes into its own
        // tab's list even if the user has switched tabs in the meantime.
        when (index_view) {
            0 -> RClient.getImpl(mActivity!!).getFavVod(
                map,
                object : ResponseCallBack<BaseBean<VideoBean>?>() {
                    public override fun success(resultBean: BaseBean<VideoBean>?) {
                        if (resultBean != null) {
                            // Page one: the old list is cleared, the field then points at the
                            // response list, and the adapter is given that list.
                            // finishRefresh(500) ends the animation after 500 ms, and
                            // resetNoMoreData lets load-more run again after an earlier end of
                            // data.
                            if (pageType == 0) {
                                vodeoDatas?.clear()
                                vodeoDatas = resultBean.list!!
                                vodeoAdapter?.setList(vodeoDatas)
                                vodeoAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                // Load-more: a non-empty page is appended to the current list. An
                                // empty page ends loading and marks no more data until the next
                                // refresh resets it.
                                if (resultBean.list!!.size > 0) {
                                    if (vodeoDatas != null) {
                                        vodeoDatas!!.addAll(resultBean.list!!)
                                    }
                                    vodeoAdapter?.setList(vodeoDatas)
                                    vodeoAdapter?.notifyDataSetChanged()
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }

                    // Failure stops the refresh or load-more animation, and a failed load-more
                    // gives back the page it advanced. The list shown is left as it was.
                    public override fun fail(msg: String?) {
                        if (pageType == 0) {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            page--
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }
                })

            // Same flow as tab 0, using getFavTopic and specialDatas.
            1 -> RClient.getImpl(mActivity!!).getFavTopic(
                map,
                object : ResponseCallBack<BaseBean<VideoBean>?>() {
                    public override fun success(resultBean: BaseBean<VideoBean>?) {
                        if (resultBean != null) {
                            if (pageType == 0) {
                                specialDatas?.clear()
                                specialDatas = resultBean.list!!
                                specialAdapter?.setList(specialDatas)
                                specialAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                if (resultBean.list!!.size > 0) {
                                    if (specialDatas != null) {
                                        specialDatas!!.addAll(resultBean.list!!)
                                    }
                                    specialAdapter?.setList(specialDatas)
                                    specialAdapter?.notifyDataSetChanged()
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }

                    public override fun fail(msg: String?) {
                        if (pageType == 0) {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            page--
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }
                })

            // Same flow as tab 0, using getFavMyopia and sVodeoDatas.
            2 -> RClient.getImpl(mActivity!!).getFavMyopia(
                map,
                object : ResponseCallBack<BaseBean<VideoBean>?>() {
                    public override fun success(resultBean: BaseBean<VideoBean>?) {
                        if (resultBean != null) {
                            if (pageType == 0) {
                                sVodeoDatas?.clear()
                                sVodeoDatas = resultBean.list!!
                                sVodeoAdapter?.setList(sVodeoDatas)
                                sVodeoAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                if (resultBean.list!!.size > 0) {
                                    if (sVodeoDatas != null) {
                                        sVodeoDatas!!.addAll(resultBean.list!!)
                                    }
                                    sVodeoAdapter?.setList(sVodeoDatas)
                                    sVodeoAdapter?.notifyDataSetChanged()
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }

                    public override fun fail(msg: String?) {
                        if (pageType == 0) {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            page--
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }
                })

            // Same flow as tab 0, using getFavBBs and postsDatas typed as PostsBean.
            3 -> RClient.getImpl(mActivity!!).getFavBBs(
                map,
                object : ResponseCallBack<BaseBean<PostsBean>?>() {
                    public override fun success(resultBean: BaseBean<PostsBean>?) {
                        if (resultBean != null) {
                            if (pageType == 0) {
                                postsDatas?.clear()
                                // Unlike the other tabs, a null post list on page one falls back
                                // to an empty list.
                                postsDatas = resultBean.list ?: ArrayList()
                                postsAdapter?.setList(postsDatas)
                                postsAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                if (resultBean.list!!.size > 0) {
                                    if (postsDatas != null) {
                                        postsDatas!!.addAll(resultBean.list!!)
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

                    public override fun fail(msg: String?) {
                        if (pageType == 0) {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            page--
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }
                })
        }
    }

    /**
     * Handed to PostsAdapter in initView; opens PostsDetailActivity for the post at position in
     * postsDatas, passing its id under the key id. It does not test the edit bar, unlike the row
     * listener set in initView.
     */
    val onItemClick: ItemClickListener = object : ItemClickListener {
        override fun click(position: Int) {
            startActivity(
                Intent(mActivity, PostsDetailActivity::class.java)
                    .putExtra("id", postsDatas!![position].id)
            )
        }
    }
}
