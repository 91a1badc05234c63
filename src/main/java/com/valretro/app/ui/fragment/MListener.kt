package com.valretro.app.ui.fragment

import com.jeffmony.downloader.listener.DownloadListener
import com.jeffmony.downloader.model.VideoTaskItem

/**
 * The download listener of [activity]: every state change of a task of its series redraws that row
 * (progress and speed at most once a second each); a finished task reloads the list, where it no longer shows.
 */
class MListener(private val activity: DownloadingActivity) : DownloadListener() {
    private fun mine(item: VideoTaskItem) = item.groupName == activity.groupName

    override fun onDownloadPending(item: VideoTaskItem) = changed(item)
    override fun onDownloadPrepare(item: VideoTaskItem) = changed(item)
    override fun onDownloadStart(item: VideoTaskItem) = changed(item)
    override fun onDownloadPause(item: VideoTaskItem) = changed(item)
    override fun onDownloadError(item: VideoTaskItem) = changed(item)

    override fun onDownloadProgress(item: VideoTaskItem) {
        val now = System.currentTimeMillis()
        if (mine(item) && now - activity.mLastProgressTimeStamp > 1000) {
            activity.mLastProgressTimeStamp = now
            activity.changUI(item)
        }
    }

    override fun onDownloadSpeed(item: VideoTaskItem) {
        val now = System.currentTimeMillis()
        if (mine(item) && now - activity.mLastSpeedTimeStamp > 1000) {
            activity.mLastSpeedTimeStamp = now
            activity.changUI(item)
        }
    }

    override fun onDownloadSuccess(item: VideoTaskItem) {
        if (mine(item)) activity.getDatas()
    }

    private fun changed(item: VideoTaskItem) {
        if (mine(item)) activity.changUI(item)
    }
}
