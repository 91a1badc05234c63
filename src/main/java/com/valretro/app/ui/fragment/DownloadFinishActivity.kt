/*
 * Lists a group's finished downloads and lets the user check and delete them. onCreate reads the
 * group name, then initView wires the views and calls getDatas, which rebuilds groupListDown from
 * the download manager's tasks whose jid matches that name and whose state is successful.
 * edit_state is shared by updateEditState, getDatas and the adapter, which reads it through each
 * item's edit_state flag; it decides whether check icons show. A tap toggles a check while the
 * edit bar is shown and opens the player otherwise. Confirming a delete removes each checked task
 * from the download manager and then reloads the list through getDatas.
 */
package com.valretro.app.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jeffmony.downloader.VideoDownloadManager
import com.valretro.app.R
import com.valretro.app.bean.DownLoadVideoTaskItem
import com.valretro.app.ui.activity.SimplePlayer
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils
import com.valretro.app.utils.ToastUtils

class DownloadFinishActivity : BaseActivity() {

    var TAG = "DownloadFinishActivity"
    var groupListDown: MutableList<DownLoadVideoTaskItem>? = null
    var groupName: String = ""
    var downloadAdapter: DownloadAdapter? = null
    /**
     * Edit mode flag; updateEditState flips it and copies it onto every item so the adapter can
     * show or hide the check icons.
     */
    private var edit_state = false
    /**
     * Value the next select-all tap writes to every item; it flips after each tap, so taps
     * alternate between checking and unchecking all rows, starting with checking.
     */
    private var is_all = true
    private fun initView() {
        groupListDown = ArrayList()
        findViewById<TextView>(R.id.top_back).visibility = View.VISIBLE
        findViewById<View>(R.id.top_view_state).layoutParams.height = ScreenUtils.getStateHeight()
        findViewById<RecyclerView>(R.id.rv_download).layoutManager = LinearLayoutManager(mActivity)
        findViewById<TextView>(R.id.top_title).text = "已下载-" + groupName

        //管理按钮
        findViewById<TextView>(R.id.top_right1_text).text = "编辑"
        findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE

        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())

        findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())


        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        downloadAdapter = DownloadAdapter()
        findViewById<RecyclerView>(R.id.rv_download).adapter = downloadAdapter
        downloadAdapter?.setEmptyView(R.layout.no_message_layout)

        downloadAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // The edit bar's visibility, not edit_state, picks the mode here; updateEditState
                // keeps the two in step.
                if (findViewById<ConstraintLayout>(R.id.edit_layout_layout).isShown) {
                    //编辑状态下切换选中
                    groupListDown!![i].is_check = !(groupListDown!![i].is_check)
                    downloadAdapter!!.setList(groupListDown)
                    downloadAdapter!!.notifyDataSetChanged()
                } else {
                    // Outside edit mode the tapped item itself is handed to the player as the
                    // "data" extra.
                    startActivity(
                        Intent(
                            mActivity,
                            SimplePlayer::class.java
                        ).putExtra("data", groupListDown!![i])
                    )
                }
            }
        })

        getDatas()
    }

    override fun click(v: View?, what: Int) {
        when (v!!.id) {
            R.id.top_back -> {//关闭
                finish()
            }
            R.id.top_right1_text -> {
                //管理
                updateEditState()
            }
            R.id.tv_all -> {
                // For example, with three rows and is_all true, the first tap checks all three and
                // sets is_all to false, so the next tap unchecks them.
                for (i in 0 until groupListDown!!.size) {
                    groupListDown!![i].is_check = is_all
                }
                downloadAdapter!!.setList(groupListDown)
                downloadAdapter!!.notifyDataSetChanged()
                is_all = !is_all
            }
            R.id.tv_delete -> {
                //删除选择
                var delete_size = 0
                // Counts checked rows only to choose between the confirm dialog and the toast; the
                // deletion itself loops again inside the dialog callback.
                for (i in 0 until groupListDown!!.size) {
                    if (groupListDown!![i].is_check) {
                        delete_size += 1
                    }
                }
                if (delete_size > 0) {
                    GetDialog.titleMessageWindow(
                        mActivity!!,
                        "删除下载记录",
                        "确认删除已选记录？",
                        null,
                        object : GetDialog.OnClick {
                            override fun click(type: Int) {
                                for (i in 0 until groupListDown!!.size) {
                                    if (groupListDown!![i].is_check) {
                                        VideoDownloadManager.getInstance().deleteVideoTask(
                                            groupListDown!![i].item,
                                            true
                                        )
                                    }
                                }

                                // Reloads from the download manager so the list matches the tasks
                                // left after deletion.
                                getDatas()
                            }
                        },
                        false
                    )
                } else
                    ToastUtils.showMessage(mActivity, "请选择~")
            }
        }
    }


    //修改每一条item 编辑状态
    fun editChangeRv(groupList: MutableList<DownLoadVideoTaskItem>, state: Boolean) {
        // Only the flags change here; callers refresh the adapter afterwards.
        for (item in groupList) {
            item.edit_state = state
        }
    }

    fun getDatas() {
        groupListDown?.clear()
        // Each kept task is wrapped in a new DownLoadVideoTaskItem, so check marks on the previous
        // items are not carried over.
        for (videoInfo in VideoDownloadManager.getInstance().getDownloadList()) {
            if (videoInfo.jid.equals(groupName) && videoInfo.isSuccessState) {
                groupListDown?.add(DownLoadVideoTaskItem(videoInfo))
            }
        }
        // Rebuilt items take the current mode, so their check icons stay shown while editing.
        editChangeRv(groupListDown!!, edit_state)
        Logger.i(TAG + "getDatas", groupListDown.toString())
        runOnUiThread {
            downloadAdapter!!.setList(groupListDown)
            downloadAdapter!!.notifyDataSetChanged()
            // An empty list forces edit_state to true so updateEditState flips it back to false,
            // leaving edit mode: the bar hides and the button reads 编辑 again, for example after
            // the last item is deleted.
            if (groupListDown?.size!! == 0) {
                edit_state = true
                updateEditState()
            }
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun addHandler(): String
    {
        return "record"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_finish_layout)
        // groupName must be set before initView, which uses it in the title and in the filter in
        // getDatas.
        groupName = intent.getStringExtra("groupName").toString()
        initView()
    }

    /**
     * Toggles between edit and normal mode by swapping the bar's visibility and the button text,
     * then pushes the new mode to every item and redraws.
     */
    fun updateEditState() {
        if (edit_state) {
            //不编辑
            findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = View.GONE
            findViewById<TextView>(R.id.top_right1_text).text = "编辑"
            edit_state = false
        } else {
            //编辑
            findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.top_right1_text).text = "取消"
            edit_state = true
        }
        editChangeRv(groupListDown!!, edit_state)
        downloadAdapter?.setList(groupListDown)
        downloadAdapter?.notifyDataSetChanged()
    }


    /**
     * Binds one row per item, reading the cover, names and size from the wrapped task.
     */
    class DownloadAdapter :
        BaseQuickAdapter<DownLoadVideoTaskItem, BaseViewHolder>(R.layout.item_video_group, null) {
        override fun convert(holder: BaseViewHolder, item: DownLoadVideoTaskItem) {
            QUtils.loadImage(holder.getView<ImageView>(R.id.item_image), item?.item?.coverUrl)
            //剧名+标题
            holder.setText(R.id.item_name, item?.item?.groupName + item?.item?.title)

            holder.setText(R.id.item_state, ("已缓存   共" + item?.item!!.downloadSizeString))

            // The check icon shows only in edit mode, and its image follows is_check.
            if (item?.edit_state!!) {
                holder.setGone(R.id.itemShelf_iv_state, false)
                if (item.is_check)
                    holder.setBackgroundResource(R.id.itemShelf_iv_state, R.mipmap.icon_checked)
                else
                    holder.setBackgroundResource(R.id.itemShelf_iv_state, R.mipmap.icon_check_not)
            } else {
                holder.setGone(R.id.itemShelf_iv_state, true)
            }

        }
    }

}
