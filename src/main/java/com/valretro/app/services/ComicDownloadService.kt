package com.valretro.app.services

import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Chapter
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import java.io.File

/**
 * Downloads every chapter of the comic in extra "id" into the offline cache: a chapter's address
 * holds its page images (one URL, or several separated by commas, "|" or white space), saved as
 * 0.jpg, 1.jpg, … in the chapter's folder.
 */
class ComicDownloadService : ChapterCacheService() {
    override val folder = "comic_cache"
    override val readType = 2

    override fun loadChapters(id: Int, done: (List<Chapter>?) -> Unit) {
        val params = LinkedHashMap<String, Any>()
        params["id"] = id
        RClient.getImpl(this, false).cartoonChapter(params, object : ResponseCallBack<BaseBean<Chapter>>() {
            override fun success(resultBean: BaseBean<Chapter>?) = done(resultBean?.list)
            override fun fail(msg: String?) = done(null)
        })
    }

    override fun numberOf(chapter: Chapter): Int = chapter.id.toInt()

    override fun save(url: String, target: File): String? {
        val pages = url.split(',', '|', ' ', '\n', '\t').map { it.trim() }.filter { it.isNotEmpty() }
        target.mkdirs()
        var saved = 0
        pages.forEachIndexed { index, page ->
            val bytes = fetch(page) ?: return@forEachIndexed
            File(target, "$index.jpg").writeBytes(bytes)
            saved++
        }
        return if (saved > 0) target.path else null
    }
}
