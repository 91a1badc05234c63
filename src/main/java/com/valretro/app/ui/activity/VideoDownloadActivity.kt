/*
 * Shows the chapters of one video in a five-column grid and lets the user queue downloads of
 * single chapters or, for the "app" type, of all of them. onCreate must call initView before
 * getParameter, because initView builds the adapter over mListData and getParameter then fills
 * that same list in place and calls the adapter's notify methods. A chapter tap asks RClient to
 * resolve a playable URL. The result either starts an M3u8 download through M3u8DownLoadService,
 * writes a download record to SqlDataUtils directly, or opens VideoPlayActivity. During M3u8
 * downloads, listener callbacks update SqlDataUtils and post progress to the Handler registered
 * under "download_details", and setShowHint re-reads the stored count for the button label.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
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
import androidx.recyclerview.widget.RecyclerView

import com.download.manager.M3u8DownLoadService
import com.download.manager.M3u8DownLoadManager
import com.download.manager.listener.M3u8DownloadListener
import com.valretro.app.R
import com.valretro.app.bean.BaseResponse
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.bean.VideoLoadBean
import com.valretro.app.bean.VideoParseBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.RetrofitCallback
import com.valretro.app.ui.adapter.VideoDetailsDownloadAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.base.MyApplication
import com.valretro.app.ui.fragment.DownloadActivity
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils

import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedHashMap

import me.jessyan.retrofiturlmanager.RetrofitUrlManager

/**
 * 视频详情的下载
 */
class VideoDownloadActivity : BaseActivity() {
    /**
     * Created on the first startDownLoad call and reused afterwards, so each later download only
     * swaps the URL extra on this same intent.
     */
    var serviceIntent: Intent? = null
    /**
     * Set to 1 after any chapter tap and also seeded from the "down" extra. The bulk-download loop
     * in click writes database records only while this is 1.
     */
    var mDown = 0
    /**
     * The chapter whose URL is being resolved by the latest tap. The async callback writes the
     * resolved URL into it, so a second tap before the reply changes which chapter gets it.
     */
    var videBean: VideoChapterBean? = null
    /**
     * The adapter holds this exact list instance, so items must be mutated in place, followed by a
     * notify call, rather than replacing the list.
     */
    var mListData: MutableList<VideoChapterBean> = ArrayList()
    var mAdapter: VideoDetailsDownloadAdapter? = null
    /**
     * Passed as the source id to parsingUrl, SqlDataUtils lookups and record zid. It defaults to 0
     * when the extra is missing.
     */
    var mSourceId = 0
    var mVideoPic = ""
    var mVideoName = ""
    /**
     * Compared with "app" to choose between the M3u8 service download and recording the resolved
     * URL directly.
     */
    var type = ""

    var TAG = "VideoDownloadActivity"
    override fun getStateView(): View? {
        return null
    }

    /**
     * Copies the launch extras into fields and syncs each chapter's download_state with the
     * database. It needs mAdapter, so it must run after initView.
     */
    @SuppressLint("ResourceAsColor", "ResourceType")
    private fun getParameter() {
        // The "chapterBean" extra must be present: casting a null extra to this non-null list type
        // throws.
        mListData.addAll(intent.getSerializableExtra("chapterBean") as MutableList<VideoChapterBean>)
        val index = intent.getIntExtra("index", 0)
        // Kotlin's toString on a null String gives the text "null", so a missing extra yields
        // "null" rather than an empty string.
        mVideoPic = intent.getStringExtra("videoPic").toString()
        type = intent.getStringExtra("type").toString()
        mSourceId = intent.getIntExtra("sourceId", 0)
        mVideoName = intent.getStringExtra("videoName").toString()
        mDown = intent.getIntExtra("down", 0)
        // Tells the adapter which chapter index came from the caller; it is 0 when the "index"
        // extra is absent.
        mAdapter!!.setMIndex(index)
        if (mListData.size > 0) {
            mAdapter!!.notifyDataSetChanged()
        }
        // Each chapter's state is read from SqlDataUtils by its playurl and that row is redrawn.
        // For example, three chapters cause three lookups and three notifyItemChanged calls.
        for (i in 0 until mListData.size) {
            mListData.get(i).download_state =
                SqlDataUtils.selectDownloadState(mListData.get(i).playurl)
            mAdapter!!.notifyItemChanged(i)
        }
        // Refreshes the download-count label now that the source id is known.
        setShowHint()
    }

