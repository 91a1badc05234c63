// Stand-in for JeffVideoDownloader (not served by the registry)
package com.jeffmony.downloader.listener

import com.jeffmony.downloader.model.VideoTaskItem

/** Receives the manager's task list, on the main thread. */
fun interface IDownloadInfosCallback {
    fun onDownloadInfos(items: MutableList<VideoTaskItem>)
}
