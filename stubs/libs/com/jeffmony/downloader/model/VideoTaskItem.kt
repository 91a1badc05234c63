// Stand-in for JeffVideoDownloader (not served by the registry)
package com.jeffmony.downloader.model

import com.jeffmony.downloader.utils.VideoStorageUtils
import java.io.Serializable
import java.util.Locale

/** The states a download task goes through. */
object VideoTaskState {
    const val DEFAULT = 0
    const val PENDING = -1
    const val PREPARE = 1
    const val START = 2
    const val DOWNLOADING = 3
    const val SUCCESS = 5
    const val ERROR = 6
    const val PAUSE = 7
}

/**
 * One download: the play [url] of episode [title] of series [groupName], with its live state. [jid] is the
 * key of the task's group, which this fork keys by the series name. [filePath] is the local file to play
 * once downloaded (the rewritten playlist of an .m3u8, or the file itself).
 */
class VideoTaskItem(
    sourceId: String?, index: String?, url: String?, coverUrl: String?, title: String?, groupName: String?
) : Serializable {
    val sourceId: String = sourceId ?: ""
    val index: String = index ?: ""
    val url: String = url ?: ""
    var coverUrl: String = coverUrl ?: ""
    var title: String = title ?: ""
    var groupName: String = groupName ?: ""
    val jid: String get() = groupName
    var playId = 0
    @Volatile var taskState = VideoTaskState.DEFAULT
    @Volatile var filePath = ""
    @Volatile var totalSize = 0L
    @Volatile var downloadSize = 0L
    @Volatile var speed = 0f
    @Volatile var percent = 0f
    @Volatile var curTs = 0
    @Volatile var totalTs = 0
    @Volatile var errorCode = 0

    val downloadSizeString: String get() = VideoStorageUtils.getSizeStr(downloadSize)
    val percentString: String get() = String.format(Locale.US, "%.2f%%", percent)
    val speedString: String get() = VideoStorageUtils.getSizeStr(speed.toLong()) + "/s"
    val progressPercentage: Float get() = percent

    val isInitialTask: Boolean get() = taskState == VideoTaskState.DEFAULT
    val isRunningTask: Boolean
        get() = taskState == VideoTaskState.PENDING || taskState == VideoTaskState.PREPARE ||
            taskState == VideoTaskState.START || taskState == VideoTaskState.DOWNLOADING
    val isInterruptTask: Boolean get() = taskState == VideoTaskState.PAUSE || taskState == VideoTaskState.ERROR
    val isSuccessState: Boolean get() = taskState == VideoTaskState.SUCCESS

    override fun toString(): String = "VideoTaskItem[$groupName $title, state=$taskState, $percentString, $url]"
}
