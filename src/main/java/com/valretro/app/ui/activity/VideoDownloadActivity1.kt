/*
 * Lists a video's chapters in a five-column grid and queues chapter downloads through the shared
 * VideoDownloadManager. onCreate builds the grid, registers a global listener and an item-fetch
 * callback, then reads the chapter list and video fields from the Intent extras and marks chapters
 * that already match an existing task. A tap on a chapter checks the vip, pay and is_buy rules,
 * then builds a VideoTaskItem from the chapter's playurl when type is "app", or first resolves the
 * URL through ParsingUrl. Every task reuses the fields mSourceId, mVideoPic and mVideoName, which
 * getParameter fills before any tap is handled.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.download.manager.M3u8DownLoadService
import com.jeffmony.downloader.VideoDownloadManager
import com.jeffmony.downloader.model.VideoTaskItem
import com.valretro.app.R
import com.valretro.app.bean.ParsingUrlBean
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.bean.VideoLoadBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.VideoDetailsDownloadAdapter1
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.fragment.DownloadActivity
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils
import me.jessyan.retrofiturlmanager.RetrofitUrlManager

class VideoDownloadActivity1 : BaseActivity() {
    /**
     * Chapter list shared with the adapter. A chapter's position here becomes the second
     * VideoTaskItem argument, and ParsingUrl turns that position back into an index, so the list's
     * order must not change while requests are pending.
     */
    var mListData: MutableList<VideoChapterBean> = ArrayList()
    var mAdapter: VideoDetailsDownloadAdapter1? = null
    var mVideoPic = ""
    var mVideoName = ""
    /**
     * Read from the "down" extra. A tap only starts a task when this is 1, so with the default 0
     * tapping an unqueued chapter does nothing.
     */
    var mDown = 0
    var mSourceId = 0
    /**
     * With 0, chapters with pay == 1 are refused both on tap and in the download-all loop.
     */
    var vip = 0
    /**
     * Built as "" + extra, so a missing extra becomes the text "null" rather than null. Only the
     * exact value "app" downloads the chapter's playurl directly.
     */
    var type = ""
    var serviceIntent: Intent? = null
    var TAG = "VideoDownloadActivity"
    /**
     * Set as the manager's global listener in initView and cleared in onDestroy.
     */
    private val mListener: VideoDownloadListener = VideoDownloadListener(this)
    private val mInfosCallback: InfosCallback = InfosCallback(this)
    var videBean: VideoChapterBean? = null

    var mLastProgressTimeStamp: Long = 0
    var mLastSpeedTimeStamp: Long = 0

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_download)

        // initView must run first because it creates mAdapter, and getParameter dereferences it
        // with !!; getParameter then marks the chapters already queued, once the extras are read.
        initView()
        getParameter()
    }

    protected override fun getStateView(): View? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes mListener, which holds this activity, from the manager's global listener slot.
        VideoDownloadManager.getInstance().setGlobalDownloadListener(null as VideoDownloadListener?)
    }

    /**
     * Receives clicks from the MyClick listeners set in initView. The top area and the close
     * button both finish the activity.
     */
    protected override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_view, R.id.tv_close -> finish()
            R.id.tv_all -> {
                if ("app" == type) {
                    // Only chapters with download_state 0 are handed on. The loop stops at the
                    // first chapter blocked by the pay rules, but chapters before it have already
                    // been passed to startDownload. download_state is not changed here, so pressing
                    // again resubmits the same chapters.
                    var i = 0
                    val size = mListData.size
                    while (i < size) {
                        if (mListData[i].download_state == 0) {
                            if (vip == 0) {
                                if (mListData[i].pay == 1) {
                                    ToastUtils.showMessage(mActivity, "当前不支持全部缓存，请分集缓存")
                                    break
                                }
                            }
                            if (mListData[i].is_buy() == 0) {
                                if (mListData[i].pay == 2) {
                                    ToastUtils.showMessage(mActivity, "当前不支持全部缓存，请分集缓存")
                                    break
                                }
                            }
                            // The loop index i is passed as the task's second argument, the same
                            // value a single tap gives that chapter.
                            val taskItem = VideoTaskItem(
                                    mSourceId.toString(), i.toString(), mListData[i].playurl,
                    mVideoPic, mListData[i].name, mVideoName
                            )
                            VideoDownloadManager.getInstance().startDownload(taskItem)
                        }
                        i++
                    }
                } else {
                    ToastUtils.showMessage(mActivity, "当前不支持全部缓存，请分集缓存")
                }
            }
            R.id.tv_show_load -> {
                val intent = Intent(mActivity, DownloadActivity::class.java)
                intent.putExtra("index", 1)
                startActivity(intent)
            }
        }
    }

    /**
     * Precondition: the caller must put a serialized list of VideoChapterBean under "chapterBean".
     * A missing extra yields null and fails the non-null cast before any field is set.
     */
    private fun getParameter() {
        // Download manager configuration
        VideoDownloadManager.getInstance().setShouldM3U8Merged(false)
        VideoDownloadManager.getInstance().setConcurrentCount(2)
        VideoDownloadManager.getInstance().setIgnoreAllCertErrors(true)

        mListData.addAll(getIntent().getSerializableExtra("chapterBean") as MutableList<VideoChapterBean>)
        getIntent().getIntExtra("index", 0)
        mVideoPic = "" + getIntent().getStringExtra("videoPic")
        type = "" + getIntent().getStringExtra("type")
        mSourceId = getIntent().getIntExtra("sourceId", 0)
        // getDatas compares this with each task's groupName, so it must equal the name used when
        // earlier tasks were created.
        mVideoName = "" + getIntent().getStringExtra("videoName")
        mDown = getIntent().getIntExtra("down", 0)
        vip = getIntent().getIntExtra("vip", 0)
        Logger.i(TAG, mVideoName)
        // Fills the grid first. getDatas then sets it again with the queued states marked.
        if (mListData.size > 0) {
            mAdapter!!.setList(mListData)
        }
        getDatas()
    }

    private fun initView() {
        findViewById<View>(R.id.top_view).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.tv_close).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_show_load).setOnClickListener(MyClick())
        // Five chapters per row, scrolling vertically.
        val manager = GridLayoutManager(mActivity, 5)
        manager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(manager)
        mAdapter = VideoDetailsDownloadAdapter1()
        findViewById<RecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
        QUtils.setTopMargin(findViewById<RecyclerView>(R.id.recyclerview))
        VideoDownloadManager.getInstance().setGlobalDownloadListener(mListener)
        VideoDownloadManager.getInstance().fetchDownloadItems(mInfosCallback)
        mAdapter?.setOnItemClickListener(object : OnItemClickListener {
            // Checks run in this order: vip-only (pay 1 while vip is 0), then pay-per-view (pay 2
            // while is_buy() is 0), then download state. Example: vip 0, pay 2, is_buy 0 passes
            // the first check but is stopped by the second. With vip 1 and pay 1, the chapter
            // passes both checks.
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                if (vip == 0) {
                    val chapterBeanD: VideoChapterBean? = mListData[i]
                    if (chapterBeanD != null) {
                        if (chapterBeanD.pay == 1) {
                            ToastUtils.showMessage(mActivity, "VIP才能下载")
                            return
                        }
                    }
                }
                val chapterBeanD2: VideoChapterBean? = mListData[i]
                if (chapterBeanD2!!.is_buy() == 0) {
                    val chapterBeanD3: VideoChapterBean? = mListData[i]
                    if (chapterBeanD3 != null) {
                        if (chapterBeanD3.pay == 2) {
                            ToastUtils.showMessage(mActivity, "点播视频需购买成功后才能下载")
                            return
                        }
                    }
                }
                // State 1 means already queued. Only state 0 can start a task, and any other value
                // is ignored.
                if (mListData[i].download_state == 1) {
                    ToastUtils.showMessage(mActivity, "已在缓存列表")
                } else if (mListData[i].download_state == 0) {
                    if (mDown == 1) {
                        // The chapter tapped last; ParsingUrl's callback names its task by the
                        // position it was given, not by this field.
                        videBean = mListData[i]
                        if ("app" == type) {
                            val taskItem: VideoTaskItem =
                                VideoTaskItem(
                                    mSourceId.toString(), i.toString(), mListData[i].playurl,
                    mVideoPic, mListData[i].name, mVideoName
                                )
                            VideoDownloadManager.getInstance().startDownload(taskItem)
                        } else {
                            ParsingUrl(mListData[i].playurl, i.toString())
                        }
                        // Set to 1 at once, before ParsingUrl's response returns, so a second tap
                        // shows the already-queued toast instead of starting another task. Only
                        // this cell is redrawn.
                        mListData[i].download_state = 1
                        mAdapter!!.notifyItemChanged(i)
                    }
                }
            }
        })
    }

    /**
     * Calls startAdvancedModel with the API base, then posts vid and token. On success it starts a
     * task with the resolved playurl. position is the chapter index as text and is read back with
     * toInt to get the chapter's name, so it must still be a valid index into mListData when the
     * response arrives.
     */
    fun ParsingUrl(vid: String, position: String) {
        RetrofitUrlManager.getInstance()
            .startAdvancedModel("https://api.example/index.php/apiv1/")
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["vid"] = vid
        // With no init bean or no jxtoken, an empty token is sent.
        map["token"] = QUtils.getInitBean()?.jxtoken ?: ""
        RClient.getImpl(mActivity).parsingUrl(map, object : ResponseCallBack<ParsingUrlBean?>() {
            override fun success(resultBean: ParsingUrlBean?) {
                // A null body starts nothing and shows no message. Only fail reports an error, and
                // it shows the message text as given.
                if (resultBean != null) {
                    val taskItem: VideoTaskItem =
                        VideoTaskItem(
                            mSourceId.toString(),
                            position,
                            resultBean.playurl,
                    mVideoPic, mListData[position.toInt()].name, mVideoName
                        )
                    VideoDownloadManager.getInstance().startDownload(taskItem)
                }
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, "" + msg)
            }
        })
    }

    /**
     * Matching is by text, not by index. A task marks chapter j only when its groupName equals
     * mVideoName and its title equals that chapter's name. Example: if two chapters of one video
     * share a name, one matching task marks both. The cost is tasks × chapters comparisons.
     */
    fun getDatas() {
        val taskList = VideoDownloadManager.getInstance().getDownloadList()
        Logger.i(TAG, taskList.toString())
        // Mark chapters that already have a download task
        for (i in 0 until taskList.size) {
            for (j in 0 until mListData.size) {
                if (taskList[i].groupName.equals(mVideoName)) {
                    if (taskList[i].title.equals(mListData[j].name)) {
                        mListData[j].download_state = 1
                    }
                }
            }
        }
        // Replaces the adapter's list and redraws the whole grid on the UI thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                mAdapter!!.setList(mListData)
                mAdapter!!.notifyDataSetChanged()
            }
        })
    }


    /**
     * Builds an M3u8DownloadListener bound to one chapter. onLoadProgress, onTSSaveFile and
     * onDuration act only when key equals the chapter's playurl, and the error and finish
     * callbacks compare initialUrl. onLoadTsProgress and onLoadTsDuration act for any key.
     */
    private fun onChildTaskCallBackInfo(chapterBean: VideoChapterBean): com.download.manager.listener.M3u8DownloadListener {
        return object : com.download.manager.listener.M3u8DownloadListener {
            override fun onStartLoad(initialUrl: String, key: String) {
                Logger.i(TAG, "onStartLoad $initialUrl   ---   $key")
            }

            override fun onCanPlayProgress(
                initialUrl: String,
                key: String,
                progress: Double
            ) {
                Logger.i(TAG, "onCanPlayProgress $progress")
            }

            override fun onLoadProgress(
                initialUrl: String,
                key: String,
                progress: Double,
                duration: Double
            ) {
                if (chapterBean.playurl == key) {
                    Logger.i(TAG, "onLoadProgress $progress")
                }
            }

            override fun onLoadTsProgress(
                initialUrl: String,
                key: String,
                progress: Int,
                duration: Double
            ) {
                Logger.i(TAG, "onLoadTsProgress $progress")
                // Each call passes the chapter's playurl, trimmed by cutOutStringByRule with "?",
                // to updateLoadNumber. If a handler is registered under "download_details", it is
                // sent a message with what = 3001 and a VideoLoadBean holding the playurl and the
                // returned count. Any exception is logged and swallowed, so a failed update does
                // not escape this callback.
                try {
                    val loadNumber = SqlDataUtils.updateLoadNumber(
                        QUtils.cutOutStringByRule(
                            chapterBean.playurl,
                    "?"
                        )
                    )
                    if (QUtils.handlers["download_details"] != null) {
                        val bean: VideoLoadBean = VideoLoadBean()
                        val data = Bundle()
                        bean.vodNetworkUrl = chapterBean.playurl
                        bean.loadNumber = loadNumber
                        data.putSerializable("video", bean)
                        val message = Message.obtain()
                        message.what = 3001
                        message.data = data
                        (QUtils.handlers["download_details"] as Handler).sendMessage(message)
                    }
                } catch (e: Exception) {
                    Logger.i(TAG, "更新数据异常")
                }
            }

            override fun onTSSaveFile(initialUrl: String, key: String, fileName: String) {
                if (chapterBean.playurl == key) {
                    Logger.i(TAG, "onTSSaveFile $fileName")
                }
            }

            override fun onM3u8SaveFile(
                initialUrl: String,
                key: String,
                fileName: String,
                isInitial: Boolean
            ) {
                Logger.i(TAG, "onM3u8SaveFile $fileName")
                // For this chapter's own key, a new row is stored with the combined name, picture,
                // trimmed URL, local file and the zid/jid ids. Any other key only updates the
                // stored path for this chapter's playurl.
                if (chapterBean.playurl == key) {
                    val dataBase: VideoLoadBean = VideoLoadBean()
                    dataBase.vodName = mVideoName + "  " + chapterBean.name
                    dataBase.vodPic = mVideoPic
                    dataBase.vodNetworkUrl = QUtils.cutOutStringByRule(key, "?")
                    dataBase.vodUrl = fileName
                    dataBase.zid = mSourceId
                    dataBase.jid = chapterBean.id
                    SqlDataUtils.addLoadVideo(dataBase)
                } else {
                    SqlDataUtils.updateLoadPath(chapterBean.playurl, fileName)
                }
            }

            override fun onLoadTsDuration(
                initialUrl: String,
                key: String,
                duration: Int
            ) {
                Logger.i(TAG, " onLoadTsDuration $duration")
                // A positive duration is stored as the file count under the trimmed playurl. Zero
                // or a negative value shows a failure toast instead.
                if (duration > 0) {
                    SqlDataUtils.updateFileNUmber(
                        QUtils.cutOutStringByRule(
                            chapterBean.playurl,
                    "?"
                        ), duration
                    )
                } else {
                    ToastUtils.showMessage(mActivity, "下载失败")
                }
            }


            override fun onDuration(
                initialUrl: String,
                key: String,
                duration: Double
            ) {
                if (chapterBean.playurl == key) {
                    Logger.i(TAG, "onDuration $duration")
                }
            }

            override fun onDownLoadError(
                initialUrl: String,
                key: String,
                success: Boolean
            ) {
                if (chapterBean.playurl == initialUrl) {
                    Logger.i(TAG, "onDownLoadError $success")
                }
            }

            override fun onPauseDownLoad(initialUrl: String, key: String) {
            }

            override fun onDownLoadFinish(
                initialUrl: String,
                key: String,
                success: Boolean
            ) {
                if (chapterBean.playurl == initialUrl) {
                    Logger.i(TAG, "onDownLoadFinish $success")
                }
            }
        }
    }

    /**
     * Reuses one service Intent, overwriting its URL extra on each call, and starts
     * M3u8DownLoadService with it.
     */
    private fun startDownLoad(url: String) {
        if (serviceIntent == null) {
            serviceIntent = Intent(mActivity, M3u8DownLoadService::class.java)
        }
        if (serviceIntent != null) {
            serviceIntent!!.putExtra(M3u8DownLoadService.EXTRA_URL, url)
            startService(serviceIntent)
        }
    }

    /**
     * Recounts the chapters whose download_state is 1 and shows the count in the button. Both
     * spans start at index 6, just past the six-character label. Example: with 3 queued chapters
     * the text has 6 + 2 spaces + "(3)" = 11 characters, so indices 6–10 (the spaces and "(3)")
     * are colored and drawn at 34 px.
     */
    fun setShowHint() {
        in_downSize = 0
        Logger.i(TAG, mListData.toString())
        for (i in mListData.indices) {
            if (mListData[i].download_state == 1) {
                in_downSize++
            }
        }
        val string = SpannableString(("查看下载列表  ($in_downSize)"))
        string.setSpan(
            ForegroundColorSpan(getColor(R.color.color_f7b)),
            6,
            string.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        string.setSpan(
            AbsoluteSizeSpan(34),
            6,
            string.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tv_show_load).setText(string)
    }

    /**
     * Reset to 0 and recounted on every setShowHint call.
     */
    var in_downSize = 0

    var itemOnClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
        }
    }
}
