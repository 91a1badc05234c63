/*
 * Works out a title and a path from the intent, then builds the player on that path and starts it.
 * When nothing playable is found, it only shows a message and keeps no player. The lifecycle
 * methods use only the player field, so pause, resume and release are skipped while it is null.
 */
package com.valretro.app.ui.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jeffmony.downloader.VideoDownloadManager
import com.valretro.app.R
import com.valretro.app.bean.DownLoadVideoTaskItem
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.video.GSYVideoPlayer
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils
import java.io.File

/**
 * Plays an offline download in the app's player: extra `"data"` (a [DownLoadVideoTaskItem] of the video
 * downloader: its saved file) or `"playId"` (the id of a finished episode record of the M3U8 downloads:
 * its saved playlist).
 */
class SimplePlayer : BaseActivity() {
    private var player: GSYVideoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_player)
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        val (title, path) = source()
        findViewById<TextView>(R.id.top_title).text = title
        // A path with a scheme is passed on as is; a plain path must exist as a file.
        if (path.isNullOrEmpty() || (!path.contains("://") && !File(path).exists())) {
            ToastUtils.showMessage(mActivity, "视频文件不存在")
            return
        }
        val view = findViewById<GSYVideoPlayer>(R.id.video_player)
        // A plain file path is turned into a file Uri for the player.
        val url = if (path.contains("://")) path else Uri.fromFile(File(path)).toString()
        GSYVideoOptionBuilder().setUrl(url).setCacheWithPlay(false).setIsTouchWiget(true).build(view)
        view.startPlayLogic()
        player = view
    }

    /** The title and the local file to play. */
    private fun source(): Pair<String, String?> {
        val data = intent.getSerializableExtra("data") as? DownLoadVideoTaskItem
        val item = data?.item
        if (item != null) {
            // The task with the same url in the downloader's current list is preferred over the
            // serialized item; the item is used when no task matches.
            val task = VideoDownloadManager.getInstance().getDownloadList().firstOrNull { it.url == item.url } ?: item
            // The title is the group name followed by the task title.
            return task.groupName + task.title to task.filePath
        }
        // Without the extra the id is "0", which is then looked up like any other.
        val playId = intent.getIntExtra("playId", 0).toString()
        // Searches each video module of type 1, and each of its episodes, for the first vid equal
        // to the id.
        for (video in SqlDataUtils.getVideoModuleList(1)) {
            for (episode in SqlDataUtils.getVideoListById(1, video.zid)) {
                if (episode.vid == playId) return (episode.vodName ?: "") to episode.vodUrl
            }
        }
        // When nothing is found, the null path makes onCreate show the missing-file message.
        return "" to null
    }

    override fun click(v: View?, arg: Int) {
        when (v?.id) {
            R.id.top_back -> finish()
        }
    }

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onPause() {
        super.onPause()
        player?.onVideoPause()
    }

    override fun onResume() {
        super.onResume()
        player?.onVideoResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }
}
