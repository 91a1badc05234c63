/*
 * Runs a live-stream screen that loads channel and ad data from the API, plays the chosen stream
 * in an embedded player and switches between a chat list and a channel list. initData wires the
 * views and calls getData, whose success callback fills the channel list, picks its first entry
 * and hands mUrl to showVideo, which configures and starts the player. Picking another entry in
 * onItemClick or receiving EventBus codes feeds back into showVideo or getData. Fields such as
 * is_full, ads_type, vid and mUrl carry state between these callbacks, so initData must run before
 * any of them.
 */
package com.valretro.app.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.coorchice.library.SuperTextView
import com.danikula.videocache.HttpProxyCacheServer
import com.freddy.silhouette.widget.button.SleTextButton
import com.lxj.xpopup.XPopup
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.valretro.app.R
import com.valretro.app.bean.AdsIndexBean
import com.valretro.app.bean.LiveChartBean
import com.valretro.app.bean.LiveDataBean
import com.valretro.app.eventbus.BindEventBus
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.net.socket.SingleSocket
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.adapter.LiveChartAdapter
import com.valretro.app.ui.adapter.LiveDatasAdapter
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.view.LiveSendPopup
import com.valretro.app.ui.view.video.GSYLiveVideoPlayer
import com.valretro.app.ui.view.video.GSYVideoPlayer
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.valretro.app.ui.view.video.OrientationUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.fragment_live.*

import me.jessyan.retrofiturlmanager.RetrofitUrlManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@BindEventBus
class FragmentLive : BaseFragment() {
    /**
     * Assigned in initData and used by showFull, the player callbacks and onMessageEvent; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var orientationUtils: OrientationUtils
    var chartDatas: List<LiveChartBean>? = null
    var liveViodeDatas: List<LiveDataBean.channelBean>? = null
    var chartAdapter: LiveChartAdapter? = null
    var liveSendPopup: LiveSendPopup? = null

    /**
     * Set from each getData response: type "ads" makes it false, which makes the fullscreen button
     * in initData do nothing.
     */
    var is_full: Boolean = true
    /**
     * Play URL of the selected channel entry, written by getData and onItemClick before showVideo
     * reads it.
     */
    var mUrl: String = ""
    /**
     * Id from the last getData response, sent as the socket "login" payload; onResume skips the
     * login while it is still empty.
     */
    var vid: String = ""
    /**
     * Fallback chat nickname for users who are not logged in, made from the prefix and a random
     * number from 1000 to 9999 inclusive, such as "4821". It is drawn once per fragment instance
     * and stays the same for its life.
     */
    var nicename: String = "游客" + (1000..9999).random()
    var adBean: AdsIndexBean.AdsBean? = null
    /**
     * Type of the previous response, starting empty, so the first response with a non-empty type
     * always loads channels. Later responses with the same type only restart playback.
     */
    var ads_type: String = ""
    var liveDatasAdapter: LiveDatasAdapter? = null

    lateinit var gsyVideoOption: GSYVideoOptionBuilder
    private lateinit var proxyCacheServer: HttpProxyCacheServer

