/*
 * Drives a video detail screen. It loads one video record by the intent's id, shows its play
 * sources as radio buttons and the selected source's ji entries as a chapter strip, and plays the
 * chosen entry in a GSY player, with an optional picture or video ad first. Control runs
 * getVideoData, setSourceShow, the rg_source listener, setChapterShow, setVideoStartPlay, then
 * setVideo (directly or after ParsingUrl), getAds and showVideo. mVideoData, mSourceIndex,
 * mChapterIndex and mUrl form a shared cursor that barrage, watch-record, payment and download
 * actions read. isNeedAdOnStart, countdown and isActivityShow decide when the main player starts,
 * and player buttons reach the class through dealMessage codes and EventBus events.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import androidx.core.view.iterator
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.danikula.videocache.HttpProxyCacheServer
import com.google.android.exoplayer2.SeekParameters
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.valretro.app.R
import com.valretro.app.bean.AdsIndexBean
import com.valretro.app.bean.BarrageBean
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.ParsingUrlBean
import com.valretro.app.bean.StarListBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.eventbus.BindEventBus
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.net.socket.SingleSocket
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.AdBannerAdapter
import com.valretro.app.ui.adapter.DetailsChapterAdapter
import com.valretro.app.ui.adapter.HomeStarAdapter
import com.valretro.app.ui.adapter.VideoLikeAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CommentPopup
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.MyScrollView
import com.valretro.app.ui.view.easydanm.danmaku.DanmakuItem
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.ui.view.video.GSYADVideoPlayer
import com.valretro.app.ui.view.video.GSYVideoPlayer
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.valretro.app.ui.view.video.OrientationUtils
import com.valretro.app.utils.FontUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.MD5Utils
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenSizeUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.ViewUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable
import kotlinx.android.synthetic.main.video_details_activity.*
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

@BindEventBus
class VideoDetailsActivity : BaseActivity() {

    /**
     * Rotation helper for detail_player, created in initView. showVideo's prepared callback and
     * its fullscreen button dereference it with !!, so initView must run before any player is
     * built.
     */
    private var orientationUtils: OrientationUtils? = null
    /**
     * Rebuilt on every showVideo call and applied to whichever player getCurPlay returns at that
     * moment. The URL, title and start-after-prepared flag therefore reflect the state at the last
     * call.
     */
    lateinit var gsyVideoOption: GSYVideoOptionBuilder
    private var proxyCacheServer: HttpProxyCacheServer? = null
    /**
     * Banner-ad switch read through getTime. A value above zero makes the player show the ad
     * picture when entering or leaving fullscreen. btn_close and message 5010 reset it to 0, and
     * within this class only setTime can raise it.
     */
    private var time = 0
    private var videoId = 0
    /**
     * Read from the launching intent (0 when absent) and sent unchanged as the search field of
     * getVodInfo.
     */
    private var search = 0
    private var pagejs = 0

    private var imageBannerAdapter: AdBannerAdapter? = null
    private var TAG = "VideoDetailsActivity"
    /**
     * Starts as an empty VideoBean so reads before the first reply do not meet null. getVideoData
     * replaces it with the server object, and updateVideoData resets it before another video
     * loads.
     */
    private var mVideoData = VideoBean()
    /**
     * Toggled by tv_feedback only when there is more than one source: true shows the source panel,
     * false hides it. setSourceShow hides the panel without touching this flag.
     */
    private var showLine = false
    /**
     * Starting index handed to VideoSpeedActivity. The picker's reply overwrites it, and it falls
     * back to 1 when the extra is missing.
     */
    private var mSpeedIndex = 1
    /**
     * Position in mVideoData.play. setSourceShow sets it to the entry whose id equals watch.zid
     * (the last one if several match), and the rg_source listener sets it from the checked
     * button's tag.
     */
    private var mSourceIndex = 0
    /**
     * Position in the ji list of the selected play entry. setVideoStartPlay, showVideo,
     * setShowChapterPay, sendBarrage, getBarrageList and setVideoSeek index with it without a
     * bounds check, so it must stay below that list's size.
     */
    private var mChapterIndex = 0
    private var mChapterAdapter: DetailsChapterAdapter? = null
    /**
     * Backing list of mChapterAdapter. It is cleared and refilled in place from the selected play
     * entry's ji list, and only setMChapterList reassigns it.
     */
    private var mChapterList: MutableList<VideoChapterBean> = ArrayList()

    private var mLikeAdapter: VideoLikeAdapter? = null
    private var mLikeData: MutableList<VideoBean> = ArrayList()
    private var mStarList: MutableList<StarListBean.Module> = ArrayList()
    private var mStarAdapter: HomeStarAdapter? = null
    /**
     * Page of the like list that getVodLike requests, starting at 1. The value -1 means there are
     * no more pages, so onLoadMore only shows a message and disables load-more. itemOnClick sets
     * it back to 1 for a new video.
     */
    private var page = 1

    lateinit var gsyadVideoOption: GSYVideoOptionBuilder
    private var mADOrientationUtils: OrientationUtils? = null

    /**
     * The ad currently in effect. getAds stores the first player ad, and EventBus events 5034 and
     * 5038 replace it. The ad-picture clicks and message 5009 dereference its id and url with !!.
     */
    private var adBean: AdsIndexBean.AdsBean? = null
    private var isPlay: Boolean = false
    private var isPause: Boolean = false
    /**
     * When true, showVideo builds the main player with start-after-prepared off, so the film only
     * prepares while the ad video plays. The ad player's onAutoComplete clears it and calls
     * startAfterPrepared on the film.
     */
    private var isNeedAdOnStart = false
    /**
     * Set when event 5038 plays an inserted ad video. This class only exposes it through isChaRuAd
     * and setChaRuAd.
     */
    private var isChaRuAd = false
    /**
     * Hosts allowed for "app" sources, taken from QUtils.getHostUrl in initView. An empty list
     * lets every host play.
     */
    private var host: List<String>? = null

    /**
     * Address the main player was last built with. setVideoStartPlay compares each entry's playurl
     * against it, setVideoSeek keys the local play-time record on it, and message 5004 hands it to
     * MiracastActivity as "url".
     */
    private var mUrl = ""
    /**
     * Ad video address. showAdVideo plays it, and showVideo also uses it as the main player's play
     * tag.
     */
    private var mAdUrl = ""
    private var parsingUrlBean: ParsingUrlBean? = null
    /**
     * Key for the barrage room, sent with socket login and logout and with barrage requests. For
     * "app" sources it is the MD5 of the video name followed by the 1-based entry number: name
     * "Film" with index 2 hashes "Film3". For other sources it is the vid returned by the parser.
     */
    private var yhuid = ""

    /**
     * Request codes for startActivityForResult, which onActivityResult tells apart. The VIP code
     * is handled whatever the result code is.
     */
    private var code_change_chapter = 10023
    private var SOURCE_CODE = 101
    private var CODE_SPEED = 1002
    private var CODE_SOURCE = 1003
    private var CODE_VIP = 10045
    /**
     * Picking a chapter has to stop any running ad countdown and clear isActivityShow before
     * releasing the player. Otherwise the countdown's onComplete would call startPlayLogic on the
     * player that was just released. The released address is cleared, so the picked chapter plays
     * even when it is the one that was playing.
     */
    private var chapterClick = OnRecyclerViewClickListener {
        mChapterIndex = it

        Logger.i(TAG, "2222chapterClick")

        getGSYADVideoPlayer().visibility = View.VISIBLE
        countdown = -1
        isActivityShow = false
        getCurPlay().release()
        mUrl = ""

        setVideoStartPlay()
    }

    private var mTankData: MutableList<DanmakuItem> = ArrayList()

    /**
     * Barrage entries of the current entry. setVideo clears it before getBarrageList appends the
     * new reply, and the progress listener scans it on every tick.
     */
    private var mBarrageList: MutableList<BarrageBean> = ArrayList()
    /**
     * When false, the progress listener stops adding barrage items. finish clears it.
     */
    private var isBarrage: Boolean = true
    /**
     * Gate on the countdown's onComplete: the film starts there only while this is true. getAds
     * sets it true on the picture and no-ad paths, and finish sets it false so a running countdown
     * cannot start playback after leaving.
     */
    private var isActivityShow = true
    /**
     * Banner items that getAds builds from the heng ads. Each VideoBean carries only picx and
     * share_url, and bannerClick opens that share_url by position.
     */
    private var bookBannerBean: MutableList<VideoBean> = ArrayList()

    private var bannerClick = OnRecyclerViewClickListener { position ->
        selectBrowser(bookBannerBean[position].share_url)
    }

    /**
     * Seconds left on the picture ad. startCountDown's worker emits it, decrements it once a
     * second and completes once it is below 0, so setting -1 on the main thread (VIP skip, chapter
     * pick) ends the countdown within about a second. A value of 5 emits 5 down to 0, six ticks.
     */
    private var countdown: Int = -1

    /**
     * Opens StarDetailsActivity for the tapped actor, passing its id as "sid", then pauses
     * whichever player is current.
     */
    private var starItemClick = OnRecyclerViewClickListener {
        var id = mStarList[it].id
        var intent = Intent(getMActivity(), StarDetailsActivity::class.java)
        intent.putExtra("sid", id)
        startActivity(intent)
        getCurPlay().onVideoPause()
    }

    /**
     * A vid of 0 is ignored. Otherwise the tapped video replaces the current one on this screen:
     * both indexes and the like page return to their first values, and updateVideoData reloads
     * everything.
     */
    private var itemOnClick = OnRecyclerViewClickListener {
        var id = mLikeData[it].vid

        if (id == 0) {
            return@OnRecyclerViewClickListener
        } else {
            videoId = id
            mChapterIndex = 0
            mSourceIndex = 0
            page = 1
            updateVideoData()
        }
    }

    /**
     * Refresh does nothing because initView disables pull-to-refresh, so only load-more is used.
     */
    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
        }

        // Also called by scrollView's listener when it reaches its exact bottom, so both paths
        // share the page -1 stop rule.
        override fun onLoadMore() {
            if (page == -1) {
                ToastUtils.showMessage(getMActivity(), "没有更多内容了")
                like_recyclerview.loadMoreComplete()
                like_recyclerview.setLoadingMoreEnabled(false)
            } else {
                page++

                getVodLike()
            }

        }
    }

    /**
     * Toggles the favourite on the server with did and type "vod". The local fav flag flips only
     * on success, so a failed call leaves both icons unchanged. Reached from tv_det_collect, the
     * player's collect icon and message 5003.
     */
    internal fun addVodCollect() {
        val map = mutableMapOf<String, Any>()
        map["did"] = videoId
        map["type"] = "vod"

        RClient.getImpl(getMActivity(), false)
            .getFavAdd(map, object : ResponseCallBack<VideoBean>() {

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(), msg.toString())
                }

                // The reply body is not read. fav is inverted locally (1 becomes 0, anything else
                // becomes 1), then setCollectShow redraws both icons.
                override fun success(resultBean: VideoBean?) {
                    mVideoData.fav = if (mVideoData.fav == 1) 0 else 1
                    if (mVideoData.fav == 1) {
                        ToastUtils.showMessage(getMActivity(), "收藏成功")
                    } else {
                        ToastUtils.showMessage(getMActivity(), "取消收藏")
                    }

                    setCollectShow()

                }
            })
    }

    /**
     * Fetches the "player" ads and decides how the film starts. The heng entries feed the banner,
     * and the first player entry picks the path. A "pic" entry shows a picture with a countdown
     * whose completion starts the film. Any other type is treated as a video ad, with the film
     * prepared but held until the ad ends. With no player entry the countdown starts with whatever
     * countdown already holds.
     */
    private fun getAds() {
        val map = mutableMapOf<String, Any>()
        map["type"] = "player"


        RClient.getImpl(getMActivity(), false).adsIndex(map, object : ResponseCallBack<AdsIndexBean>() {

            // Without the ad reply the video plays as with no ads.
            override fun fail(msg: String?) {
                success(AdsIndexBean())
            }

            override fun success(resultBean: AdsIndexBean?) {

                // A reply that lands after the activity is destroyed is dropped, so no view is
                // touched.
                if (resultBean != null && !isDestroyed) {
                    if (resultBean.heng!!.size > 0) {
                        iv_ad_view.visibility = View.VISIBLE

                        bookBannerBean.clear()
                        for (bean in resultBean.heng!!) {
                            val bean1 = VideoBean()
                            bean1.picx = bean.pic
                            bean1.share_url = bean.url
                            bookBannerBean.add(bean1)
                        }
                        imageBannerAdapter!!.notifyDataSetChanged()
                    } else {
                        iv_ad_view.visibility = View.GONE
                    }
                    // Only the first player entry is used; any further entries are ignored.
                    if (resultBean.player!!.size > 0) {
                        // Picture ad: the ad video player is released, reset and hidden because no
                        // video ad runs on this path.
                        if (resultBean.player!![0].type == "pic") {
                            isActivityShow = true
                            setAdBean(resultBean.player!![0])

                            getGSYADVideoPlayer().currentPlayer.release()
                            getGSYADVideoPlayer().onVideoReset()
                            getGSYADVideoPlayer().visibility = View.GONE

                            // The ad's time in seconds becomes the countdown. For example, time 5
                            // shows labels 6 down to 1 before the film starts.
                            countdown = resultBean.player!![0].time

                            // The picture goes on the fullscreen player's overlay when one exists,
                            // otherwise on the inline overlay together with the return arrow.
                            if (detail_player.fullWindowPlayer != null) {
                                detail_player.fullWindowPlayer.mVideoAdLayout.visibility = View.VISIBLE
                                QUtils.loadImage(detail_player.fullWindowPlayer.mIvAd, resultBean.player!![0].pic)
                            } else {
                                video_ad_layout.visibility = View.VISIBLE
                                iv_video_return.visibility = View.VISIBLE
                                QUtils.loadImage(iv_video_ad, resultBean.player!![0].pic)

                            }

                            // isNeedAdOnStart is cleared before showVideo reads it, so the film is
                            // built to start once prepared. Only then does the countdown run, and
                            // its onComplete calls startPlayLogic.
                            isNeedAdOnStart = false
                            showVideo()
                            setShowChapterPay()
                            startCountDown()

                        } else {
                            // Video ad path. Skip is turned off, and isNeedAdOnStart is set before
                            // showVideo so the film is built to wait after preparing.
                            // startPlayLogic begins that preparation, and showAdVideo then plays
                            // the ad.
                            ad_player.setSkip(false)
                            setAdBean(resultBean.player!![0])
                            mAdUrl = getAdBean()!!.vod
                            isNeedAdOnStart = true
                            iv_video_return.visibility = View.VISIBLE

                            showVideo()

                            setShowChapterPay()
                            getCurPlay().startPlayLogic()
                            showAdVideo()

                        }


                    } else {
                        // No player ad: the ad player is reset and hidden, and the countdown
                        // starts without setting countdown. When it is still -1, onComplete runs
                        // at once and starts the film.
                        isNeedAdOnStart = false
                        isActivityShow = true

                        getGSYADVideoPlayer().currentPlayer.release()
                        getGSYADVideoPlayer().onVideoReset()
                        getGSYADVideoPlayer().visibility = View.GONE

                        showVideo()

                        setShowChapterPay()

                        startCountDown()


                    }

                }
            }
        })
    }

    /**
     * Loads barrage for the current video, entry and room key. The reply's list is appended to
     * mBarrageList and the danmaku view is shown. Both indexes must be valid, and a null list
     * throws on the !!.
     */
    private fun getBarrageList() {
        val map = mutableMapOf<String, Any>()
        map["vid"] = videoId
        map["yhuid"] = yhuid
        map["zid"] = mVideoData.play[mSourceIndex].id
        map["jid"] = mVideoData.play[mSourceIndex].ji[mChapterIndex].id

        RClient.getImpl(getMActivity(), false).getBarrageIndex(map,
            object : ResponseCallBack<BaseBean<BarrageBean>>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(), msg.toString())
                }

                override fun success(resultBean: BaseBean<BarrageBean>?) {
                    mBarrageList.addAll(resultBean?.list!!)
                    getCurPlay().mTank.show()
                }
            })
    }


    /**
     * Returns the fullscreen copy when one exists, otherwise the inline player. Anything that
     * changes player views must go through this so that fullscreen is updated too.
     */
    private fun getCurPlay(): GSYVideoPlayer {
        if (detail_player.fullWindowPlayer != null) {
            return detail_player.fullWindowPlayer
        }
        return detail_player
    }

    private fun getGSYADVideoPlayer(): GSYADVideoPlayer {
        return ad_player
    }

    /**
     * A missing videoId extra gives 0. A message is shown, but loading still goes ahead with id 0.
     */
    private fun getParameter() {
        videoId = intent.getIntExtra("videoId", 0)
        Logger.i("videoId", videoId.toString())
        search = intent.getIntExtra("search", 0)
        if (videoId == 0) {
            ToastUtils.showMessage(getMActivity(), "视频ID异常～")
        }

    }

    /**
     * Requests the full video record by id and search flag. A failure only shows the message, so
     * the screen keeps its previous or empty state.
     */
    private fun getVideoData() {
        val map = mutableMapOf<String, Any>()

        map["id"] = videoId
        map["search"] = search

        RClient.getImpl(getMActivity(), false).getVodInfo(map, object : ResponseCallBack<VideoBean>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity(), msg.toString())
            }

            // The returned object replaces mVideoData completely. The chapter list is emptied here
            // and rebuilt by setSourceShow through the rg_source listener; the address is cleared so
            // that a reload (after buying or the VIP page) plays the episode again.
            override fun success(resultBean: VideoBean?) {
                mVideoData = resultBean!!
                tv_name.text = mVideoData.name
                // Replaces the like list with the record's lovelist and re-enables load-more for
                // later pages.
                if (resultBean.lovelist.size >= 0) {
                    mLikeData.clear()
                    mLikeData.addAll(resultBean.lovelist)
                    mLikeAdapter!!.notifyDataSetChanged()
                    like_recyclerview.setLoadingMoreEnabled(true)
                } else {
                    page = -1
                    like_recyclerview.setLoadingMoreEnabled(false)
                }

                // Without stars, the actor header and list are hidden.
                if (mVideoData.starlist.size > 0) {
                    mStarList.clear()
                    mStarList.addAll(mVideoData.starlist)
                    mStarAdapter!!.notifyDataSetChanged()
                } else {
                    tv_actor_hint.visibility = View.GONE
                    actor_recyclerview.visibility = View.GONE
                }
                mChapterList.clear()
                mUrl = ""

                // setSourceShow runs last because its posted radio check starts the chain that
                // plays the video.
                setVideoHint()
                setCollectShow()
                setSourceShow()


            }

        })
    }

    /**
     * Asks for confirmation showing the coin price, then buys entry cid. On success the charge
     * panel hides and initData reloads the record, so the entry's is_buy is read again and the
     * entry replays.
     */
    private fun goPayVideo(cid: Int, cion: Int) {
        GetDialog.commonConfirmPop(
            getMActivity(),
            "",
            "确认要消耗" + cion + "金币购买吗？",
            object : GetDialog.OnClickConfirmListener {
                override fun onClick() {
                    val map = mutableMapOf<String, Any>()
                    map["cid"] = cid.toString()

                    RClient.getImpl(getMActivity(), false)
                        .movieBuy(map, object : ResponseCallBack<Any>() {
                            override fun fail(msg: String?) {
                                ToastUtils.showMessage(getMActivity(), msg.toString())

                            }

                            override fun success(resultBean: Any?) {
                                getCurPlay().mChargeLayout.visibility = View.GONE

                                initData()
                            }
                        })
                }

            })
    }

    private fun initClick() {
        tv_introduce.setOnClickListener(MyClick())
        tv_det_collect.setOnClickListener(MyClick())
        tv_det_comment.setOnClickListener(MyClick())
        tv_download.setOnClickListener(MyClick())
        tv_share.setOnClickListener(MyClick())
        tv_feedback.setOnClickListener(MyClick())
        tv_more_chapter.setOnClickListener(MyClick())
        iv_video_ad.setOnClickListener(MyClick())
        tv_ad_details.setOnClickListener(MyClick())
        tv_ad_skip.setOnClickListener(MyClick())
        iv_video_return.setOnClickListener(MyClick())
        l_iv_ad.setOnClickListener(MyClick())
        btn_close.setOnClickListener(MyClick())

    }

    /**
     * Loads a cover into imageView with Glide, showing the placeholder until it arrives or fails.
     * frame(3000000L) is in microseconds, so for a video URL the frame at 3 seconds is decoded.
     */
    private fun loadCover(imageView: ImageView, url: String) {
        //防止图片拉伸
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageResource(R.mipmap.comic_load_bg)
        Glide.with(getMActivity()).applyDefaultRequestOptions(
            RequestOptions()
                .frame(3000000L)
                .centerCrop()
                .placeholder(R.mipmap.comic_load_bg)
                .error(R.mipmap.comic_load_bg)
        )
            .load(url)
            .into(imageView)
    }

    /**
     * Opens url through an app chooser only when some activity can handle the VIEW intent;
     * otherwise it shows a message.
     */
    internal fun selectBrowser(url: String?) {
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = Uri.parse(url)
        if (intent.resolveActivity(getMActivity().packageManager) != null) {//有浏览器
            val componentName = intent.resolveActivity(getMActivity().packageManager)
            Logger.i("h5Click", "suyan = " + componentName!!.className)
            startActivity(
                Intent.createChooser(
                    intent,
                    "请选择浏览器"
                )
            )
        } else {
            ToastUtils.showMessage(getMActivity(), "链接错误或无浏览器")
        }
    }

    /**
     * Posts the typed text to the current entry's barrage, stamped with the playback second:
     * 83,500 ms gives 83. The input is cleared only after success, so a failed send keeps the
     * text.
     */
    private fun sendBarrage() {
        val s = getCurPlay().mBarText.text.toString()

        val map = mutableMapOf<String, Any>()

        map["vid"] = videoId
        map["zid"] = mVideoData.play[mSourceIndex].id
        map["jid"] = mVideoData.play[mSourceIndex].ji[mChapterIndex].id
        map["text"] = s
        map["yhuid"] = yhuid
        map["duration"] = getCurPlay().currentPositionWhenPlaying / 1000

        RClient.getImpl(getMActivity(), false).getBarrageSend(map,
            object : ResponseCallBack<BarrageBean>() {

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(), msg.toString())
                }

                override fun success(resultBean: BarrageBean?) {
                    ToastUtils.showMessage(getMActivity(), "发送成功")
                    getCurPlay().mBarText.setText("")
                }
            })

    }


    /**
     * Builds the banner adapter on bookBannerBean on the first call; later calls hand the list
     * over again. getAds dereferences this adapter with !!, so this must run before any ad reply.
     */
    private fun setBanner() {
        if (imageBannerAdapter == null) {
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.bottomMargin = QUtils.dip2px(getMActivity(), 3F)
            params.rightMargin = QUtils.dip2px(getMActivity(), 20F)
            imageBannerAdapter = AdBannerAdapter(getMActivity(), bookBannerBean, bannerClick)
            iv_ad_view.setAdapter(imageBannerAdapter)
        } else {
            imageBannerAdapter!!.setList(bookBannerBean)
        }
        iv_ad_view.background = null
    }


    /**
     * Appends the selected play entry's ji list to the strip, then starts playback. Callers clear
     * mChapterList first, otherwise the entries would appear twice.
     */
    private fun setChapterShow() {
        mChapterList.addAll(mVideoData.play[mSourceIndex].ji)
        Logger.i(TAG, "333setChapterShow")
        setVideoStartPlay()

    }

    /**
     * Redraws the favourite state from mVideoData.fav, where 1 means collected, on both the detail
     * button and the player icon. The player icon changes are posted to the player so they run
     * after its current work.
     */
    internal fun setCollectShow() {
        if (mVideoData.fav == 1) {
            tv_det_collect.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawable(R.mipmap.icon_vod_collect_select),
                null,
                null
            )
            tv_det_collect.text = "已收藏"
            getCurPlay().post {
                getCurPlay().mCollect.setImageDrawable(getDrawable(R.mipmap.icon_vod_collect_select))
            }
        } else {
            getCurPlay().post {
                getCurPlay().mCollect.setImageDrawable(getDrawable(R.mipmap.icon_vod_collect_white_select))
            }
            tv_det_collect.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawable(R.mipmap.icon_vod_collect_unselect),
                null,
                null
            )
            tv_det_collect.text = "收藏"
        }
    }

    /**
     * Fills the charge panel for the current entry. A paid video (pay 1) seen by a non-VIP user
     * gets a trial note with proved.time. The entry's own pay then chooses the panel: 1 asks for
     * VIP, 2 offers a coin purchase.
     */
    internal fun setShowChapterPay() {
        if (mVideoData.pay == 1&&mVideoData.user.vip==0) {
            getCurPlay().mTrySeek.text = "收费视频，试看" + mVideoData.proved.time + "秒"
        } else {
            getCurPlay().mTrySeek.text = ""
        }
        var chapter = mVideoData.play[mSourceIndex].ji[mChapterIndex]


        if (chapter.pay == 1) {
            getCurPlay().mCharge_2.text = "观看此视频需要升级VIP"
            getCurPlay().mCharge_3.text = "立即升级VIP"

            // A logged-in VIP user only gets countdown set to -1. Other users go to the VIP page,
            // whose return reloads the record, and guests go to login.
            getCurPlay().mCharge_3.setOnClickListener {
                if (QUtils.user.isLogin) {
                    if (QUtils.user.vip == 1) {
                        countdown = -1

                    } else {
                        val intent = Intent(getMActivity(), VipPayActivity::class.java)
                        intent.putExtra("type", "vip")
                        startActivityForResult(intent, CODE_VIP)
                    }

                } else {
                    startActivityForResult(Intent(getMActivity(), LoginActivity::class.java), 123)
                }
            }

        } else if (chapter.pay == 2) {
            // Coin purchase: the button hands this entry's id and price to goPayVideo, which asks
            // for confirmation first.
            getCurPlay().mCharge_2.text = "观看此视频需扣除" + chapter.cion + "金币"
            getCurPlay().mCharge_3.text = "消耗" + chapter.cion + "金币购买"
            getCurPlay().mCharge_3.setOnClickListener {
                goPayVideo(chapter.id, chapter.cion)
            }
        } else {
            getCurPlay().mTrySeek.text = ""
        }
    }

    /**
     * Builds one radio button per play entry and, in a posted step, checks the source to play.
     * mSourceIndex points at the entry matching watch.zid, or keeps its value when none matches.
     */
    private fun setSourceShow() {

        if (mVideoData.play.size > 0) {
            var sourceList: MutableList<String> = ArrayList()
            for (i in 0 until mVideoData.play.size) {
                sourceList.add(mVideoData.play[i].name)
                if (mVideoData.play[i].id == mVideoData.watch.zid) {
                    mSourceIndex = i
                }

            }
            ViewUtils.addVideoSource(rg_source, sourceList)
            // The new buttons keep the old ids: clearing the check lets a reload check them again.
            rg_source.clearCheck()

            // Both branches hide the source panel. They differ only in the tv_feedback label and
            // icon, and click() turns that button into feedback for one source or a panel toggle
            // for several.
            if (sourceList.size == 1) {
                tv_feedback.text = "反馈"

                tv_feedback.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getDrawable(R.mipmap.icon_vod_feedback),
                    null,
                    null
                )

                path_hint.visibility = View.GONE
                scroll_source.visibility = View.GONE
                tv_path_hint2.visibility = View.GONE
            } else {
                tv_feedback.text = "换源"

                tv_feedback.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getDrawable(R.mipmap.icon_details_source),
                    null,
                    null
                )

                path_hint.visibility = View.GONE
                scroll_source.visibility = View.GONE
                tv_path_hint2.visibility = View.GONE
            }


            // Runs after the new buttons are added. It picks the entry matching watch.jid, then
            // checks the source button, which fires the rg_source listener and so starts playback.
            // getChildAt(mSourceIndex) relies on child order matching play order.
            rg_source.post {
                for (i in 0 until mVideoData.play[mSourceIndex].ji.size) {
                    if (mVideoData.play[mSourceIndex].ji[i].id == mVideoData.watch.jid) {
                        mChapterIndex = i
                    }
                }

                rg_source.check(rg_source.getChildAt(mSourceIndex).id)
                rg_anthology.post {
                }

                // A list with a single entry hides the chapter strip. The next button stays
                // visible only if other sources exist.
                if (mVideoData.play[mSourceIndex].ji.size == 1) {
                    if (mVideoData.play.size == 1) {
                        getCurPlay().mNextChapter.visibility = View.GONE
                    } else {
                        getCurPlay().mNextChapter.visibility = View.VISIBLE
                    }
                    tv_anthology.visibility = View.GONE
                    tv_more_chapter.visibility = View.GONE
                    scroll_anthology.visibility = View.GONE
                    layout_anthology.visibility = View.GONE
                } else {
                    tv_anthology.visibility = View.VISIBLE
                    tv_more_chapter.visibility = View.VISIBLE
                    scroll_anthology.visibility = View.VISIBLE
                    layout_anthology.visibility = View.VISIBLE
                }

            }


        }

    }

    /**
     * Shows score, state and hits when there are sources, otherwise the empty-list tip.
     */
    private fun setVideoHint() {

        if (mVideoData.play.size > 0) {
            v_no_ji_list_tips.visibility = View.GONE
            tv_state.text =
                mVideoData.score + "分" + "·" + mVideoData.state + "·" + mVideoData.hits + "次播放"
        } else {
            v_no_ji_list_tips.visibility = View.VISIBLE
        }


    }

    /**
     * Saves the current second locally under mUrl and posts the watch record for the current
     * source and entry. finish calls it, so both indexes must still be valid there.
     */
    private fun setVideoSeek() {
        SqlDataUtils.updatePlayTime(mUrl, getCurPlay().currentPositionWhenPlaying / 1000)
        val map = mutableMapOf<String, Any>()
        map["vid"] = videoId
        map["zid"] = mVideoData.play[mSourceIndex].id
        map["jid"] = mVideoData.play[mSourceIndex].ji[mChapterIndex].id
        map["duration"] = getCurPlay().currentPositionWhenPlaying / 1000

        RClient.getImpl(getMActivity(), false).getWatchSend(map, object : ResponseCallBack<VideoBean>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity(), msg.toString())
            }

            override fun success(resultBean: VideoBean?) {
                Logger.i(TAG, "写入记录成功")
            }
        })

    }

    /**
     * This is the single entry point for playing the selected source and chapter. It does nothing
     * when play is empty. It also does nothing when the chapter's playurl equals mUrl, so
     * reselecting the current chapter never restarts it (chapterClick clears mUrl after releasing
     * the player, so there it plays again).
     */
    private fun setVideoStartPlay() {


        // The strip highlight is updated before the empty check, so it moves even when there is
        // nothing to play.
        mChapterAdapter!!.setPageIndex(mChapterIndex)
        mChapterAdapter!!.notifyDataSetChanged()

        if (mVideoData.play.size > 0) {
            // Only shows the next button when a later entry exists. Hiding it is left to the
            // callers that advance.
            if (mVideoData.play[mSourceIndex].ji.size > mChapterIndex + 1) getCurPlay().mNextChapter.visibility = View.VISIBLE

            var bean = mVideoData.play[mSourceIndex].ji[mChapterIndex]


            // "app" sources play playurl directly after a host check. All other types send playurl
            // to ParsingUrl, whose reply sets mUrl and calls setVideo.
            if (mVideoData.play[mSourceIndex].type == "app") {
                if (bean.playurl != mUrl) {
                    mUrl = bean.playurl
                    val left: Int = QUtils.getCharacterPosition(mUrl, "/", 2) + 1
                    val right: Int = QUtils.getCharacterPosition(mUrl, "/", 3)
                    val url = mUrl.substring(left, right)

                    // With a non-empty host list, only an exact match plays. An unknown host shows
                    // the white-list tip and return arrow and reports the address through
                    // whiteListAdd instead of playing.
                    if (host!!.size > 0) {
                        var s = 0
                        for (it in host!!) {
                            Logger.i("111", url + "---" + it)
                            if (url == it) {
                                s = 1
                                break
                            }
                        }


                        if (s > 0) {
                            // 调用相同处理逻辑
                            setVideo()
                        } else {
                            v_white_list_tips.visibility = View.VISIBLE
                            iv_video_return.visibility = View.VISIBLE
                            whiteListAdd(mUrl)
                        }
                    } else {
                        // host为空或长度不大于0，也调用处理逻辑
                        setVideo()
                    }

                    // The room key comes from the name and the 1-based entry number, so switching
                    // entries joins a different barrage room.
                    yhuid = MD5Utils.md5(mVideoData.name + (mChapterIndex + 1))
                    val socket = SingleSocket.getInstance().getSocket()!!
                    socket.emit("login", yhuid)


                }
            } else {
                // mUrl stays unchanged until the parse reply arrives, so this comparison uses the
                // previously resolved address.
                if (bean.playurl != mUrl) {
                    ParsingUrl(bean.playurl, QUtils.getInitBean()?.jxtoken!!)
                }
            }

        }

    }

    /**
     * Builds the main player options and applies them to the current player, but does not start
     * playback itself. getAds starts it through startPlayLogic or the countdown.
     */
    private fun showVideo() {
        getCurPlay().mChargeLayout.visibility = View.GONE

        Logger.i(TAG, mUrl + " ")

        gsyVideoOption = GSYVideoOptionBuilder()

        getCurPlay().collect.setOnClickListener {
            addVodCollect()

        }

        // start-after-prepared is the inverse of isNeedAdOnStart, so a pending video ad leaves the
        // film prepared but not started.
        gsyVideoOption
            .setIsTouchWiget(true)
            .setShowFullAnimation(false)
            .setNeedLockFull(true)
            .setUrl(mUrl)
            .setPlayTag(mAdUrl)
            .setPlayPosition(1001)
            .setShowDragProgressTextOnSeekBar(true)
            .setStartAfterPrepared(!isNeedAdOnStart)
            .setBottomProgressBarDrawable(getDrawable(R.drawable.progressbar_video_buffer))
            .setBottomShowProgressBarDrawable(
                getDrawable(R.drawable.progressbar_video_buffer),//背景图
                getDrawable(R.drawable.bg_round_ff2)//中间图标的背景
            )
            .setShrinkImageRes(0)
            .setEnlargeImageRes(R.mipmap.icon_vod_magnify)
            .setVideoTitle(mVideoData.name + " " + mVideoData.play[mSourceIndex].ji[mChapterIndex].name)
            .setVideoAllCallBack(object : com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack() {
                // Advances to the next entry when one exists. With 3 entries and index 1
                // finishing, the index becomes 2 and that entry plays; since 3 equals 2+1, the
                // next button is hidden. When the last entry ends, playback simply stops.
                override fun onAutoComplete(url: String, vararg objects: Any) {
                    super.onAutoComplete(url, *objects)
                    Logger.i("VideoDetailsPlay", "播放完成")
                    if (mVideoData.play[mSourceIndex].ji.size > 0)
                        if (mVideoData.play[mSourceIndex].ji.size > mChapterIndex + 1) {
                            mChapterIndex++
                            setVideoStartPlay()
                            if (mVideoData.play[mSourceIndex].ji.size == mChapterIndex + 1) {
                                getCurPlay().mNextChapter.visibility = View.GONE
                            }

                        }
                }

                override fun onClickStartError(url: String, vararg objects: Any) {
                    super.onClickStartError(url, *objects)

                }
                // In fullscreen, change-source appears only for several sources and the chapter
                // button only for several entries. The ad banner appears when time is above 0.
                override fun onEnterFullscreen(url: String, vararg objects: Any) {
                    super.onEnterFullscreen(url, *objects)
                    Logger.i("VideoDetailsPlay", "***** onEnterFullscreen1 **** " + objects[0])//title
                    if (mVideoData.play.size > 1) {
                        getCurPlay().mChangeSource.visibility = View.VISIBLE
                    } else {
                        getCurPlay().mChangeSource.visibility = View.GONE
                    }

                    if (mVideoData.play[mSourceIndex].ji.size > 1) {
                        getCurPlay().mChapter.visibility = View.VISIBLE
                    } else {
                        getCurPlay().mChapter.visibility = View.GONE
                    }
                    if (getTime() > 0) {

                        getCurPlay().mVad.visibility = View.VISIBLE

                        Glide.with(getMActivity())
                            .load(getAdBean()?.pic)
                            .override(800, 240)
                            .into(getCurPlay().mVadImage)

                    }


                }

                // Rotation follows detail_player's rotate-with-system setting. With the ExoPlayer
                // manager, NEXT_SYNC makes seeks land on the sync frame at or after the target.
                override fun onPrepared(url: String, vararg objects: Any) {
                    Logger.i("VideoDetailsPlay", "***** onPrepared **** " + objects[0])//title
                    super.onPrepared(url, *objects)
                    orientationUtils!!.isEnable = detail_player.isRotateWithSystem

                    if (detail_player.getGSYVideoManager().getPlayer() is Exo2PlayerManager) {
                        (detail_player.getGSYVideoManager().getPlayer() as Exo2PlayerManager)
                            .setSeekParameter(SeekParameters.NEXT_SYNC)
                        Logger.i("VideoDetailsPlay", "***** setSeekParameter **** ")//title
                    }

                }

                // Leaving fullscreen returns the screen to portrait and shows the portrait ad
                // banner only while time is above 0.
                override fun onQuitFullscreen(url: String, vararg objects: Any) {
                    super.onQuitFullscreen(url, *objects)
                    Logger.i("VideoDetailsPlay", "***** onQuitFullscreen3 **** " + objects[0])//title
                    if (orientationUtils != null) {
                        orientationUtils!!.backToProtVideo()
                    }

                    if (getTime() > 0) {
                        findViewById<FrameLayout>(R.id.v_ad).visibility = View.VISIBLE
                        Glide.with(getMActivity())
                            .load(getAdBean()?.pic)
                            .override(500, 160)
                            .into(findViewById<ImageView>(R.id.l_iv_ad))
                    } else {
                        findViewById<FrameLayout>(R.id.v_ad).visibility = View.GONE
                    }


                }

                override fun onStartPrepared(url: String?, vararg objects: Any) {
                    super.onStartPrepared(url, *objects)
                }

            })
            .setLockClickListener(object : com.shuyu.gsyvideoplayer.listener.LockClickListener {
                // Rotation is disabled while the fullscreen screen is locked and re-enabled when
                // it is unlocked.
                override fun onClick(view: View?, isFull: Boolean) {
                    if (orientationUtils != null)
                        orientationUtils!!.isEnable = !isFull
                }
            })
            .setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
                Logger.i(
                    TAG,
                    " progress $progress secProgress $secProgress currentPosition $currentPosition duration $duration"
                )
                // When proved.init is 0 the trial time is set to 0, which is also what
                // setShowChapterPay prints.
                if (mVideoData.proved.init == 0) {
                    mVideoData.proved.time = 0
                }



                // Checked on every progress tick. An unbought coin entry (is_buy 0, pay 2), or a
                // VIP entry (pay 1) for a non-VIP user, pauses playback and shows the charge panel
                // on the first tick.
                if (mVideoData.play[mSourceIndex].ji[mChapterIndex].is_buy() == 0 && mVideoData.play[mSourceIndex].ji[mChapterIndex].pay == 2) {
                    getCurPlay().onVideoPause()
                    getCurPlay().mChargeLayout.visibility = View.VISIBLE
                }else if(mVideoData.play[mSourceIndex].ji[mChapterIndex].pay == 1 && mVideoData.user.vip == 0){
                    getCurPlay().onVideoPause()
                    getCurPlay().mChargeLayout.visibility = View.VISIBLE
                }

                // Barrage is matched by whole seconds: currentPosition 12,400 ms gives 12, so
                // entries with time 12 become danmaku items added to the view.
                if (isBarrage) {

                    for (bean in mBarrageList) {
                        if (bean.time == currentPosition / 1000) {
                            Logger.i(TAG, "当前准备显示弹幕内容： " + bean.text)
                            // An invalid or missing colour string falls back to opaque white.
                            val color1 = try {
                                Color.parseColor(bean.color)
                            } catch (e: Exception) {
                                Color.parseColor("#FFFFFFFF")
                            }
                            val mActivity = getMActivity()
                            val s = bean.text.toString()
                            val string = SpannableString(s)
                            val danmakuItem = com.opendanmaku.DanmakuItem(
                                mActivity,
                                string,
                                getCurPlay().mTank.width, 0, color1, 25, 2.0f
                            )
                            val list: MutableList<com.opendanmaku.IDanmakuItem> = ArrayList()
                            list.add(danmakuItem)
                            getCurPlay().mTank.addItem(list, true)

                            getCurPlay().mTank.show()

                        }
                    }
                }

            }.build(getCurPlay())


        // Replaces the fullscreen listener set in initView and enters fullscreen directly. The
        // next button is hidden only when there is one source with one entry.
        detail_player.fullscreenButton.setOnClickListener {
            orientationUtils!!.resolveByClick()
            detail_player.startWindowFullscreen(getMActivity(), true, true)
            if (mVideoData.play.size == 1 && mVideoData.play[0].ji.size == 1) {
                getCurPlay().mNextChapter.visibility = View.GONE
            } else {
                getCurPlay().mNextChapter.visibility = View.VISIBLE
            }
        }
        // 从观看记录的进度开始播放
        try {
            // Resumes from the watch record when it points at the current source and entry.
            // watch.duration is in seconds, so 90 seeks to 90,000 ms. Any exception here only
            // shows a message.
            if (mVideoData.watch.zid == mVideoData.play[mSourceIndex].id) {
                if (mVideoData.watch.jid == mVideoData.play[mSourceIndex].ji[mChapterIndex].id) {
                    getCurPlay().setSeekOnStart(mVideoData.watch.duration * 1000)
                }
            }
        } catch (e: Exception) {
            ToastUtils.showMessage(getMActivity(), "设置进度异常")
        }


    }

    /**
     * Counts the picture ad down. The emitter runs on an io thread: it reads and decrements
     * countdown and sleeps one second between values. Values are delivered on the main thread, and
     * the stream completes once countdown is below 0.
     */
    private fun startCountDown() {
        Observable.create(ObservableOnSubscribe<Int?> { e: ObservableEmitter<Int?> ->
            while (true) {
                if (countdown < 0) {
                    e.onComplete()
                    break
                }
                e.onNext(countdown)

                countdown--

                Thread.sleep(1000)
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int?> {
                override fun onSubscribe(d: Disposable?) {}
                // The label shows the value plus one, with the last character tinted white. A
                // value of 0 shows "1" plus the unit, so the final second reads 1 rather than 0.
                override fun onNext(integer: Int?) {
                    val unit = (integer!! + 1).toString() + "秒"
                    val string = SpannableString(unit)
                    val color = getColor(R.color.white)
                    string.setSpan(
                        ForegroundColorSpan(color),
                        string.length - 1,
                        string.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The fullscreen label updates only while a fullscreen player exists; the
                    // inline label always updates.
                    if (detail_player.fullWindowPlayer != null) {
                        getCurPlay().mTvTime.text = string
                    }

                    tv_ad_time.text = string

                }

                override fun onError(e: Throwable?) {
                }

                // Hides both ad overlays and the return arrow, then starts the film only while
                // isActivityShow is true.
                override fun onComplete() {
                    if (detail_player.fullWindowPlayer != null) {
                        getCurPlay().mVideoAdLayout.visibility = View.GONE
                    }

                    video_ad_layout.visibility = View.GONE
                    iv_video_return.visibility = View.GONE

                    if (isActivityShow)
                        getCurPlay().startPlayLogic()

                    iv_video_return.visibility = View.GONE

                }
            })
    }

    /**
     * Opens the chapter picker with the current list and index. Its reply carries SOURCE_CODE and
     * only sets mChapterIndex.
     */
    private fun toActivityChapter() {
        val intent = Intent(getMActivity(), VideoSourceChapterActivity::class.java)
        intent.putExtra("chapterBean", mVideoData.play[mSourceIndex].ji as Serializable)
        intent.putExtra("index", mChapterIndex)
        startActivityForResult(intent, SOURCE_CODE)
    }

    /**
     * Opens the source picker. onActivityResult taps the chosen radio button, and that button's
     * listener reloads the chapters.
     */
    internal fun toActivitySource() {
        val intent = Intent(getMActivity(), VideoSourceActivity::class.java)
        intent.putExtra("sourceBean", mVideoData.play as Serializable)
        intent.putExtra("index", mSourceIndex)
        startActivityForResult(intent, CODE_SOURCE)
    }

    /**
     * Opens the speed picker with the current index. The reply sets detail_player's speed, not the
     * fullscreen copy's.
     */
    private fun toActivitySpeed() {
        val intent = Intent(getMActivity(), VideoSpeedActivity::class.java)
        intent.putExtra("chapterBean", mVideoData.play[mSourceIndex].ji as Serializable)
        intent.putExtra("index", mSpeedIndex)
        startActivityForResult(intent, CODE_SPEED)
    }

    /**
     * Resets the record and removes the source buttons before refetching, so the next reply
     * rebuilds the buttons from scratch. The like list is emptied now and refilled by the reply.
     */
    private fun updateVideoData() {
        mVideoData = VideoBean()
        rg_source.removeAllViews()
        rg_source.clearCheck()
        mLikeData.clear()
        mLikeAdapter!!.notifyDataSetChanged()
        initData()
    }

    /**
     * Reports a rejected playurl. It switches RetrofitUrlManager to its advanced model with the
     * API base first, and ignores both the reply and any failure.
     */
    private fun whiteListAdd(url: String) {

        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")

        val map = mutableMapOf<String, Any>()
        map["playurl"] = url
        RClient.getImpl(getMActivity(), false).whiteListAdd(
            map,
            object : ResponseCallBack<Any>() {

                override fun fail(msg: String?) {
                }

                override fun success(resultBean: Any?) {

                }
            })
    }

    /**
     * Handles event 5034 on the main thread. A "pic" ad resets the ad player, shows it with skip
     * enabled, loads the picture, reports a show and a click, and opens the ad url. A "video" ad
     * pauses the film and plays the ad video.
     */
    fun AdShow() {
        this.runOnUiThread {
            when (adBean!!.type) {
                "pic" -> {
                    getGSYADVideoPlayer().currentPlayer.release()
                    getGSYADVideoPlayer().onVideoReset()
                    getGSYADVideoPlayer().visibility = View.VISIBLE
                    getGSYADVideoPlayer().setSkip(true)

                    QUtils.loadImage(iv_video_ad, adBean!!.pic)
                    adBean!!.id?.let { adsShow(it) }
                    adBean!!.id?.let { adsClick(it) }
                    adBean!!.url?.let { selectBrowser(it) }
                }
                "video" -> {
                    getCurPlay().onVideoPause()
                    ad_player.setSkip(true)
                    mAdUrl = adBean!!.vod

                    showAdVideo()
                }

            }
        }
    }

    /**
     * Resolves a non-"app" playurl through the parser service. On success the reply's playurl
     * becomes mUrl and its vid becomes the room key; the socket joins that room and setVideo
     * continues. A null reply or a failure never reaches setVideo.
     */
    fun ParsingUrl(vid: String, jxToken: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        var map = mutableMapOf<String, Any>()
        map["vid"] = vid
        map["token"] = jxToken
        RClient.getImpl(getMActivity(), false).parsingUrl(
            map,
            object : ResponseCallBack<ParsingUrlBean>() {
                override fun success(resultBean: ParsingUrlBean?) {
                    if (resultBean != null) {
                        parsingUrlBean = resultBean
                        this@VideoDetailsActivity.yhuid = resultBean.vid
                        mUrl = parsingUrlBean!!.playurl

                        val socket = SingleSocket.getInstance().getSocket()!!
                        socket.emit("login", yhuid)
                        setVideo()
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(), msg.toString())
                }
            })
    }


    /**
     * Reports a click on ad aid. Only a failure is shown to the user.
     */
    fun adsClick(vid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        var map = mutableMapOf<String, Any>()
        map["aid"] = vid
        RClient.getImpl(getMActivity(), false).adsClick(
            map,
            object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(), msg.toString())
                }
            })
    }

    /**
     * Reports a showing of ad aid. Only a failure is shown to the user.
     */
    fun adsShow(vid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        var map = mutableMapOf<String, Any>()
        map["aid"] = vid
        RClient.getImpl(getMActivity(), false).adsShow(
            map,
            object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(), msg.toString())
                }
            })
    }


    /**
     * Views that only set intent are launched at the end; the rest act directly.
     */
    override fun click(v: View?, arg: Int) {
        var intent: Intent? = null
        when (v!!.id) {
            R.id.btn_close -> {
                findViewById<FrameLayout>(R.id.v_ad).visibility = View.GONE
                time = 0

            }
            // Same rule as the VIP button in the charge panel: VIP users end the countdown at
            // once, and others go to the VIP page or to login.
            R.id.tv_ad_skip -> {
                if (QUtils.user.isLogin) {
                    if (QUtils.user.vip == 1) {
                        countdown = -1
                    } else {
                        val vipIntent = Intent(getMActivity(), VipPayActivity::class.java)
                        vipIntent.putExtra("type", "vip")
                        startActivityForResult(vipIntent, CODE_VIP)
                    }
                } else {
                    startActivityForResult(Intent(getMActivity(), LoginActivity::class.java), 123)
                }
            }
            R.id.iv_video_ad, R.id.tv_ad_details -> {
                adsClick(adBean?.id!!)
                selectBrowser(adBean?.url!!)
            }
            R.id.iv_video_return -> {
                finish()
            }
            R.id.l_iv_ad -> {
                adsClick(adBean?.id!!)
                selectBrowser(adBean?.url!!)
            }

            R.id.tv_introduce ->
                intent = Intent(getMActivity(), VideoIntroduceActivity::class.java)
                    .also {
                        it.putExtra("video", mVideoData)
                    }
            R.id.tv_det_collect -> addVodCollect()

            R.id.tv_det_comment -> CommentPopup(
                getMActivity(),
                "video",
                videoId.toString()
            ).also {
                com.lxj.xpopup.XPopup.Builder(getMActivity()).moveUpToKeyboard(false).isDestroyOnDismiss(true).asCustom(it).show()

            }

            // The download page receives the current source's entries, index, type and id, plus
            // the cover, name, down flag and the user's vip value.
            R.id.tv_download -> {
                intent = Intent(getMActivity(), VideoDownloadActivity1::class.java)
                intent.putExtra("chapterBean", mVideoData.play[mSourceIndex].ji as Serializable)
                intent.putExtra("index", mChapterIndex)
                intent.putExtra("type", mVideoData.play[mSourceIndex].type)
                intent.putExtra("videoPic", mVideoData.picx)
                intent.putExtra("sourceId", mVideoData.play[mSourceIndex].id)
                intent.putExtra("videoName", mVideoData.name)
                intent.putExtra("down", mVideoData.down)
                intent.putExtra("vip", mVideoData.user.vip)
            }
            R.id.tv_share -> {
                ShareUtil.shareText(getMActivity(), mVideoData.share_text, mVideoData.share_url)
            }
            // With several sources this toggles the source panel. With one source it opens
            // feedback and pauses the player.
            R.id.tv_feedback -> {
                if (mVideoData.play.size > 1) {
                    showLine = !showLine
                    if (showLine) {
                        path_hint.visibility = View.VISIBLE
                        scroll_source.visibility = View.VISIBLE
                        tv_path_hint2.visibility = View.VISIBLE
                    } else {
                        path_hint.visibility = View.GONE
                        scroll_source.visibility = View.GONE
                        tv_path_hint2.visibility = View.GONE
                    }
                } else {
                    intent = Intent(getMActivity(), FeedbackEditActivity::class.java)
                    getCurPlay().onVideoPause()
                }
            }

            R.id.tv_more_chapter -> {
                val chapterIntent = Intent(getMActivity(), VideoChapterActivity::class.java)
                chapterIntent.putExtra("chapterBean", mVideoData.play[mSourceIndex].ji as Serializable)
                chapterIntent.putExtra("index", mChapterIndex)
                chapterIntent.putExtra("state", mVideoData.state)
                startActivityForResult(chapterIntent, code_change_chapter)

            }

        }

        if (intent != null) {
            startActivity(intent)
        }

    }

    /**
     * Maps message codes to actions. 5006 advances like onAutoComplete, 5010 closes the ad banner
     * and resets time, 5009 opens the ad, and 3008 pauses.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)

        when (msg.what) {
            5000 -> toActivityChapter()
            5001 -> toActivitySpeed()
            5002 -> sendBarrage()
            5003 -> addVodCollect()
            5004 -> {
                var intent = Intent(getMActivity(), MiracastActivity::class.java).apply {
                    putExtra("url",mUrl)
                }
                startActivity(intent)
            }
            5005 -> ShareUtil.shareText(
                getMActivity(),
                mVideoData.share_text,
                mVideoData.share_url
            )
            5006 -> {

                if (mVideoData.play[mSourceIndex].ji.size > mChapterIndex + 1) {
                    mChapterIndex++
                    setVideoStartPlay()
                    if (mVideoData.play[mSourceIndex].ji.size == mChapterIndex + 1) {
                        getCurPlay().mNextChapter.visibility = View.GONE
                    }
                }
            }

            5007 -> toActivitySource()
            5010 -> {
                time = 0
                getCurPlay().mVad.visibility = View.GONE
                findViewById<FrameLayout>(R.id.v_ad).visibility = View.GONE
            }

            5009 -> {
                adsClick(adBean?.id!!)
                selectBrowser(adBean?.url!!)
            }

            3008 -> getCurPlay().onVideoPause()

        }
    }

    override fun addHandler(): String {
        return "video_details"
    }

    override fun getStateView(): View? {
        return null
    }

    /**
     * Every touch-down hides the navigation bar again, which keeps the immersive layout set in
     * initView.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev!!.action == MotionEvent.ACTION_DOWN) {
            ScreenSizeUtils.hideNavigation(getMActivity())
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * super.finish runs first. Then the socket leaves the room, the watch position is saved,
     * barrage stops, and isActivityShow blocks a pending countdown from starting the film. An
     * exception, such as indexing an empty play list in setVideoSeek, skips the remaining steps.
     */
    override fun finish() {
        super.finish()
        try {
                val socket = SingleSocket.getInstance().getSocket()!!
                socket.emit("logout", yhuid)
                Logger.i("Socket1111", "onDestroy()")

                setVideoSeek()
                isBarrage = false

                isActivityShow = false

        } catch (e: Exception) {
            Logger.i(TAG, "")
        }

    }

    /**
     * A chapter result only replaces mChapterIndex, keeping the current source. A source result
     * taps that radio button (check() would also report the unchecked old one, whose late parse
     * reply then plays), and its listener reloads chapters and playback. The speed result
     * falls back to index 1 and speed 1.0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == code_change_chapter || requestCode == SOURCE_CODE) {
                mChapterIndex = data!!.getIntExtra("index", 0)
                setVideoStartPlay()
            } else if (requestCode == CODE_SPEED) {
                mSpeedIndex = data!!.getIntExtra("index", 1)
                val speed = data.getFloatExtra("speed", 1F)
                detail_player.setSpeed(speed)
            } else if (requestCode == CODE_SOURCE) {
                val pos = data!!.getIntExtra("index", 0)
                rg_source.getChildAt(pos).performClick()
            }
        }
        // Handled whatever the result code: any return from the VIP page hides the charge panel
        // and reloads the record.
        if (requestCode == CODE_VIP) {
            getCurPlay().mChargeLayout.visibility = View.GONE
            initData()

        }
    }

    /**
     * Sets up players, lists and listeners. It must run before initData, because the replies
     * dereference mChapterAdapter, mLikeAdapter and orientationUtils with !!.
     */
    fun initView() {
        host = ArrayList()
        host = QUtils.getHostUrl()
        orientationUtils = OrientationUtils(this, detail_player)

        mADOrientationUtils = OrientationUtils(this, findViewById<GSYADVideoPlayer>(R.id.ad_player))
        //初始化的时候设置为不转向
        orientationUtils!!.isEnable = false

        mADOrientationUtils!!.isEnable = false
        // Every GSY player is created with the ExoPlayer manager, which onPrepared's
        // seek-parameter step checks for.
        com.shuyu.gsyvideoplayer.player.PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)

        // 初始化缓存服务器代理
        proxyCacheServer = com.shuyu.gsyvideoplayer.cache.ProxyCacheManager.instance().newProxy(applicationContext)

        tv_ad_time.background = QUtils.getGradientDrawable(getMActivity(), 13, R.color.btransparent60)
        tv_ad_skip.background = QUtils.getGradientDrawable(getMActivity(), 13, R.color.color_b36)
        tv_ad_details.background =
            QUtils.getGradientDrawable(getMActivity(), 15, R.color.book_content_line)


        //设置返回键
        detail_player.backButton.visibility = View.VISIBLE
        detail_player.backButton.setOnClickListener {
            finish()
        }
        // showVideo replaces this listener each time a player is built.
        detail_player.fullscreenButton.setOnClickListener {
            showFull()
        }
        if (getGSYADVideoPlayer().fullscreenButton != null) {
            getGSYADVideoPlayer().fullscreenButton.setOnClickListener { showADFull() }
        }

        // Lays the content behind the system bars in sticky immersive mode; dispatchTouchEvent
        // hides the navigation again on touch.
        val decorView = window.decorView
        val uiOptions =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = uiOptions

        val manager = LinearLayoutManager(getMActivity())
        manager.orientation = LinearLayoutManager.HORIZONTAL
        layout_anthology.layoutManager = manager
        mChapterAdapter = DetailsChapterAdapter(getMActivity(), mChapterList, chapterClick)
        layout_anthology.adapter = mChapterAdapter

        val manager1 = LinearLayoutManager(getMActivity())
        manager1.orientation = LinearLayoutManager.VERTICAL
        like_recyclerview.layoutManager = manager1
        like_recyclerview.setLoadingListener(loadingListener)
        like_recyclerview.setPullRefreshEnabled(false)
        like_recyclerview.setLoadingMoreEnabled(true)
        like_recyclerview.setItemViewCacheSize(20)
        like_recyclerview.setHasFixedSize(true)
        like_recyclerview.isNestedScrollingEnabled = false
        like_recyclerview.addItemDecoration(
            LinearLayoutDecoration(QUtils.dip2px(getMActivity(), 10F), true)
        )
        mLikeAdapter = VideoLikeAdapter(getMActivity(), mLikeData, itemOnClick)
        like_recyclerview.adapter = mLikeAdapter
        val manager2 = LinearLayoutManager(getMActivity())
        manager2.orientation = LinearLayoutManager.HORIZONTAL
        actor_recyclerview.layoutManager = manager2
        mStarAdapter = HomeStarAdapter(getMActivity(), mStarList, starItemClick)
        actor_recyclerview.adapter = mStarAdapter
        // checkedId is also used as a child index, so the body runs only when a child exists at
        // that position. Each button's tag holds its play index as text.
        rg_source.setOnCheckedChangeListener { group, checkedId ->
            if (group.getChildAt(checkedId) != null) {

                //遍历group里所有的radiobutton，选中项加粗
                for (i in group) {
                    val rb = i as RadioButton
                    if (checkedId == rb.id) { //找到了选中的项
                        FontUtils.setTextBold(rb)
                        // Another source starts at its first episode; the source setSourceShow checks
                        // keeps the episode chosen there (the watched one on opening).
                        if (mSourceIndex != rb.tag.toString().toInt()) mChapterIndex = 0
                        mSourceIndex = rb.tag.toString().toInt()

                        rg_anthology.clearCheck()
                        rg_anthology.removeAllViews()
                        mChapterList.clear()
                        mChapterAdapter!!.notifyDataSetChanged()

                        setChapterShow()
                        rg_source.post {
                        }

                        setVideoHint()
                    } else {
                        //让没选中的项的加粗都恢复为false
                        FontUtils.setTextBold(rb, 0f)
                    }
                }
            }
        }
        // Same index-by-id check as rg_source. The tag gives the entry index to play.
        rg_anthology.setOnCheckedChangeListener { group, checkedId ->
            val rb = group.getChildAt(checkedId)
            if (rb != null) {
                val index = rb.tag.toString().toInt()
                mChapterIndex = index
                Logger.i(TAG, "11onCheckedChanged")
                setVideoStartPlay()
            }

        }



        scrollView.setOnScrollChangeListener(object : MyScrollView.ScrollListener {
            override fun onScrollChange(
                v: MyScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                val contentView = v!!.getChildAt(0)
                // Load-more fires only at the exact bottom: content 3000 px tall in an 1800 px
                // view triggers at scrollY 1200.
                if (scrollY == contentView.measuredHeight - v.measuredHeight) {
                    loadingListener.onLoadMore()
                }
            }

            override fun onScrollBottomListener() {

            }

            override fun onScrollTopListener() {
            }
        })
    }

    /**
     * 广告是否已经开始。
     */
    protected val isADStarted: Boolean
        protected get() = getGSYADVideoPlayer().currentPlayer.currentState >= 0 &&
                getGSYADVideoPlayer().currentPlayer.currentState != GSYBaseVideoPlayer.CURRENT_STATE_NORMAL &&
                getGSYADVideoPlayer().currentPlayer.currentState != GSYBaseVideoPlayer.CURRENT_STATE_AUTO_COMPLETE

    /**
     * Rotates only when not already landscape (isLand 1), then opens the ad player fullscreen.
     */
    fun showADFull() {
        if (mADOrientationUtils!!.isLand != 1) {
            mADOrientationUtils!!.resolveByClick()
        }
        getGSYADVideoPlayer().startWindowFullscreen(this, true, true)
    }

    fun showFull() {
        if (orientationUtils!!.isLand != 1) {
            orientationUtils!!.resolveByClick()
        }
        getCurPlay().startWindowFullscreen(this, true, true)
    }

    /**
     * If the film is fullscreen, the ad goes fullscreen too and takes the film's saved system UI
     * flags, so leaving fullscreen restores them.
     */
    fun startAdPlay() {
        getGSYADVideoPlayer().visibility = View.VISIBLE
        getGSYADVideoPlayer().startPlayLogic()
        if (getCurPlay().currentPlayer.isIfCurrentIsFullscreen) {
            showADFull()
            getGSYADVideoPlayer().setSaveBeforeFullSystemUiVisibility(getCurPlay().saveBeforeFullSystemUiVisibility)
        }
    }

    /**
     * Builds the ad player for mAdUrl and starts it immediately. When the ad finishes, the ad
     * player is released and hidden and the held film starts. A fullscreen ad hands fullscreen
     * over to the film.
     */
    fun showAdVideo() {
        // GSYADVideoPlayer
        gsyadVideoOption = GSYVideoOptionBuilder()
        gsyadVideoOption
            .setIsTouchWiget(true)
            .setShowFullAnimation(false)
            .setNeedLockFull(true)
            .setUrl(mAdUrl)
            .setPlayTag(mAdUrl)
            .setPlayPosition(1002)
            .setShowDragProgressTextOnSeekBar(true)
            .setStartAfterPrepared(true)
            .setVideoAllCallBack(object : com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack() {
                override fun onAutoComplete(url: String, vararg objects: Any) {
                    iv_video_return.visibility = View.GONE

                    isNeedAdOnStart = false
                    getGSYADVideoPlayer().currentPlayer.release()
                    getGSYADVideoPlayer().onVideoReset()
                    getGSYADVideoPlayer().visibility = View.GONE
                    // Starts the film that showVideo prepared with start-after-prepared off.
                    getCurPlay().currentPlayer.startAfterPrepared()
                    // 广告全屏时，切换到正片全屏
                    if (getGSYADVideoPlayer().currentPlayer.isIfCurrentIsFullscreen) {
                        getGSYADVideoPlayer().removeFullWindowViewOnly()
                        if (!getCurPlay().currentPlayer.isIfCurrentIsFullscreen) {
                            showFull()
                            getCurPlay().setSaveBeforeFullSystemUiVisibility(getGSYADVideoPlayer().saveBeforeFullSystemUiVisibility)
                        }
                    }

                }

                override fun onEnterFullscreen(url: String?, vararg objects: Any) {
                    super.onEnterFullscreen(url, *objects)
                    iv_video_return.visibility = View.GONE

                }

                override fun onPrepared(url: String, vararg objects: Any) {
                    super.onPrepared(url, *objects)
                    mADOrientationUtils!!.isEnable = ad_player.isRotateWithSystem
                }

                override fun onQuitFullscreen(url: String, vararg objects: Any) {
                    if (mADOrientationUtils != null) {
                        mADOrientationUtils!!.backToProtVideo()
                    }
                }
            }).build(getGSYADVideoPlayer())
        startAdPlay()
    }

    /**
     * Both players return to portrait first. If the video manager leaves fullscreen, the ad
     * manager does too and the activity stays open.
     */
    override fun onBackPressed() {
        if (orientationUtils != null)
            orientationUtils!!.backToProtVideo()
        if (mADOrientationUtils != null) mADOrientationUtils!!.backToProtVideo()
        if (com.shuyu.gsyvideoplayer.GSYVideoManager.backFromWindowFull(getMActivity())) {
            com.shuyu.gsyvideoplayer.GSYVideoADManager.backFromWindowFull(getMActivity())
            return
        }
        super.onBackPressed()
    }

    /**
     * The work is delayed 500 ms and reads getCurPlay at that point, so it acts on whichever
     * player is current then. Landscape shows the chapter, ad and barrage controls and resumes
     * play. Portrait hides the barrage input, redraws the favourite icon and hides the charge
     * panel.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation ==   Configuration.ORIENTATION_LANDSCAPE) {
            detail_player.postDelayed({
                if (getCurPlay().mNextChapter != null) {
                    getCurPlay().mNextChapter.visibility = View.VISIBLE
                }
                if (getCurPlay().mChapter != null) {
                    getCurPlay().mChapter.visibility = View.VISIBLE
                }
                if (getCurPlay().mIvAd != null) {
                    getCurPlay().mIvAd.visibility = View.VISIBLE
                }

                if (mVideoData.play.size == 1) {
                        getCurPlay().mChangeSource.visibility = View.GONE
                    } else {
                        getCurPlay().mChangeSource.visibility = View.VISIBLE
                    }


                getCurPlay().mVad.visibility = View.VISIBLE

                if (getCurPlay().mBarText != null) {
                    getCurPlay().mBarText.visibility = View.VISIBLE
                    getCurPlay().mSendBar.visibility = View.VISIBLE
                }

                getCurPlay().onVideoResume()
            }, 500)

        } else if (newConfig.orientation ==  Configuration.ORIENTATION_PORTRAIT) {
                getCurPlay().postDelayed({

                    if (getCurPlay().mBarText != null) {
                        getCurPlay().mBarText.visibility = View.GONE
                        getCurPlay().mSendBar.visibility = View.GONE
                    }

                    setCollectShow()

                    getCurPlay().mChargeLayout.visibility = View.GONE
                }, 500)


        }

    }

    /**
     * Order matters: initView and setBanner create the adapters and listeners, then getParameter
     * reads videoId, and only then does initData start the replies that use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_details_activity)
        initView()
        setBanner()
        getParameter()
        initClick()
        initData()
    }

    fun initData() {
        getVideoData()
    }

    /**
     * Releases both players and clears the danmaku view after super; any exception is only logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {

            detail_player.release()
            detail_player.mTank.clear()
            if (getGSYADVideoPlayer() != null) {
                getGSYADVideoPlayer().release()

            }
        } catch (e: Exception) {
            Logger.i(TAG, "")
        }

    }

    /**
     * Event 5034 shows adBean through AdShow. 5038 pauses the film and plays an inserted ad video.
     * 5035 adds the text as a white danmaku item starting at the screen width. 5037 fires
     * onAutoCompletion on the current video listener for VIP users, and sends others to the VIP
     * page or to login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventBase<Any>?) {
        if (event != null) {
            if (event.code == 5034) {

                adBean = event.data as AdsIndexBean.AdsBean

                AdShow()

            } else if (event.code == 5038) {
                adBean = event.data as AdsIndexBean.AdsBean
                mAdUrl = adBean!!.vod
                ad_player.setSkip(true)
                isChaRuAd = true
                getCurPlay().onVideoPause()
                showAdVideo()
            } else if (event.code == 5035) {
                val mActivity = getMActivity()
                val s = event.data.toString()
                val string = SpannableString(s)
                val screenSizeUtils = ScreenSizeUtils.getInstance(getMActivity())
                val screenWidth = screenSizeUtils.getScreenWidth()
                val danmakuItem = com.opendanmaku.DanmakuItem(
                    mActivity,
                    string,
                    screenWidth,
                    0,
                    androidx.core.content.ContextCompat.getColor(mActivity, R.color.white),
                    25,
                    2.0f
                )
                getCurPlay().mTank.addItem(danmakuItem)

            } else if (event.code == 5037) {
                if (QUtils.user.isLogin) {
                    if (QUtils.user.vip == 1) {
                        if (com.shuyu.gsyvideoplayer.GSYVideoManager.instance().listener() != null) com.shuyu.gsyvideoplayer.GSYVideoManager.instance().listener().onAutoCompletion()
                    } else {
                        var intent = Intent(getMActivity(), VipPayActivity::class.java)
                        intent.putExtra("type", "vip")
                        startActivityForResult(intent, CODE_VIP)
                    }
                } else {
                    startActivityForResult(Intent(getMActivity(), LoginActivity::class.java), 123)
                }
            }
        }

    }

    /**
     * Hides the danmaku view and pauses the ad player; the film itself is paused in onStop.
     */
    override fun onPause() {
        super.onPause()
        detail_player.mTank.hide()

        if (getGSYADVideoPlayer() != null) {
            getGSYADVideoPlayer().onVideoPause()
        }
    }

    override fun onResume() {
        super.onResume()
        detail_player.mTank.show()
        if (getGSYADVideoPlayer() != null) {
            getGSYADVideoPlayer().onVideoResume()
        }
    }


    /**
     * Resumes both players when the screen becomes visible; onStop pauses them again.
     */
    override fun onStart() {
        super.onStart()
        detail_player.onVideoResume()
        if (getGSYADVideoPlayer() != null) {
            getGSYADVideoPlayer().onVideoResume()
        }
    }

    override fun onStop() {
        super.onStop()
        detail_player.onVideoPause()

        if (getGSYADVideoPlayer() != null) {
            getGSYADVideoPlayer().onVideoPause()

        }
    }

    /**
     * The accessors below read or replace fields directly with no checks. Replacing a list or
     * adapter this way does not rebind the RecyclerViews built in initView.
     */
    fun getAdBean(): AdsIndexBean.AdsBean? {
        return adBean
    }

    fun getChapterClick(): OnRecyclerViewClickListener {
        return chapterClick
    }

    fun getHost(): List<String>? {
        return host
    }

    fun getItemOnClick(): OnRecyclerViewClickListener {
        return itemOnClick
    }

    fun getMBarrageList(): MutableList<BarrageBean> {
        return mBarrageList
    }

    fun getMChapterAdapter(): DetailsChapterAdapter? {
        return mChapterAdapter
    }

    fun getMChapterIndex(): Int {
        return mChapterIndex
    }

    fun getMChapterList(): MutableList<VideoChapterBean> {
        return mChapterList
    }

    fun getMLikeAdapter(): VideoLikeAdapter? {
        return mLikeAdapter
    }

    fun getMLikeData(): MutableList<VideoBean> {
        return mLikeData
    }

    fun getMSourceIndex(): Int {
        return mSourceIndex
    }

    fun getMTankData(): MutableList<DanmakuItem> {
        return mTankData
    }

    fun getMVideoData(): VideoBean {
        return mVideoData
    }

    fun getPage(): Int {
        return page
    }

    fun getPagejs(): Int {
        return pagejs
    }

    fun getParsingUrlBean(): ParsingUrlBean? {
        return parsingUrlBean
    }

    fun getShowLine(): Boolean {
        return showLine
    }

    fun getTime(): Int {
        return time
    }

    /**
     * Loads another page of similar videos. An empty page sets page to -1 and disables load-more.
     * A failure also sets -1 and hides the header when nothing was loaded.
     */
    fun getVodLike() {
        var map = mutableMapOf<String, Any>()
        map["id"] = videoId
        map["page"] = page
        RClient.getImpl(getMActivity(), false).getVodLove(
            map,
            object : ResponseCallBack<BaseBean<VideoBean>>() {
                override fun success(resultBean: BaseBean<VideoBean>?) {
                    if (resultBean!!.list!!.size > 0) {
                        mLikeData.addAll(resultBean!!.list!!)
                        mLikeAdapter!!.notifyDataSetChanged()
                        like_recyclerview.setLoadingMoreEnabled(true)
                    } else {
                        page = -1
                        like_recyclerview.setLoadingMoreEnabled(false)
                    }
                    like_recyclerview.loadMoreComplete()
                    like_recyclerview.refreshComplete()
                }

                override fun fail(msg: String?) {
                    if (mLikeData.size == 0) {
                        tv_vod_like.visibility = View.GONE
                    }
                    page = -1
                }
            })
    }

    fun isBarrage(): Boolean {
        return isBarrage
    }

    fun isChaRuAd(): Boolean {
        return isChaRuAd
    }

    fun setAdBean(adBean: AdsIndexBean.AdsBean?) {
        this.adBean = adBean
    }

    fun setBarrage(isBarrage: Boolean) {
        this.isBarrage = isBarrage
    }

    fun setChaRuAd(isChaRuAd: Boolean) {
        this.isChaRuAd = isChaRuAd
    }

    fun setChapterClick(chapterClick: OnRecyclerViewClickListener) {
        this.chapterClick = chapterClick
    }

    fun setHost(host: List<String>?) {
        this.host = host
    }

    fun setItemOnClick(itemOnClick: OnRecyclerViewClickListener) {
        this.itemOnClick = itemOnClick
    }

    fun setMBarrageList(mBarrageList: MutableList<BarrageBean>) {
        this.mBarrageList = mBarrageList
    }

    fun setMChapterAdapter(mChapterAdapter: DetailsChapterAdapter?) {
        this.mChapterAdapter = mChapterAdapter
    }

    fun setMChapterIndex(mChapterIndex: Int) {
        this.mChapterIndex = mChapterIndex
    }

    fun setMChapterList(mChapterList: MutableList<VideoChapterBean>) {
        this.mChapterList = mChapterList
    }

    fun setMLikeAdapter(mLikeAdapter: VideoLikeAdapter?) {
        this.mLikeAdapter = mLikeAdapter
    }

    fun setMLikeData(mLikeData: MutableList<VideoBean>) {
        this.mLikeData = mLikeData
    }

    fun setMSourceIndex(mSourceIndex: Int) {
        this.mSourceIndex = mSourceIndex
    }

    fun setMTankData(mTankData: MutableList<DanmakuItem>) {
        this.mTankData = mTankData
    }

    fun setMVideoData(mVideoData: VideoBean) {
        this.mVideoData = mVideoData
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setPagejs(pagejs: Int) {
        this.pagejs = pagejs
    }

    fun setParsingUrlBean(parsingUrlBean: ParsingUrlBean?) {
        this.parsingUrlBean = parsingUrlBean
    }

    fun setShowLine(showLine: Boolean) {
        this.showLine = showLine
    }

    fun setTime(time: Int) {
        this.time = time
    }

    /**
     * Clears the white-list tip and ad overlays, then fetches ads, which build and start the
     * player, and reloads barrage for the new entry.
     */
    fun setVideo() {
        v_white_list_tips.visibility = View.GONE
        iv_video_return.visibility = View.GONE
        if (detail_player.fullWindowPlayer != null) {
            detail_player.fullWindowPlayer.mVideoAdLayout.visibility = View.GONE
        } else {
            video_ad_layout.visibility = View.GONE
            iv_video_return.visibility = View.GONE
        }
        getAds()
        mBarrageList.clear()
        getBarrageList()
    }


}
