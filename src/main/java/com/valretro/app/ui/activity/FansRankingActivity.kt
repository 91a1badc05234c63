/*
 * Shows a paged fans ranking for one book, or an overall ranking, using the book id passed in the
 * intent. The loading listener, the tab listener and onCreate all funnel into initData, which
 * posts the current mode, page and size. Its callback updates the paging state, re-enables the
 * tabs and fills the list. mListData is the same list the adapter draws from, so every reset
 * clears it in place and notifies the adapter.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.GiftBaseBean
import com.valretro.app.bean.RankingBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.GiveBookRankingAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.fans_ranking_activity.*

import java.util.LinkedHashMap

class FansRankingActivity : BaseActivity() {

    /**
     * Built in initView over mListData itself, so adding to or clearing that list changes what the
     * adapter shows once notified.
     */
    lateinit var mAdapter: GiveBookRankingAdapter
    private var mBookId = 0
    private var mType: Int = 0
    /**
     * Page number sent with the next request; success() overwrites it with the page the server
     * reports.
     */
    var page: Int = 0
    /**
     * Page count reported by the server; 0 means no response has arrived since the last reset,
     * which lets load-more go ahead.
     */
    var pagejs: Int = 0
    var total: Int = 0
    var mListData: MutableList<RankingBean> = ArrayList<RankingBean>()

    // 1: ranking of this book, 0: overall ranking
    private var showModule = 1

    /**
     * Refresh restarts from page 1 with an empty list. Load-more goes one page further while pages
     * remain.
     */
    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            page = 1
            pagejs = 0
            mListData.clear()
            mAdapter.notifyDataSetChanged()
            initData()
        }

        override fun onLoadMore() {
            // With page 2 and pagejs 3, page becomes 3 and is loaded; with page 3 and pagejs 3,
            // only the toast is shown.
            if (pagejs == 0 || page < pagejs) {
                page++
                initData()
            } else {
                ToastUtils.showMessage(applicationContext, "没有更多内容了")
            }
        }

    }

    override fun getStateView(): View? {

        // Hands the base activity the view it uses as the status-bar area for this layout.
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fans_ranking_activity)
        initView()
        // initView has closed the screen when no book id came: nothing is asked for then.
        if (mBookId == 0) return
        initData()
    }

    private fun initRecycleView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        recyclerview.setLoadingListener(loadingListener)
        recyclerview.setItemViewCacheSize(200)
        recyclerview.setHasFixedSize(true)
        recyclerview.setNestedScrollingEnabled(false)
        recyclerview.setLayoutManager(layoutManager)
        // Separates rows by 15dp, converted to pixels for this screen.
        recyclerview.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 15f), false))
    }

    private fun initView() {
        top_title.setText("粉丝排行榜")

        tv_ranking_text.setBackground(QUtils.getGradientDrawable(mActivity, 2, R.color.white, 1, R.color.theme_color))
        mBookId = intent.getIntExtra("bookId", 0)

        if (mBookId == 0) {
            finish()
            return
        }


        top_back.setOnClickListener(MyClick())
        initRecycleView()

        // A null third argument means the adapter gets no extra callback or header object here.
        mAdapter = GiveBookRankingAdapter(mActivity, mListData, null)
        recyclerview.setAdapter(mAdapter)

        rg_ranking.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.rv_all_ranking -> {
                        showModule = 0
                        // The other tab stays disabled until success() or fail() re-enables both,
                        // so the mode cannot be switched while a request is pending.
                        rv_book_ranking.isEnabled = false
                    }
                    R.id.rv_book_ranking -> {
                        showModule = 1
                        rv_all_ranking.isEnabled = false
                    }
                }

                // Switching tabs starts the new mode from page 1 with an empty list, just as a
                // pull-to-refresh does.
                page = 1
                pagejs = 0
                mListData.clear()
                mAdapter.notifyDataSetChanged()
                initData()
            }

        })

        // The header avatar is only loaded for a logged-in user; otherwise the layout's default
        // image stays.
        if (QUtils.getUser().isLogin())
            QUtils.loadImage(iv_user_head, QUtils.getUser().pic)

    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
        }
    }


    fun initData() {

        // Request parameters keep insertion order: did (book mode only), type, page, size.
        val maps: MutableMap<String, Any> = LinkedHashMap()

        // Leaving out did is what makes the request an overall ranking when showModule is 0.
        if (showModule == 1)
            maps["did"] = mBookId
        maps["type"] = mType
        maps["page"] = page
        // Up to 99 rows are asked for per page.
        maps["size"] = 99

        RClient.getImpl(mActivity, false).getGiftFansHot(maps, object : ResponseCallBack<GiftBaseBean<RankingBean>>() {

            override fun success(resultBean: GiftBaseBean<RankingBean>?) {
                // A null result throws here, before the tabs are re-enabled or the spinners
                // stopped.
                resultBean!!

                rv_all_ranking.isEnabled = true
                rv_book_ranking.isEnabled = true
                // Taking the server's page and pageJs keeps onLoadMore's comparison in step with
                // what was actually returned.
                page = resultBean.page
                pagejs = resultBean.pageJs
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()

                // Rows are appended, so a load-more extends the list; resets rely on callers
                // having cleared it first.
                if (resultBean.list != null && resultBean.list!!.size > 0) {
                    mListData.addAll(resultBean.list!!)
                    mAdapter.notifyDataSetChanged()

                    no_message.visibility = View.GONE
                    recyclerview.visibility = View.VISIBLE

                    tv_fans_num.setText(resultBean.gift_num.toString())
                    // A my_rank of 0 is shown as 1000+ with the label visible; a rank of 42 shows
                    // 42 and hides the label.
                    if (resultBean.my_rank == 0) {
                        tv_ranking_text.visibility = View.VISIBLE
                        tv_ranking_num.setText("1000+")
                    } else {
                        tv_ranking_text.visibility = View.INVISIBLE
                        tv_ranking_num.setText(resultBean.my_rank.toString())
                    }

                } else {
                    recyclerview.visibility = View.GONE
                    no_message.visibility = View.VISIBLE
                }


            }

            override fun fail(msg: String?) {
                // As on success, both tabs are free again and the spinners stop. A failed
                // load-more gives its page back; a list emptied for the reload shows as empty.
                rv_all_ranking.isEnabled = true
                rv_book_ranking.isEnabled = true
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
                if (mListData.isEmpty()) {
                    recyclerview.visibility = View.GONE
                    no_message.visibility = View.VISIBLE
                } else {
                    // A load-more that moved page from 2 to 3 and failed sets it back to 2, so the
                    // next attempt asks for page 3 again.
                    page--
                }
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }
}
