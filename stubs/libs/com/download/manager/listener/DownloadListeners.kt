// Stand-in for the app-private M3U8 downloader com.download.manager (not served by the registry)
package com.download.manager.listener

import com.download.manager.DLTask
import com.download.manager.VideoDownloadInfo

/**
 * The detailed callbacks of one download, on the main thread. [initialUrl] is the url the download was
 * started with; [key] is the same url, except for the stream playlist a master playlist points to.
 * Progress counts segments ("ts"); durations are seconds of video.
 */
interface M3u8DownloadListener {
    fun onStartLoad(initialUrl: String, key: String)
    fun onM3u8SaveFile(initialUrl: String, key: String, fileName: String, isInitial: Boolean)
    fun onLoadTsDuration(initialUrl: String, key: String, duration: Int)
    fun onDuration(initialUrl: String, key: String, duration: Double)
    fun onTSSaveFile(initialUrl: String, key: String, fileName: String)
    fun onLoadTsProgress(initialUrl: String, key: String, progress: Int, duration: Double)
    fun onLoadProgress(initialUrl: String, key: String, progress: Double, duration: Double)
    fun onCanPlayProgress(initialUrl: String, key: String, progress: Double)
    fun onPauseDownLoad(initialUrl: String, key: String)
    fun onDownLoadError(initialUrl: String, key: String, success: Boolean)
    fun onDownLoadFinish(initialUrl: String, key: String, success: Boolean)
}

/** The task-level callbacks of one download, on the main thread. */
interface VideoTaskListener {
    fun onTaskPrepare()
    fun onTaskStart()
    fun onTaskRecord(file: String, record: String)
    fun onTaskProgress(percent: Float, downloadSize: Long, totalTs: Int, curTs: Int)
    fun onTaskPause()
    fun onTaskFailed(errorCode: Int)
    fun onTaskFinish(task: VideoDownloadInfo)
}

/** Callbacks about a [DLTask] that carries [dlObject]; each does nothing until overridden. */
abstract class DLTaskListener(val dlObject: Any?) {
    open fun onTaskPrepare(mTask: DLTask) {}
    open fun onTaskStart(mTask: DLTask) {}
    open fun onTaskPause(mTask: DLTask) {}
    open fun onTaskResume(mTask: DLTask) {}
    open fun onTaskStop(mTask: DLTask) {}
    open fun onTaskDelete(mTask: DLTask) {}
    open fun onTaskFinished(mTask: DLTask) {}
    open fun onTaskError(mTask: DLTask) {}
}
