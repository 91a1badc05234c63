/*
 * Shows the gift leaderboard for one book: a podium for the top three givers, a paged list of the
 * rest, the book's monthly coin total and rank, and the signed-in user's own giving. initView
 * reads the book from the host activity's intent, wires the list and the month/all tabs, then
 * fills the book header. initData resets the podium and the paging for a first page and requests
 * getGiftRewardHot with the book id, the tab type and the page. Its success callback fills the
 * header and the user panel and hands the entries to setDataShow, which splits a first page
 * between the podium and mListData and adds a later page to mListData. page,
 * pagejs, showIndex and mListData are shared by the load-more callback, the tab listener and the
 * return from the gift screen, and each of these triggers a new request.
 */
package com.valretro.app.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.valretro.app.R
import com.valretro.app.bean.Book
import com.valretro.app.bean.GiftBaseBean
import com.valretro.app.bean.RankingBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.GlideRoundedCornersTransform
import com.valretro.app.ui.activity.BookRankingActivity
import com.valretro.app.ui.activity.GiveGiftActivity
import com.valretro.app.ui.adapter.GiveBookRankingAdapter
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.ui.view.CircleImageView
import com.valretro.app.ui.view.ScrollLinearLayoutManager
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

/**
 * Fragment holding one book's leaderboard state. mBook is filled from the activity intent in
 * initView, before any request sends its id. mType has a default so that the fragment manager can
 * re-create the page.
 */
class FragmentGiftGive(val mType: Int = 2) : BaseFragment() {
    lateinit var mAdapter: GiveBookRankingAdapter
    var page: Int = 0  //页码
    var pagejs: Int = 0 //总页数
    private var req: Boolean = false
    var mListData: MutableList<RankingBean> = mutableListOf()
    private var TAG: String = "FragmentGiftMonth"
    private var mBook: Book = Book()
    /**
     * 1 selects the monthly board and 0 the all-time board. The value is sent as "type", and it
     * also decides whether the book's monthly figures are refreshed.
     */
    private var showIndex: Int = 1 //是否是本月


    override fun getLayout(): Int {
        return R.layout.give_ranking_layout
    }

    /**
     * Pull refresh is switched off in initView, and onRefresh does nothing, so this listener only
     * drives paging.
     */
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {

        }

