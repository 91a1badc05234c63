package com.valretro.app.ui.activity

import com.jeffmony.downloader.listener.DownloadListener
import com.jeffmony.downloader.model.VideoTaskItem
import com.valretro.app.utils.Logger
import com.valretro.app.utils.ToastUtils

/**
 * The download listener of [activity]: a task of its video that is queued or finished re-marks the
 * downloaded episodes and the "查看下载列表" count; progress and speed are logged at most once a second;
 * a failure is told.
 */
class VideoDownloadListener(private val activity: VideoDownloadActivity1) : DownloadListener() {
    private fun mine(item: VideoTaskItem) = item.groupName == activity.mVideoName

    private fun refresh(item: VideoTaskItem) {
        if (!mine(item) || activity.isFinishing) return
        activity.getDatas()
        activity.setShowHint()
    }

    override fun onDownloadPending(item: VideoTaskItem) = refresh(item)

    override fun onDownloadSuccess(item: VideoTaskItem) {
        Logger.i(activity.TAG, "onDownloadSuccess: $item")
        refresh(item)
    }

    override fun onDownloadProgress(item: VideoTaskItem) {
        val now = System.currentTimeMillis()
        if (now - activity.mLastProgressTimeStamp > 1000) {
            activity.mLastProgressTimeStamp = now
            Logger.i(activity.TAG, "onDownloadProgress: ${item.title} ${item.percentString}")
        }
    }

    override fun onDownloadSpeed(item: VideoTaskItem) {
        val now = System.currentTimeMillis()
        if (now - activity.mLastSpeedTimeStamp > 1000) {
            activity.mLastSpeedTimeStamp = now
            Logger.i(activity.TAG, "onDownloadSpeed: ${item.title} ${item.speedString}")
        }
    }

    override fun onDownloadError(item: VideoTaskItem) {
        Logger.i(activity.TAG, "onDownloadError: $item")
        if (mine(item) && !activity.isFinishing) ToastUtils.showMessage(activity, "${item.title}下载失败")
    }
}
