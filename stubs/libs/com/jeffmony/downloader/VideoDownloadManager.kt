// Stand-in for JeffVideoDownloader (not served by the registry)
package com.jeffmony.downloader

import android.os.Handler
import android.os.Looper
import com.jeffmony.downloader.listener.DownloadListener
import com.jeffmony.downloader.listener.IDownloadInfosCallback
import com.jeffmony.downloader.listener.IDownloadListener
import com.jeffmony.downloader.listener.IDownloadTaskListener
import com.jeffmony.downloader.model.VideoTaskItem
import com.jeffmony.downloader.model.VideoTaskState
import com.jeffmony.downloader.utils.VideoStorageUtils
import com.valretro.app.net.RClient
import com.valretro.app.ui.base.MyApplication
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * The download manager: keeps its tasks in memory (one per play url), runs up to a set number of them at
 * once on background threads through the app's HTTP client into the app's files dir, and reports each
 * change to the global listener on the main thread. An .m3u8 is saved as its segments plus a playlist
 * rewritten to point at them.
 */
class VideoDownloadManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool()
    /**
     * Tasks are kept only in this map, so the list is empty again in a new process. The library
     * itself stores its tasks in a database, and fetchDownloadItems reads them back from there.
     */
    private val tasks = LinkedHashMap<String, VideoTaskItem>()
    private val running = HashMap<String, Runner>()
    @Volatile
    private var listener: IDownloadListener? = null
    private var concurrentCount = 3
    @Volatile
    private var shouldM3U8Merged = false
    private var lastPlayId = 0

    companion object {
        private val shared by lazy { VideoDownloadManager() }

        @JvmStatic
        fun getInstance(): VideoDownloadManager = shared
    }

    fun setGlobalDownloadListener(listener: IDownloadListener?) {
        this.listener = listener
    }

    /** Takes the short callback form; each event goes to its counterpart. */
    fun setGlobalDownloadListener(listener: IDownloadTaskListener?) {
        this.listener = if (listener == null) null else object : DownloadListener() {
            override fun onDownloadPending(item: VideoTaskItem) = listener.onInit(item)
            override fun onDownloadStart(item: VideoTaskItem) = listener.onStart(item)
            override fun onDownloadProgress(item: VideoTaskItem) = listener.onProgress(item)
            override fun onDownloadSpeed(item: VideoTaskItem) = listener.onSpeedChanged(item)
            override fun onDownloadSuccess(item: VideoTaskItem) = listener.onDownloadSuccess(item)
            override fun onDownloadError(item: VideoTaskItem) = listener.onDownloadFailed(item, item.errorCode)
            override fun onDownloadPause(item: VideoTaskItem) = listener.onDownloadPause(item)
        }
    }

    /** How many tasks download at once; the others wait as pending. */
    fun setConcurrentCount(count: Int) {
        synchronized(this) { concurrentCount = maxOf(0, count) }
        schedule()
    }

    /** Accepted for the callers' configuration; downloads go through the app's client, which keeps checking certificates. */
    @Suppress("UNUSED_PARAMETER")
    fun setIgnoreAllCertErrors(ignore: Boolean) {
    }

    /** When true, a finished unencrypted .m3u8 is also joined into one `merged.ts`, which becomes its file. */
    fun setShouldM3U8Merged(merged: Boolean) {
        shouldM3U8Merged = merged
    }

    /** The folder every task saves under. */
    fun getDownloadPath(): String = root().absolutePath

    /** Every task, in the order they were added. */
    fun getDownloadList(): MutableList<VideoTaskItem> = synchronized(this) { ArrayList(tasks.values) }

    fun fetchDownloadItems(callback: IDownloadInfosCallback?) {
        if (callback == null) return
        val items = getDownloadList()
        mainHandler.post { callback.onDownloadInfos(items) }
    }

    /** Queues [item] (or the task already kept for its url, resuming it); running and finished tasks are left alone. */
    fun startDownload(item: VideoTaskItem?) {
        if (item == null || item.url.isEmpty()) return
        val task = synchronized(this) {
            val task = tasks.getOrPut(item.url) { item.also { it.playId = ++lastPlayId } }
            if (task.isRunningTask || task.isSuccessState) return
            task.taskState = VideoTaskState.PENDING
            task
        }
        notify(task) { onDownloadPending(it) }
        schedule()
    }

    fun resumeDownload(url: String?) {
        startDownload(synchronized(this) { url?.let { tasks[it] } })
    }

    fun pauseDownloadTask(url: String?) {
        var paused: VideoTaskItem? = null
        synchronized(this) {
            val task = url?.let { tasks[it] } ?: return
            val runner = running[task.url]
            if (runner != null) {
                runner.stop(true)
            } else if (task.taskState == VideoTaskState.PENDING) {
                task.taskState = VideoTaskState.PAUSE
                paused = task
            }
        }
        paused?.let { task -> notify(task) { onDownloadPause(it) } }
    }

    fun pauseAllDownloadTasks() {
        getDownloadList().forEach { pauseDownloadTask(it.url) }
    }

    /** Forgets the task of [item]'s url, stopping it, and with [deleteSourceFile] removes its files. */
    fun deleteVideoTask(item: VideoTaskItem?, deleteSourceFile: Boolean) {
        if (item == null) return
        synchronized(this) {
            tasks.remove(item.url)
            running.remove(item.url)?.stop(false)
        }
        if (deleteSourceFile) VideoStorageUtils.delete(taskDir(item.url))
        schedule()
    }

    fun deleteVideoTasks(items: List<VideoTaskItem>?, deleteSourceFile: Boolean) {
        items?.toList()?.forEach { deleteVideoTask(it, deleteSourceFile) }
    }

    /** Stops and forgets every task and deletes the whole download folder. */
    fun deleteAllVideoFiles() {
        synchronized(this) {
            running.values.forEach { it.stop(false) }
            running.clear()
            tasks.clear()
        }
        VideoStorageUtils.delete(root())
    }

    private fun root(): File = File(MyApplication.getInstance().filesDir, "VideoDownload")

    private fun taskDir(url: String): File = File(root(), MessageDigest.getInstance("MD5")
        .digest(url.toByteArray()).joinToString("") { String.format("%02x", it) })

    private fun notify(item: VideoTaskItem, call: IDownloadListener.(VideoTaskItem) -> Unit) {
        mainHandler.post { listener?.call(item) }
    }

    private fun schedule() {
        val start = ArrayList<Runner>()
        synchronized(this) {
            for (task in tasks.values) {
                if (running.size >= concurrentCount) break
                if (task.taskState == VideoTaskState.PENDING && !running.containsKey(task.url)) {
                    val runner = Runner(task)
                    running[task.url] = runner
                    start.add(runner)
                }
            }
        }
        start.forEach { executor.execute(it) }
    }

    private fun finished(runner: Runner) {
        synchronized(this) { if (running[runner.item.url] === runner) running.remove(runner.item.url) }
        schedule()
    }

    /** Downloads one task; stops between reads once [stop] is called. */
    private inner class Runner(val item: VideoTaskItem) : Runnable {
        @Volatile
        private var stopped = false
        @Volatile
        private var pauseOnStop = false
        private var windowStart = 0L
        private var windowBytes = 0L
        private var lastProgress = 0L

        fun stop(pause: Boolean) {
            pauseOnStop = pause
            stopped = true
        }

        override fun run() {
            try {
                item.taskState = VideoTaskState.PREPARE
                item.errorCode = 0
                item.downloadSize = 0
                notify(item) { onDownloadPrepare(it) }
                val dir = taskDir(item.url).apply { mkdirs() }
                item.taskState = VideoTaskState.START
                notify(item) { onDownloadStart(it) }
                windowStart = System.currentTimeMillis()
                download(dir)
                if (!stopped) {
                    item.percent = 100f
                    item.speed = 0f
                    item.taskState = VideoTaskState.SUCCESS
                    notify(item) { onDownloadSuccess(it) }
                }
            } catch (e: Exception) {
                if (!stopped) {
                    item.speed = 0f
                    if (item.errorCode == 0) item.errorCode = -1
                    item.taskState = VideoTaskState.ERROR
                    notify(item) { onDownloadError(it) }
                }
            } finally {
                if (stopped && pauseOnStop) {
                    item.speed = 0f
                    item.taskState = VideoTaskState.PAUSE
                    notify(item) { onDownloadPause(it) }
                }
                finished(this)
            }
        }

        private fun download(dir: File) {
            val partial = File(dir, "video.tmp")
            val playlist = item.url.substringBefore('?').endsWith(".m3u8", true)
            val request = Request.Builder().url(item.url)
            if (!playlist && partial.length() > 0) request.header("Range", "bytes=${partial.length()}-")
            RClient.client.newCall(request.build()).execute().use { response ->
                check(response)
                if (playlist || (response.header("Content-Type") ?: "").contains("mpegurl", true)) {
                    savePlaylist(dir, item.url, response.body!!.string())
                } else {
                    saveFile(dir, response, partial)
                }
            }
        }

        private fun check(response: Response) {
            if (!response.isSuccessful) {
                item.errorCode = response.code
                throw IOException("HTTP ${response.code} for ${response.request.url}")
            }
        }

        private fun saveFile(dir: File, response: Response, partial: File) {
            val append = response.code == 206
            if (!append) partial.delete()
            val body = response.body ?: throw IOException("no body")
            item.downloadSize = if (append) partial.length() else 0L
            item.totalSize = if (body.contentLength() >= 0) item.downloadSize + body.contentLength() else 0L
            body.byteStream().use { input -> FileOutputStream(partial, append).use { copy(input, it) } }
            if (stopped) return
            val ext = item.url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4").take(5)
            val target = File(dir, "video.$ext")
            if (!partial.renameTo(target)) throw IOException("cannot keep $target")
            item.filePath = target.absolutePath
            item.totalTs = 1
            item.curTs = 1
        }

        /** Saves the segments (and keys) of [text], fetched from [url], with a local playlist naming them. */
        private fun savePlaylist(dir: File, url: String, text: String) {
            var playlistUrl = url
            var lines = text.lines()
            val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
            if (variant >= 0) {
                val uri = lines.drop(variant + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                    ?: throw IOException("no stream in $url")
                playlistUrl = resolve(url, uri.trim())
                lines = RClient.client.newCall(Request.Builder().url(playlistUrl).build()).execute()
                    .use { check(it); it.body!!.string() }.lines()
            }
            val local = StringBuilder()
            val segments = ArrayList<Pair<String, File>>()
            var encrypted = false
            for (raw in lines) {
                val line = raw.trim()
                if (line.startsWith("#EXT-X-KEY") && line.contains("URI=\"")) {
                    val uri = line.substringAfter("URI=\"").substringBefore('"')
                    val key = File(dir, "key${segments.size}.key")
                    if (!key.exists()) fetchTo(resolve(playlistUrl, uri), key)
                    encrypted = true
                    local.append(line.replace("URI=\"$uri\"", "URI=\"${key.name}\""))
                } else if (line.isNotEmpty() && !line.startsWith("#")) {
                    val file = File(dir, "seg${segments.size}.ts")
                    segments.add(resolve(playlistUrl, line) to file)
                    local.append(file.name)
                } else {
                    local.append(line)
                }
                local.append('\n')
            }
            if (segments.isEmpty()) throw IOException("no segments in $playlistUrl")
            val localPlaylist = File(dir, "local.m3u8")
            localPlaylist.writeText(local.toString())
            item.filePath = localPlaylist.absolutePath
            item.totalTs = segments.size
            for ((index, segment) in segments.withIndex()) {
                if (stopped) return
                if (segment.second.exists()) item.downloadSize += segment.second.length()
                else fetchTo(segment.first, segment.second)
                if (stopped) return
                item.curTs = index + 1
                item.percent = item.curTs * 100f / item.totalTs
                notify(item) { onDownloadProgress(it) }
            }
            if (shouldM3U8Merged && !encrypted) {
                val merged = File(dir, "merged.ts")
                FileOutputStream(merged).use { out -> segments.forEach { s -> s.second.inputStream().use { it.copyTo(out) } } }
                item.filePath = merged.absolutePath
            }
        }

        private fun fetchTo(url: String, file: File) {
            val tmp = File(file.path + ".tmp")
            RClient.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response)
                response.body!!.byteStream().use { input -> FileOutputStream(tmp).use { copy(input, it) } }
            }
            if (!stopped && !tmp.renameTo(file)) throw IOException("cannot keep $file")
        }

        private fun copy(input: InputStream, out: OutputStream) {
            val buffer = ByteArray(8192)
            while (!stopped) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                onBytes(n)
            }
        }

        private fun onBytes(n: Int) {
            item.taskState = VideoTaskState.DOWNLOADING
            item.downloadSize += n
            windowBytes += n
            if (item.totalTs == 0 && item.totalSize > 0) item.percent = item.downloadSize * 100f / item.totalSize
            val now = System.currentTimeMillis()
            if (now - windowStart >= 1000) {
                item.speed = windowBytes * 1000f / (now - windowStart)
                windowStart = now
                windowBytes = 0
                notify(item) { onDownloadSpeed(it) }
            }
            if (now - lastProgress >= 300) {
                lastProgress = now
                notify(item) { onDownloadProgress(it) }
            }
        }

        private fun resolve(base: String, ref: String): String = base.toHttpUrlOrNull()?.resolve(ref)?.toString() ?: ref
    }
}
