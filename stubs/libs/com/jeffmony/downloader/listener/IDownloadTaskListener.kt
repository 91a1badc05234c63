// Stand-in for JeffVideoDownloader (not served by the registry)
package com.jeffmony.downloader.listener

import com.jeffmony.downloader.model.VideoTaskItem

/** The short form of the task callbacks (queued, started, progress, speed, done, failed with a code, paused). */
interface IDownloadTaskListener {
    fun onInit(item: VideoTaskItem)
    fun onStart(item: VideoTaskItem)
    fun onProgress(item: VideoTaskItem)
    fun onSpeedChanged(item: VideoTaskItem)
    fun onDownloadSuccess(item: VideoTaskItem)
    fun onDownloadFailed(item: VideoTaskItem, statusCode: Int)
    fun onDownloadPause(item: VideoTaskItem)
}
