/*
 * Shows the user's video downloads grouped by group name in two tabs: finished records when
 * index_view is 0 and in-progress records when it is 1. From there the user can open a group,
 * select groups, delete them or wipe every cached file. onCreate reads the starting tab from the
 * intent, and initView wires the views, registers a global download listener and builds the
 * adapter. Reloads go through getDatas on a background thread, triggered by onResume, a successful
 * download or any delete. Edit and selection flags are written onto the current tab's group
 * objects, and that list is then re-set on the adapter.
 */
package com.valretro.app.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jeffmony.downloader.VideoDownloadManager
import com.jeffmony.downloader.model.VideoTaskItem
import com.jeffmony.downloader.listener.DownloadListener
import com.jeffmony.downloader.utils.VideoStorageUtils
import com.valretro.app.R
import com.valretro.app.bean.GroupVideoTaskItem
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils
import com.valretro.app.utils.ToastUtils
import kotlinx.android.synthetic.main.download_record_layout.*
import java.io.File
import java.util.LinkedHashMap

/**
 * 缓存
 * 已缓存/正在缓存
 *
 */

class DownloadActivity : BaseActivity() {
    /**
     * True while the edit bar is shown. updateEditState flips it, so callers that want edit mode
     * closed set it to true first.
     */
    private var edit_state = false
    var downloadAdapter: DownloadAdapter? = null
    var groupListDown: List<GroupVideoTaskItem>? = null
    var groupListDowning: List<GroupVideoTaskItem>? = null

    /**
     * Selects which list every handler reads and writes. Only the value 0 takes the finished
     * branch; any other value takes the in-progress branch.
     */
    private var index_view = 0// 0 已缓存 1正在缓存

    /**
     * Both timestamps limit their callbacks to one action per window of more than 1000 ms.
     */
    private var mLastProgressTimeStamp = 0L // 最后一次更新下载进度的时间戳
    private var mLastSpeedTimeStamp = 0L // 最后一次更新网速信息的时间戳

    var TAG = "DownloadActivity"

    /**
     * Groups tasks by groupName while keeping first-seen order, since LinkedHashMap preserves
     * insertion order. For items named A, B, A, the result is A to [item1, item3] and B to
     * [item2]. An empty input gives an empty map.
     */
    fun groupListByGroupName(list: List<VideoTaskItem>): LinkedHashMap<String, MutableList<VideoTaskItem>> {
        val map: LinkedHashMap<String, MutableList<VideoTaskItem>> = linkedMapOf()
        list.forEach { item ->
            if (map.containsKey(item.groupName)) {
                map[item.groupName]!!.add(item)
            } else {
                val l = arrayListOf<VideoTaskItem>()
                l.add(item)
                map[item.groupName] = l
            }
        }
        return map
    }

