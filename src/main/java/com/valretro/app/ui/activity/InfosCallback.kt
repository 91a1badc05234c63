package com.valretro.app.ui.activity

import com.jeffmony.downloader.listener.IDownloadInfosCallback
import com.jeffmony.downloader.model.VideoTaskItem

/** Receives the downloader's task list for [activity]: re-marks the episodes already downloading or downloaded. */
class InfosCallback(private val activity: VideoDownloadActivity1) : IDownloadInfosCallback {
    override fun onDownloadInfos(items: MutableList<VideoTaskItem>) {
        if (activity.isFinishing) return
        activity.getDatas()
        activity.setShowHint()
    }
}
