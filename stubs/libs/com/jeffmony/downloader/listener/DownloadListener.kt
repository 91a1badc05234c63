// Stand-in for JeffVideoDownloader (not served by the registry)
package com.jeffmony.downloader.listener

import com.jeffmony.downloader.model.VideoTaskItem

/** What the manager reports about a task, on the main thread. */
interface IDownloadListener {
    fun onDownloadDefault(item: VideoTaskItem)
    fun onDownloadPending(item: VideoTaskItem)
    fun onDownloadPrepare(item: VideoTaskItem)
    fun onDownloadStart(item: VideoTaskItem)
    fun onDownloadProgress(item: VideoTaskItem)
    fun onDownloadSpeed(item: VideoTaskItem)
    fun onDownloadPause(item: VideoTaskItem)
    fun onDownloadError(item: VideoTaskItem)
    fun onDownloadSuccess(item: VideoTaskItem)
}

/** An [IDownloadListener] whose callbacks do nothing until overridden. */
abstract class DownloadListener : IDownloadListener {
    override fun onDownloadDefault(item: VideoTaskItem) {}
    override fun onDownloadPending(item: VideoTaskItem) {}
    override fun onDownloadPrepare(item: VideoTaskItem) {}
    override fun onDownloadStart(item: VideoTaskItem) {}
    override fun onDownloadProgress(item: VideoTaskItem) {}
    override fun onDownloadSpeed(item: VideoTaskItem) {}
    override fun onDownloadPause(item: VideoTaskItem) {}
    override fun onDownloadError(item: VideoTaskItem) {}
    override fun onDownloadSuccess(item: VideoTaskItem) {}
}
