/*
 * Shows the detail screen for one short video, whose id arrives as the "id" intent extra. Control
 * runs from onCreate to initView to videInfo, which shows a loading dialog and requests the
 * record. On success, setInfo stores it in svideoBean and fills the author, text and count views.
 * It then plays the video either directly through palyVideo or, for type 1, after ParsingUrl
 * resolves a play address; the dialog closes only when the player reports it is prepared. The
 * like, comment and share handlers all read svideoBean, so they depend on videInfo having
 * succeeded first.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.XPopup
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.valretro.app.R
import com.valretro.app.bean.ParsingUrlBean
import com.valretro.app.bean.SVideoBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CommentPopup
import com.valretro.app.ui.view.CornerImageView
import com.valretro.app.ui.view.LoadingDialog
import com.valretro.app.ui.view.s_video.LikeView
import com.valretro.app.ui.view.video.EmptyControlVideo
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.ToastUtils

import me.jessyan.retrofiturlmanager.RetrofitUrlManager

class SortVideoDetailActivity : BaseActivity() {
    /**
     * Holds the video id read from the intent in onCreate; it stays empty until then.
     */
    var id = ""
    /**
     * Stays null until the myopiaInfo request succeeds; later handlers dereference its fields with
     * !! and so expect it loaded.
     */
    var svideoBean: SVideoBean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies dark status-bar text before the layout is set.
        ImmersionBar.with(mActivity)
            .statusBarDarkFont(true)

            .init();
        setContentView(R.layout.activity_sort_video_detail)
        // The !! makes a missing "id" extra throw, so the launching code must always supply it.
        id = intent.getStringExtra("id")!!
        initView()
    }

    override fun getStateView(): View? {

        return findViewById<View>(R.id.top_view_state)

    }

    fun initView() {
        videInfo(id)
        findViewById<ImageView>(R.id.ivLike).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.ivComment).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.ivShare).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.iv_play).setOnClickListener(MyClick())
        // Sends a request only when is_zan is 0, so this gesture can add a like but not remove
        // one; the ivLike button path in click toggles both ways.
        findViewById<LikeView>(R.id.likeview).setOnLikeListener { // 处理点赞逻辑
            if (svideoBean?.is_zan == 0) {
                zan(
                    svideoBean?.is_zan!!,

                    svideoBean?.id!!
                )
            }
        }; //设置点赞监听

        // Chooses by the player's current state: a playing video is paused and the play icon
        // shown, any other state resumes and hides the icon.
        findViewById<LikeView>(R.id.likeview).setOnPlayPauseListener {
            if (findViewById<EmptyControlVideo>(R.id.s_video)!!.currentState == GSYBaseVideoPlayer.CURRENT_STATE_PLAYING) {  //表示播放中
                findViewById<EmptyControlVideo>(R.id.s_video)!!.onVideoPause()  //暂停
                findViewById<ImageView>(R.id.iv_play)?.visibility = View.VISIBLE
            } else { //表示暂停
                findViewById<EmptyControlVideo>(R.id.s_video)!!.onVideoResume(false) //继续播放
                findViewById<ImageView>(R.id.iv_play)?.visibility = View.GONE
            }
        } //设置点击

    }

    /**
     * Pauses the player with the activity; onResume resumes it, and onDestroy releases it.
     */
    override fun onPause() {
        super.onPause()
        findViewById<EmptyControlVideo>(R.id.s_video).onVideoPause()

    }

    override fun onResume() {
        super.onResume()
        findViewById<EmptyControlVideo>(R.id.s_video).onVideoResume(false)

    }

    /**
     * Fills the views from the fetched record, then starts playback; it is the only place
     * svideoBean is assigned.
     */
    private fun setInfo(videoBean: SVideoBean) {
        svideoBean = videoBean
        QUtils.loadImage(findViewById<CornerImageView>(R.id.ivHead), svideoBean?.upic)


        // An is_zan of 0 shows the uncollected icon, and any other value shows the collected one.
        if (svideoBean?.is_zan == 0) {
            findViewById<ImageView>(R.id.ivLike)
                .setBackgroundResource(R.mipmap.icon_s_video_uncollect)
        } else {

            findViewById<ImageView>(R.id.ivLike)
                .setBackgroundResource(R.mipmap.icon_s_video_collect)
        }


        // 昵称
        var tvNickname = findViewById<TextView>(R.id.tvNickname)
        tvNickname.text = svideoBean?.nickname
        // 内容描述
        var autoLinkTextView = findViewById<TextView>(R.id.autoLinkTextView)
        autoLinkTextView.text = svideoBean?.text;
        //点赞数
        var tvZan = findViewById<TextView>(R.id.tvLikecount)
        // Kotlin's toString on a null zan yields the text "null".
        tvZan.text = svideoBean?.zan.toString()

        // 评论数
        var tvComment = findViewById<TextView>(R.id.tvCommentcount)
        tvComment.text = svideoBean?.comment_num.toString()

        // 分享数
        var tvShare = findViewById<TextView>(R.id.tvSharecount)
        tvShare.text = svideoBean?.share_num
        // type 为 1 时需先解析播放地址
        if (svideoBean?.type == 1) {

            // Type 1 needs its play address resolved first, using the jxtoken from
            // QUtils.initBean; the !! on playurl and jxtoken throws if either is null.
            ParsingUrl(svideoBean?.playurl!!, QUtils.initBean?.jxtoken!!)

        } else {
            palyVideo(svideoBean?.playurl!!)
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        findViewById<EmptyControlVideo>(R.id.s_video).release()

    }

    /**
     * Chooses favAdd when is_zan is 0 and favDel otherwise, sending the same did and "myopia" type
     * map. On success it updates the local bean and views without refetching the record.
     */
    private fun zan(is_zan: Int, s: String) {
        if (is_zan == 0) {

            var map = LinkedHashMap<String, Any>()

            map["did"] = s
            map["type"] = "myopia"

            //执行请求
            RClient.getImpl(mActivity).favAdd(map, object : ResponseCallBack<Any>() {
                //请求失败
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())

                }

                //请求成功，处理数据
                override fun success(resultBean: Any?) {
                    //成功
                    svideoBean?.is_zan = 1
                    // The count is kept as text and parsed here, so "12" becomes "13"; text that
                    // is not a number makes toInt throw.
                    var zanInt = svideoBean?.zan!!.toInt()
                    svideoBean?.zan = (zanInt + 1).toString()

                    findViewById<ImageView>(R.id.ivLike)
                        .setBackgroundResource(R.mipmap.icon_s_video_collect)

                    // 点赞数
                    var tvZan2 = findViewById<TextView>(R.id.tvLikecount)
                    tvZan2.text = svideoBean?.zan.toString()
                    ToastUtils.showMessage(mActivity!!, "操作成功")

                }
            })
        } else {
            var map = LinkedHashMap<String, Any>()

            map["did"] = s
            map["type"] = "myopia"

            //执行请求
            RClient.getImpl(mActivity).favDel(map, object : ResponseCallBack<Any>() {
                //请求失败
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }

                //请求成功，处理数据
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!, "操作成功")
                    //成功
                    svideoBean?.is_zan = 0
                    // Mirrors the add path, so "13" becomes "12".
                    var zanInt = svideoBean?.zan!!.toInt()
                    svideoBean?.zan = (zanInt - 1).toString()
                    findViewById<ImageView>(R.id.ivLike)
                        .setBackgroundResource(R.mipmap.icon_s_video_uncollect)

                    // 点赞数
                    var tvZan3 = findViewById<TextView>(R.id.tvLikecount)
                    tvZan3.text = svideoBean?.zan.toString()


                }
            })
        }
    }

    /**
     * Builds the player with caching off, the url as its play tag, and looping on, then starts it
     * and reports a view through hits.
     */
    fun palyVideo(url: String) {

        GSYVideoOptionBuilder()

            .setUrl(url)  //url
            .setCacheWithPlay(false)
            .setPlayTag(url)
            .setLooping(true)
            .setVideoAllCallBack(object : com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack() {
                override fun onAutoComplete(url: String?, vararg objects: Any) {
                    super.onAutoComplete(url, *objects)
                    Logger.i("11111", "onAutoComplete")
                }

                override fun onPlayError(url: String?, vararg objects: Any) {
                    super.onPlayError(url, *objects)
                    Logger.i("11111", "onPlayError")
                }

                override fun onPrepared(url: String?, vararg objects: Any) {

                    super.onPrepared(url, *objects)
                    // Closes the dialog opened in videInfo, so loading stays visible through both
                    // requests until the stream is ready.
                    dimisLoading()
                    Logger.i("11111", "onPrepared")
                }
            }).build(findViewById<EmptyControlVideo>(R.id.s_video))

        findViewById<EmptyControlVideo>(R.id.s_video)?.startPlayLogic()  //开始播放

        //记录进入数
        hits(svideoBean?.id!!)   //记录数据
    }

    /**
     * Records a view for the given id; both callbacks are empty, so the outcome of the request is
     * ignored.
     */
    fun hits(id: String) {
        var map = LinkedHashMap<String, Any>()

        map["did"] = id
        //执行请求
        RClient.getImpl(mActivity, false).myopiaHits(map, object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
            }

            override fun success(resultBean: Any?) {
            }
        })
    }

    /**
     * Created on first use and reused by later showLoading calls.
     */
    var customDialog: LoadingDialog? = null           //loading
    fun showLoading() {
        if (customDialog != null) {
            customDialog!!.show()
        } else {
            customDialog = LoadingDialog(mActivity)
            customDialog!!.show()
        }
    }

    /**
     * Does nothing if the dialog was never created.
     */
    fun dimisLoading() {
        if (customDialog != null) {
            customDialog!!.dismiss()
        }
    }

    /**
     * Sets the RetrofitUrlManager advanced base address before the request, just as ParsingUrl
     * does. On failure it closes the dialog and shows the message; a null success result leaves
     * the screen unfilled.
     */
    fun videInfo(id: String) {
        showLoading()
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")

        var map = LinkedHashMap<String, Any>()

        map["id"] = id

        //执行请求
        RClient.getImpl(mActivity).myopiaInfo(map, object : ResponseCallBack<SVideoBean>() {
            //请求失败
            override fun fail(msg: String?) {
                dimisLoading()
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }

            //请求成功，处理数据
            override fun success(resultBean: SVideoBean?) {

                if (resultBean != null) {
                    //成功
                    //赋值
                    setInfo(resultBean)
                }
            }
        })
    }

    /**
     * Dispatches by view id; the !! makes a null view throw, and ids other than the three listed
     * are ignored.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.ivLike -> {
                zan(
                    svideoBean?.is_zan!!,

                    svideoBean?.id!!
                )
            }
            R.id.ivComment -> {

                // Makes a fresh popup on each tap, since isDestroyOnDismiss discards it on close;
                // it passes the "s_viode" label and the video id.
                var commentPopup = CommentPopup(mActivity, "s_viode", svideoBean?.id!!)
                XPopup.Builder(mActivity)
                    .moveUpToKeyboard(false)
                    .isDestroyOnDismiss(true)
                    .asCustom(commentPopup)
                    .show()

            }
            R.id.ivShare -> {
                //记录分享数


                share(svideoBean?.id!!)

                // Passes the author nickname and share_url; either being null throws before
                // anything is shared.
                ShareUtil.shareText(mActivity, svideoBean?.nickname!!, svideoBean?.share_url!!)

            }
        }
    }

    /**
     * Records a share for the given id; both callbacks are empty, so the outcome of the request is
     * ignored.
     */
    fun share(id: String) {
        var map = LinkedHashMap<String, Any>()

        map["did"] = id
        //执行请求
        RClient.getImpl(mActivity, false).myopiaShare(map, object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
            }

            override fun success(resultBean: Any?) {
            }
        })
    }

    /**
     * Sends the raw play value as vid with the token. On success it plays the resolved playurl,
     * and on failure it closes the dialog and shows the message.
     */
    fun ParsingUrl(vid: String, jxToken: String) {

        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")

        var map = LinkedHashMap<String, Any>()

        map["vid"] = vid
        map["token"] = jxToken// 解析token
        //执行请求
        RClient.getImpl(mActivity)
            .parsingUrl(map, object : ResponseCallBack<ParsingUrlBean>() {
                //请求失败
                override fun fail(msg: String?) {
                    dimisLoading()
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }

                //请求成功，处理数据
                override fun success(resultBean: ParsingUrlBean?) {
                    if (resultBean != null) {
                        //成功
                        //赋值
                        palyVideo(resultBean.playurl)
                    }
                }
            })
    }
}
