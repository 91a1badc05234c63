// Stand-in for the app-private M3U8 downloader com.download.manager (not served by the registry)
package com.download.manager

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Starts (or resumes) the download of the url in [EXTRA_URL] through [M3u8DownLoadManager]. */
class M3u8DownLoadService : Service() {
    companion object {
        const val EXTRA_URL = "m3u8_download_url"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        M3u8DownLoadManager.getInstance().download(intent?.getStringExtra(EXTRA_URL))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
