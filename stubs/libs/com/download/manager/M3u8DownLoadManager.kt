// Stand-in for the app-private M3U8 downloader com.download.manager (not served by the registry)
package com.download.manager

import android.os.Handler
import android.os.Looper
import com.download.manager.listener.M3u8DownloadListener
import com.download.manager.listener.VideoTaskListener
import com.download.manager.utils.DownloadFileUtils
import com.valretro.app.net.RClient
import com.valretro.app.ui.base.MyApplication
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * The M3U8 downloader: saves a play url's playlist and every segment it lists (a plain file as one
 * segment) through the app's HTTP client into the save folder, one folder per url, with a local
 * playlist `index.m3u8` naming the saved files. Callbacks are kept per url (the query does not count)
 * and called on the main thread. Segments already saved are kept when a download is resumed.
 */
class M3u8DownLoadManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool()
    private val m3u8Listeners = HashMap<String, M3u8DownloadListener>()
    private val taskListeners = HashMap<String, VideoTaskListener>()
    private val running = HashMap<String, Runner>()
    @Volatile
    private var saveDir: File? = null

    companion object {
        private val shared by lazy { M3u8DownLoadManager() }

        @JvmStatic
        fun getInstance(): M3u8DownLoadManager = shared

        private fun keyOf(url: String): String = url.substringBefore('?')
    }

    /** The folder downloads go to (default, and when [path] cannot be written: `videoCache` in the app's files dir). */
    fun setSaveDir(path: String?) {
        saveDir = if (path.isNullOrEmpty()) null else File(path)
    }

    /** Sets the detailed callback of [url]'s download (replacing an earlier one). */
    fun addTaskCallback(url: String?, listener: M3u8DownloadListener?) {
        if (url == null) return
        synchronized(this) { if (listener == null) m3u8Listeners.remove(keyOf(url)) else m3u8Listeners[keyOf(url)] = listener }
    }

    /** Sets the task callback of [url]'s download (replacing an earlier one). */
    fun addTaskCallback(url: String?, listener: VideoTaskListener?) {
        if (url == null) return
        synchronized(this) { if (listener == null) taskListeners.remove(keyOf(url)) else taskListeners[keyOf(url)] = listener }
    }

    /** Starts or resumes the download of [url]; nothing happens while it already runs. */
    fun download(url: String?) {
        if (url.isNullOrEmpty()) return
        val runner = synchronized(this) {
            if (running.containsKey(keyOf(url))) return
            Runner(url).also { running[keyOf(url)] = it }
        }
        executor.execute(runner)
    }

    /** Stops [url]'s download after the piece being read; its callbacks then get the pause. */
    fun pause(url: String?) {
        if (url == null) return
        synchronized(this) { running[keyOf(url)]?.stopped = true }
    }

    private fun folder(url: String): File {
        val root = saveDir?.takeIf { (it.isDirectory || it.mkdirs()) && it.canWrite() }
            ?: File(MyApplication.getInstance().filesDir, "videoCache")
        return File(root, MessageDigest.getInstance("MD5").digest(keyOf(url).toByteArray())
            .joinToString("") { String.format("%02x", it) })
    }

    private fun post(url: String, call: (M3u8DownloadListener?, VideoTaskListener?) -> Unit) {
        mainHandler.post {
            val (m3u8, task) = synchronized(this) { m3u8Listeners[keyOf(url)] to taskListeners[keyOf(url)] }
            call(m3u8, task)
        }
    }

    /** Downloads one url; stops between reads once [stopped] is set. */
    private inner class Runner(val url: String) : Runnable {
        @Volatile
        var stopped = false
        private val info = VideoDownloadInfo(url)
        private var errorCode = -1

        override fun run() {
            try {
                post(url) { m, t -> m?.onStartLoad(url, url); t?.onTaskPrepare() }
                val dir = folder(url).apply { mkdirs() }
                RClient.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    check(response)
                    val playlist = keyOf(url).endsWith(".m3u8", true) ||
                        (response.header("Content-Type") ?: "").contains("mpegurl", true)
                    if (playlist) savePlaylist(dir, response.body!!.string()) else saveFile(dir, response)
                }
                if (stopped) {
                    post(url) { m, t -> m?.onPauseDownLoad(url, url); t?.onTaskPause() }
                } else {
                    post(url) { m, t -> m?.onDownLoadFinish(url, url, true); t?.onTaskFinish(info) }
                }
            } catch (e: Exception) {
                if (stopped) post(url) { m, t -> m?.onPauseDownLoad(url, url); t?.onTaskPause() }
                else post(url) { m, t -> m?.onDownLoadError(url, url, false); t?.onTaskFailed(errorCode) }
            } finally {
                synchronized(this@M3u8DownLoadManager) { if (running[keyOf(url)] === this) running.remove(keyOf(url)) }
            }
        }

        private fun check(response: Response) {
            if (!response.isSuccessful) {
                errorCode = response.code
                throw IOException("HTTP ${response.code} for ${response.request.url}")
            }
        }

        private fun fetchText(url: String): String =
            RClient.client.newCall(Request.Builder().url(url).build()).execute().use { check(it); it.body!!.string() }

        private fun savePlaylist(dir: File, text: String) {
            var playlistUrl = url
            var lines = text.lines()
            val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
            if (variant >= 0) {
                val attributes = lines[variant]
                Regex("RESOLUTION=(\\d+)x(\\d+)").find(attributes)?.let {
                    info.m3U8Tag.videoWidth = it.groupValues[1].toInt()
                    info.m3U8Tag.videoHeight = it.groupValues[2].toInt()
                }
                Regex("BANDWIDTH=(\\d+)").find(attributes)?.let { info.m3U8Tag.bandwidth = it.groupValues[1].toLong() }
                val uri = lines.drop(variant + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                    ?: throw IOException("no stream in $url")
                playlistUrl = resolve(url, uri.trim())
                lines = fetchText(playlistUrl).lines()
            }
            val local = StringBuilder()
            val segments = ArrayList<Triple<String, File, Double>>()
            var segmentSeconds = 0.0
            for (raw in lines) {
                val line = raw.trim()
                if (line.startsWith("#EXTINF:")) {
                    segmentSeconds = line.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull() ?: 0.0
                    local.append(line)
                } else if (line.startsWith("#EXT-X-KEY") && line.contains("URI=\"")) {
                    val uri = line.substringAfter("URI=\"").substringBefore('"')
                    val key = File(dir, "key${segments.size}.key")
                    if (!key.exists()) fetchTo(resolve(playlistUrl, uri), key)
                    local.append(line.replace("URI=\"$uri\"", "URI=\"${key.name}\""))
                } else if (line.isNotEmpty() && !line.startsWith("#")) {
                    val file = File(dir, "${segments.size}.ts")
                    segments.add(Triple(resolve(playlistUrl, line), file, segmentSeconds))
                    segmentSeconds = 0.0
                    local.append(file.name)
                } else {
                    local.append(line)
                }
                local.append('\n')
            }
            if (segments.isEmpty()) throw IOException("no segments in $playlistUrl")
            val index = File(dir, "index.m3u8")
            index.writeText(local.toString())
            saveSegments(index, segments)
        }

        private fun saveFile(dir: File, response: Response) {
            val ext = keyOf(url).substringAfterLast('/').substringAfterLast('.', "mp4").take(5)
            val file = File(dir, "video.$ext")
            response.body!!.byteStream().use { input ->
                FileOutputStream(File(file.path + ".tmp")).use { out -> copy(input, out) }
            }
            if (stopped) return
            File(file.path + ".tmp").renameTo(file)
            saveSegments(file, listOf(Triple(url, file, 0.0)), file)
        }

        /** Reports the local playlist [index], then saves each missing segment (or takes [justSaved]) and reports it. */
        private fun saveSegments(index: File, segments: List<Triple<String, File, Double>>, justSaved: File? = null) {
            val path = index.absolutePath
            val total = segments.size
            val seconds = segments.sumOf { it.third }
            info.savePath = path
            info.totalTs = total
            info.duration = seconds
            post(url) { m, t ->
                m?.onM3u8SaveFile(url, url, path, true)
                t?.onTaskRecord(path, url)
                m?.onLoadTsDuration(url, url, total)
                m?.onDuration(url, url, seconds)
                t?.onTaskStart()
            }
            var done = 0.0
            for ((i, segment) in segments.withIndex()) {
                if (stopped) return
                val (segmentUrl, file, length) = segment
                val fresh = !file.exists() || file == justSaved
                if (!file.exists()) fetchTo(segmentUrl, file)
                if (stopped) return
                info.downloadSize += file.length()
                info.curTs = i + 1
                done += length
                val cur = info.curTs
                val size = info.downloadSize
                val percent = cur * 100f / total
                val doneSeconds = done
                post(url) { m, t ->
                    if (fresh) {
                        m?.onTSSaveFile(url, url, file.absolutePath)
                        m?.onLoadTsProgress(url, url, cur, doneSeconds)
                    }
                    m?.onLoadProgress(url, url, percent.toDouble(), seconds)
                    m?.onCanPlayProgress(url, url, doneSeconds)
                    t?.onTaskProgress(percent, size, total, cur)
                }
            }
        }

        private fun fetchTo(url: String, file: File) {
            val tmp = File(file.path + ".tmp")
            RClient.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response)
                response.body!!.byteStream().use { input -> FileOutputStream(tmp).use { copy(input, it) } }
            }
            if (stopped) {
                DownloadFileUtils.deleteFolder(tmp)
            } else if (!tmp.renameTo(file)) {
                throw IOException("cannot keep $file")
            }
        }

        private fun copy(input: java.io.InputStream, out: java.io.OutputStream) {
            val buffer = ByteArray(8192)
            while (!stopped) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
            }
        }

        private fun resolve(base: String, ref: String): String = base.toHttpUrlOrNull()?.resolve(ref)?.toString() ?: ref
    }
}
