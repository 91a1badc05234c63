package com.valretro.app.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.valretro.app.bean.Book
import com.valretro.app.bean.BookBean
import com.valretro.app.bean.ChapterCacheBean
import com.valretro.app.bean.VideoLoadBean
import com.valretro.app.ui.base.MyApplication

/**
 * The app's local SQLite store: the bookshelf, the reading history, search words, the offline
 * chapter cache, video downloads and play positions. Video download rows are keyed by their
 * network address cut at "?" (as the callers store it); a row is finished when all its parts are
 * loaded (type 1 below) and unfinished otherwise (type 2).
 */
object SqlDataUtils {
    private const val SHELF = "shelf"
    private const val HISTORY = "read_history"
    private const val SEARCH = "search_record"
    private const val CACHE_BOOK = "cache_book"
    private const val CACHE_CHAPTER = "cache_chapter"
    private const val VIDEO = "video_load"
    private const val PLAY = "play_time"

    /** Rows whose parts are all loaded (or that the downloader marked finished, state 2). */
    private const val FINISHED = "((file_number > 0 AND load_number >= file_number) OR download_state = 2)"

    private class Helper(context: Context) : SQLiteOpenHelper(context, "valretro.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $SHELF (id INTEGER PRIMARY KEY, name TEXT, pic TEXT, author TEXT, zid INTEGER, chapter_id INTEGER, time INTEGER)")
            db.execSQL("CREATE TABLE $HISTORY (id INTEGER PRIMARY KEY, name TEXT, pic TEXT, type INTEGER, time INTEGER)")
            db.execSQL("CREATE TABLE $SEARCH (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT, type TEXT, time INTEGER, UNIQUE(word, type))")
            db.execSQL("CREATE TABLE $CACHE_BOOK (id INTEGER PRIMARY KEY, name TEXT, pic TEXT, type INTEGER)")
            db.execSQL("CREATE TABLE $CACHE_CHAPTER (_id INTEGER PRIMARY KEY AUTOINCREMENT, b_id INTEGER, book_id INTEGER, " +
                "chapter_id INTEGER, url TEXT, c_name TEXT, c_index INTEGER, path TEXT, UNIQUE(book_id, c_index))")
            db.execSQL("CREATE TABLE $VIDEO (_id INTEGER PRIMARY KEY AUTOINCREMENT, vod_name TEXT, vod_pic TEXT, vod_url TEXT, " +
                "net_url TEXT UNIQUE, zid INTEGER, jid INTEGER, down_state INTEGER DEFAULT 0, download_state INTEGER DEFAULT 0, " +
                "file_number INTEGER DEFAULT 0, load_number INTEGER DEFAULT 0, resolution INTEGER DEFAULT 0, time INTEGER)")
            db.execSQL("CREATE TABLE $PLAY (url TEXT PRIMARY KEY, seconds INTEGER, time INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** A cached chapter row with its local copy ([path] is null until downloaded). */
    class CachedChapter(@JvmField val rowId: Long, @JvmField val chapter: ChapterCacheBean, @JvmField val path: String?)

    private val helper: Helper by lazy { Helper(MyApplication.getInstance()) }

    private val db: SQLiteDatabase get() = helper.writableDatabase

    private fun now() = System.currentTimeMillis()

    private fun key(url: String?) = QUtils.cutOutStringByRule(url ?: "", "?")

    private fun count(sql: String, vararg args: String): Int =
        db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    private inline fun <T> list(cursor: Cursor, row: (Cursor) -> T): MutableList<T> =
        cursor.use { c -> ArrayList<T>().also { while (c.moveToNext()) it.add(row(c)) } }

    // ---- video downloads ----

    /** A finished download of the video source [zid], or null when none is on the device. */
    operator fun get(zid: Int): VideoLoadBean? =
        videos("zid = ? AND $FINISHED", zid.toString()).firstOrNull()

    @JvmStatic
    fun addLoadVideo(bean: VideoLoadBean) {
        val values = ContentValues()
        values.put("vod_name", bean.vodName)
        values.put("vod_pic", bean.vodPic)
        values.put("zid", bean.zid)
        values.put("jid", bean.jid)
        if (!bean.vodUrl.isNullOrEmpty()) values.put("vod_url", bean.vodUrl)
        val net = key(bean.vodNetworkUrl)
        if (db.update(VIDEO, values, "net_url = ?", arrayOf(net)) == 0) {
            values.put("net_url", net)
            if (!values.containsKey("vod_url")) values.put("vod_url", "")
            values.put("time", now())
            bean.vid = db.insert(VIDEO, null, values).toString()
        }
    }

    /** 1 when [url] is in the download list, else 0. */
    @JvmStatic
    fun selectDownloadState(url: String?): Int =
        if (count("SELECT COUNT(*) FROM $VIDEO WHERE net_url = ?", key(url)) > 0) 1 else 0

    /** Stores how many parts the download of [url] has. */
    @JvmStatic
    fun updateFileNUmber(url: String?, number: Int) {
        db.update(VIDEO, ContentValues().apply { put("file_number", number); put("down_state", 1) }, "net_url = ?", arrayOf(key(url)))
    }

    /** Counts one more loaded part of [url]; returns the new count (0 when [url] is unknown). */
    @JvmStatic
    fun updateLoadNumber(url: String?): Int {
        val net = key(url)
        db.execSQL("UPDATE $VIDEO SET load_number = load_number + 1 WHERE net_url = ?", arrayOf(net))
        return count("SELECT load_number FROM $VIDEO WHERE net_url = ?", net)
    }

    /** Stores where the download of [url] is saved. */
    @JvmStatic
    fun updateLoadPath(url: String?, path: String?) {
        db.update(VIDEO, ContentValues().apply { put("vod_url", path ?: "") }, "net_url = ?", arrayOf(key(url)))
    }

    /** Number of downloads of the source [zid]. */
    @JvmStatic
    fun selectDownloadNum(zid: Int): Int = count("SELECT COUNT(*) FROM $VIDEO WHERE zid = ?", zid.toString())

    /** Deletes the download row [id] (the `vid` of the rows read here). */
    @JvmStatic
    fun deleteVidLoad(id: Int) {
        db.delete(VIDEO, "_id = ?", arrayOf(id.toString()))
    }

    @JvmStatic
    fun deleteVidLoadByZid(zid: Int) {
        db.delete(VIDEO, "zid = ?", arrayOf(zid.toString()))
    }

    /** The downloads of the source [zid], finished ones for [type] 1, unfinished ones otherwise, in the order added. */
    @JvmStatic
    fun getVideoListById(type: Int, zid: Int): MutableList<VideoLoadBean> =
        videos("zid = ? AND ${typeFilter(type)}", zid.toString())

    /** One row per video source (its latest download) among the finished ([type] 1) or unfinished downloads. */
    @JvmStatic
    fun getVideoModuleList(type: Int): MutableList<VideoLoadBean> =
        videos("_id IN (SELECT MAX(_id) FROM $VIDEO WHERE ${typeFilter(type)} GROUP BY zid)")

    /** Number of finished ([type] 1) or unfinished downloads of the source [zid]. */
    @JvmStatic
    fun selectChapterNumById(type: Int, zid: Int): Int =
        count("SELECT COUNT(*) FROM $VIDEO WHERE zid = ? AND ${typeFilter(type)}", zid.toString())

    /** Sets the downloader state of row [id] (2 = finished). */
    @JvmStatic
    fun updateVideoSize(state: Int, id: Int) {
        db.update(VIDEO, ContentValues().apply { put("download_state", state) }, "_id = ?", arrayOf(id.toString()))
    }

    /** Stores the part counts and the resolution of a finished download. */
    @JvmStatic
    fun updateDefinition(bean: VideoLoadBean) {
        val values = ContentValues()
        values.put("file_number", bean.fileNumber)
        values.put("load_number", bean.loadNumber)
        values.put("resolution", bean.resolution)
        val id = bean.vid?.toLongOrNull()
        if (id != null) db.update(VIDEO, values, "_id = ?", arrayOf(id.toString()))
        else db.update(VIDEO, values, "net_url = ?", arrayOf(key(bean.vodNetworkUrl)))
    }

    /** Number of downloads of [bean]'s source that are still running. */
    @JvmStatic
    fun selectAllByDownloadState(bean: VideoLoadBean): Int =
        count("SELECT COUNT(*) FROM $VIDEO WHERE zid = ? AND down_state = 1 AND NOT $FINISHED", bean.zid.toString())

    private fun typeFilter(type: Int) = if (type == 1) FINISHED else "NOT $FINISHED"

    private fun videos(where: String, vararg args: String): MutableList<VideoLoadBean> =
        list(db.query(VIDEO, null, where, args, null, null, "_id")) { c ->
            VideoLoadBean().apply {
                vid = c.getLong(c.getColumnIndexOrThrow("_id")).toString()
                vodName = c.getString(c.getColumnIndexOrThrow("vod_name")) ?: ""
                vodPic = c.getString(c.getColumnIndexOrThrow("vod_pic")) ?: ""
                vodUrl = c.getString(c.getColumnIndexOrThrow("vod_url")) ?: ""
                vodNetworkUrl = c.getString(c.getColumnIndexOrThrow("net_url")) ?: ""
                zid = c.getInt(c.getColumnIndexOrThrow("zid"))
                jid = c.getInt(c.getColumnIndexOrThrow("jid"))
                downState = c.getInt(c.getColumnIndexOrThrow("down_state"))
                downloadState = c.getInt(c.getColumnIndexOrThrow("download_state"))
                fileNumber = c.getInt(c.getColumnIndexOrThrow("file_number"))
                loadNumber = c.getInt(c.getColumnIndexOrThrow("load_number"))
                resolution = c.getInt(c.getColumnIndexOrThrow("resolution"))
            }
        }

    // ---- play positions ----

    /** Remembers that [url] was left at [seconds]. */
    @JvmStatic
    fun updatePlayTime(url: String?, seconds: Long) {
        if (url.isNullOrEmpty()) return
        val values = ContentValues()
        values.put("url", url)
        values.put("seconds", seconds)
        values.put("time", now())
        db.insertWithOnConflict(PLAY, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @JvmStatic
    fun updatePlayTime(url: String?, seconds: Int) = updatePlayTime(url, seconds.toLong())

    // ---- search words ----

    /** Records [word] as searched now under [type]; the newest 20 words of a type are kept. */
    @JvmStatic
    fun addSeekRecord(word: String?, type: String) {
        if (word.isNullOrBlank()) return
        val values = ContentValues()
        values.put("word", word.trim())
        values.put("type", type)
        values.put("time", now())
        db.insertWithOnConflict(SEARCH, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        db.execSQL("DELETE FROM $SEARCH WHERE type = ? AND _id NOT IN (SELECT _id FROM $SEARCH WHERE type = ? ORDER BY time DESC LIMIT 20)",
            arrayOf(type, type))
    }

    /** The searched words of [type], newest first. */
    @JvmStatic
    fun selectRecordByType(type: String): MutableList<String> =
        list(db.query(SEARCH, arrayOf("word"), "type = ?", arrayOf(type), null, null, "time DESC")) { it.getString(0) }

    @JvmStatic
    fun deleteRecordByType(type: String) {
        db.delete(SEARCH, "type = ?", arrayOf(type))
    }

    // ---- bookshelf and reading history ----

    /** Puts [book] on the local shelf and into the reading history. */
    @JvmStatic
    fun addShelf(book: Book) {
        val values = shelfValues(book)
        values.put("id", book.id)
        db.insertWithOnConflict(SHELF, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        addHistory(book)
    }

    /** Refreshes [book]'s shelf row, if it is on the shelf, and records it as read now (book details were opened). */
    @JvmStatic
    fun updateShelf(book: Book?) {
        if (book == null || book.id == 0) return
        db.update(SHELF, shelfValues(book), "id = ?", arrayOf(book.id.toString()))
        addHistory(book)
    }

    private fun shelfValues(book: Book) = ContentValues().apply {
        put("name", book.name)
        put("pic", book.pic)
        put("author", book.author)
        put("zid", book.zid)
        put("chapter_id", book.chapterId)
        put("time", now())
    }

    private fun addHistory(book: Book) {
        val values = ContentValues()
        values.put("id", book.id)
        values.put("name", book.name)
        values.put("pic", book.pic)
        values.put("type", 1)
        values.put("time", now())
        db.insertWithOnConflict(HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The reading history of [type] ("1" books, "2" comics), latest first. */
    @JvmStatic
    fun selectReadHistory(type: String): MutableList<BookBean> =
        list(db.query(HISTORY, null, "type = ?", arrayOf(type), null, null, "time DESC")) { c ->
            BookBean().apply {
                id = c.getInt(c.getColumnIndexOrThrow("id"))
                name = c.getString(c.getColumnIndexOrThrow("name"))
                book_img = c.getString(c.getColumnIndexOrThrow("pic"))
                book_read_type = c.getInt(c.getColumnIndexOrThrow("type"))
            }
        }

    /** Removes the book [id] from the reading history and the local shelf. */
    @JvmStatic
    fun delReadShelf(id: Int) {
        db.delete(HISTORY, "id = ?", arrayOf(id.toString()))
        db.delete(SHELF, "id = ?", arrayOf(id.toString()))
    }

    // ---- offline chapter cache ----

    /** The cached book or comic [bookId]; a BookBean with id 0 when it is not cached. */
    @JvmStatic
    fun selectCacheById(bookId: Int): BookBean {
        val bean = BookBean()
        db.query(CACHE_BOOK, null, "id = ?", arrayOf(bookId.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) {
                bean.id = c.getInt(c.getColumnIndexOrThrow("id"))
                bean.name = c.getString(c.getColumnIndexOrThrow("name"))
                bean.book_img = c.getString(c.getColumnIndexOrThrow("pic"))
                bean.book_read_type = c.getInt(c.getColumnIndexOrThrow("type"))
            }
        }
        return bean
    }

    /** Adds the book to the cache; returns its cache id (the book id), or -1 when it was not stored. */
    @JvmStatic
    fun addCacheBook(bean: BookBean): Int {
        val values = ContentValues()
        values.put("id", bean.id)
        values.put("name", bean.name)
        values.put("pic", bean.book_img)
        values.put("type", bean.book_read_type)
        return db.insertWithOnConflict(CACHE_BOOK, null, values, SQLiteDatabase.CONFLICT_REPLACE).toInt()
    }

    /** Adds (or refreshes, by book and index) a chapter of a cached book; returns its row id, -1 on failure. */
    @JvmStatic
    fun addCacheList(bean: ChapterCacheBean): Long {
        val values = ContentValues()
        values.put("b_id", bean.b_id)
        values.put("chapter_id", bean.chapterId)
        values.put("url", bean.url)
        values.put("c_name", bean.c_name)
        val where = arrayOf(bean.bookId.toString(), bean.c_index.toString())
        if (db.update(CACHE_CHAPTER, values, "book_id = ? AND c_index = ?", where) > 0) {
            return db.query(CACHE_CHAPTER, arrayOf("_id"), "book_id = ? AND c_index = ?", where, null, null, null)
                .use { if (it.moveToFirst()) it.getLong(0) else -1L }
        }
        values.put("book_id", bean.bookId)
        values.put("c_index", bean.c_index)
        return db.insert(CACHE_CHAPTER, null, values)
    }

    /** The cached chapters of [bookId] in reading order. */
    @JvmStatic
    fun selectCacheChapters(bookId: Int): MutableList<CachedChapter> =
        list(db.query(CACHE_CHAPTER, null, "book_id = ?", arrayOf(bookId.toString()), null, null, "c_index")) { c ->
            val chapter = ChapterCacheBean().apply {
                b_id = c.getInt(c.getColumnIndexOrThrow("b_id"))
                this.bookId = c.getInt(c.getColumnIndexOrThrow("book_id"))
                chapterId = c.getInt(c.getColumnIndexOrThrow("chapter_id"))
                url = c.getString(c.getColumnIndexOrThrow("url"))
                c_name = c.getString(c.getColumnIndexOrThrow("c_name"))
                c_index = c.getInt(c.getColumnIndexOrThrow("c_index"))
            }
            CachedChapter(c.getLong(c.getColumnIndexOrThrow("_id")), chapter, c.getString(c.getColumnIndexOrThrow("path")))
        }

    /** Records where the chapter row [rowId] was saved. */
    @JvmStatic
    fun updateCacheChapterPath(rowId: Long, path: String) {
        db.update(CACHE_CHAPTER, ContentValues().apply { put("path", path) }, "_id = ?", arrayOf(rowId.toString()))
    }
}
