/*
 * Keeps the episode list from the intent, shows it in a four-column grid and plays the chosen
 * episode through play. play picks a source in order: a finished download whose file still exists,
 * then the raw url for app sources, then a url resolved by the server. current marks the episode
 * playing; the adapter highlights it, and resolve uses it to drop answers for an episode the user
 * has already left. The player view is bound in onCreate and released in onDestroy.
 */
package com.valretro.app.ui.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jeffmony.downloader.VideoDownloadManager
import com.valretro.app.R
import com.valretro.app.bean.ParsingUrlBean
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.video.GSYVideoPlayer
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import java.io.File

/**
 * Plays the episodes of a source (bundle `"chapterBean"`: the episode list; `"index"`: the one to start
 * with; `"type"`: the source type), with the episode list below to switch. A downloaded episode plays
 * from its file; `"app"` sources (or `"videoPlay"` 2) play their url; others are resolved first
 * (`parsingUrl` with the parse token).
 */
class VideoPlayActivity : BaseActivity() {
    private val chapters = ArrayList<VideoChapterBean>()
    private var type = ""
    /**
     * -1 until the first play call, and -1 highlights no row.
     */
    private var current = -1
    private lateinit var player: GSYVideoPlayer
    private lateinit var adapter: EpisodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)
        type = intent.getStringExtra("type") ?: ""
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("chapterBean") as? List<VideoChapterBean>)?.let { chapters.addAll(it) }
        player = findViewById(R.id.video_player)
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        adapter = EpisodeAdapter()
        adapter.setList(chapters)
        adapter.setOnItemClickListener { _, _, position -> play(position) }
        val list = findViewById<RecyclerView>(R.id.recyclerview)
        list.layoutManager = GridLayoutManager(mActivity, 4)
        list.adapter = adapter
        play(intent.getIntExtra("index", 0))
    }

    private fun play(index: Int) {
        // An index outside the list, such as "index" defaulting to 0 on an empty list, only shows
        // a message and leaves current unchanged.
        val chapter = chapters.getOrNull(index) ?: return ToastUtils.showMessage(mActivity, "没有可播放的剧集")
        current = index
        // Redraws every row, so the old highlight is cleared and the new one set.
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.top_title).text = chapter.name ?: ""
        val url = chapter.playurl ?: ""
        // A download counts only when its url matches, its task has succeeded and its file is
        // still on disk.
        val saved = VideoDownloadManager.getInstance().getDownloadList()
            .firstOrNull { it.url == url && it.isSuccessState && File(it.filePath).exists() }
        when {
            saved != null -> start(Uri.fromFile(File(saved.filePath)).toString())
            // The videoPlay extra defaults to 0, so only an explicit 2 skips resolving for other
            // source types.
            type == "app" || intent.getIntExtra("videoPlay", 0) == 2 -> start(url)
            else -> resolve(index, url)
        }
    }

    private fun resolve(index: Int, url: String) {
        // The episode url is sent as vid; without an init bean the token is empty.
        val map = mutableMapOf<String, Any>("vid" to url, "token" to (QUtils.initBean?.jxtoken ?: ""))
        RClient.getImpl(mActivity, false).parsingUrl(map, object : ResponseCallBack<ParsingUrlBean>() {
            override fun success(resultBean: ParsingUrlBean?) {
                val playUrl = resultBean?.playurl
                // If another episode was chosen while this request was in flight, the answer is
                // dropped, so it cannot replace the newer video.
                if (index != current) return
                if (playUrl.isNullOrEmpty()) ToastUtils.showMessage(mActivity, "播放地址解析失败") else start(playUrl)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg)
            }
        })
    }

    private fun start(url: String) {
        // Each start rebuilds the options on the same view, so switching episodes reuses one
        // player.
        GSYVideoOptionBuilder().setUrl(url).setCacheWithPlay(false).setIsTouchWiget(true).build(player)
        player.startPlayLogic()
    }

    override fun click(v: View?, arg: Int) {
        when (v?.id) {
            R.id.top_back -> finish()
        }
    }

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onPause() {
        super.onPause()
        player.onVideoPause()
    }

    override fun onResume() {
        super.onResume()
        player.onVideoResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }

    /** The episode names; the one playing is highlighted. */
    private inner class EpisodeAdapter : BaseQuickAdapter<VideoChapterBean, BaseViewHolder>(R.layout.item_play_episode) {
        override fun convert(holder: BaseViewHolder, item: VideoChapterBean) {
            holder.setText(R.id.item_tv_name, item.name ?: "")
            // Compares the holder's position with current, so the highlight follows the full
            // redraw that play triggers.
            holder.setTextColorRes(R.id.item_tv_name, if (holder.layoutPosition == current) R.color.theme_color else R.color.color_33)
        }
    }
}