    /**
     * Registered on the download manager in initView. Only onDownloadSuccess triggers a reload;
     * the other callbacks only log.
     */
    private val mListener: DownloadListener = object : DownloadListener() {
        override fun onDownloadDefault(taskItem: VideoTaskItem) {
            Logger.i(TAG,"onDownloadDefault: $taskItem")
        }

        override fun onDownloadPending(taskItem: VideoTaskItem) {
            Logger.i(TAG,"onDownloadPending: $taskItem")
        }

        override fun onDownloadPrepare(taskItem: VideoTaskItem) {
            Logger.i(TAG,"onDownloadPrepare: $taskItem")
        }

        override fun onDownloadStart(taskItem: VideoTaskItem) {
            Logger.i(TAG,"onDownloadStart: $taskItem")
        }

        override fun onDownloadSpeed(taskItem: VideoTaskItem) {
            // Only advances mLastSpeedTimeStamp; no speed is shown or logged.
            var currTimeStamp = System.currentTimeMillis()
            if (currTimeStamp - mLastSpeedTimeStamp > 1000) {
                mLastSpeedTimeStamp = currTimeStamp
            }
        }

        override fun onDownloadProgress(taskItem: VideoTaskItem) {
            var currTimeStamp = System.currentTimeMillis()
            // Example: with the last log at 5000 ms, a call at 5800 is skipped. A call at 6001
            // logs and moves the stamp to 6001.
            if (currTimeStamp - mLastProgressTimeStamp > 1000) {
                Logger.i(TAG, "onDownloadProgress: " + taskItem.groupName+taskItem.title+","+taskItem.percentString+", curTs="+taskItem.curTs + ", totalTs=" + taskItem.totalTs)
                mLastProgressTimeStamp = currTimeStamp
            }
        }

        override fun onDownloadSuccess(taskItem: VideoTaskItem) {
            Logger.i(TAG,"onDownloadSuccess: "+ taskItem.groupName+taskItem.title+","+taskItem.url)

            // A finished task changes which tab its group belongs in, so the data is reloaded.
            getDatas()
        }

        override fun onDownloadPause(taskItem: VideoTaskItem) {
            Logger.i(TAG,"onDownloadPause: "+ taskItem.groupName+taskItem.title+","+taskItem.url)
        }

        override fun onDownloadError(taskItem: VideoTaskItem) {
            Logger.i(TAG,"onDownloadError: "+ taskItem.groupName+taskItem.title+","+taskItem.url)
        }

    }

