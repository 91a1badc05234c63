/*
 * Pages of short videos load one server page at a time into datas, with an ad from
 * MainActivity.svideoAdDatas inserted after every third row of each page and remembered in ads so
 * ad rows can be told apart. The scroll listener drives the rest: once a swipe settles, the fully
 * visible page is handed to play, and nearing the end of datas asks getDatas for the next page. A
 * single EmptyControlVideo serves all pages; play releases it before each switch, and current
 * records which page owns it so repeated or late calls are ignored.
 */
package com.valretro.app.ui.fragment

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.ParsingUrlBean
import com.valretro.app.bean.SVideoBean
import com.valretro.app.eventbus.BindEventBus
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.SortVideoDetailActivity
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.view.video.EmptyControlVideo
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The short-video tab: a feed of short videos, one page each, swiped vertically, with the short-video ads
 * MainActivity keeps in svideoAdDatas after every third video. The page in view plays looped (type 1 addresses
 * are resolved first) and its position is kept in MainActivity.currentPositionWhenPlaying; tapping a video opens
 * SortVideoDetailActivity, where it is liked, commented and shared; tapping an ad opens its link. EventBus 5011
 * (tab shown again) resumes playing, 5022 (another tab shown) pauses.
 */
@BindEventBus
class FragmentShortVideo : BaseFragment() {
    /**
     * Videos and ads in display order; the adapter, play and the scroll listener all index into it
     * by RecyclerView position.
     */
    private val datas: MutableList<SVideoBean> = ArrayList()
    /**
     * The ads already inserted; its size is also the index of the next ad taken from
     * MainActivity.svideoAdDatas.
     */
    private val ads: MutableSet<SVideoBean> = HashSet()
    private lateinit var list: RecyclerView
    private lateinit var player: EmptyControlVideo
    /**
     * Position of the page that owns the player; -1 until something plays, which lets the first
     * load start page 0.
     */
    private var current = -1
    /**
     * Next server page to ask for; -1 once the last page has arrived, which makes getDatas return
     * at once.
     */
    private var page = 1
    /**
     * True while a request is out, so repeated scroll events don't send the same page request
     * twice.
     */
    private var loading = false

    override fun getLayout(): Int = R.layout.fragment_short_video

    override fun initView(rootView: View) {
        player = rootView.findViewById(R.id.short_player)
        player.setLooping(true)
        player.setStartAfterPrepared(true)
        list = rootView.findViewById(R.id.rv_short_video)
        list.layoutManager = LinearLayoutManager(mActivity)
        // The snap helper makes each swipe settle on one page, so the first completely visible
        // item is the page in view.
        PagerSnapHelper().attachToRecyclerView(list)
        list.adapter = Adapter()
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only act once a swipe has settled; acting during drags and flings would release
                // and restart the player over and over.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val position = (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                if (position >= 0) play(position)
                // Prefetch when within two rows of the end: with 10 rows, settling on position 8
                // or 9 asks for the next page.
                if (position >= datas.size - 2) getDatas()
            }
        })
    }

    override fun initData() {
        getDatas()
    }

    private fun getDatas() {
        if (loading || page < 0) return
        loading = true
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["page"] = page
        RClient.getImpl(mActivity!!, false).myopiaIndex(map, object : ResponseCallBack<BaseBean<SVideoBean>>() {
            override fun success(resultBean: BaseBean<SVideoBean>?) {
                loading = false
                val rows = resultBean?.list ?: ArrayList()
                // Page 2 of pageJs 5 sets page to 3; page 5 of 5, or a null answer, sets -1 and
                // ends paging.
                page = if (resultBean != null && resultBean.page < resultBean.pageJs) resultBean.page + 1 else -1
                rows.forEachIndexed { i, bean ->
                    datas.add(bean)
                    val ad = MainActivity.svideoAdDatas?.getOrNull(ads.size)
                    // i restarts at 0 for each server page, so ads follow the 3rd, 6th, … video of
                    // every page; when svideoAdDatas is null or used up, no ad is added.
                    if ((i + 1) % 3 == 0 && ad != null) {
                        ads.add(ad)
                        datas.add(ad)
                    }
                }
                list.adapter!!.notifyDataSetChanged()
                // Nothing has scrolled on the first load, so page 0 is started here.
                if (current < 0 && datas.isNotEmpty()) play(0)
            }

            override fun fail(msg: String?) {
                loading = false
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }

    /** Plays page [position] (an ad page only shows). */
    private fun play(position: Int) {
        // Settling again on the same page must not restart it, and a position past the end is
        // ignored.
        if (position == current || position >= datas.size) return
        current = position
        val bean = datas[position]
        // The previous video stops before the ad check, so moving onto an ad page leaves the
        // player silent.
        player.release()
        if (bean in ads) return
        if (bean.type == 1) {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["vid"] = bean.playurl
            // Type 1 rows carry a value that parsingUrl turns into the playable address; the token
            // comes from the init data, empty when none is loaded.
            map["token"] = QUtils.getInitBean()?.jxtoken ?: ""
            RClient.getImpl(mActivity!!, false).parsingUrl(map, object : ResponseCallBack<ParsingUrlBean>() {
                override fun success(resultBean: ParsingUrlBean?) {
                    // The user may have swiped on while the address was resolving; starting only
                    // when current still equals position keeps a late answer off the wrong page.
                    if (resultBean != null && current == position) start(resultBean.playurl, bean)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg.toString())
                }
            })
        } else {
            start(bean.playurl, bean)
        }
    }

    private fun start(url: String?, bean: SVideoBean) {
        player.setUp(url, true, bean.text)
        player.startPlayLogic()
        // Setup can finish while the fragment is hidden behind another tab; pausing at once keeps
        // it silent until event 5011 resumes it.
        if (!isVisible) player.onVideoPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: MessageEventBase<String>) {
        when (event.code) {
            5011 -> player.onVideoResume()
            5022 -> {
                // The playback position is saved before pausing so it can be read through
                // MainActivity.
                MainActivity.currentPositionWhenPlaying = player.currentPositionWhenPlaying.toInt()
                player.onVideoPause()
            }
        }
    }

    override fun onDestroyView() {
        // The shared player is released before its view is torn down.
        player.release()
        super.onDestroyView()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_short_video, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val bean = datas[position]
            val view = holder.itemView
            // Ad rows get a fixed label and no counts; other rows show the author after an @ and
            // the like, comment and share counts, with missing like and share counts shown as 0.
            view.findViewById<TextView>(R.id.item_tv_name).text = if (bean in ads) "广告" else "@" + (bean.nickname ?: "")
            view.findViewById<TextView>(R.id.item_tv_text).text = bean.text
            view.findViewById<TextView>(R.id.item_tv_counts).text =
                if (bean in ads) "" else "${bean.zan ?: 0} 赞 · ${bean.comment_num} 评论 · ${bean.share_num ?: 0} 分享"
            view.setOnClickListener {
                if (bean in ads) {
                    // An ad opens its share_url in a browser chooser, or shows a message when no
                    // app can handle the link.
                    val link = Intent(Intent.ACTION_VIEW, Uri.parse(bean.share_url))
                    if (link.resolveActivity(it.context.packageManager) != null) {
                        startActivity(Intent.createChooser(link, "请选择浏览器"))
                    } else {
                        ToastUtils.showMessage(mActivity, "链接错误或无浏览器")
                    }
                } else {
                    startActivity(Intent(mActivity, SortVideoDetailActivity::class.java).putExtra("id", bean.id))
                }
            }
        }

        override fun getItemCount(): Int = datas.size
    }
}
