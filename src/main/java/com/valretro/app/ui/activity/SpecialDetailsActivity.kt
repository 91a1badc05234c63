/*
 * Shows one topic's screen: a header with its name, video count, background image and favourite
 * button, above a pull-to-refresh list of its videos that loads page by page through
 * RClient.getTopicInfo. onCreate reads the topic id, and initView wires the views and adapter and
 * then calls initData. initData appends each page to mDataList, which the adapter reads, and takes
 * page and pagejs from the reply, and these decide whether load-more stays on. Refresh clears the
 * list and starts again from page 1, while load-more advances page before it fetches. Favourite
 * taps on the header or on a row go through collectModule, which on success flips the local state
 * instead of reading it from the reply.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.TopicBaseBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.SpecialDetailsAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.FontUtils
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.StatusBarUtils

import java.util.ArrayList
import java.util.LinkedHashMap

class SpecialDetailsActivity : BaseActivity() {
    private var pull_state = false
    var page = 0 //当前页
    /**
     * Holds the reply's pageJs and is compared with page as the last page; 0 means no limit is
     * known, so loading more stays allowed.
     */
    var pagejs = 0
    var total = 0

    //数据适配器
    var mAdapter: SpecialDetailsAdapter? = null
    /**
     * Backing list shared with SpecialDetailsAdapter; initData appends to it and onRefresh clears
     * it, and each change is followed by a notify call.
     */
    var mDataList: MutableList<VideoBean> = ArrayList()
    var mVid = 0
    /**
     * Set from the reply's info.fav and flipped locally after a successful topic favourite; only
     * the value 1 counts as favourited.
     */
    var mCollectState =0 //是否已收藏
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_special_details)
        // A missing extra reads as 0, which is treated as an invalid id: the toast shows and
        // initView never runs, so no listeners are set and no data is loaded.
        mVid = intent.getIntExtra("vid", 0)
        if (mVid == 0) {
            ToastUtils.showMessage(mActivity, "专题ID异常")
            return
        }
        initView()
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    private fun initView() {
        StatusBarUtils.setTransparentBar(false, this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_collect).setOnClickListener(MyClick())
        findViewById<ConstraintLayout>(R.id.no_message).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_collect).background =
            QUtils.getGradientDrawable(mActivity, 13, R.color.white)
        FontUtils.setTextBold(findViewById<TextView>(R.id.tv_title))
        initRecycleView()
        mAdapter = SpecialDetailsAdapter(mActivity, mDataList, itemClick)
        findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
        initData()
    }

    private fun initRecycleView() {
        val layoutManager = LinearLayoutManager(mActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        // Load-more starts off; initData turns it on once a reply shows that more pages remain.
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
        // Keeps up to 200 off-screen rows cached instead of rebinding them while scrolling.
        findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        findViewById<SCRecyclerView>(R.id.recyclerview).setNestedScrollingEnabled(false)
        findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        findViewById<SCRecyclerView>(R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    mActivity,
                    20f
                ), true
            )
        )
    }

    //recyclerview的回调接口
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Starts again from page 1 and drops the old rows before the request, so a failed
            // refresh leaves an empty list behind the no_message view.
            page = 1
            pagejs = 0
            pull_state = true //下拉刷新
            mDataList.clear()
            mAdapter!!.notifyDataSetChanged()
            initData()
        }

        override fun onLoadMore() {
            // Stops once page reaches pagejs; for example, with pagejs 3, page 3 shows the toast,
            // while page 2 goes on to request page 3.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
            } else {
                page++
                initData()
            }
        }
    }

    //item点击回调事件
    private val itemClick: OnRecyclerViewIndexClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            if (index == 1) {
                val intent = Intent(mActivity, VideoDetailsActivity::class.java)
                // position is used directly as the mDataList index here.
                intent.putExtra("videoId", mDataList[position].vid)
                startActivity(intent)
            } else if (index == 2) { //收藏
                collectModule(position, "vod")
            }
        }
    }

    //view点击事件
    protected override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.iv_back -> finish()
            // Retries with the current page and keeps any rows already loaded.
            R.id.no_message -> initData()
            // The topic id is passed in as collectModule's position argument; with type topic it
            // is sent unchanged as did.
            R.id.tv_collect -> collectModule(mVid, "topic")
        }
    }

    //收藏信息
    private fun collectModule(position: Int, type: String) {
        val params: MutableMap<String, Any> = LinkedHashMap()
        if (type == "vod" ) {
            // For a video, did is that row's vid; for the topic, position already holds the topic
            // id.
            params["did"] = mDataList[position].vid
        } else {
            params["did"] = position
        }
        params["type"] = type
        RClient.getImpl(mActivity).getFavAdd(params, object : ResponseCallBack<VideoBean>(){
            override fun success(resultBean: VideoBean?){
                if (type == "topic") {
                    // Flips the local state instead of reading it from the reply: 0 becomes 1 and
                    // shows the favourited toast, and 1 becomes 0 and shows the removed toast.
                    mCollectState = if (mCollectState == 1) 0 else 1
                    if (mCollectState == 1) {
                        ToastUtils.showMessage(mActivity, "收藏成功")
                    } else {
                        ToastUtils.showMessage(mActivity, "取消收藏")
                    }
                    setCollectState()
                } else if (type == "vod") {
                    // Toggles the row's own fav field the same way, so the adapter shows the new
                    // state once it rebinds that row.
                    mDataList.get(position).fav = if (mDataList.get(position).fav == 1) 0 else 1
                    if (mDataList.get(position).fav == 1) {
                        ToastUtils.showMessage(mActivity, "收藏成功")
                    } else {
                        ToastUtils.showMessage(mActivity, "取消收藏")
                    }
                    // The adapter row for list index position is notified at position + 1.
                    mAdapter!!.notifyItemChanged(position + 1)
                }
            }
            override fun fail(msg: String?){
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }

    //获取内容信息
    fun initData() {
        val params: MutableMap<String, Any> = LinkedHashMap()
        params["page"] = page
        params["id"] = mVid
        RClient.getImpl(mActivity,true).getTopicInfo(params, object : ResponseCallBack<TopicBaseBean<VideoBean>>(){
            override fun success(resultBean: TopicBaseBean<VideoBean>?) {
                // Throws if the reply is null; list further down must also be non-null, or the !!
                // there throws.
                resultBean!!
                if (resultBean.info != null) {
                    findViewById<TextView>(R.id.tv_title).text = resultBean.info!!.name
                    // The count comes from the reply's total; for example, total 12 shows 共12部.
                    findViewById<TextView>(R.id.tv_number).text = "共" + resultBean.total + "部"
                    mCollectState = resultBean.info!!.fav
                    QUtils.loadImage(findViewById<ImageView>(R.id.top_bg), resultBean.info!!.pic)
                    setCollectState()
                }
                // A non-empty page is appended and the list is shown; an empty page with rows
                // already loaded changes nothing visible.
                if (resultBean.list!!.size > 0) {
                    mDataList.addAll(resultBean.list!!)
                    mAdapter!!.notifyDataSetChanged()
                    findViewById<ViewGroup>(R.id.no_message).visibility = View.GONE
                    findViewById<ViewGroup>(R.id.recyclerview).visibility = View.VISIBLE
                } else if (mDataList.isEmpty()) {
                    // An empty result with nothing listed shows the empty view and turns off both
                    // pull-to-refresh and load-more. Tapping no_message then retries through
                    // click(). An empty later page keeps the loaded videos.
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
                    findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(false)
                    findViewById<ViewGroup>(R.id.no_message).visibility = View.VISIBLE
                    findViewById<ViewGroup>(R.id.recyclerview).visibility = View.GONE
                }
                // The reply's page and pageJs replace the local counters, so the next onLoadMore
                // increments from the page the server reports.
                page = resultBean.page
                pagejs = resultBean.pageJs

                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
                // Load-more stays on while pageJs is 0 or page is below it; for example, page 2 of
                // 3 keeps it on, and page 3 of 3 turns it off.
                if (resultBean.pageJs != 0 && page >= resultBean.pageJs) {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
                } else {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
                }
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
                // The empty view also serves as the retry button, since a tap on no_message calls
                // initData again.
                findViewById<ViewGroup>(R.id.no_message).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_hint).text = "网络异常，请点击刷新～"
                // Ends the spinners and puts back the page that onLoadMore advanced, so the retry
                // asks for it again.
                if (page > 1) page--
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }
        })
    }

    //收藏状态
    fun setCollectState() {
        // Favourited shows 已收藏 centred with no icon or padding; any other value shows 收藏 with the
        // icon_det_label icon on the left and 8dp of left padding.
        if (mCollectState == 1) {
            findViewById<TextView>(R.id.tv_collect).text = "已收藏"
            findViewById<TextView>(R.id.tv_collect).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            findViewById<TextView>(R.id.tv_collect).gravity = Gravity.CENTER
            findViewById<TextView>(R.id.tv_collect).setPadding(0, 0, 0, 0)
        } else {
            findViewById<TextView>(R.id.tv_collect).text = "收藏"
            findViewById<TextView>(R.id.tv_collect).gravity = Gravity.CENTER_VERTICAL
            findViewById<TextView>(R.id.tv_collect).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_det_label), null, null, null)
            findViewById<TextView>(R.id.tv_collect).setPadding(QUtils.dip2px(mActivity, 8f), 0, 0, 0)
        }
    }
}
