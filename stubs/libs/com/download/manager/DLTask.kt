// Stand-in for the app-private M3U8 downloader com.download.manager (not served by the registry)
package com.download.manager

/** A download task: its id [cId], the caller's object [dlObject] and its [state] (a [State] value). */
open class BaseDLTask(val cId: String, val dlObject: Any?) {
    var state = State.PREPARE

    object State {
        const val PREPARE = 0
        const val DOWNLOADING = 1
        const val FINISH = 2
        const val PAUSE = 3
        const val ERROR = 4
    }
}

/** A download task as handed to a [com.download.manager.listener.DLTaskListener]. */
class DLTask(cId: String, dlObject: Any?) : BaseDLTask(cId, dlObject)
