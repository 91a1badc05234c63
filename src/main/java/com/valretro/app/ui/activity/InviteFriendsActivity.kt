/*
 * Shows an invite-friends page with a rules link, share buttons, a scrolling marquee of other
 * users' invite rewards and a list of the current user's own invites. initView wires the clicks,
 * builds the list and starts an Rx timer that smooth-scrolls the list one row at a time; initData
 * then fetches the share data once and fills mData, share_pic, the marquee and the list. click
 * reads mData, so the rules, share and copy actions use whatever the fetch has stored, or the
 * empty default bean until it returns. onDestroy disposes the timer.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.XPopup
import com.valretro.app.R
import com.valretro.app.bean.InviteFriendBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.InviteAwardAdapter1
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.ShowShareImgPopup
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.invite_friends_activity.*
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class InviteFriendsActivity : BaseActivity() {

    /**
     * Starts as an empty bean and is replaced as a whole by the fetch result.
     */
    private var mData = InviteFriendBean()
    private var mAdapter: InviteAwardAdapter1? = null
    /**
     * Marquee lines built from mData.list; entries are appended to it, not replaced.
     */
    var strDatas: MutableList<String>? = ArrayList()
    var share_pic = ""

    /**
     * 自动轮播定时器
     */
    var mAutoTask: Disposable? = null

    /**
     * 最后一条的position
     */
    var lastItemPosition = 0

    /**
     * 平滑滚动器
     */
    lateinit var mSmoothScroll: LinearSmoothScroller

    @SuppressLint("SetTextI18n")
    private fun initView() {
        top_title.text = "邀请好友"
        top_right1_text.text = "活动规则"
        top_right1_text.visibility = View.VISIBLE
        top_right1_text.setOnClickListener(MyClick())
        top_back.setOnClickListener(MyClick())
        // The MyClick argument tells the share buttons apart in click: 3 opens the image popup,
        // while 1 and 2 share text.
        tv_click_1.setOnClickListener(MyClick(1))
        tv_click_2.setOnClickListener(MyClick(2))
        tv_click_3.setOnClickListener(MyClick(3))
        tv_click_4.setOnClickListener(MyClick())
        top_menu_layout.setBackgroundColor(getColor(R.color.white))
        top_view_state.setBackgroundColor(getColor(R.color.white))

        share_layout.background = QUtils.getGradientDrawable(mActivity, 4, R.color.white)
        award_layout.background = QUtils.getGradientDrawable(mActivity, 4, R.color.white)
        line_1.background = QUtils.getGradientDrawable(mActivity, 5, R.color.color_ffdfd)
        line_2.background = QUtils.getGradientDrawable(mActivity, 5, R.color.color_ffdfd)
        marqueeView.background = QUtils.getGradientDrawable(mActivity, 16, R.color.white)

        mAdapter = InviteAwardAdapter1()
        recyclerview.layoutManager = LinearLayoutManager(mActivity)
        recyclerview.adapter = mAdapter

        mSmoothScroll = object : LinearSmoothScroller(mActivity) {
            // Returns milliseconds per pixel, which shrink as density grows: at density 2 a pixel
            // takes 1 ms, so a 100-pixel row scrolls in about 100 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                return 2f / (displayMetrics?.density ?: 1f)
            }

            override fun getVerticalSnapPreference(): Int {
                // The target row lands at the top of the list.
                return SNAP_TO_START
            }
        }
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val manager = recyclerView.layoutManager
                if (manager is LinearLayoutManager) {
                    // Records the last visible row whenever the scroll state changes, including
                    // when each automatic scroll settles.
                    lastItemPosition = manager.findLastVisibleItemPosition()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        //自动滑动
        startAuto()
    }

    private fun initData() {
        // Sends an empty parameter map; the response supplies the marquee list, the user's own
        // invites, share text, URL, picture and rules.
        RClient.getImpl(mActivity, false).getUserShare(mutableMapOf<String, Any>(), object : ResponseCallBack<InviteFriendBean>() {
            @SuppressLint("SetTextI18n")
            override fun success(resultBean: InviteFriendBean?) {
                mData = resultBean!!
                // The marquee starts only when there is at least one entry; an empty list leaves
                // it idle.
                if (mData.list.size > 0) {
                    for (datas in mData.list) {
                        strDatas?.add("恭喜${datas.nickname}用户邀请${datas.nums}个好友，奖励${datas.vipday}天VIP")
                    }
                    marqueeView.startWithList(strDatas)
                    marqueeView.startFlipping()
                }
                share_pic = mData.share_pic
                // An empty my list shows the no_message placeholder instead of rows.
                if (mData.my.size > 0) {
                    mAdapter!!.setList(mData.my)
                    mAdapter!!.notifyDataSetChanged()
                    no_message.visibility = View.GONE
                } else {
                    no_message.visibility = View.VISIBLE
                }
            }

            // Failures are ignored, so the default empty data stays in place.
            override fun fail(msg: String?) {
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> {//后退
                finish()
            }
            com.valretro.app.R.id.top_right1_text -> {//规则
                // If the rules are null, the elvis return leaves click without showing the dialog.
                GetDialog.checkRule(mActivity, mData.share_rules ?: return, "活动规则", 1)
            }
            com.valretro.app.R.id.tv_click_1, com.valretro.app.R.id.tv_click_2, com.valretro.app.R.id.tv_click_3 -> {
                if (arg == 3) {
                    if (share_pic != null) {
                        val xPopup = ShowShareImgPopup(mActivity, share_pic)
                        XPopup.Builder(this).isDestroyOnDismiss(true).enableDrag(false)
                                .asCustom(xPopup)
                                .show()
                    }
                } else {
                    // Buttons 1 and 2 share the same text and URL.
                    ShareUtil.shareText(mActivity, mData.share_text, mData.share_url)
                }
            }
            // Copies share_text to the system clipboard under a fixed label and confirms with a
            // toast.
            com.valretro.app.R.id.tv_click_4 -> {
                //获取剪贴板管理器：
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建普通字符型ClipData
                val mClipData = ClipData.newPlainText("Label", mData.share_text)
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData)
                Toast.makeText(mActivity, "复制成功", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invite_friends_activity)
        initView()
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the timer here stops it from scrolling the list after the activity is gone.
        stopAuto()
    }

    /**
     * 开始轮播
     */
    fun startAuto() {
        //第一次进来不用去结束
        if (mAutoTask != null && !mAutoTask!!.isDisposed) {
            // Any earlier timer is disposed first, so two subscriptions never scroll the list at
            // once.
            if (mAutoTask != null) mAutoTask!!.dispose()
        }

        //延迟1秒后每2秒滚动一条
        mAutoTask = Observable.interval(1, 2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        object : Consumer<Long> {
                            override fun accept(l: Long) {
                                // The tick count is the target row: the first tick at 1 s gives
                                // row 0, then row 1 at 3 s and row 2 at 5 s, each brought to the
                                // top by SNAP_TO_START.
                                mSmoothScroll.targetPosition = l.toInt()
                                (recyclerview.layoutManager as LinearLayoutManager).startSmoothScroll(mSmoothScroll)
                            }
                        })
    }

    /**
     * 结束轮播
     */
    fun stopAuto() {
        if (mAutoTask != null && !mAutoTask!!.isDisposed) {
            if (mAutoTask != null) mAutoTask!!.dispose()
            // Clearing the field lets a later startAuto find no active task.
            mAutoTask = null
        }
    }
}
