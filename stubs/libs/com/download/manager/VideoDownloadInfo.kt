// Stand-in for the app-private M3U8 downloader com.download.manager (not served by the registry)
package com.download.manager

/** The stream a master playlist chose: its size and bandwidth (0 when the playlist does not say). */
class M3U8Tag {
    var videoWidth = 0
    var videoHeight = 0
    var bandwidth = 0L
}

/** The state of one download: where its local playlist is, how many segments it has and has saved. */
class VideoDownloadInfo(val url: String) {
    var savePath = ""
    var totalTs = 0
    var curTs = 0
    var downloadSize = 0L
    var duration = 0.0
    var m3U8Tag = M3U8Tag()
}
