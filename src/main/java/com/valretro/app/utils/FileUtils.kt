package com.valretro.app.utils

import java.io.File

/** Sizes of files and folders on the device. */
object FileUtils {
    private const val SIZETYPE_KB = 2
    private const val SIZETYPE_MB = 3
    private const val SIZETYPE_GB = 4

    /** Size of the file or folder at [path] in the [unit] (1 B, 2 KB, 3 MB, 4 GB), two decimals; 0 when it is missing. */
    @JvmStatic
    fun getAutoFileOrFilesSize(path: String?, unit: Int): Double {
        if (path.isNullOrEmpty()) return 0.0
        val bytes = sizeOf(File(path)).toDouble()
        val value = when (unit) {
            SIZETYPE_KB -> bytes / 1024
            SIZETYPE_MB -> bytes / (1024 * 1024)
            SIZETYPE_GB -> bytes / (1024 * 1024 * 1024)
            else -> bytes
        }
        return Math.round(value * 100) / 100.0
    }

    private fun sizeOf(file: File): Long {
        if (!file.exists()) return 0
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { sizeOf(it) } ?: 0
    }
}