    /**
     * Wires the four clickable views to MyClick and attaches the grid adapter. The adapter is
     * created here so getParameter can use it.
     */
    private fun initView() {
        findViewById<View>(R.id.top_view).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.tv_close).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_show_load).setOnClickListener(MyClick())

        // Five columns laid out vertically, so chapter 7 (index 6) sits in row 2, column 2.
        val layoutManager = GridLayoutManager(getMActivity(), 5)
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        // itemOnClick is passed in here, so every chapter tap lands in the listener below.
        mAdapter = VideoDetailsDownloadAdapter(getMActivity(), mListData, itemOnClick)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter
        QUtils.setTopMargin(findViewById<RecyclerView>(R.id.recyclerview))
    }


    /**
     * 添加下载任务
     */
    var itemOnClick = object : OnRecyclerViewClickListener {
        // When SqlDataUtils has no entry for mSourceId, the chapter URL is resolved from the
        // server; otherwise the player opens straight away with the chapter list.
        override fun click(position: Int) {
            val intent = Intent()
            // The lookup is keyed by the source id alone, not by the tapped chapter.
            val downloaded = SqlDataUtils[mSourceId]
            if (downloaded == null) {
                videBean = mListData[position]
                // The waiting dialog is cancelled in both the success and the error callback.
                QUtils.showSingleDialog(
                    getMActivity(),
                    "正在开启下载,请稍等...",
                    R.color.toast_info_color
                )
                // The server call takes the source id and the tapped position. The reply decides
                // between downloading and playing.
                RClient.getImpl(getMActivity(), false).parsingUrl(mSourceId, position,
                    object :
                        RetrofitCallback<VideoParseBean> {
                        override fun onRequestSuccess(data: VideoParseBean) {
                            QUtils.cancelDialog()
                            if (data.cookie == null) {
                                data.cookie = ""
                            }
                            // A status of 1 means the resolved URL can be downloaded. Any other
                            // status falls through to opening the player.
                            if (data.status == 1) {
                                mDown = 1
                                videBean!!.playurl = data.url
                                // For "app", the chapter is handed to the M3u8 downloader. A
                                // callback is registered for the URL before the service is
                                // started, so no early events are missed.
                                if (type == "app") {
                                    M3u8DownLoadManager.getInstance()
                                        .setSaveDir("/data/data/" + MyApplication.getInstance().packageName + "/files/videoCache")
                                    M3u8DownLoadManager.getInstance().addTaskCallback(data.url, onChildTaskCallBackInfo(videBean!!))
                                    // The database record for this path is written later by
                                    // onM3u8SaveFile, not here.
                                    startDownLoad(data.url)
                                } else {
                                    // For other types nothing is downloaded here: a record holding
                                    // the resolved URL is stored and the chapter is marked as
                                    // downloaded.
                                    val bean = VideoLoadBean()
                                    bean.vodName = mVideoName + "  " + videBean!!.name
                                    bean.vodPic = mVideoPic
                                    bean.vodNetworkUrl = QUtils.cutOutStringByRule(data.url, "?")
                                    bean.vodUrl = data.url
                                    bean.zid = mSourceId
                                    bean.jid = videBean!!.id
                                    SqlDataUtils.addLoadVideo(bean)
                                    // Setting state 1 and redrawing only this position keeps the
                                    // grid in step with the database without a full refresh.
                                    videBean!!.download_state = 1
                                    mAdapter!!.notifyItemChanged(position)
                                    setShowHint()
                                    // The "download_details" Handler is only messaged when that
                                    // screen has registered one. The what code 3001 is shared with
                                    // onLoadTsProgress.
                                    if (QUtils.handlers["download_details"] != null) {
                                        val message = Message.obtain()
                                        message.what = 3001
                                        message.data = intent.extras
                                        (QUtils.handlers["download_details"] as Handler)
                                            .sendMessage(message)
                                    }
                                }
                            } else {
                                // Opens the player with the whole chapter list serialized, plus
                                // the tapped index, so the player can start at that chapter.
                                mDown = 1
                                intent.setClass(getMActivity(), VideoPlayActivity::class.java)
                                intent.putExtra("type", type)
                                intent.putExtra("index", position)
                                intent.putExtra("videoPic", mVideoPic)
                                val bundle = Bundle()
                                bundle.putSerializable("chapterBean", mListData as Serializable)
                                intent.putExtras(bundle)
                                startActivity(intent)
                            }
                        }

                        // The error text depends on type: "app" reports that caching is
                        // unsupported, and other types ask the user to switch source.
                        override fun onRequestError(msg: String?) {
                            QUtils.cancelDialog()
                            if (type == "app") {
                                ToastUtils.showMessage(
                                    getMActivity(),
                                    "只支持视频在线播放，不支持缓存，请重试"
                                )
                            } else {
                                ToastUtils.showMessage(
                                    getMActivity(),
                                    "该视频不支持下载，请重新切换片源"
                                )
                            }
                        }
                    })
            } else {
                // The existing-entry path also sets mDown, so a later bulk download writes
                // records.
                mDown = 1
                // Only the "app" type adds videoPlay = 2. Both branches target the same activity.
                if (type == "app") {
                    intent.setClass(getMActivity(), VideoPlayActivity::class.java)
                    intent.putExtra("videoPlay", 2)
                } else {
                    intent.setClass(getMActivity(), VideoPlayActivity::class.java)
                }
                intent.putExtra("type", type)
                intent.putExtra("index", position)
                intent.putExtra("videoPic", mVideoPic)
                intent.putExtra("vid", mSourceId)
                val bundle = Bundle()
                bundle.putSerializable("chapterBean", mListData as Serializable)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }
    }

    /**
     * Builds one listener per chapter. The error and finish callbacks filter on initialUrl, while
     * duration, progress, M3u8-save and TS-save filter on key. The TS duration, TS progress and
     * can-play callbacks act for every event they receive.
     */
    internal fun onChildTaskCallBackInfo(mBean: VideoChapterBean): M3u8DownloadListener {
        return object : M3u8DownloadListener {
            override fun onDownLoadError(initialUrl: String, key: String, success: Boolean) {
                if (mBean.playurl == initialUrl) {
                    Logger.i(TAG, "onDownLoadError " + success)
                }
            }

            override fun onDownLoadFinish(initialUrl: String, key: String, success: Boolean) {
                if (mBean.playurl == initialUrl) {
                    Logger.i(TAG, "onDownLoadFinish " + success)
                }
            }

            /**
             * Matching uses key rather than initialUrl, so these logs appear only when the stored
             * playurl equals the key.
             */
            override fun onDuration(initialUrl: String, key: String, duration: Double) {
                if (mBean.playurl == key) {
                    Logger.i(TAG, "onDuration " + duration)
                }
            }

            override fun onLoadProgress(
                initialUrl: String,
                key: String,
                progress: Double,
                duration: Double
            ) {
                if (mBean.playurl == key) {
                    Logger.i(TAG, "onLoadProgress " + progress)
                }
            }

            /**
             * A positive value is stored through updateFileNUmber against the same derived URL
             * used as vodNetworkUrl. Zero or less shows a failure toast instead.
             */
            override fun onLoadTsDuration(
                initialUrl: String,
                key: String,
                duration: Int
            ) {
                Logger.i(TAG, " onLoadTsDuration " + duration)
                if (duration > 0) {
                    SqlDataUtils.updateFileNUmber(
                        QUtils.cutOutStringByRule(mBean.playurl, "?"),
                        duration
                    )
                } else {
                    ToastUtils.showMessage( getMActivity(), "下载失败")
                }
            }

            /**
             * Each TS progress event bumps the stored load count and forwards the new count to the
             * download list screen.
             */
            override fun onLoadTsProgress(
                initialUrl: String,
                key: String,
                progress: Int,
                duration: Double
            ) {
                Logger.i(TAG, "onLoadTsProgress " + progress)
                // Any exception from the database update or the message send is logged and
                // swallowed, so later progress events still run.
                try {
                    val number = SqlDataUtils.updateLoadNumber(
                        QUtils
                            .cutOutStringByRule(mBean.playurl, "?")
                    )

                    //更新下载列表
                    if (QUtils.handlers["download_details"] != null) {
                        // The message carries the full playurl, not the derived value stored as
                        // vodNetworkUrl, together with the count returned by updateLoadNumber.
                        val bean = VideoLoadBean()
                        val data = Bundle()
                        bean.vodNetworkUrl = mBean.playurl
                        bean.loadNumber = number
                        data.putSerializable("video", bean)
                        val message = Message.obtain()
                        message.what = 3001
                        message.data = data
                        (QUtils.handlers["download_details"] as Handler)
                            .sendMessage(message)
                    }
                } catch (e: java.lang.Exception) {
                    Logger.i(TAG, "更新数据异常")
                }
            }

            /**
             * Saves the local playlist path. A matching key inserts a new record whose vodUrl is
             * the local file; otherwise only the path of the existing record is updated.
             */
            override fun onM3u8SaveFile(
                initialUrl: String,
                key: String,
                fileName: String,
                isInitial: Boolean
            ) {
                Logger.i(TAG, "onM3u8SaveFile " + fileName)
                if (mBean.playurl == key) {
                    val bean = VideoLoadBean()
                    bean.vodName = mVideoName + "  " + mBean.name
                    bean.vodPic = mVideoPic
                    bean.vodNetworkUrl = QUtils.cutOutStringByRule(key, "?")
                    bean.vodUrl = fileName
                    bean.zid = mSourceId
                    bean.jid = mBean.id
                    SqlDataUtils.addLoadVideo(bean)
                } else {
                    SqlDataUtils.updateLoadPath(mBean.playurl, fileName)
                }
            }

            /**
             * Pausing causes no database or UI change.
             */
            override fun onPauseDownLoad(initialUrl: String, key: String) {
            }

            override fun onStartLoad(initialUrl: String, key: String) {
                Logger.i(TAG, "onStartLoad $initialUrl   ---   $key")
            }

            override fun onTSSaveFile(initialUrl: String, key: String, fileName: String) {
                if (mBean.playurl == key) {
                    Logger.i(TAG, "onTSSaveFile " + fileName)
                }
            }

            override fun onCanPlayProgress(
                initialUrl: String,
                key: String,
                progress: Double
            ) {
                Logger.i(TAG, "onCanPlayProgress " + progress)
            }
        }
    }

    /**
     * Every call sends a start command to M3u8DownLoadService carrying only the URL. Repeated
     * calls queue one command per URL on the same intent object.
     */
    internal fun startDownLoad(url: String?) {
        if (null == serviceIntent) {
            serviceIntent = Intent(getMActivity(), M3u8DownLoadService::class.java)
        }
        // After the block above serviceIntent is never null here, so this always runs.
        if (null != serviceIntent) {
            serviceIntent!!.putExtra(M3u8DownLoadService.EXTRA_URL, url)
            startService(serviceIntent)
        }
    }

    /**
     * Switches RetrofitUrlManager to advanced mode for the request, then sends vid as the only
     * parameter in an ordered map.
     */
    fun ParsingUrl(vid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        //	请求参数
        val params: MutableMap<String, Any> = LinkedHashMap()
        params["vid"] = vid
        RClient.getImpl(getMActivity()).parsingUrl(params,
            object : RetrofitCallback<BaseResponse<String?>?> {
                override fun onRequestSuccess(data: BaseResponse<String?>?) {
                }

                override fun onRequestError(msg: String?) {

                }
            })
    }

    /**
     * Dispatches on the clicked view's id. The view must be non-null, because v!! throws
     * otherwise.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_view, R.id.tv_close -> {
                finish()
            }
            R.id.tv_all -> {
                //全部下载
                if (type == "app") {
                    // For each chapter, the save directory is set, a per-chapter listener is
                    // registered and the service is started with the chapter's playurl.
                    for (bean in mListData) {
                        val youkuPath = bean.playurl
                        M3u8DownLoadManager.getInstance()
                            .setSaveDir("/data/data/" + MyApplication.getInstance().packageName + "/files/videoCache")
                        M3u8DownLoadManager.getInstance().addTaskCallback(youkuPath, onChildTaskCallBackInfo(bean))
                        startDownLoad(youkuPath)
                        // Inside each outer pass, every chapter still at state 0 gets a record
                        // with an empty vodUrl and is marked 1, but only once mDown is 1. So after
                        // the first outer pass, later passes find nothing at state 0.
                        for (i in 0 until mListData.size) {
                            if (mListData[i].download_state == 0 && mDown == 1) {
                                val bean = VideoLoadBean()
                                bean.vodName = mVideoName + "  " + mListData[i].name
                                bean.vodPic = mVideoPic
                                bean.vodNetworkUrl = QUtils.cutOutStringByRule(
                                    mListData[i].playurl,
                                    "?"
                                )
                                bean.vodUrl = ""
                                bean.zid = mSourceId
                                bean.jid = mListData[i].id
                                SqlDataUtils.addLoadVideo(bean)
                                mListData[i].download_state = 1
                                mAdapter!!.notifyItemChanged(i)
                            }
                        }
                        // The count label is refreshed once per outer pass.
                        setShowHint()
                    }
                } else {
                    // Bulk download is offered only for the "app" type.
                    ToastUtils.showMessage( getMActivity(), "当前不支持全部缓存，请分集缓存")
                }
            }
            // Sends empty message 3008 to the "video_details" Handler if one is registered, then
            // opens DownloadActivity with index 1.
            R.id.tv_show_load -> {
                if (QUtils.handlers["video_details"] != null) {
                    (QUtils.handlers.get("video_details") as Handler)
                        .sendEmptyMessage(3008)
                }
                val intent = Intent(getMActivity(), DownloadActivity::class.java)
                intent.putExtra("index", 1)
                startActivity(intent)
            }
        }
    }

    /**
     * Builds the button text from the stored download count for mSourceId and styles the count
     * part.
     */
    fun setShowHint() {
        val num = SqlDataUtils.selectDownloadNum(mSourceId)
        // For a count of 3 this gives "查看下载列表  (3)": six label characters followed by "  (3)".
        val s = "查看下载列表" + "  (" + num + ")"
        val spannableString = SpannableString(s)
        // The spans start at index 6, right after the six-character label. They run to the end, so
        // only the spaces and the bracketed count get the colour and the 34px size.
        spannableString.setSpan(
            ForegroundColorSpan(getColor(R.color.color_f7b)),
            6,
            spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            AbsoluteSizeSpan(34),
            6,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tv_show_load).text = spannableString

    }

    /**
     * Sets the layout before initView so the findViewById calls resolve.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_download)
        // initView must precede getParameter, since getParameter dereferences mAdapter.
        initView()
        getParameter()
    }
}
