/*
 * Shows the downloaded video modules of one type in a pull-to-refresh list: type 1 for "complete",
 * 2 otherwise. The user can open a module or, in edit mode, select and delete modules together
 * with their files. initData reads modules and per-episode rows from SqlDataUtils, sums each
 * module's folder sizes and fills the mDataList it shares with VideoDownLoadAdapter; callers in
 * this class clear that list first because initData only appends. Edit mode is toggled by a
 * "com.mine.download" broadcast whose type matches. Download state reaches the list through
 * dealMessage (3001) and DLTaskListener callbacks, which both update rows by zid.
 */
package com.valretro.app.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.download.manager.BaseDLTask
import com.download.manager.DLTask
import com.download.manager.listener.DLTaskListener
import com.jeffmony.downloader.VideoDownloadManager
import com.jeffmony.downloader.listener.IDownloadInfosCallback
import com.valretro.app.R
import com.valretro.app.bean.VideoLoadBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.activity.DownloadModuleActivity
import com.valretro.app.ui.adapter.VideoDownLoadAdapter
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.FileUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils

import java.io.File
import java.text.DecimalFormat

class FragmentDownloadRecord : BaseFragment() {
    /**
     * 1 when the "type" argument is "complete", otherwise 2. It is set in onCreateView and passed
     * to the database queries, the adapter, the detail screen and the broadcast check.
     */
    var mType = 0
    /**
     * Edit mode flag: when true the edit bar is shown and item taps select rows instead of opening
     * them. It is flipped by the broadcast receiver and after a confirmed delete.
     */
    private var mode = false
    var pagejs: Int = 0
    private var pull_state = false
    var total: Int = 0
    private var TAG = "FragmentDownloadRecord"
    var page = 0
    /**
     * The same list instance is handed to the adapter in initView, so it is cleared and refilled
     * in place rather than replaced.
     */
    lateinit var mDataList: MutableList<VideoLoadBean>
    private lateinit var mAdapter: VideoDownLoadAdapter
    /**
     * Only logs the items fetched at the end of initView.
     */
    private val mInfosCallback = IDownloadInfosCallback { videoTaskItems -> Logger.i(TAG, videoTaskItems.toString()) }
    // The mode receiver of the current view, registered in initView and unregistered with the view.
    private var receiver: BroadcastReceiver? = null