    /**
     * Returns the fullscreen window player while one exists, otherwise the inline live_player.
     * Callers therefore always act on the visible player. It throws if the root view or player is
     * missing.
     */
    private fun getCurPlay(): GSYVideoPlayer {
        return if (rootView?.findViewById<GSYLiveVideoPlayer>(R.id.live_player)?.fullWindowPlayer != null) {
            rootView?.findViewById<GSYLiveVideoPlayer>(R.id.live_player)?.fullWindowPlayer!!
        } else rootView?.findViewById<GSYLiveVideoPlayer>(R.id.live_player)!!
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView(rootView: View) {
        // MyClick(1) and MyClick(2) pass the arg that click() uses to tell the chat tab from the
        // channel-list tab.
        rootView.findViewById<TextView>(R.id.btn_chart).setOnClickListener(MyClick(1))
        rootView.findViewById<TextView>(R.id.btn_video_list).setOnClickListener(MyClick(2))
        rootView.findViewById<SleTextButton>(R.id.btn_ad).setOnClickListener(MyClick())
        rootView.findViewById<SleTextButton>(R.id.ed_comment).setOnClickListener(MyClick())
        rootView.findViewById<SuperTextView>(R.id.btn_send).setOnClickListener(MyClick())

        // Only layout managers are set here. The adapters are attached in initData.
        val rv: RecyclerView = rootView.findViewById(R.id.rv_chart)
        rv.layoutManager = LinearLayoutManager(context)

        val rv_video: RecyclerView = rootView.findViewById(R.id.rv_video_list)
        rv_video.layoutManager = LinearLayoutManager(context)
    }


    private fun getData() {
        // Sets the advanced base URL on RetrofitUrlManager before every request in this class, so
        // each call goes to the same API root.
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        val map: MutableMap<String, Any> = mutableMapOf()
        RClient.getImpl(mActivity!!, true).getLiveDatas(map, object : ResponseCallBack<LiveDataBean>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg!!)
            }

            override fun success(resultBean: LiveDataBean?) {
                if (resultBean != null) {
                    // For example, type "ads" gives false and any other type gives true.
                    is_full = resultBean.type != "ads"
                    vid = resultBean.vid
                    // Logs in to the socket with the new vid on every successful response. This
                    // throws if the socket has not been created.
                    SingleSocket.getInstance().socket!!.emit("login", vid)

                    // The ad banner is shown only when an ad is present and its id is not "0". The
                    // impression is reported through adsShow as soon as it is displayed.
                    if (resultBean.ads != null && resultBean.ads!!.id != "0") {
                        adBean = resultBean.ads
                        v_ad.visibility = View.VISIBLE
                        Glide.with(context!!).load(resultBean.ads!!.pic)
                            .into(iv_ad)
                        tv_ad.text = resultBean.ads!!.text
                        adsShow(adBean!!.id)
                    } else {
                        v_ad.visibility = View.GONE
                    }

                    // Channel data is reloaded only when the response type differs from the
                    // previous one. Otherwise the current stream is simply restarted.
                    if (ads_type != resultBean.type) {
                        if (resultBean.channel?.size!! > 0) {
                            liveViodeDatas = resultBean.channel
                            if (liveViodeDatas?.size!! > 0) {
                                // Preselects the first entry of the first channel: its URL becomes
                                // mUrl, it is marked chosen and its name labels the list button.
                                if (liveViodeDatas!![0].list?.size!! > 0) {
                                    mUrl = liveViodeDatas!![0].list!![0].playurl
                                    liveViodeDatas!![0].list!![0].set_choose(true)
                                    btn_video_list.text = liveViodeDatas!![0].list!![0].name
                                }
                            }
                            Logger.i("2222", liveViodeDatas!!.size.toString())
                            liveDatasAdapter?.setList(liveViodeDatas)
                            liveDatasAdapter?.notifyDataSetChanged()
                            showVideo()
                        }
                    } else {
                        getCurPlay().startPlayLogic()
                    }
                    ads_type = resultBean.type
                }
            }

        })
    }

    /**
     * Opens the URL with an ACTION_VIEW chooser when some activity can handle it. Otherwise it
     * shows a toast.
     */
    private fun selectBrowser(url: String) {
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = Uri.parse(url)
        if (intent.resolveActivity(mActivity?.packageManager!!) != null) {
            intent.resolveActivity(mActivity?.packageManager!!)
            startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            ToastUtils.showMessage(mActivity!!, "链接错误或无浏览器")
        }
    }

    /**
     * Posts a chat line with the logged-in nickname, or the random guest name otherwise. On
     * success it dismisses the popup that produced the text.
     */
    private fun sendChat(content: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        val map: MutableMap<String, Any> = mutableMapOf()
        map["text"] = content
        if (QUtils.user.isLogin()) {
            map["nickname"] = QUtils.user.nickname
        } else {
            map["nickname"] = nicename
        }
        RClient.getImpl(requireContext(), true).sendChat(map, object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(requireContext(), msg!!)
            }

            override fun success(resultBean: Any?) {
                if (liveSendPopup != null) {
                    liveSendPopup?.dismiss()
                }

                ToastUtils.showMessage(requireContext(), "提交成功")
            }

        })
    }

    /**
     * Reports an ad click by id. Success is ignored and failures only show a toast.
     */
    fun adsClick(vid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        val map: MutableMap<String, Any> = mutableMapOf()
        map["aid"] = vid
        RClient.getImpl(mActivity!!).adsClick(map, object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }

            override fun success(resultBean: Any?) {
            }

        })
    }

    /**
     * Reports an ad impression by id. It is called from getData each time an ad is displayed.
     */
    fun adsShow(vid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        val map: MutableMap<String, Any> = mutableMapOf()
        map["aid"] = vid
        RClient.getImpl(mActivity!!).adsShow(map, object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }

            override fun success(resultBean: Any?) {
            }

        })
    }

    /**
     * The order matters: orientation is set up disabled, and both adapters exist before getData.
     * This way the success callback can fill liveDatasAdapter and the chat list is filled from
     * MainActivity first.
     */
    override fun initData() {
        super.initData()
        orientationUtils = OrientationUtils(mActivity, live_player)
        // Kept off until the player reports onPrepared, so the screen does not rotate before a
        // stream is playing.
        orientationUtils.isEnable = false
        rootView?.findViewById<GSYLiveVideoPlayer>(R.id.live_player)?.fullscreenButton?.setOnClickListener {
            if (is_full) {
                showFull()
            }
        }

        chartDatas = mutableListOf()
        liveViodeDatas = mutableListOf()
        chartAdapter = LiveChartAdapter()
        rootView?.findViewById<RecyclerView>(R.id.rv_chart)?.adapter = chartAdapter

        liveDatasAdapter = LiveDatasAdapter(onItemClick)
        rootView?.findViewById<RecyclerView>(R.id.rv_video_list)?.adapter = liveDatasAdapter

        changChartUI()
        getData()
    }

    /**
     * Called with a channel index and an entry index. It clears the chosen flag on every entry of
     * every channel and sets it on the clicked one, so exactly one entry is marked. It then
     * relabels the button and restarts the player with the new URL.
     */
    val onItemClick = object : LiveDatasAdapter.ItemClickListener {
        override fun click(p_position: Int, position: Int) {
            mUrl = liveViodeDatas!![p_position].list!![position].playurl
            for (j in 0 until liveViodeDatas!!.size) {
                for (k in 0 until liveViodeDatas!![j].list!!.size) {
                    liveViodeDatas!![j].list!![k].set_choose(false)
                }
            }
            liveViodeDatas!![p_position].list!![position].set_choose(true)
            liveDatasAdapter?.setList(liveViodeDatas)
            liveDatasAdapter?.notifyDataSetChanged()

            requireView().findViewById<TextView>(R.id.btn_video_list).text =
                liveViodeDatas!![p_position].list!![position].name

            showVideo()
        }
    }

    /**
     * Called by the fullscreen button only when is_full is true.
     */
    fun showFull() {
        //直接横屏
        if (orientationUtils.screenType != 1) {
            orientationUtils.resolveByClick()
        }

        getCurPlay().startWindowFullscreen(context, true, true)
    }

    /**
     * Sets the Ijk player manager globally, then builds fresh options from mUrl onto the current
     * player and starts it. Every channel switch and every reload goes through this path.
     */
    fun showVideo() {
        PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
        GSYVideoOptionBuilder()
            .setCacheWithPlay(true)
            .setIsTouchWiget(false)
            .setNeedLockFull(false)
            .setUrl(mUrl)
            .setLockLand(true)
            .setShrinkImageRes(R.mipmap.icon_vod_magnify)
            .setShowFullAnimation(true)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPlayError(url: String?, vararg objects: Any?) {
                    super.onPlayError(url, *objects)
                    // Shows the v_tips overlay on error. onPrepared hides it again.
                    v_tips.visibility = View.VISIBLE
                }

                override fun onPrepared(url: String?, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    orientationUtils.isEnable = true
                    v_tips.visibility = View.GONE
                }

                // Returns to portrait first. It then leaves fullscreen only if the current player
                // still reports being fullscreen.
                override fun onQuitFullscreen(url: String, vararg objects: Any) {
                    if (orientationUtils != null) {
                        orientationUtils.backToProtVideo()
                    }
                    if (getCurPlay().currentPlayer.isIfCurrentIsFullscreen) {
                        getCurPlay().onBackFullscreen()
                    }
                }

                override fun onAutoComplete(url: String, vararg objects: Any) {}
            })
            .build(getCurPlay())

        getCurPlay().startPlayLogic()
    }


    /**
     * 刷新聊天列表
     */
    fun changChartUI() {
        // MainActivity.chartDatas must be non-null. When it is empty, the list keeps its current
        // contents.
        if (MainActivity.chartDatas?.size!! > 0) {
            chartDatas = MainActivity.chartDatas
            chartAdapter?.setList(chartDatas)
            chartAdapter?.notifyDataSetChanged()
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_live
    }

    /**
     * For the two tab buttons, arg 1 highlights chat and shows the chat list, tip and input
     * controls. Arg 2 highlights the channel list and hides those controls. The other ids ignore
     * arg.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.btn_chart, R.id.btn_video_list -> {
                if (arg == 1) {
                    requireView().findViewById<TextView>(R.id.btn_chart)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_33))
                    requireView().findViewById<TextView>(R.id.btn_video_list)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_66))
                    requireView().findViewById<TextView>(R.id.btn_chart)
                        .setBackgroundResource(R.drawable.bg_live_btn_nomore)
                    requireView().findViewById<TextView>(R.id.btn_video_list)
                        .setBackgroundResource(R.drawable.bg_live_btn1)
                    requireView().findViewById<TextView>(R.id.btn_video_list).textSize = 14f
                    requireView().findViewById<TextView>(R.id.btn_chart).textSize = 16f
                    rootView?.findViewById<RecyclerView>(R.id.rv_video_list)?.visibility =
                        View.GONE
                    rootView?.findViewById<RecyclerView>(R.id.rv_chart)?.visibility =
                        View.VISIBLE
                    rootView?.findViewById<TextView>(R.id.tv_tips)?.visibility =
                        View.VISIBLE
                    rootView?.findViewById<SleTextButton>(R.id.ed_comment)?.visibility =
                        View.VISIBLE
                    rootView?.findViewById<SuperTextView>(R.id.btn_send)?.visibility =
                        View.VISIBLE
                } else if (arg == 2) {
                    requireView().findViewById<TextView>(R.id.btn_video_list)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_33))
                    requireView().findViewById<TextView>(R.id.btn_chart)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_66))
                    requireView().findViewById<TextView>(R.id.btn_video_list)
                        .setBackgroundResource(R.drawable.bg_live_btn_nomore)
                    requireView().findViewById<TextView>(R.id.btn_chart)
                        .setBackgroundResource(R.drawable.bg_live_btn)
                    requireView().findViewById<TextView>(R.id.btn_video_list).textSize = 16f
                    requireView().findViewById<TextView>(R.id.btn_chart).textSize = 14f
                    rootView?.findViewById<RecyclerView>(R.id.rv_video_list)?.visibility =
                        View.VISIBLE
                    rootView?.findViewById<RecyclerView>(R.id.rv_chart)?.visibility =
                        View.GONE
                    rootView?.findViewById<TextView>(R.id.tv_tips)?.visibility =
                        View.GONE
                    rootView?.findViewById<SleTextButton>(R.id.ed_comment)?.visibility =
                        View.GONE
                    rootView?.findViewById<SuperTextView>(R.id.btn_send)?.visibility =
                        View.GONE
                }
            }
            // Records the click on the server, then offers the ad URL to a browser.
            R.id.btn_ad -> {
                if (adBean != null && adBean!!.id != null) {
                    adsClick(adBean!!.id)
                    selectBrowser(adBean!!.url)
                }
            }
            R.id.btn_send, R.id.ed_comment -> {
                // A new popup is built on each tap and kept in liveSendPopup, so sendChat's
                // success callback can dismiss it. isDestroyOnDismiss frees it afterwards.
                liveSendPopup = LiveSendPopup(
                    requireContext(), "发送",
                    object : LiveSendPopup.OnClickListener {
                        override fun clickConfirm(content: String) {
                            sendChat(content)
                        }
                    })
                XPopup.Builder(context).isDestroyOnDismiss(true)
                    .hasShadowBg(true)
                    .asCustom(liveSendPopup).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases whichever player getCurPlay returns when the fragment is destroyed.
        getCurPlay().release()
    }

    /**
     * Handles EventBus messages on the main thread and dispatches on the event code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventBase<Any>?) {
        // Code 5044 logs in to the socket again with the current vid and refreshes the chat list.
        // 5045 reloads data through getData. 5046 pauses the player. 5047 returns to portrait and
        // leaves window fullscreen.
        if (event != null && event.code == 5044) {
            SingleSocket.getInstance().socket!!.emit("login", vid)
            changChartUI()
        } else if (event != null && event.code == 5045) {
            getData()
        } else if (event != null && event.code == 5046) {
            getCurPlay().onVideoPause()
        } else if (event != null && event.code == 5047) {
            if (orientationUtils != null) {
                orientationUtils.backToProtVideo()
            }
            // backFromWindowFull returns true when it closed a fullscreen window. The method ends
            // in either case.
            if (GSYVideoManager.backFromWindowFull(context)) {
                return
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback whenever the fragment is paused.
        getCurPlay().onVideoPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes only when MainActivity reports page 2 as current. At that point it logs in to
        // the socket again if a vid is already known.
        if (MainActivity.curMainPage == 2) {
            if (vid != "") {
                SingleSocket.getInstance().socket!!.emit("login", vid)
            }
            getCurPlay().onVideoResume()
        }
    }

    /**
     * Only delegates to the base class. Setup happens in initView and initData.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
