package com.valretro.app.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jeffmony.downloader.VideoDownloadManager
import com.valretro.app.R
import com.valretro.app.bean.GroupVideoTaskItem

/**
 * Reloads [activity]'s lists off the main thread: the download tasks grouped by series, finished ones
 * into `groupListDown` (down_state 1), the rest into `groupListDowning`; then, on the main thread, the
 * folder size and the list of the highlighted tab, keeping edit mode if its bar is shown.
 */
class GetDatasRunnable(private val activity: DownloadActivity) : Runnable {
    override fun run() {
        val down = ArrayList<GroupVideoTaskItem>()
        val downing = ArrayList<GroupVideoTaskItem>()
        for ((name, items) in activity.groupListByGroupName(VideoDownloadManager.getInstance().getDownloadList())) {
            val (finished, unfinished) = items.partition { it.isSuccessState }
            if (finished.isNotEmpty()) down.add(group(name, finished, 1))
            if (unfinished.isNotEmpty()) downing.add(group(name, unfinished, 0))
        }
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            val editing = activity.findViewById<View>(R.id.edit_layout_layout)?.visibility == View.VISIBLE
            (down + downing).forEach { it.edit_state = editing }
            activity.groupListDown = down
            activity.groupListDowning = downing
            activity.getDownDatasSize()
            val downloadingTab = activity.findViewById<TextView>(R.id.rb_download)?.currentTextColor == ContextCompat.getColor(activity, R.color.color_ff74)
            activity.downloadAdapter?.setList(if (downloadingTab) downing else down)
        }
    }

    private fun group(name: String, items: List<com.jeffmony.downloader.model.VideoTaskItem>, state: Int) =
        GroupVideoTaskItem().apply {
            group_name = name
            itemList = items.toMutableList()
            down_state = state
        }
}
