package com.valretro.app.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.BookBean
import com.valretro.app.bean.Chapter
import com.valretro.app.bean.ChapterCacheBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils
import okhttp3.Request
import java.io.File
import java.util.concurrent.Executors

/** Downloads every chapter of the book in extra "id" (its text, from the chapter address) into the offline cache. */
class CatchService : ChapterCacheService() {
    override val folder = "book_cache"
    override val readType = 1

    override fun loadChapters(id: Int, done: (List<Chapter>?) -> Unit) {
        val params = LinkedHashMap<String, Any>()
        params["id"] = id
        // The first configured source, as the book screen uses by default.
        QUtils.getInitBean()?.source?.firstOrNull()?.type?.let { params["type"] = it }
        RClient.getImpl(this, false).bookDir(params, object : ResponseCallBack<BaseBean<Chapter>>() {
            override fun success(resultBean: BaseBean<Chapter>?) = done(resultBean?.list)
            override fun fail(msg: String?) = done(null)
        })
    }

    override fun numberOf(chapter: Chapter): Int = chapter.zid

    override fun save(url: String, target: File): String? {
        val bytes = fetch(url) ?: return null
        val file = File(target.path + ".txt")
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file.path
    }
}

/**
 * A service that fills the offline cache of one book or comic (extra "id"): it refreshes the chapter
 * rows from the server's chapter list, then saves each chapter not saved yet under
 * files/<folder>/<id>/<chapter index>, recording the path in SqlDataUtils, and toasts when done.
 * Several starts queue one after another; the service stops after the last.
 */
abstract class ChapterCacheService : Service() {
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pending = 0
    private var lastStartId = 0

    /** Folder under files/ that holds this kind of cache. */
    protected abstract val folder: String

    /** book_read_type of the cache rows (1 book, 2 comic). */
    protected abstract val readType: Int

    /** Asks the server for the chapter list of [id]; [done] gets it, or null on failure. */
    protected abstract fun loadChapters(id: Int, done: (List<Chapter>?) -> Unit)

    /** The chapter number stored as the cache row's chapterId. */
    protected abstract fun numberOf(chapter: Chapter): Int

    /** Saves the chapter behind [url] at [target] (a path without extension); returns the saved path, or null. */
    protected abstract fun save(url: String, target: File): String?

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val id = intent?.getIntExtra("id", 0) ?: 0
        if (id == 0) {
            if (pending == 0) stopSelf(startId)
            return START_NOT_STICKY
        }
        pending++
        loadChapters(id) { chapters ->
            executor.execute {
                val saved = try {
                    store(id, chapters)
                    download(id)
                } catch (e: Exception) {
                    Logger.i(javaClass.simpleName, "cache of $id failed: $e")
                    0
                }
                mainHandler.post { finished(id, saved) }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdownNow()
    }

    /** Writes the server's chapter list (in its order) into the cache rows of [id]. */
    private fun store(id: Int, chapters: List<Chapter>?) {
        if (chapters == null) return
        if (SqlDataUtils.selectCacheById(id).id == 0) {
            SqlDataUtils.addCacheBook(BookBean().apply { this.id = id; book_read_type = readType })
        }
        chapters.forEachIndexed { index, chapter ->
            SqlDataUtils.addCacheList(ChapterCacheBean().apply {
                b_id = id
                bookId = id
                chapterId = numberOf(chapter)
                url = chapter.pic
                c_name = chapter.name
                c_index = index
            })
        }
    }

    /** Saves every chapter of [id] that has no saved copy yet; returns how many were saved. */
    private fun download(id: Int): Int {
        var saved = 0
        val dir = File(filesDir, "$folder/$id")
        for (row in SqlDataUtils.selectCacheChapters(id)) {
            if (row.path != null && File(row.path).exists()) continue
            val url = row.chapter.url
            if (url.isNullOrBlank()) continue
            try {
                val path = save(url, File(dir, row.chapter.c_index.toString())) ?: continue
                SqlDataUtils.updateCacheChapterPath(row.rowId, path)
                saved++
            } catch (e: Exception) {
                Logger.i(javaClass.simpleName, "chapter ${row.chapter.c_index} of $id failed: $e")
            }
        }
        return saved
    }

    private fun finished(id: Int, saved: Int) {
        val name = SqlDataUtils.selectCacheById(id).name
        ToastUtils.showMessage(this, if (name.isNullOrEmpty()) "缓存完成" else "《$name》缓存完成")
        Logger.i(javaClass.simpleName, "cache of $id done, $saved chapters saved")
        pending--
        if (pending <= 0) stopSelf(lastStartId)
    }

    /** The body of [url] through the app's HTTP client, or null when it cannot be had. */
    protected fun fetch(url: String): ByteArray? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        return RClient.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.bytes() else null
        }
    }
}