    private fun initView() {
        Logger.i(TAG, "initView")

        // Empty lists let the !! accesses in click handlers and updateEditState succeed before the
        // first load arrives.
        groupListDown = arrayListOf()
        groupListDowning = arrayListOf()

        top_back.visibility = View.VISIBLE
        top_view_state.layoutParams.height = ScreenUtils.getStateHeight()

        rv_download.layoutManager = LinearLayoutManager(mActivity)
        top_title.text = "缓存管理"
        top_right1_text.text = "编辑"
        top_right1_text.visibility = View.VISIBLE

        top_right1_text.setOnClickListener(MyClick())
        tv_all.setOnClickListener(MyClick())
        tv_delete.setOnClickListener(MyClick())
        btn_clean.setOnClickListener(MyClick())

        rb_complete.setOnClickListener(MyClick())
        rb_download.setOnClickListener(MyClick())
        top_back.setOnClickListener(MyClick())

        // Tab 0 keeps the layout's own colors, so only an in-progress start needs the highlight
        // swapped.
        if (index_view == 1) {
            rb_download.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ff74))
            rb_complete.setTextColor(ContextCompat.getColor(mActivity, R.color.color_33))
        }

        // Cleared again in onDestroy, so the manager stops calling back into this activity once it
        // is gone.
        VideoDownloadManager.getInstance().setGlobalDownloadListener(mListener)

        downloadAdapter = DownloadAdapter()
        rv_download.adapter = downloadAdapter
        // Shown whenever the list given to the adapter is empty.
        downloadAdapter?.setEmptyView(R.layout.no_message_layout)

        downloadAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The edit bar's visibility decides between toggling a selection and opening the
                // group. position indexes the current tab's list, which only matches the rows if
                // that list was the last one set on the adapter.
                if (edit_layout_layout.isShown) {
                    if (index_view == 0) {
                        groupListDown!![position].is_check = !groupListDown!![position].is_check
                        downloadAdapter!!.setList(groupListDown)
                        //更新数据
                        downloadAdapter!!.notifyDataSetChanged()
                    } else {
                        groupListDowning!![position].is_check = !groupListDowning!![position].is_check
                        downloadAdapter!!.setList(groupListDowning)
                        //更新数据
                        downloadAdapter!!.notifyDataSetChanged()
                    }
                } else {
                    if (index_view == 0) {
                        // The group is identified to the detail screen only by its group_name
                        // under the key "groupName".
                        startActivity(Intent(mActivity, DownloadFinishActivity::class.java).putExtra("groupName", groupListDown!![position].group_name))
                    } else {
                        startActivity(Intent(mActivity, DownloadingActivity::class.java).putExtra("groupName", groupListDowning!![position].group_name))
                    }
                }
            }
        })


    }

    /**
     * Marks every group with the edit flag; the adapter reads this flag in convert to show or hide
     * the check icon.
     */
    fun editChangeRv(groupList: List<GroupVideoTaskItem>, state: Boolean) {
        groupList.forEach {
            it.edit_state = state
        }
    }


    override fun getStateView(): View? {
        return top_view_state
    }

    override fun addHandler(): String {
        return "record"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_record_layout)

        // Read before initView because initView colors the tabs from it. A missing extra means the
        // finished tab.
        index_view = intent.getIntExtra("index", 0)

        initView()


    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so deletions made in the detail screens appear on return.
        getDatas()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The typed null selects the setter overload that takes a DownloadListener.
        VideoDownloadManager.getInstance().setGlobalDownloadListener(null as DownloadListener?)
    }

    fun getDatas() {
        // Each call starts a new thread, so rapid calls (resume plus a download success) can run
        // at the same time.
        Thread(GetDatasRunnable(this)).start()
    }

    fun getDownDatasSize() {
        // When the download directory does not exist, the size banner is left in whatever state it
        // had.
        var path = VideoDownloadManager.getInstance().getDownloadPath()
        var f = File(path)
        if (f.exists()) {
            var size = VideoStorageUtils.countTotalSize(f)
            if (size > 0) {
                v_down_size.visibility = View.VISIBLE
                tv_size.text = VideoStorageUtils.getSizeStr(size)
            } else {
                v_down_size.visibility = View.GONE
            }
        }
    }

    /**
     * The value the next select-all press applies, then inverted. The first press checks
     * everything, the second clears everything. It is shared by both tabs and is not reset on a
     * tab switch.
     */
    private var is_all = true
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.btn_clean -> {
                //清除缓存
                GetDialog.titleMessageWindow(mActivity!!, "清除缓存数据", "确认清除所有缓存数据？", null, object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        // Tasks are paused before their files are deleted, then the lists are
                        // reloaded.
                        VideoDownloadManager.getInstance().pauseAllDownloadTasks()
                        VideoDownloadManager.getInstance().deleteAllVideoFiles()
                        getDatas()
                    }
                }, false)
            }
            R.id.top_back -> {
                finish()
            }
            R.id.tv_all -> {
                if (index_view == 0) {
                    for (i in 0 until groupListDown!!.size) {
                        groupListDown!![i].is_check = is_all
                    }
                    downloadAdapter!!.setList(groupListDown)
                    //更新数据
                } else {
                    for (i in 0 until groupListDowning!!.size) {
                        groupListDowning!![i].is_check = is_all
                    }
                    downloadAdapter!!.setList(groupListDowning)
                    //更新数据
                }
                downloadAdapter!!.notifyDataSetChanged()
                is_all = !is_all
            }
            R.id.tv_delete -> {
                // The confirmation dialog only opens when at least one group on the current tab is
                // checked; otherwise a toast asks for a selection.
                var is_check = false
                if (index_view == 0) {
                    if (!check(groupListDown)) {
                        ToastUtils.showMessage(mActivity, "请选择~")
                    } else {
                        is_check = true

                    }
                } else {
                    if (!check(groupListDowning)) {
                        ToastUtils.showMessage(mActivity, "请选择~")
                    } else {
                        is_check = true
                    }
                }
                if (is_check) {
                    GetDialog.titleMessageWindow(mActivity!!, "删除下载记录", "确认删除已选记录？", null, object : GetDialog.OnClick {
                        override fun click(position: Int) {
                            if (index_view == 0) {
                                for (i in 0 until groupListDown!!.size) {
                                    if (groupListDown!![i].is_check) {
                                        // Deletes every task in each checked group. The reload
                                        // runs once, after the loop has passed all groups.
                                        VideoDownloadManager.getInstance().deleteVideoTasks(groupListDown!![i].itemList, true)
                                    }
                                }
                                getDatas()
                            } else {
                                for (i in 0 until groupListDowning!!.size) {
                                    if (groupListDowning!![i].is_check) {
                                        VideoDownloadManager.getInstance().deleteVideoTasks(groupListDowning!![i].itemList, true)
                                    }
                                }
                                getDatas()
                            }
                        }
                    }, false)
                }
            }
            R.id.top_right1_text -> {
                updateEditState()
            }
            R.id.rb_complete -> {
                index_view = 0
                rb_complete.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ff74))
                rb_download.setTextColor(ContextCompat.getColor(mActivity, R.color.color_33))

                // Forcing true makes updateEditState switch edit mode off and clear the edit flag
                // on the newly selected tab's list before the reload.
                edit_state = true
                updateEditState()
                getDatas()

            }
            R.id.rb_download -> {
                index_view = 1
                rb_download.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ff74))
                rb_complete.setTextColor(ContextCompat.getColor(mActivity, R.color.color_33))

                edit_state = true
                updateEditState()
                getDatas()

            }
        }

    }

    /**
     * Toggles edit mode: it swaps the bar's visibility and the button label, then pushes the new
     * flag onto the current tab's groups and redraws. Both lists are built in initView, so the !!
     * here relies on initView having run.
     */
    fun updateEditState() {
        if (edit_state) {
            edit_layout_layout.visibility = View.GONE
            top_right1_text.text = "编辑"
            edit_state = false
        } else {
            edit_layout_layout.visibility = View.VISIBLE
            top_right1_text.text = "取消"
            edit_state = true
        }
        if (index_view == 0) {
            editChangeRv(groupListDown!!, edit_state)
            downloadAdapter?.setList(groupListDown)
            downloadAdapter?.notifyDataSetChanged()
        } else {
            editChangeRv(groupListDowning!!, edit_state)
            downloadAdapter?.setList(groupListDowning)
            downloadAdapter?.notifyDataSetChanged()
        }
    }

    //判断是否选中
    fun check(groupList: List<GroupVideoTaskItem>?): Boolean {
        // Counts checked groups and returns true when there is at least one. An empty list gives
        // false, and a null list throws at the !!.
        var indexs = 0
        for (i in 0 until groupList!!.size) {
            if (groupList[i].is_check) {
                indexs += 1
            }
        }
        if (indexs > 0) {
            return true
        }
        return false
    }

    /**
     * Renders one row per group. It takes the cover from the group's first task, the name, a state
     * label with the task count, and a check icon shown only in edit mode.
     */
    class DownloadAdapter : BaseQuickAdapter<GroupVideoTaskItem, BaseViewHolder>(R.layout.item_video_group) {
        override fun convert(holder: BaseViewHolder, item: GroupVideoTaskItem) {
            // The cover is loaded only for a non-empty group; a null itemList throws here because
            // of the !!.
            if (item?.itemList?.size!! > 0) {
                QUtils.loadImage(holder.getView(R.id.item_image), item?.itemList!![0].coverUrl)
            }
            holder.setText(R.id.item_name, item?.group_name)

            // down_state 1 labels the row as finished; any other value labels it as still
            // downloading.
            if (item.down_state == 1) {
                holder.setText(R.id.item_state, "已缓存   共" + item.itemList!!.size + "个视频")
            } else {
                holder.setText(R.id.item_state, "正在缓存   共" + item.itemList!!.size + "个视频")
            }
            // The icon is visible only while edit_state is set, and it shows checked or unchecked
            // from is_check.
            if (item.edit_state) {
                holder.setGone(R.id.itemShelf_iv_state, false)
                if (item.is_check) {
                    holder.setBackgroundResource(R.id.itemShelf_iv_state, R.mipmap.icon_checked)
                } else {
                    holder.setBackgroundResource(R.id.itemShelf_iv_state, R.mipmap.icon_check_not)
                }
            } else {
                holder.setGone(R.id.itemShelf_iv_state, true)
            }
        }
    }

}
