/*
 * Shows one of four favourites lists, chosen by the integer "type" argument. Types 0, 1 and 2 hold
 * VideoBean rows in a CollectRecordAdapter, and type 3 holds PostsBean rows in a PostsAdapter.
 * initView reads the type, picks the layout manager and adapter, and registers a broadcast
 * receiver for an action built from the type. It then loads page one, and after that the
 * SmartRefreshLayout drives getListDatas with 0 for refresh and 1 for load-more. A boolean edit
 * mode, set by the broadcast, makes a tap select a row instead of opening its detail page, and the
 * edit bar's buttons select all or delete the selection after a confirmation dialog.
 */
package com.valretro.app.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.PostsBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.activity.PostsDetailActivity
import com.valretro.app.ui.activity.SpecialDetailsActivity
import com.valretro.app.ui.activity.SortVideoDetailActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.adapter.CollectRecordAdapter
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.ui.adapter.PostsAdapter
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.R

/**
 * Create instances through newInstance so the arguments carry "type". initView reads them with
 * arguments!! before anything else.
 */
class FragmentCollectRecord : BaseFragment() {
    private lateinit var mAdapter: CollectRecordAdapter
    /**
     * List kind taken from the arguments. It selects the layout manager, adapter, request endpoint
     * and broadcast action suffix. A value outside 0 to 3 sets no layout manager and sends no
     * request.
     */
    var mType = 0
    /**
     * Edit-mode flag. The broadcast receiver writes it and a successful delete flips it. It
     * decides whether a row tap selects or navigates.
     */
    private var mode = false
    var postsAdapter: PostsAdapter? = null
    /**
     * Rows for types 0 to 2. A refresh replaces this reference with the response's list, so the
     * adapter is handed the list again through setListData every time. A load-more appends to it
     * in place.
     */
    var mDataList= mutableListOf<VideoBean>()
    /**
     * Page number sent with each request. A refresh resets it to 1 and each load-more increments
     * it first, so after a refresh the first load-more asks for page 2 and the second asks for
     * page 3.
     */
    var page = 1
    /**
     * Rows for type 3. It is nullable because a refresh assigns resultBean.list to it directly.
     */
    var postsDatas: MutableList<PostsBean>? = mutableListOf()
    /**
     * The edit-mode receiver registered by initView, kept so onDestroyView can unregister it.
     */
    private var receiver: BroadcastReceiver? = null

    override fun getLayout(): Int {
        return R.layout.common_activity_reccycler1
    }

    override fun addHandler(): String {
        return "mine_collect"
    }

    /**
     * Callback given to PostsAdapter's constructor for type 3. It reads the id at the tapped
     * position of postsDatas, so postsDatas must be non-null and must hold that index.
     */
    val onItemClick= ItemClickListener { position ->
        startActivity(Intent(context, PostsDetailActivity::class.java)
            .putExtra("id", postsDatas!!.get(position).id))
    }

