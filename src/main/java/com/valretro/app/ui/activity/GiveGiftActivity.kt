/*
 * Lets a signed-in user spend either monthly tickets (showIndex 0) or coin gifts (showIndex 1) on
 * the Book passed in the intent. onCreate reads the extras and wires the views. initData then
 * fetches the item grid for the current tab, and getDetails fetches the book's fresh details; each
 * response redraws the grid or the counters through setShowData. Tapping a grid item stores its
 * position in optIndex, and submit posts either the gift id or the ticket count, reloading the
 * book details on success. Switching tabs clears the selection and reloads the grid.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Book
import com.valretro.app.bean.GiftBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.GiftShowAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.MyRecyclerView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class GiveGiftActivity : BaseActivity() {
    /**
     * Tab selector read by every branch: 0 means monthly tickets and 1 means gift rewards. It
     * comes from the "showIndex" extra and afterwards changes only through the radio group.
     */
    private var showIndex = 0
    /**
     * Comes from the "source" extra; when it equals 1, the ranking button closes this screen
     * instead of opening GiveRankingActivity.
     */
    private var source = 0
    /**
     * Position in mGiftList of the selected item, or -1 when nothing is chosen; submit refuses -1
     * and every tab switch resets it.
     */
    private var optIndex = -1
    /**
     * Handed to the adapter by reference, so it is cleared and refilled in place and never
     * reassigned.
     */
    private var mGiftList: MutableList<GiftBean> = ArrayList()
    /**
     * Starts as the intent's Book and is replaced by each getDetails response; its user counters
     * decide whether submit reaches the server.
     */
    private var mBook: Book = Book()
    private var TAG = "GiveGiftActivity"
    /**
     * Created in initView; initData touches it, so initView must run first.
     */
    private lateinit var mAdapter: GiftShowAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.give_gift_layout)
        initView()
        // initView must come first because it reads the Book and showIndex and creates mAdapter,
        // which initData and getDetails both rely on.
        initData()
        getDetails()
    }

    private fun initView() {
        // The cast throws if the caller put no Book under "book", so every caller must supply one.
        mBook = intent.getSerializableExtra("book") as Book
        showIndex = intent.getIntExtra("showIndex", 0)
        source = intent.getIntExtra("source", 0)

        findViewById<TextView>(R.id.top_view_click).setOnClickListener(
            MyClick()
        )

        findViewById<TextView>(R.id.tv_give_submit).setOnClickListener(
            MyClick()
        )

        findViewById<TextView>(R.id.tv_get_gold).setOnClickListener(
            MyClick()
        )

        findViewById<TextView>(R.id.tv_more_ranking).setOnClickListener(
            MyClick()
        )

        findViewById<ConstraintLayout>(R.id.bottom_layout).background =
            QUtils.getGradientDrawable(mActivity, 10, R.color.white)

        findViewById<RelativeLayout>(R.id.schedule_layout).background =
            QUtils.getGradientDrawable(mActivity, 4, R.color.color_fff2)

        findViewById<TextView>(R.id.tv_month_hint).background =
            QUtils.getGradientDrawable(mActivity, 4, R.color.color_ff9)

        findViewById<TextView>(R.id.tv_give_submit).background =
            QUtils.getGradientDrawable(mActivity, 3, R.color.theme_color)

        val layoutManager = GridLayoutManager(mActivity, 4)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<MyRecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        QUtils.setBottomMargin(findViewById<MyRecyclerView>(R.id.recyclerview), 24f)
        mAdapter =
            GiftShowAdapter(mActivity, mGiftList, itemClick)
        findViewById<MyRecyclerView>(R.id.recyclerview).adapter = mAdapter

        // Checks the child at position showIndex before the listener is attached, so this first
        // selection triggers no reload; the initData call in onCreate loads that tab instead.
        findViewById<RadioGroup>(R.id.rg_layout).check(
            findViewById<RadioGroup>(R.id.rg_layout).getChildAt(
                showIndex
            ).id
        )
        findViewById<RadioGroup>(R.id.rg_layout).setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.rb_give -> {
                        showIndex = 1
                        initData()
                        findViewById<TextView>(R.id.tv_give_submit).text = "打赏"
                        findViewById<TextView>(R.id.tv_month_hint).text = "本月打赏"
                    }
                    R.id.rb_monthly -> {
                        showIndex = 0
                        initData()
                        findViewById<TextView>(R.id.tv_give_submit).text = "投票"
                        findViewById<TextView>(R.id.tv_month_hint).text = "本月投票"
                    }
                }
                // Whichever tab is picked, the old selection is dropped from both the adapter
                // highlight and optIndex, because positions from the old list no longer apply.
                mAdapter.setOptIndex(-1)
                optIndex = -1
            }
        })
    }


    /**
     * Given to the adapter: a tap highlights the item and stores its position for submit.
     */
    var itemClick: OnRecyclerViewClickListener =
        object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                mAdapter.setOptIndex(position)
                optIndex = position
            }
        }

    override fun click(v: View?, arg: Int) {
        // v!! throws on a null view; each branch matches one of the four views given MyClick in
        // initView.
        when (v!!.id) {
            R.id.top_view_click -> {
                finish()
            }
            // More coins: the coin recharge page.
            R.id.tv_get_gold -> startActivity(Intent(mActivity, VipPayActivity::class.java).putExtra("type", "icon"))
            R.id.tv_give_submit -> {
                // When the user is not logged in, the dialog's button opens LoginActivity and
                // closes this screen, and submit stops here either way.
                if (!QUtils.getUser().isLogin) {
                    GetDialog.showMessageWindow(mActivity,
                        "未登录，前往登录", "前往",
                        object : GetDialog.OnClick {
                            override fun click(position: Int) {
                                startActivity(
                                    Intent(
                                        mActivity,
                                        LoginActivity::class.java
                                    )
                                )
                                finish()
                            }
                        })
                    return
                }
                // Example: on the gift tab with item 2 chosen and user.cion "50", subRewardAdd
                // receives mGiftList[2].id; on the ticket tab the item's num is sent instead.
                if (optIndex != -1) {
                    val item = mGiftList[optIndex]
                    if (showIndex == 1) {
                        // Only the exact string "0" is caught here; any other balance goes to the
                        // server, and a shortage reply is handled in subRewardAdd's fail.
                        if (mBook.user.cion == "0") {
                            GetDialog.showMessageWindow(
                                mActivity,
                                "额度不足 请前往任务中心做任务", "前往",
                                toWelfareClick
                            )
                        } else {
                            subRewardAdd(item.id)
                        }
                    } else {
                        // A ticket shortage gets only a toast, unlike the gift branch, which
                        // offers the task-centre dialog.
                        if (mBook.user.ticket == "0") {
                            ToastUtils.showMessage(mActivity, "月票不足")
                        } else {
                            subTicketAdd(item.num)
                        }
                    }
                } else {
                    ToastUtils.showMessage(mActivity, "请选择")
                }

            }
            R.id.tv_more_ranking -> {
                if (source == 1) {
                    finish()
                } else {
                    // Passes the current tab as "type", together with the book's id, cover and
                    // name.
                    val mIntent = Intent(mActivity, GiveRankingActivity::class.java)
                    mIntent.putExtra("type", showIndex)
                    mIntent.putExtra("bookId", mBook.id)
                    mIntent.putExtra("pic", mBook.pic)
                    mIntent.putExtra("bookName", mBook.name)
                    startActivity(mIntent)
                }
            }
        }
    }

    var toWelfareClick: GetDialog.OnClick = object : GetDialog.OnClick {
        override fun click(position: Int) {
            // Only position 1 of the dialog opens the task centre (SigninWelfareActivity). Any
            // other position just dismisses it.
            if (position == 1) {
                val intent = Intent(mActivity, SigninWelfareActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Requests the book by id and, on success, replaces mBook and redraws the counters. A null
     * body throws at t!!, and a failure is only logged, so the old values stay on screen.
     */
    fun getDetails() {
        val orderMap: MutableMap<String, Any?> = LinkedHashMap<String, Any?>()
        orderMap["id"] = mBook.id
        RClient.getImpl(mActivity).bookInfo(orderMap, object :
            ResponseCallBack<Book>() {
            override fun success(t: Book?) {
                mBook = t!!
                setShowData()
            }

            override fun fail(msg: String?) {
                Logger.i(TAG, "出错 $msg")
            }
        })
    }


    /**
     * Clears the list at once and tells the adapter, so no row of the old list is drawn while the
     * new one is on its way.
     */
    fun initData() {
        mGiftList.clear()
        mAdapter.notifyDataSetChanged()
        // The request type follows showIndex: 0 asks for "ticket" items and 1 asks for "gift"
        // items.
        val map = mutableMapOf<String, Any>()
        if (showIndex == 0) {
            map["type"] = "ticket"
        } else {
            map["type"] = "gift"
        }

        RClient.getImpl(mActivity).getGiftIndex(map, object : ResponseCallBack<BaseBean<GiftBean>>() {
            override fun success(t: BaseBean<GiftBean>?) {
                // Items are appended to the list cleared above; module type is set to 1 for
                // tickets and 2 for gifts, matching showIndex at the moment the response arrives.
                mGiftList.addAll(t!!.list!!)
                if (showIndex == 0) {
                    mAdapter.setModuleType(1)
                } else {
                    mAdapter.setModuleType(2)
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun fail(msg: String?) {
                Logger.i("tag", msg.toString())
            }
        })
        // Runs at once, before the item response arrives, redrawing the counters for the new tab
        // from the current mBook.
        setShowData()
    }

    /**
     * Fills the balance, monthly total and rank rows from mBook for the current tab. A monthly
     * rank of "0" shows the gap still needed instead of a rank. For example, ticket_rank_month "0"
     * with ticket_poor_month 30 puts 30 between the two hint strings, while rank "5" shows 5 and
     * blanks the suffix.
     */
    fun setShowData() {
        if (showIndex == 1) {
            findViewById<TextView>(R.id.tv_book_num).text = "书币" + mBook.user.cion
            findViewById<TextView>(R.id.tv_give_submit).text = "打赏"
            findViewById<TextView>(R.id.tv_month_hint).text = "本月打赏"
            findViewById<TextView>(R.id.tv_give_num).text = mBook.ycion.toString()
            findViewById<TextView>(R.id.tv_get_gold).visibility = View.VISIBLE
            if (mBook.cion_rank_month == "0") {
                findViewById<TextView>(R.id.tv_ranking_hint).text = "排名未上榜   还差"
                findViewById<TextView>(R.id.tv_ranking_text).text = mBook.cion_poor_month.toString()
                findViewById<TextView>(R.id.tv_ranking_user).text = "书币上榜"
            } else {
                findViewById<TextView>(R.id.tv_ranking_hint).text = "排名 "
                findViewById<TextView>(R.id.tv_ranking_text).text = mBook.cion_rank_month.toString()
                findViewById<TextView>(R.id.tv_ranking_user).text = ""
            }

        } else {
            findViewById<TextView>(R.id.tv_book_num).text = "月票" + mBook.user.ticket
            findViewById<TextView>(R.id.tv_give_submit).text = "投票"
            findViewById<TextView>(R.id.tv_month_hint).text = "本月投票"
            findViewById<TextView>(R.id.tv_give_num).text = mBook.yticket.toString()
            // INVISIBLE rather than GONE keeps the coin button's space, so the layout does not
            // shift between tabs.
            findViewById<TextView>(R.id.tv_get_gold).visibility = View.INVISIBLE
            if (mBook.ticket_rank_month == "0") {
                findViewById<TextView>(R.id.tv_ranking_hint).text = "排名未上榜   还差"
                findViewById<TextView>(R.id.tv_ranking_text).text = mBook.ticket_poor_month.toString()
                findViewById<TextView>(R.id.tv_ranking_user).text = "票上榜"
            } else {
                findViewById<TextView>(R.id.tv_ranking_hint).text = "排名 "
                findViewById<TextView>(R.id.tv_ranking_text).text =
                    mBook.ticket_rank_month.toString()
                findViewById<TextView>(R.id.tv_ranking_user).text = ""
            }
        }
    }

    /**
     * Sends the book id as did and the gift id as gid; on success it toasts and calls getDetails,
     * so balances and ranks reload. A failure shows the task-centre dialog only when the message
     * contains "不足"; any other failure is silent.
     */
    fun subRewardAdd(gid: Int) {
        val map = mutableMapOf<String, Any>()
        map["did"] = mBook.id
        map["gid"] = gid
        RClient.getImpl(mActivity).getGiftRewardAdd(map, object : ResponseCallBack<GiftBean>() {
            override fun success(t: GiftBean?) {
                ToastUtils.showMessage(mActivity, "打赏成功")
                getDetails()
            }

            override fun fail(msg: String?) {
                if (msg != null && msg.contains("不足")) {
                    GetDialog.showMessageWindow(
                        mActivity,
                        "额度不足 请前往任务中心做任务", "前往",
                        toWelfareClick
                    )
                }
            }
        })
    }

    /**
     * Same flow as subRewardAdd, but sends the ticket item's num, with sid fixed at 1.
     */
    fun subTicketAdd(num: Int) {
        val map = mutableMapOf<String, Any>()
        map["did"] = mBook.id
        map["num"] = num
        map["sid"] = 1
        RClient.getImpl(mActivity).getGiftTicketAdd(map, object : ResponseCallBack<GiftBean>() {
            override fun success(t: GiftBean?) {
                ToastUtils.showMessage(mActivity, "赠送成功")
                getDetails()
            }

            override fun fail(msg: String?) {
                if (msg != null && msg.contains("不足")) {
                    GetDialog.showMessageWindow(
                        mActivity,
                        "额度不足 请前往任务中心做任务", "前往",
                        toWelfareClick
                    )
                }
            }

        })
    }

    /**
     * Returns null, so no state view is supplied to BaseActivity.
     */
    override fun getStateView(): View? {
        return null
    }
}
