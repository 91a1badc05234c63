/*
 * Shows the unfinished download tasks of one group, named by the "groupName" intent extra, and
 * lets the user start, pause, resume, select and delete them. getDatas rebuilds groupListDown from
 * VideoDownloadManager's task list, and DownloadAdapter draws each wrapped task with a cover, a
 * name, a state line and a progress line. Edit mode is one flag: updateEditState flips edit_state,
 * shows or hides the bottom edit bar and copies the flag onto every item so rows show their check
 * icons. changUI swaps in a fresh task object by URL and redraws, and mListener is registered as
 * the manager's global listener after the first load.
 */
package com.valretro.app.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jeffmony.downloader.VideoDownloadManager
import com.jeffmony.downloader.model.VideoTaskItem
import com.jeffmony.downloader.model.VideoTaskState
import com.jeffmony.downloader.listener.DownloadListener
import com.valretro.app.R
import com.valretro.app.bean.DownLoadVideoTaskItem
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils
import com.valretro.app.utils.ToastUtils

class DownloadingActivity :BaseActivity(){
    var groupName:String=""
    /**
     * Rows currently shown; created in initView and refilled in place by getDatas, so the adapter
     * and the click handlers all read the same list.
     */
    var groupListDown:MutableList<DownLoadVideoTaskItem>?=null
    private val mListener: DownloadListener = MListener(this)
    /**
     * Mirrors whether the edit bar is visible; only updateEditState changes it, apart from the
     * forced value set in getDatas.
     */
    private var edit_state=false
    /**
     * Decides whether the next select-all tap checks or unchecks every row.
     */
    private var is_all=true
    /**
     * Copies the edit flag onto every wrapper so convert knows whether to draw the check icon; an
     * empty list is left as it is.
     */
    fun editChangeRv(groupList: List<DownLoadVideoTaskItem>, state:Boolean){
        for (i in groupList.indices) {
            groupList[i].edit_state=state
        }
    }
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }
    override fun addHandler(): String {
        return "record"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_ing_layout)
        // If the extra is missing, Kotlin's toString on null yields the text "null", which then
        // becomes the group filter.
        groupName = intent.getStringExtra("groupName").toString()
        initView()
    }
    private fun initView(){
        groupListDown=ArrayList()
        val topBack:TextView = findViewById(R.id.top_back)
        topBack.visibility = View.VISIBLE
        val topViewState:View = findViewById(R.id.top_view_state)
        topViewState.layoutParams.height=ScreenUtils.getStateHeight()
        val rvDownload:RecyclerView = findViewById(R.id.rv_download)
        rvDownload.layoutManager = LinearLayoutManager(mActivity)
        val topTitle:TextView = findViewById(R.id.top_title)
        topTitle.text="正在下载-${groupName}"
        val topRight1Text:TextView = findViewById(R.id.top_right1_text)
        topRight1Text.text="编辑"
        topRight1Text.visibility = View.VISIBLE
        topRight1Text.setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_start).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_stop).setOnClickListener(MyClick())
        topBack.setOnClickListener(MyClick())
        downloadAdapter=DownloadAdapter()
        findViewById<RecyclerView>(R.id.rv_download).adapter=downloadAdapter
        // Shown by the adapter whenever the list is empty, such as a group with no unfinished
        // tasks.
        downloadAdapter?.setEmptyView(R.layout.no_message_layout)
        downloadAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val edit_layout_check = findViewById<ConstraintLayout>(R.id.edit_layout_layout)
                // While the edit bar is visible a tap only toggles selection: tapping a checked
                // row unchecks it and redraws.
                if (edit_layout_check.isShown){
                    groupListDown!![position].is_check=!groupListDown!![position].is_check
                    downloadAdapter!!.setList(groupListDown)
                    downloadAdapter!!.notifyDataSetChanged()
                }else{
                    // Outside edit mode a tap walks the task's lifecycle: a task never started is
                    // started with the whole item, a running one is paused by URL, and an
                    // interrupted one is resumed by URL; any other state ignores the tap.
                    if (groupListDown!![position].item?.isInitialTask!!){
                        VideoDownloadManager.getInstance().startDownload(groupListDown!![position].item)
                    }else{
                        if (groupListDown!![position].item?.isRunningTask!!){
                            VideoDownloadManager.getInstance().pauseDownloadTask(groupListDown!![position].item?.url)
                        }else{
                            if (groupListDown!![position].item?.isInterruptTask!!){
                                VideoDownloadManager.getInstance().resumeDownload(groupListDown!![position].item?.url)
                            }
                        }
                    }
                }
            }
        })
        getDatas()
        // Registered after the first getDatas, so the list is already filled when the listener is
        // installed.
        VideoDownloadManager.getInstance().setGlobalDownloadListener(mListener)
    }
    /**
     * Each call inverts the mode, so calling it twice returns to the starting state; the list is
     * redrawn so check icons appear or vanish at once.
     */
    fun updateEditState(){
        if (edit_state==true){
            (findViewById<ConstraintLayout>(R.id.edit_layout_layout)).visibility=View.GONE
            (findViewById<TextView>(R.id.top_right1_text)).text="编辑"
            edit_state=false
        }else{
            (findViewById<ConstraintLayout>(R.id.edit_layout_layout)).visibility=View.VISIBLE
            (findViewById<TextView>(R.id.top_right1_text)).text="取消"
            edit_state=true
        }
        editChangeRv(groupListDown!!,edit_state)
        downloadAdapter?.setList(groupListDown)
        downloadAdapter?.notifyDataSetChanged()
    }
    override fun click(v: View?, arg: Int) {
        // Dispatches on the id of the tapped view; ids not listed here do nothing.
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.top_right1_text -> {
                updateEditState()
            }
            R.id.tv_all -> {
                for (i in 0 until groupListDown!!.size) {
                    groupListDown!![i].is_check = is_all
                }
                downloadAdapter!!.setList(groupListDown)
                downloadAdapter!!.notifyDataSetChanged()
                // Starting from true, the first tap checks every row and the second unchecks them
                // all, alternating from then on.
                is_all=!is_all
            }
            R.id.tv_delete -> {
                // Counts the selected rows first so the confirmation dialog only opens when there
                // is something to delete.
                var checkedCount: Int = 0
                for (i in 0 until groupListDown!!.size) {
                    if (groupListDown!![i].is_check) {
                        checkedCount++
                    }
                }
                if (checkedCount > 0) {
                    GetDialog.titleMessageWindow(
                        mActivity!!,
                        "删除下载记录",
                        "确认删除已选记录？",
                        null,
                        object : GetDialog.OnClick {
                            override fun click(position: Int) {
                                for (i in 0 until groupListDown!!.size) {
                                    if (groupListDown!!.get(i).is_check) {
                                        // Each checked task is removed from the manager; the list
                                        // is then rebuilt from the manager rather than edited row
                                        // by row.
                                        VideoDownloadManager.getInstance().deleteVideoTask(groupListDown!![i].item, true)
                                    }
                                }
                                // Reloading drops the deleted tasks, and if none remain getDatas
                                // also closes edit mode.
                                getDatas()
                            }
                        },
                        false
                    )
                } else {
                    ToastUtils.showMessage(mActivity, "请选择~")
                }
            }
            R.id.tv_start -> {
                for (i in 0 until groupListDown!!.size) {
                    // Starts every row in the list, whether or not it is checked or already
                    // running.
                    VideoDownloadManager.getInstance().startDownload(groupListDown!![i].item)
                }
            }
            R.id.tv_stop -> {
                VideoDownloadManager.getInstance().pauseAllDownloadTasks()
            }
        }
    }
    /**
     * Clears the list, then keeps each manager task in this group that has not succeeded and has a
     * non-empty title; a task with an empty title is skipped even if it belongs to the group.
     */
    fun getDatas(){
        groupListDown?.clear()
        val taskList = VideoDownloadManager.getInstance().getDownloadList()
        for (item in taskList) {
            if (item.groupName.equals(groupName) && !item.isSuccessState && item.title.length>0){
                groupListDown?.add(DownLoadVideoTaskItem(item))
            }
        }
        Logger.i("${TAG}getDatas", groupListDown.toString())
        runOnUiThread {
            downloadAdapter!!.setList(groupListDown)
            downloadAdapter!!.notifyDataSetChanged()
            // With no rows left, setting edit_state to true makes updateEditState flip it to
            // false, so edit mode always ends up closed and the edit bar hidden.
            if (groupListDown?.size!! == 0){
                edit_state=true
                updateEditState()
            }
        }
    }
    /**
     * Used as a log-tag prefix, so getDatas logs under "DownloadingActivitygetDatas".
     */
    var TAG:String="DownloadingActivity"
    var mLastSpeedTimeStamp = 0L
    var mLastProgressTimeStamp = 0L
    var downloadAdapter:DownloadAdapter?=null
    fun changUI(taskItem: VideoTaskItem) {
        // The swap and redraw are posted to the UI thread, so changUI may be called from any
        // thread.
        runOnUiThread {
            for (i in 0 until groupListDown!!.size) {
                // Items are matched by their play address, so only this episode's row receives the
                // new task object.
                if (groupListDown!![i].item!!.url.equals(taskItem.url)) {
                    groupListDown!![i].item = taskItem
                }
            }
            downloadAdapter!!.setList(groupListDown)
            downloadAdapter!!.notifyDataSetChanged()
        }
    }
    /**
     * Binds each DownLoadVideoTaskItem to an item_video_downing row; the row text comes from the
     * wrapped VideoTaskItem.
     */
    class DownloadAdapter(): BaseQuickAdapter<DownLoadVideoTaskItem, BaseViewHolder>(R.layout.item_video_downing) {
       // Numeric task states as reported by the downloader
       private fun setStateText(stateView: TextView, taskItem: VideoTaskItem) {
            // PENDING and PREPARE share the waiting text, and START and DOWNLOADING share the
            // downloading text; PAUSE and SUCCESS also insert the downloaded size, and every
            // unlisted state reads as not downloaded.
            when (taskItem.taskState) {
                VideoTaskState.PENDING, VideoTaskState.PREPARE -> stateView.text = context.resources.getString(R.string.waiting)
                VideoTaskState.START, VideoTaskState.DOWNLOADING -> stateView.text = context.resources.getString(R.string.downloading)
                VideoTaskState.PAUSE -> stateView.text = String.format(
                    context.resources.getString(R.string.download_paused_downloaded_size), taskItem.downloadSizeString)
                VideoTaskState.SUCCESS -> stateView.text = String.format(
                    context.resources.getString(R.string.download_completed_total_size), taskItem.downloadSizeString)
                VideoTaskState.ERROR -> stateView.text = context.resources.getString(R.string.download_error)
                else -> stateView.text = context.resources.getString(R.string.not_downloaded)
            }
        }
        private fun setDownloadInfoText(infoView: TextView, taskItem: VideoTaskItem) {
            when (taskItem.taskState) {
                // Only DOWNLOADING fills all three values (percent, speed and downloaded size)
                // into its format; SUCCESS and PAUSE show the percent alone, and other states
                // leave the view as it is.
                VideoTaskState.DOWNLOADING -> infoView.text = String.format(
                    context.resources.getString(R.string.progress_speed_downloaded),
                    taskItem.percentString,
                    taskItem.speedString,
                    taskItem.downloadSizeString
                )
                VideoTaskState.SUCCESS, VideoTaskState.PAUSE -> infoView.text = String.format(
                    context.resources.getString(R.string.progress), taskItem.percentString)
            }
        }
        override fun convert(holder: BaseViewHolder, item: DownLoadVideoTaskItem) {
            QUtils.loadImage(holder.getView(R.id.item_image),item?.item?.coverUrl)
            // The row title is the group name and the episode title joined with no separator.
            holder.setText(R.id.item_name,"${item?.item?.groupName}${item?.item?.title}")
            // In edit mode the check icon is made visible and shows its checked or unchecked
            // image; outside edit mode it is hidden entirely.
            if (item?.edit_state!!){
                holder.setGone(R.id.itemShelf_iv_state , false)
                if (item?.is_check==true){
                    holder.setBackgroundResource(R.id.itemShelf_iv_state,R.mipmap.icon_checked)
                }else{
                    holder.setBackgroundResource(R.id.itemShelf_iv_state,R.mipmap.icon_check_not)
                }
            }else{
                holder.setGone(R.id.itemShelf_iv_state , true)
            }
            setStateText(holder.getView(R.id.status_txt),item!!.item!!)
            setDownloadInfoText(holder.getView(R.id.download_txt),item.item!!)
        }
    }


}