    private var otherClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
        }
    }
    private var itemClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            // In edit mode a tap toggles selection of that row. Otherwise it opens
            // DownloadModuleActivity with the module's zid and mType under request 10023, and
            // onActivityResult reloads the list on return.
            if (mode) {
                mAdapter.choose(index)
            } else {
                val bean = mDataList!![index]
                val intent = Intent(mActivity, DownloadModuleActivity::class.java)
                intent.putExtra("videoId", bean.getZid())
                intent.putExtra("type", mType)
                startActivityForResult(intent, 10023)
            }
        }
    }


    /**
     * An empty selection returns before any dialog is shown. Otherwise the user must confirm, and
     * only then are files and rows removed.
     */
    private fun clearData(list : MutableList<VideoLoadBean>){
        if (list.isEmpty()){
            return
        }
        GetDialog.titleMessageWindow(mActivity!!, "删除下载记录",
            "确认删除已选记录？", null, object : GetDialog.OnClick{
                override fun click(position: Int) {
                    // For every selected module, the folder holding each episode file is deleted
                    // first, then the module's database rows by zid. Deletion errors are swallowed
                    // so one bad path does not stop the rest.
                    for (bean in list){
                        for (videoLoadBean1 in SqlDataUtils.getVideoListById(mType,bean.zid)){
                            try {
                                val file = File(videoLoadBean1.vodUrl).parentFile
                                com.download.manager.utils.DownloadFileUtils.deleteFolder(File(file.path))
                            }catch (e:Exception){
                            }
                        }
                        SqlDataUtils.deleteVidLoadByZid(bean.zid)
                    }
                    // Empties the shared list, flips edit mode and its bar, and attaches a fresh
                    // adapter over the same list before reloading.
                    mDataList.clear()
                    mode = !mode
                    rootView!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = if (mode) View.VISIBLE else View.GONE
                    mAdapter = VideoDownLoadAdapter(context!!,mDataList,itemClick)
                    rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
                    // Requires a handler registered under "record", since !! throws otherwise; it
                    // is notified with 3001 before initData refills the list.
                    QUtils.handlers["record"]!!.sendEmptyMessage(3001)
                    initData()
                }
            }
            ,false)
    }

    /**
     * tv_all selects every row through the adapter, and tv_delete passes the adapter's selected
     * list to clearData. A null view throws on v!!.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.tv_all ->{
                mAdapter.chooseAll()
            }
            R.id.tv_delete ->{
                clearData(mAdapter.deleteList)
            }
        }


    }


    override fun getLayout(): Int {
        return R.layout.common_activity_reccycler
    }

    override fun addHandler(): String {
        return "download_video"
    }

    /**
     * Message 3001 must carry a VideoLoadBean under "video" in its data; a missing or wrong value
     * throws inside the outer try and is only logged. The bean's row is then marked DOWNLOADING by
     * zid.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            3001 -> try {
                val bean = msg.data["video"] as VideoLoadBean
                Logger.i(
                    TAG, "111 地址： "+ bean.zid + "  ----   地址" + bean.vodUrl + "  --  文件数量" + bean.fileNumber
                )
                // fileSize is recomputed from the folder of this bean's own vodUrl; a size failure
                // is ignored so the state update below still runs.
                try {
                    val path = File(bean.vodUrl).parent
                    bean.fileSize = FileUtils.getAutoFileOrFilesSize(path, 3).toString()
                }catch (e:Exception){}
                mAdapter.setStateByZid(bean, BaseDLTask.State.DOWNLOADING)
            } catch (e: Exception) {
                Logger.i(TAG, "*****")
            }
        }
    }


    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        // Pull-to-refresh resets the paging fields and rebuilds the list from the database.
        // Load-more is disabled in initRecycleView, so onLoadMore has nothing to do.
        override fun onRefresh() {
            //刷新数据
            page = 1
            pagejs = 0
            pull_state = true
            mDataList.clear()
            initData()
        }

        override fun onLoadMore() {
        }
    }


    /**
     * 初始化recycle
     *
     * @param rootView
     */
    private fun initRecycleView(rootView: View) {
        // Vertical list; the layout manager is set here, before initView attaches the adapter.
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200) //这个缓存View的数量
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true) //固定大小
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setNestedScrollingEnabled(false) // 禁止嵌套滑动
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLayoutManager(linearLayoutManager)
        // A zero change duration makes per-row updates from setStateByZid redraw at once, without
        // the change animation.
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).itemAnimator!!.changeDuration = 0L
    }


    /**
     * Builds a download listener tied to bean. Start and resume mark the task's own bean
     * DOWNLOADING. Pause marks it PAUSE only when selectAllByDownloadState returns 0 for it. The
     * remaining callbacks only log.
     */
    private fun onChildTaskCallBackInfo(bean: VideoLoadBean): DLTaskListener {
        return object : DLTaskListener(bean) {
            override fun onTaskPrepare(mTask: DLTask) {
                Logger.i(TAG, "onChildPrepare: cId = " + mTask.cId)
            }

            override fun onTaskStart(mTask: DLTask) {
                Logger.i(TAG, "onChildStart: cId = " + mTask.cId)
                //下载中
                val bean = mTask.dlObject as VideoLoadBean
                Logger.i(TAG, "onStart: state 状态：" + bean.downloadState + "  zid: " + bean.zid)
                mAdapter.setStateByZid(bean, BaseDLTask.State.DOWNLOADING)
            }

            override fun onTaskPause(mTask: DLTask) {
                Logger.i(TAG, "onChildPause: cId = " + mTask.cId)


                //暂停下载
                val bean = mTask.dlObject as VideoLoadBean
                if (mDataList == null) {
                    return
                }
                if (SqlDataUtils.selectAllByDownloadState(bean) == 0) {
                    mAdapter.setStateByZid(bean, BaseDLTask.State.PAUSE)
                }
            }

            override fun onTaskResume(mTask: DLTask) {
                Logger.i(TAG, "onChildResume: cId = " + mTask.cId)
                //开始
                val bean = mTask.dlObject as VideoLoadBean
                mAdapter.setStateByZid(bean, BaseDLTask.State.DOWNLOADING)
            }

            override fun onTaskStop(mTask: DLTask) {
                Logger.i(TAG, "onChildStop: cId = " + mTask.cId)
                //终止
            }

            override fun onTaskDelete(mTask: DLTask) {
                Logger.i(TAG, "onChildDelete: cId = " + mTask.cId)
            }

            override fun onTaskFinished(mTask: DLTask) {
                Logger.i(TAG, "onChildFinish: cId = " + mTask.cId)
            }

            override fun onTaskError(mTask: DLTask) {
                Logger.i(TAG, "onChildError: cId = " + mTask.cId)
            }
        }
    }

    /**
     * Appends and never clears, so callers must empty mDataList first or rows repeat. All the
     * database and file-size work runs on the UI thread through runOnUiThread.
     */
    override fun initData() {
        mActivity!!.runOnUiThread(object : Runnable {
            override fun run() {
                mDataList.addAll(SqlDataUtils.getVideoModuleList(mType))
                if (mDataList!!.size > 0) {
                    for (i in mDataList.indices) {
                        val bean = mDataList!![i]
                        bean.chapterNum = SqlDataUtils.selectChapterNumById(mType, bean.zid) // 下载的数量
                        val videoLoadBeans = SqlDataUtils.getVideoListById(mType, bean.zid)
                        // Sums folder sizes for every episode with a non-empty vodUrl; a folder
                        // that fails is logged and skipped, so the total still covers the rest.
                        var fileSize = 0.0
                        for (videoLoadBean in videoLoadBeans) {
                            // 总大小

                            if (videoLoadBean.vodUrl.isNotEmpty()) {
                                try {
                                    val path = File(videoLoadBean.vodUrl).parent
                                    fileSize += FileUtils.getAutoFileOrFilesSize(path, 3)
                                } catch (e: Exception) {
                                    Logger.i("VideoDownLoadAdapter", e.toString())
                                }
                            }
                        }
                        // Two decimals with no forced integer digit: 12.5 becomes "12.50" and 0.0
                        // becomes ".00".
                        bean.fileSize = DecimalFormat("#.00").format(fileSize).toString()
                    }


                    // The empty-state view is shown only when no module was found. In both cases
                    // both loading indicators are closed afterwards.
                    rootView!!.findViewById<View>(R.id.no_message).visibility = View.GONE
                    mAdapter.setList1(mDataList)
                    mAdapter.notifyDataSetChanged()
                } else {
                    rootView!!.findViewById<View>(R.id.no_message).visibility = View.VISIBLE
                }
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }
        })
    }

    /**
     * mDataList is created before the adapter so that both share one list. A receiver is
     * registered on every call and removed in onDestroyView.
     */
    override fun initView(rootView: View) {
        initRecycleView(rootView)
        rootView.findViewById<View>(R.id.tv_all).setOnClickListener(MyClick())
        rootView.findViewById<View>(R.id.tv_delete).setOnClickListener(MyClick())
        mDataList = ArrayList()
        mAdapter = VideoDownLoadAdapter(mActivity!!, mDataList, itemClick,mType)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    mActivity!!,
                    15f
                ), true
            )
        )
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
        })
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.mine.download")
        receiver = localReceiver()
        mActivity!!.registerReceiver(receiver, intentFilter)
        VideoDownloadManager.getInstance().fetchDownloadItems(mInfosCallback)
    }

    /**
     * Only a broadcast whose "type" extra equals mType toggles edit mode and tells the adapter. A
     * missing extra reads as 0, which never matches 1 or 2, so that broadcast is ignored.
     */
    fun localReceiver() : BroadcastReceiver{
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val type = intent.getIntExtra("type",0)
                if (type == mType){
                    mode = !mode
                    rootView!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = if (mode) View.VISIBLE else View.GONE
                    mAdapter.setMode(mode)
                }


            }
        }

    }

    companion object {
        /**
         * Stores the raw type string; onCreateView maps "complete" to 1 and anything else, null
         * included, to 2.
         */
        fun newInstance(type: String?): FragmentDownloadRecord {
            val fragment = FragmentDownloadRecord()
            val bundle = Bundle()
            bundle.putString("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Reloads on any result, whatever the requestCode or resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mDataList.clear()
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the registration in initView; mActivity?. skips the call when the activity
        // reference is null.
        mActivity?.unregisterReceiver(receiver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before super.onCreateView, so anything that call triggers sees the resolved type.
        // Missing arguments throw on arguments!!, and a missing string becomes "null" through
        // toString, which yields 2.
        mType = if (arguments!!.getString("type").toString() == "complete"){
            1
        }else{
            2
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