    // In edit mode a tap toggles selection, otherwise it opens the item's detail page
    private var itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            if (mode) {
                mAdapter.choose(position)
            } else {
                // Type 1 sends the vid as "vid" to SpecialDetailsActivity, type 0 sends it as
                // "videoId" to VideoDetailsActivity and type 2 as "id" to SortVideoDetailActivity.
                when (mType) {
                    2 -> startActivity(Intent(mActivity, SortVideoDetailActivity::class.java)
                        .putExtra("id", mDataList.get(position).vid.toString()))
                    1 -> {
                        val intent = Intent(mActivity, SpecialDetailsActivity::class.java)
                        intent.putExtra("vid", mDataList.get(position).vid)
                        startActivity(intent)
                    }
                    0 -> {
                        val intent = Intent(mActivity, VideoDetailsActivity::class.java)
                        intent.putExtra("videoId", mDataList.get(position).vid)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun initView(rootView: View) {
        // Read first because every later branch here, and the receiver's action, depend on the
        // type.
        mType = arguments!!.getInt("type")
        // click below branches on these two view ids.
        rootView.findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())
        // Type 0 shows three items per row and type 2 shows two, while types 1 and 3 use
        // single-column lists.
        when(mType) {
            0 -> rootView.findViewById<RecyclerView>(R.id.recyclerview).layoutManager= GridLayoutManager(context,3)
            2 -> rootView.findViewById<RecyclerView>(R.id.recyclerview).layoutManager= GridLayoutManager(context,2)
            1 -> rootView.findViewById<RecyclerView>(R.id.recyclerview).layoutManager=LinearLayoutManager(context)
            3-> rootView.findViewById<RecyclerView>(R.id.recyclerview).layoutManager=LinearLayoutManager(context)
        }
        // Types 0 to 2 share CollectRecordAdapter over mDataList with a 15dp
        // LinearLayoutDecoration. Type 3 gets PostsAdapter with no decoration and never assigns
        // mAdapter, so paths that call mAdapter must not run for type 3.
        if(mType!=3){
            mAdapter = CollectRecordAdapter(mActivity!!, mDataList, mType, itemClick)
            rootView.findViewById<RecyclerView>(R.id.recyclerview)
                .addItemDecoration(
                    LinearLayoutDecoration(
                        QUtils.dip2px(mActivity!!, 15f), true
                    )
                )
            rootView.findViewById<RecyclerView>(R.id.recyclerview).adapter=mAdapter
        }else{
            postsAdapter = PostsAdapter(true,onItemClick)
            rootView.findViewById<RecyclerView>(R.id.recyclerview).adapter = postsAdapter
            // A second listener on PostsAdapter, opening the same post detail page as onItemClick.
            postsAdapter?.setOnItemClickListener { adapter, view, position ->
                startActivity(Intent(context, PostsDetailActivity::class.java)
                    .putExtra("id", postsDatas!!.get(position).id))
            }
        }
        // The action carries the type, so a "com.mine.collect_1" broadcast reaches only type-1
        // fragments. Each run of initView registers a new receiver object, and onDestroyView
        // unregisters it.
        val filter = IntentFilter()
        filter.addAction("com.mine.collect_$mType")
        receiver = localReceiver()
        mActivity!!.registerReceiver(receiver, filter)
        // Load-more passes 1 and refresh passes 0, matching the pageType convention in
        // getListDatas.
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener {
            getListDatas(1)
        }
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener {
            getListDatas(0)
        }
        // The first load is treated as a refresh, which means page 1 and a full replace.
        getListDatas(0)
    }

    /**
     * Builds a receiver for edit-mode broadcasts. The boolean extra "state" sets mode and defaults
     * to false when it is absent. The receiver then shows or hides the edit bar and passes the
     * mode to the adapter.
     */
    fun localReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                mode = intent.getBooleanExtra("state", false)
                rootView!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility=if(mode) View.VISIBLE else View.GONE
                if (mType != 3) mAdapter.setMode(mode)
            }
        }
    }

    /**
     * Runs for every result, whatever the requestCode or resultCode. It empties the video rows and
     * then calls initData, whose body here is empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mDataList.clear()
        initData()
    }

    override fun onDestroyView() {
        receiver?.let { mActivity?.unregisterReceiver(it) }
        receiver = null
        super.onDestroyView()
    }

    override fun initData() {}
    /**
     * Select-all goes straight to the adapter. Delete takes the adapter's delete list and passes
     * it through clearData for confirmation.
     */
    override fun click(v: View?, arg: Int) {
        // Type 3 has no CollectRecordAdapter, so its edit bar selects nothing.
        if (mType == 3) return
        when (v!!.id) {
            R.id.tv_all -> mAdapter.chooseAll()
            R.id.tv_delete -> {
                clearData(mAdapter.getDeleteList())
            }
        }
    }

    /**
     * An empty selection returns before any dialog appears. Otherwise the dialog's callback runs
     * deleteSelectData with this same list and ignores the position it receives.
     */
    private fun clearData(list: List<VideoBean>) {
        if (list.size == 0) {
            return
        }
        GetDialog.titleMessageWindow(mActivity!!, "删除下载记录", "确认删除已选记录？", null, object : GetDialog.OnClick {
            override fun click(position: Int) {
                deleteSelectData(list)
            }
        }, false)
    }

    /**
     * Message 1005 shows the edit bar when arg2 is 1 and hides it otherwise. It acts only in the
     * fragment whose type equals arg1, and it leaves mode unchanged.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        if (msg.what == 1005) {
            if (msg.arg1 == mType) {
                rootView!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility=if (msg.arg2 == 1) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * pageType 0 means refresh and any positive value means load-more. page is updated before the
     * request map is built, and it is updated even if the request later fails.
     */
    fun getListDatas(pageType: Int) {
        if (pageType > 0) {
            page++
        } else {
            page = 1
        }

        val map = mutableMapOf<String,Any>()
        map["page"] = page
        // Each type calls its own endpoint with only the page in the map. The callbacks for types
        // 0, 1 and 2 are the same apart from the call.
        when(mType){
            0->{
                RClient.getImpl(mActivity!!).getFavVod(map,object : ResponseCallBack<BaseBean<VideoBean>>() {
                    // A failure stops only the matching spinner, after a 500 ms delay, and leaves
                    // the list as it was.
                    override fun fail(msg: String?) {
                        if (pageType == 0) {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }

                    override fun success(resultBean: BaseBean<VideoBean>?) {
                        if (resultBean != null) {
                            // Refresh clears the old list, then swaps the reference for the
                            // response's list and passes the new list to the adapter.
                            // resetNoMoreData turns load-more back on after an earlier end of
                            // data.
                            if (pageType == 0) {
                                mDataList.clear()
                                mDataList = resultBean.list!!
                                mAdapter.setListData(mDataList)
                                mAdapter.notifyDataSetChanged()
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                // A non-empty page is appended. An empty page ends loading with
                                // finishLoadMoreWithNoMoreData, which stays in effect until the
                                // next refresh resets it.
                                if (resultBean.list?.size!! > 0) {
                                    mDataList.addAll(resultBean.list!!)
                                    mAdapter.setListData(mDataList)
                                    mAdapter.notifyDataSetChanged()
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                } else {
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }
                })
            }
            1->{
                // Same handling as type 0, using getFavTopic.
                RClient.getImpl(mActivity!!).getFavTopic(map,object : ResponseCallBack<BaseBean<VideoBean>>() {
                    override fun fail(msg: String?) {
                        if (pageType == 0) {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }

                    override fun success(resultBean: BaseBean<VideoBean>?) {
                        if (resultBean != null) {
                            if (pageType == 0) {
                                mDataList.clear()
                                mDataList = resultBean.list!!
                                mAdapter.setListData(mDataList)
                                mAdapter.notifyDataSetChanged()
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                if (resultBean.list?.size!! > 0) {
                                    mDataList.addAll(resultBean.list!!)
                                    mAdapter.setListData(mDataList)
                                    mAdapter.notifyDataSetChanged()
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                } else {
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }
                })
            }
            2->{
                // Same handling as type 0, using getFavMyopia.
                RClient.getImpl(mActivity!!).getFavMyopia(map,object : ResponseCallBack<BaseBean<VideoBean>>() {
                    override fun fail(msg: String?) {
                        if (pageType == 0) {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }

                    override fun success(resultBean: BaseBean<VideoBean>?) {
                        if (resultBean != null) {
                            if (pageType == 0) {
                                mDataList.clear()
                                mDataList = resultBean.list!!
                                mAdapter.setListData(mDataList)
                                mAdapter.notifyDataSetChanged()
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                if (resultBean.list?.size!! > 0) {
                                    mDataList.addAll(resultBean.list!!)
                                    mAdapter.setListData(mDataList)
                                    mAdapter.notifyDataSetChanged()
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                } else {
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }
                })
            }
            3->{
                // Same paging flow for posts, but the rows live in postsDatas and are shown by
                // postsAdapter.
                RClient.getImpl(mActivity!!).getFavBBs(map,object:ResponseCallBack<BaseBean<PostsBean>>(){
                    override fun success(resultBean: BaseBean<PostsBean>?) {
                        if(resultBean!=null){
                            if (pageType == 0) {
                                // postsDatas can be null after a refresh that got a null list, so
                                // it is checked before clear and before append. When it is null, a
                                // load-more only hands null to the adapter.
                                if(postsDatas!=null){
                                    postsDatas!!.clear()
                                }
                                postsDatas = resultBean.list
                                postsAdapter?.setList(postsDatas)
                                postsAdapter?.notifyDataSetChanged()
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                if (resultBean.list?.size!! > 0) {
                                    if(postsDatas!=null){
                                        postsDatas!!.addAll(resultBean.list!!)
                                    }
                                    postsAdapter?.setList(postsDatas)
                                    postsAdapter?.notifyDataSetChanged()
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                } else {
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }

                    }

                    override fun fail(msg: String?) {
                        if (pageType == 0) {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        } else {
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }
                    }

                })
            }
        }
    }

    /**
     * Joins the selected vids into one comma-separated value. For example, vids 12 and 40 build
     * "12,40,", and the trailing comma is then cut to give "12,40".
     */
    fun deleteSelectData(list: List<VideoBean>) {
        var buffer = StringBuffer("")
        for(i in 0 until list.size){
            buffer.append(list.get(i).vid)
            buffer.append(",")
        }
        // clearData returns early on an empty list, so a trailing comma is always there to remove.
        buffer.delete(buffer.length-1,buffer.length)
        val map= mutableMapOf<String,Any>()
        map["did"] = buffer.toString()
        // Type 0 sends "vod", type 2 "myopia" and type 1 "topic".
        map["type"]= if (mType==0) "vod" else if (mType==2) "myopia" else "topic"

        RClient.getImpl(mActivity!!).getFavDel(map,object: ResponseCallBack<VideoBean>(){
            override fun success(resultBean: VideoBean?) {
                ToastUtils.showMessage(mActivity!!, "删除成功")
                // Success flips mode instead of setting it to false, and the edit bar follows the
                // new value. The rows are then cleared and the adapter told of both, message 3001
                // goes to the handler stored under "record" when one is there, and page 1 is
                // loaded again.
                mode = !mode
                view!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility=if(mode) View.VISIBLE else View.GONE
                mDataList.clear()
                mAdapter.setMode(mode)
                QUtils.handlers.get("record")?.sendEmptyMessage(3001)
                getListDatas(0)
            }

            // A failure shows the returned message and leaves mode and the list unchanged.
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }

        })
    }

    companion object {
        /**
         * Puts the type into the arguments Bundle under "type", the key initView reads.
         */
        fun newInstance(type: Int): FragmentCollectRecord {
            val fragmentCollectRecord = FragmentCollectRecord()
            val bundle = Bundle()
            bundle.putInt("type", type)
            fragmentCollectRecord.arguments = bundle
            return fragmentCollectRecord
        }
    }
}