        override fun onLoadMore() {
            // pagejs stays 0 until the first response arrives, so paging is never blocked before
            // then. For example, with pagejs 3 and page 3 the user sees a toast and load-more is
            // turned off. With page 2, page becomes 3 and the next page is fetched.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(
                    mActivity!!,
                    "没有更多内容了"
                )
                // loadMoreComplete ends the footer's loading state before load-more is disabled,
                // so the spinner is not left running.
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
            } else {
                page++
                initData()
            }
        }
    }

    /**
     * v is dereferenced with !!, so this expects a non-null view from the click listeners set in
     * initView.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.layout_ranking -> {
                startActivity(Intent(mActivity, BookRankingActivity::class.java).apply {
                    putExtra("showIndex", 3)
                })
            }
            R.id.tv_give_submit -> {
                // Request code 1001 is matched in onActivityResult, which reloads the board when
                // the gift screen returns.
                startActivityForResult(Intent(mActivity, GiveGiftActivity::class.java).apply {
                    putExtra("showIndex", 1)
                    putExtra("book", mBook)
                    putExtra("source", 1)
                }, 1001)

            }
        }

    }

    override fun initData() {

        // For a first page (start, tab switch, return from the gift screen) placeholders are
        // written first and paging starts afresh; a later page keeps the podium. If the response
        // has fewer than three entries, the podium slots it does not reach keep "虚位以待" and "0".
        // For example, two entries fill slots one and two, and slot three stays a placeholder.
        if (page <= 1) {
            showDefault()
            pagejs = 0
            rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
        }

        val params = mutableMapOf<String, Any?>()
        params["did"] = mBook.id
        params["type"] = showIndex  //是否是本月
        params["page"] = page

        RClient.getImpl(mActivity!!).getGiftRewardHot(
            params,
            object : ResponseCallBack<GiftBaseBean<RankingBean>>() {

                override fun success(resultBean: GiftBaseBean<RankingBean>?) {
                    // Both callbacks re-enable the two tab buttons. The tab listener disables the
                    // other tab until the request finishes, so switching stays locked while a
                    // request is pending.
                    req = true
                    rootView!!.findViewById<RadioButton>(R.id.rv_all_ranking).isEnabled = true
                    rootView!!.findViewById<RadioButton>(R.id.rb_month_ranking).isEnabled = true

                    rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.VISIBLE

                    // The body is not null-checked beyond !!, so a null result or null list throws
                    // here. An empty list skips setDataShow and leaves the placeholders in place.
                    if (resultBean!!.list!!.size > 0) {
                        setDataShow(resultBean.list!!)

                    }
                    // The book's coin total and rank are updated only on the monthly tab. On the
                    // all-time tab these views keep whatever the last monthly response wrote.
                    if (showIndex == 1) { //本月的状态调整
                        rootView!!.findViewById<TextView>(R.id.tv_money_num).text =
                            "本月书币数" + resultBean.gift_num.toString()
                        // A gift_rank above 0 means the book is ranked. That shows its position in
                        // the theme color. Otherwise my_gift_poor is shown as the coins still
                        // needed, in the grey and alternate colors.
                        if (resultBean.gift_rank > 0) {
                            rootView!!.findViewById<TextView>(R.id.tv_distance_num).text =
                                "本月排名第" + resultBean.gift_rank.toString() + "名"

                            rootView!!.findViewById<TextView>(R.id.tv_distance_num).setTextColor(
                                mActivity!!.getColor(
                                    R.color.theme_color
                                )
                            )
                            rootView!!.findViewById<TextView>(R.id.tv_book_ranking).text = "已上榜"
                            rootView!!.findViewById<TextView>(R.id.tv_book_ranking).setTextColor(
                                mActivity!!.getColor(
                                    R.color.theme_color
                                )
                            )
                        } else {
                            rootView!!.findViewById<TextView>(R.id.tv_distance_num).apply {
                                text = "还差" + resultBean.my_gift_poor.toString() + "书币上榜"
                                setTextColor(
                                    mActivity!!.getColor(
                                        R.color.color_99
                                    )
                                )
                            }
                            rootView!!.findViewById<TextView>(R.id.tv_book_ranking).apply {
                                text = "未上榜"
                                setTextColor(
                                    mActivity!!.getColor(
                                        R.color.color_2f8
                                    )
                                )
                            }

                        }
                    }

                    //----------------用户自己的数据--------------------------
                    if (QUtils.getUser().isLogin) {

                        // The user panel is filled only when QUtils reports a signed-in user.
                        // Otherwise the whole bottom_layout is hidden.
                        QUtils.loadImage(
                            rootView!!.findViewById<CircleImageView>(R.id.iv_user_head),
                            QUtils.getUser().pic
                        )
                        rootView!!.findViewById<TextView>(R.id.tv_user_give_num).text =
                            "本月打赏" + resultBean.my_gift_num.toString() + "书币"
                        // A my_rank of 0 or below is shown as "1000+" together with the coins
                        // still needed. When ranked, the distance line is hidden instead.
                        if (resultBean.my_rank > 0) {
                            rootView!!.findViewById<TextView>(R.id.tv_user_ranking).text =
                                resultBean.my_rank.toString()
                            rootView!!.findViewById<TextView>(R.id.tv_user_ranking_hint).text =
                                "已上榜"
                            rootView!!.findViewById<TextView>(R.id.tv_user_distance_num).visibility =
                                View.GONE
                        } else {
                            rootView!!.findViewById<TextView>(R.id.tv_user_ranking).text =
                                "1000+"
                            rootView!!.findViewById<TextView>(R.id.tv_user_ranking_hint).text =
                                "未上榜"
                            rootView!!.findViewById<TextView>(R.id.tv_user_distance_num).text =
                                "距离上榜还差" + resultBean.my_gift_poor.toString() + "书币"
                        }

                    } else {
                        rootView!!.findViewById<ConstraintLayout>(R.id.bottom_layout).visibility =
                            View.GONE
                    }


                    // page and pagejs come from the server rather than a local count. onLoadMore
                    // compares them to decide whether more pages exist.
                    page = resultBean.page
                    pagejs = resultBean.pageJs
                    rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                    rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
                }

                // On failure the tabs are unlocked, the load-more spinner stops and a failed
                // load-more gives its page back. The list stays hidden if a tab switch had hidden
                // it, and the podium keeps its placeholders.
                override fun fail(msg: String?) {
                    req = true
                    this@FragmentGiftGive.view!!.findViewById<RadioButton>(R.id.rv_all_ranking).isEnabled = true
                    this@FragmentGiftGive.view!!.findViewById<RadioButton>(R.id.rb_month_ranking).isEnabled = true
                    if (page > 0) page--
                    this@FragmentGiftGive.view!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()

                }
            })
    }


    /**
     * Loads the cover with 4-unit rounded corners on all sides and shows the book name. It must
     * run after mBook is filled from the intent.
     */
    fun initDetail() {
        QUtils.loadImage(
            rootView!!.findViewById<ImageView>(R.id.iv_book_pic),
            mBook.pic,
            GlideRoundedCornersTransform(
                mActivity,
                4f,
                GlideRoundedCornersTransform.CornerType.ALL
            )
        )
        rootView!!.findViewById<TextView>(R.id.tv_book_name).text = mBook.name
    }


    override fun initView(rootView: View) {
        super.initView(rootView)

        rootView.findViewById<LinearLayout>(R.id.layout_ranking).background =
            QUtils.getGradientDrawable(mActivity!!, 4, R.color.color_ecf)
        rootView.findViewById<TextView>(R.id.tv_give_submit).background =
            QUtils.getGradientDrawable(mActivity!!, 14, R.color.theme_color)
        rootView.findViewById<TextView>(R.id.tv_user_ranking_hint).background =
            QUtils.getGradientDrawable(mActivity!!, 2, R.color.white, 1, R.color.theme_color)

        // This text is a default that initDetail replaces with the book name at the end of
        // initView.
        rootView.findViewById<TextView>(R.id.tv_book_name).text = "打赏"

        rootView.findViewById<LinearLayout>(R.id.layout_ranking).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_give_submit).setOnClickListener(MyClick())

        // A missing bookId becomes 0. Because toString is called on a nullable result, a missing
        // pic or bookName becomes the text "null".
        mBook.id = activity!!.intent.getIntExtra("bookId", 0)
        mBook.pic = activity!!.intent.getStringExtra("pic").toString()
        mBook.name = activity!!.intent.getStringExtra("bookName").toString()


        val layoutManager = ScrollLinearLayoutManager(mActivity)
        layoutManager.setScrollEnable(false)
        layoutManager.orientation = LinearLayout.VERTICAL  //纵向排列
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview)
            .setLoadingListener(loadingListener)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(false) //不能下拉刷新
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        // mListData is the list passed to the adapter. setDataShow appends to it and calls
        // notifyDataSetChanged, and reloads clear it first so rows are not repeated.
        mAdapter = GiveBookRankingAdapter(mActivity!!, mListData, null, 2)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
        // Called after the adapter and layout manager are set, so the bottom margin applies to the
        // configured list.
        QUtils.setBottomMargin(rootView.findViewById<SCRecyclerView>(R.id.recyclerview))


        // Choosing a tab disables the other button until the callback re-enables both. The list is
        // then hidden and cleared and the board is refetched with the new showIndex. Success makes
        // the list visible again.
        rootView.findViewById<RadioGroup>(R.id.rg_day).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {

                R.id.rb_month_ranking -> {
                    showIndex = 1
                    rootView.findViewById<RadioButton>(R.id.rv_all_ranking).isEnabled = false
                }
                R.id.rv_all_ranking -> {
                    showIndex = 0
                    rootView.findViewById<RadioButton>(R.id.rb_month_ranking).isEnabled = false
                }

            }
            rootView.findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.GONE
            mListData.clear()
            page = 0
            initData()
        }


        initDetail()
    }


    /**
     * resultCode is not checked, so any return from request 1001, including a cancel, clears the
     * list and reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            mListData.clear()
            mAdapter.notifyDataSetChanged()
            page = 0
            initData()
        }
    }

    //设置三个的话需要取前三个值
    fun setDataShow(mList: MutableList<RankingBean>) {
        // A later page (page is still the one asked for) has no podium places: all of it is listed.
        if (page > 1) {
            mListData.addAll(mList)
            mAdapter.notifyDataSetChanged()
            return
        }

        // Indices 0 to 2 of a first page go into the podium views. For example, with 5 entries the
        // loop reaches i = 3, appends entries 3 and 4 to mListData in one addAll, and breaks. With
        // exactly three entries the loop ends at i = 2 and the adapter list is unchanged.
        for (i in 0..mList.size-1) {
            val rankingBean = mList[i]
            when (i) {
                0 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_one_name).text = rankingBean.name
                    QUtils.loadImage(
                        rootView!!.findViewById<CircleImageView>(R.id.iv_one_head),
                        rankingBean.pic
                    )
                    rootView!!.findViewById<TextView>(R.id.tv_one_num).text =
                        rankingBean.num.toString() + "书币"
                }
                1 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_two_name).text = rankingBean.name
                    QUtils.loadImage(
                        rootView!!.findViewById<CircleImageView>(R.id.iv_two_head),
                        rankingBean.pic
                    )

                    rootView!!.findViewById<TextView>(R.id.tv_two_num).text =
                        rankingBean.num.toString() + "书币"
                }
                2 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_three_name).text = rankingBean.name
                    QUtils.loadImage(
                        rootView!!.findViewById<CircleImageView>(R.id.iv_three_head),
                        rankingBean.pic
                    )

                    rootView!!.findViewById<TextView>(R.id.tv_three_num).text =
                        rankingBean.num.toString() + "书币"
                }
                else -> {
                    if(mList.size>=3){
                        mListData.addAll(mList.subList(3,mList.size))
                    }
                    break
                }
            }
        }
        // Runs even when nothing was appended, so the adapter is refreshed against the current
        // mListData every time.
        mAdapter.notifyDataSetChanged()
    }

    //虚位以待的状态占位
    fun showDefault() {
        // Resets all three podium slots to the placeholder name, the default avatar and a count of
        // "0". initData calls this before each first-page request.
        for (i in 0..2) {
            when (i) {
                0 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_one_name).text = "虚位以待"
                    rootView!!.findViewById<CircleImageView>(R.id.iv_one_head).setImageDrawable(mActivity!!.getDrawable(R.mipmap.icon_default_avatar))
                    rootView!!.findViewById<TextView>(R.id.tv_one_num).text = "0"
                }
                1 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_two_name).text = "虚位以待"
                    rootView!!.findViewById<CircleImageView>(R.id.iv_two_head).setImageDrawable(mActivity!!.getDrawable(R.mipmap.icon_default_avatar))
                    rootView!!.findViewById<TextView>(R.id.tv_two_num).text = "0"
                }
                2 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_three_name).text = "虚位以待"
                    rootView!!.findViewById<CircleImageView>(R.id.iv_three_head).setImageDrawable(mActivity!!.getDrawable(R.mipmap.icon_default_avatar))
                    rootView!!.findViewById<TextView>(R.id.tv_three_num).text = "0"
                }

            }
        }
    }

}
