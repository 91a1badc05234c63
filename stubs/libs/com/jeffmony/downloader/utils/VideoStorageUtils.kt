// Stand-in for JeffVideoDownloader (not served by the registry)
package com.jeffmony.downloader.utils

import java.io.File
import java.util.Locale

/** Sizes of the download folder and their text. */
object VideoStorageUtils {
    /** Bytes held by [file]: its length, or the sum over a folder's files. */
    @JvmStatic
    fun countTotalSize(file: File?): Long = when {
        file == null || !file.exists() -> 0L
        file.isFile -> file.length()
        else -> file.listFiles()?.sumOf { countTotalSize(it) } ?: 0L
    }

    /** [size] bytes as "512B", "1.50KB", "2.25MB" or "1.00GB". */
    @JvmStatic
    fun getSizeStr(size: Long): String = when {
        size < 1024L -> "${size}B"
        size < 1024L * 1024 -> String.format(Locale.US, "%.2fKB", size / 1024.0)
        size < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.2fMB", size / 1024.0 / 1024.0)
        else -> String.format(Locale.US, "%.2fGB", size / 1024.0 / 1024.0 / 1024.0)
    }

    /** Deletes [file], or a folder with everything in it. */
    @JvmStatic
    fun delete(file: File?) {
        if (file == null || !file.exists()) return
        file.listFiles()?.forEach { delete(it) }
        file.delete()
    }
}
