// Stand-in for the app-private M3U8 downloader com.download.manager (not served by the registry)
package com.download.manager.utils

import java.io.File

/** File helpers of the downloader. */
object DownloadFileUtils {
    /** Deletes [file], or a folder with everything in it; true when nothing is left. */
    @JvmStatic
    fun deleteFolder(file: File?): Boolean {
        if (file == null || !file.exists()) return true
        file.listFiles()?.forEach { deleteFolder(it) }
        return file.delete()
    }
}
