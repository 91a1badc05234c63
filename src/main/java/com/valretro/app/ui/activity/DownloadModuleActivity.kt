/*
 * Shows one video's download records from the local database, either still downloading or
 * finished, and lets the user play, pause, resume, bulk-start or delete them. onCreate runs
 * initView, which reads the intent extras, wires the clicks and builds the list, and then
 * initData, which fills mDataList from SqlDataUtils and registers a global listener on
 * VideoDownloadManager. Downloads start through M3u8DownLoadManager: a per-record callback is
 * registered, then M3u8DownLoadService is started with the record's network URL. The mode flag is
 * shared by the header button, the adapter and the item clicks to switch between selecting and
 * acting. downloadStart drives the bottom hint through setDownloadShow.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.download.manager.M3u8DownLoadService
import com.download.manager.VideoDownloadInfo
import com.download.manager.M3u8DownLoadManager
import com.jeffmony.downloader.VideoDownloadManager
import com.jeffmony.downloader.model.VideoTaskItem
import com.jeffmony.downloader.listener.IDownloadInfosCallback
import com.jeffmony.downloader.listener.IDownloadTaskListener
import com.valretro.app.R
import com.valretro.app.bean.VideoLoadBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.VideoDownLoadAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils

import java.io.File

class DownloadModuleActivity : BaseActivity() {
    /**
     * Time in ms of the last progress refresh; it starts at 0, so the first progress callback
     * always passes the 200 ms gate.
     */
    var mLastProgressTimeStamp: Long = 0
    var mLastSpeedTimeStamp: Long = 0
    var TAG = "DownloadModuleActivity"
    var mVideoName = ""
    lateinit var mDataList: MutableList<VideoLoadBean>
    private lateinit var mAdapter: VideoDownLoadAdapter
    /**
     * Flipped by the bulk button and set true when one item is resumed; it decides whether the
     * bulk button starts or pauses every row, and which label setDownloadShow draws.
     */
    var downloadStart = false

    /**
     * Filled from the "videoId" extra, defaulting to 0, and passed with mType to getVideoListById.
     */
    var mVIdeoId = 0

    //界面类型  0 正在下载，1 完成下载
    var mType = 0
    /**
     * Edit mode: while true, item taps toggle selection instead of playing or downloading, and the
     * edit bar is visible.
     */
    private var mode = false
    /**
     * An empty selection returns at once without showing the dialog; otherwise the work happens
     * only after the user confirms.
     */
    private fun clearData(list: List<VideoLoadBean>) {
        if (list.size == 0) {
            return
        }
        GetDialog.titleMessageWindow(mActivity!!, "删除下载记录",
            "确认删除已选记录？", null, object : GetDialog.OnClick {
                override fun click(position: Int) {
                    for (bean in list) {
                        // The database row is removed first, so the record is gone even if the
                        // folder deletion below fails.
                        SqlDataUtils.deleteVidLoad(bean.vid.toInt())
                        try {
                            // remove the folder holding the downloaded files
                            val file = File(bean.vodUrl)
                            // Any exception here is swallowed, including a vodUrl that has no
                            // parent folder, so the remaining records are still processed.
                            val path = file.parentFile.path
                            com.download.manager.utils.DownloadFileUtils.deleteFolder(File(path))
                        } catch (e: Exception) { }
                    }

                    // The list is emptied before initData runs, because initData appends with
                    // addAll and would otherwise duplicate every remaining row.
                    mDataList.clear()
                    mode = !mode
                    findViewById<ConstraintLayout>(R.id.edit_layout_layout)
                        .visibility = if (mode) View.VISIBLE else View.GONE
                    mAdapter.notifyDataSetChanged()
                    // Setting the adapter again makes the RecyclerView rebind every row from
                    // scratch.
                    findViewById<RecyclerView>(R.id.recyclerview)
                        .adapter = mAdapter
                    findViewById<TextView>(R.id.top_right1_text)
                        .text = if (mode) "取消" else "编辑"
                    // This reloads rows from the database, and it also registers the global
                    // listener again and fetches the download items again.
                    initData()
                }
            }, false
        )
    }

    /**
     * Appends rows for mType and mVIdeoId to mDataList and hands them to the adapter only when at
     * least one row came back. The fetched download items are only logged by mInfosCallback.
     */
    private fun initData() {
        mDataList.addAll(SqlDataUtils.getVideoListById(mType, mVIdeoId))

        if (mDataList.size > 0) {
            mAdapter.setList1(mDataList)
            mAdapter.notifyDataSetChanged()
        }
        VideoDownloadManager.getInstance().setGlobalDownloadListener(mListener)
        VideoDownloadManager.getInstance().fetchDownloadItems(mInfosCallback)
    }

    private fun initRecycleView() {
        val manager = LinearLayoutManager(mActivity)
        manager.orientation = RecyclerView.VERTICAL
        // Keeps up to 200 off-screen row views bound rather than recycling them.
        findViewById<RecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = manager
        val animator =
            findViewById<RecyclerView>(R.id.recyclerview)
                .itemAnimator!!
        // Zero change duration stops the frequent notifyItemChanged calls from progress updates
        // from animating each row.
        animator.changeDuration = 0
        // mDataList and mAdapter are created only here, so this must run before initData,
        // clearData or any click touches these lateinit fields.
        mDataList = arrayListOf()
        mAdapter = VideoDownLoadAdapter(mActivity!!, mDataList, itemClick, 3)
        // The 15 dp spacing is converted to pixels for the current screen density.
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(mActivity!!, 15f),
                true
            )
        )
        findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_right1_text).text = "编辑"
        findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())

        findViewById<TextView>(R.id.tv_all_download).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_all_download).background =
            QUtils.getGradientDrawable(mActivity, 2, R.color.color_f6f)
        findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())

        mType = intent.getIntExtra("type", 0)
        mVIdeoId = intent.getIntExtra("videoId", 0)
        // If the extra is missing, toString() on the null result gives the text "null", not an
        // empty string.
        mVideoName = intent.getStringExtra("name").toString()

        // Any type other than 1 gets the in-progress title.
        findViewById<TextView>(R.id.top_title).text = if (mType == 1) "已下载" else "正在缓存"

        // The finished list hides the bulk-download hint and button.
        if (mType == 1) {
            findViewById<TextView>(R.id.tv_all_hint).visibility = View.GONE
            findViewById<TextView>(R.id.tv_all_download).visibility = View.GONE
        }
        initRecycleView()
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.top_right1_text -> {
                // The header label, the edit bar and the adapter's selection mode all follow the
                // new value.
                mode = !mode
                findViewById<TextView>(R.id.top_right1_text).text = if (mode) "取消" else "编辑"
                findViewById<ConstraintLayout>(R.id.edit_layout_layout)
                    .visibility = if (mode) View.VISIBLE else View.GONE
                mAdapter.setMode(mode)
            }
            R.id.tv_all -> {
                mAdapter.chooseAll()
            }

            R.id.tv_delete -> {
                // Passes the adapter's current selection to clearData.
                clearData(mAdapter.deleteList)
            }

            R.id.tv_all_download -> {
                // The flag flips first, and then each row is started or paused to match it; with
                // an empty list only the label changes.
                downloadStart = !downloadStart
                for (i in mDataList.indices) {
                    val bean = mDataList[i]
                    if (downloadStart) {
                        M3u8DownLoadManager.getInstance()
                            .addTaskCallback(bean.vodNetworkUrl, onChildTaskCallBackInfo(bean))
                        val intent = Intent(mActivity, M3u8DownLoadService::class.java)
                        intent.putExtra(M3u8DownLoadService.EXTRA_URL, bean.vodNetworkUrl)
                        mActivity!!.startService(intent)
                    } else {
                        M3u8DownLoadManager.getInstance().pause(bean.vodNetworkUrl)
                        // The adapter is notified at list index plus one, the same offset the item
                        // click handler uses; the pause toast is shown once per row.
                        mAdapter.list!![i].downState = 0
                        mAdapter.notifyItemChanged(i + 1)
                        ToastUtils.showMessage(mActivity!!, "暂停下载")
                    }
                }
                setDownloadShow()
            }
        }
    }

    /**
     * In the finished list (mType 1) the player opens and the incomplete-download check below
     * still runs. In the in-progress list, a tap at position 2 on a row with downState 1 pauses
     * that row and returns.
     */
    private val itemClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            if (mode) mAdapter.choose(index) else {
                val bean = mDataList[index]
                if (mType == 1) {
                    val intent = Intent(mActivity!!, SimplePlayer::class.java)
                    intent.putExtra("playId", mDataList[index].vid.toInt())
                    mActivity!!.startActivity(intent)
                } else if (position == 2 && bean.downState == 1) {
                    M3u8DownLoadManager.getInstance().pause(bean.vodNetworkUrl)
                    mAdapter.list!![index].downState = 0
                    mAdapter.notifyItemChanged(index+1)
                    ToastUtils.showMessage(mActivity!!, "暂停下载")
                    return
                }

                // Resumes when the total is not yet known or not all files are loaded, e.g.
                // fileNumber 120 and loadNumber 80 resumes, 0 and 0 resumes, and 120 and 120 does
                // nothing.
                if (bean.fileNumber == 0 || bean.fileNumber > bean.loadNumber) {

                    M3u8DownLoadManager.getInstance().addTaskCallback(bean.vodNetworkUrl, onChildTaskCallBackInfo(bean))
                    val intent = Intent(mActivity, M3u8DownLoadService::class.java)
                    intent.putExtra(M3u8DownLoadService.EXTRA_URL, bean.vodNetworkUrl)
                    mActivity!!.startService(intent)
                    // Marking the row as downloading lets a later tap at position 2 pause it.
                    mAdapter.list!![index].downState = 1
                    ToastUtils.showMessage(mActivity!!, "继续下载")

                    downloadStart = true
                    setDownloadShow()
                }
            }
        }
    }

    /**
     * Global listener for VideoDownloadManager: it pushes throttled progress to the adapter and
     * records success in the database.
     */
    private val mListener: IDownloadTaskListener = object : IDownloadTaskListener {
        override fun onInit(videoTaskItem: VideoTaskItem) {
        }

        override fun onStart(videoTaskItem: VideoTaskItem) {
        }

        override fun onProgress(videoTaskItem: VideoTaskItem) {
            val currentTimeStamp = System.currentTimeMillis()
            // Progress callbacks can arrive very often, so the adapter is refreshed at most once
            // every 200 ms.
            if (currentTimeStamp - mLastProgressTimeStamp < 200) {
                return
            }
            // Example: with the last refresh at 1000 ms, a callback at 1150 is dropped (gap 150)
            // and one at 1250 refreshes (gap 250) and becomes the new reference.
            mLastProgressTimeStamp = currentTimeStamp
            //设置进度
            mAdapter.setProgressData(videoTaskItem.url, videoTaskItem.progressPercentage)
        }

        override fun onSpeedChanged(videoTaskItem: VideoTaskItem) {
            mLastSpeedTimeStamp = System.currentTimeMillis()
        }

        override fun onDownloadSuccess(videoTaskItem: VideoTaskItem) {
            Logger.i(TAG, "**************  完成")
            // The record found by playId is updated with state value 2.
            SqlDataUtils.updateVideoSize(2, videoTaskItem.playId)
        }

        override fun onDownloadFailed(videoTaskItem: VideoTaskItem, statusCode: Int) {
            Logger.i(TAG, "**************  失败**** $statusCode")
        }

        override fun onDownloadPause(videoTaskItem: VideoTaskItem) {
            Logger.i(TAG, "*************** 下载暂停****************")
        }
    }

    /**
     * Each call returns a listener bound to one bean; on finish it writes that task's totals into
     * the bean, saves it, and sets the adapter row keyed by jid to state 2.
     */
    private fun onChildTaskCallBackInfo(bean: VideoLoadBean): com.download.manager.listener.VideoTaskListener {
        return object : com.download.manager.listener.VideoTaskListener {
            override fun onTaskFinish(task: VideoDownloadInfo) {
                Logger.i(TAG, "**************  完成")
                // File count and loaded count both take totalTs, so fileNumber > loadNumber is
                // false and the item click handler no longer resumes this record.
                bean.fileNumber = task.totalTs
                bean.resolution = task.m3U8Tag.videoHeight
                bean.loadNumber = task.totalTs

                //数据库更新
                SqlDataUtils.updateDefinition(bean)
                mAdapter.setState(bean.jid, bean.fileNumber, 2)
                // downloadStart is not changed here, so this only redraws the hint with the
                // current flag.
                setDownloadShow()
            }

            override fun onTaskRecord(file: String, record: String) {
                Logger.i(TAG, "*****************derfile ：  $file----------$record")
            }

            override fun onTaskFailed(errorCode: Int) {
                Logger.i(TAG, "**************  失败**** $errorCode")
            }

            override fun onTaskProgress(
                percent: Float,
                downloadSize: Long,
                totalTs: Int,
                curTs: Int
            ) {
            }

            override fun onTaskStart() {
                Logger.i(TAG, "*****************下载开始****************")
            }

            override fun onTaskPrepare() {
                Logger.i(TAG, "*****************下载准备****************")
            }

            override fun onTaskPause() {
                Logger.i(TAG, "*************** 下载暂停****************")
            }
        }
    }

    private val mInfosCallback: IDownloadInfosCallback = object : IDownloadInfosCallback {
        override fun onDownloadInfos(items: MutableList<VideoTaskItem>) {
            Logger.i(TAG, items.toString())
        }
    }

    override fun getStateView(): View? {
        // Supplies the top_view_state view to BaseActivity.
        return findViewById(R.id.top_view_state)
    }

    /**
     * A what of 3001 carries a VideoLoadBean under the "video" key and sets that row to state 1
     * with its loaded count; a missing key or a wrong type fails the cast, which is only logged.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            3001 -> {
                try {
                    val bean = msg.data["video"] as VideoLoadBean
                    Logger.i(
                        TAG,
                        "地址： " + bean.jid + "  ----   数量" + bean.loadNumber
                    )
                    mAdapter.setState(bean.jid, bean.loadNumber, 1)
                } catch (e: Exception) {
                    Logger.i(TAG, "*****")
                }
            }
        }
    }

    override fun addHandler(): String {
        // Fixed key string handed to BaseActivity through addHandler.
        return "download_details"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call, and initView must run before
        // initData because it reads mType and creates the list and adapter.
        setContentView(R.layout.download_module_layout)
        initView()
        initData()
    }

    /**
     * Called after the bulk toggle, after an item resumes and after a task finishes; it shows
     * "暂停下载" with the stop icon while downloadStart is true, and "全部下载" with the start icon
     * otherwise.
     */
    fun setDownloadShow() {
        if (downloadStart) {
            findViewById<TextView>(R.id.tv_all_hint).text = "暂停下载"
            findViewById<TextView>(R.id.tv_all_hint)
                .setCompoundDrawablesWithIntrinsicBounds(
                    getDrawable(R.mipmap.icon_download_stop),
                    null,
                    null,
                    null
                )
        } else {
            findViewById<TextView>(R.id.tv_all_hint).text = "全部下载"
            findViewById<TextView>(R.id.tv_all_hint)
                .setCompoundDrawablesWithIntrinsicBounds(
                    getDrawable(R.mipmap.icon_download_start),
                    null,
                    null,
                    null
                )
        }
    }
}
