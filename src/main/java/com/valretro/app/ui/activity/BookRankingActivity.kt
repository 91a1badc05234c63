/*
 * Shows a paged, pull-to-refresh list of ranked books, where the left radio group picks the
 * ranking kind and the top radio group picks the period. A change in the left group resets the
 * parameters and re-checks the top group. The top group's listener turns the kind and period into
 * a "sort" value, clears the list and loads page 1. initData sends page, optional fid and the
 * sort, and its callback fills the shared mListData, updates the paging fields and switches
 * between the list and the empty image. Refresh and load-more reuse the same fields, so page,
 * pagejs and pull_state must be set before each initData call.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Book
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.BookRankingAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

//排行榜列表
class BookRankingActivity : BaseActivity() {
    /**
     * The page to ask for before initData runs, replaced by the page the server reports when a
     * reply succeeds.
     */
    var page = 0 //页数
    var total = 0 //总数
    /**
     * Zero means the page count is not known yet, and every end-of-list test treats that as more
     * pages may exist.
     */
    var pagejs = 0//总页数
    /**
     * Read from the "type" extra; 0 means no "fid" is sent with the request.
     */
    var type = 0 //父级分类
    /**
     * Set to 0 to 4 by the left group's listener and used to pick the sort string; 2 and 3 have no
     * weekly sort, so they map to an empty string for the week.
     */
    var leftIndex = 0 //子分类分类
    /**
     * True from onRefresh until a non-empty reply arrives, which then clears the old rows before
     * adding the new ones.
     */
    private var pull_state = false //下啦刷新判断
    lateinit var mAdapter: BookRankingAdapter
    /**
     * Replaced with a new map on each left-group change; only "sort" is put into it.
     */
    var leftParameter = HashMap<String, String>()//数据请求参数
    var mListData: MutableList<Book> = ArrayList() //书籍列表
    /**
     * Raised by each initData call so that its callback can tell whether a newer request has been
     * sent since.
     */
    private var requestNo = 0 //最新请求

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    //页面各个控件初始化
    private fun initView() {
        val mLinearLayoutManager = LinearLayoutManager(getMActivity())
        mLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = mLinearLayoutManager
        findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
        findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        // The adapter holds the same mListData instance, so clearing or adding to it followed by
        // notifyDataSetChanged is enough to update the rows.
        mAdapter = BookRankingAdapter(getMActivity()!!, mListData, onBookClick())
        findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
        QUtils.setBottomMargin(findViewById<SCRecyclerView>(R.id.recyclerview), 15f)

        // Posting delays this until after initView returns, when both listeners below are in
        // place, so this check starts the first load.
        findViewById<RadioGroup>(R.id.gr_left_view).post(object : Runnable {
            override fun run() {
                var showIndex = intent.getIntExtra("showIndex", 0) //子分类
                findViewById<RadioGroup>(R.id.gr_left_view).check(findViewById<RadioGroup>(R.id.gr_left_view).getChildAt(showIndex).id)
                // This runs after the left listener has already checked the top group's third
                // child. For showIndex 2, page 1 of the total ranking is requested first, then the
                // month ranking; requestNo then drops the first reply.
                if (showIndex == 2 || showIndex == 3) {
                    //显示月排行榜
                    findViewById<RadioGroup>(R.id.gr_top_view).check(findViewById<RadioGroup>(R.id.gr_top_view).getChildAt(1).id)
                } else {
                    findViewById<RadioGroup>(R.id.gr_top_view).check(findViewById<RadioGroup>(R.id.gr_top_view).getChildAt(2).id)
                }
            }
        })
        findViewById<RadioGroup>(R.id.gr_left_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // A fresh map drops the sort from the previous kind.
                leftParameter = HashMap()
                // The week button is shown by default; the month-ticket and give branches hide it
                // again.
                findViewById<RadioButton>(R.id.rb_week).visibility = View.VISIBLE
                when (checkedId) {
                    R.id.rb_like -> {
                        leftIndex = 1
                    }
                    R.id.rv_collect -> {
                        leftIndex = 0
                    }
                    R.id.rb_popularity -> {
                        findViewById<RadioButton>(R.id.rb_ranking_month).visibility = View.VISIBLE
                        findViewById<RadioButton>(R.id.rb_week).visibility = View.VISIBLE
                        leftIndex = 4
                    }
                    R.id.rb_month_ticket -> {
                        findViewById<RadioButton>(R.id.rb_week).visibility = View.GONE
                        findViewById<RadioButton>(R.id.rb_ranking_month).visibility = View.VISIBLE
                        leftIndex = 2
                    }
                    R.id.rv_give -> {
                        findViewById<RadioButton>(R.id.rb_ranking_month).visibility = View.VISIBLE
                        findViewById<RadioButton>(R.id.rb_week).visibility = View.GONE
                        leftIndex = 3
                    }
                }
                // clearCheck sends -1, which the top listener ignores. Without it, checking a
                // child that is already checked would not call the listener, and the new kind
                // would never load.
                findViewById<RadioGroup>(R.id.gr_top_view).clearCheck() //清除选中项
                //默认选择第三个---总排行榜
                findViewById<RadioGroup>(R.id.gr_top_view).check(findViewById<RadioGroup>(R.id.gr_top_view).getChildAt(2).id)
                // The list stays hidden until a reply with at least one book makes it visible
                // again.
                findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.GONE
            }
        })
        findViewById<RadioGroup>(R.id.gr_top_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Maps the top period and leftIndex to the "sort" value. Any pair not listed sends
                // an empty string; the -1 reported by clearCheck sends nothing.
                if (checkedId == -1) return
                var s = ""//请求参数
                // No branch matches an unknown id, so s stays empty in that case.
                when (checkedId) {
                    R.id.rb_week -> { //本周
                        s = when (leftIndex) {
                            0 -> { //收藏排行榜
                                "zshits"
                            }
                            1 -> { //点赞排行榜
                                "zdhits"
                            }
                            4 -> { //人气排行榜
                                "zhits"
                            }
                            else -> {
                                ""
                            }
                        }
                    }
                    R.id.rb_ranking_month -> { //当月
                        s = when (leftIndex) {
                            0 -> { //收藏排行榜
                                "yshits"
                            }
                            1 -> { //点赞排行榜
                                "ydhits"
                            }
                            2 -> { //月票排行榜
                                "yticket"
                            }
                            3 -> { //打赏排行榜
                                "ycion"
                            }
                            4 -> { //人气排行榜
                                "yhits"
                            }
                            else -> {
                                ""
                            }
                        }
                    }
                    R.id.rb_sum -> { //总榜
                        s = when (leftIndex) {
                            0 -> { //收藏排行榜
                                "shits"
                            }
                            1 -> { //点赞排行榜
                                "dhits"
                            }
                            2 -> { //月票排行榜
                                "ticket"
                            }
                            3 -> { //打赏排行榜
                                "cion"
                            }
                            4 -> { //人气排行榜
                                "hits"
                            }
                            else -> {
                                ""
                            }
                        }
                    }
                }
                // Every period change clears the list and requests its first page.
                leftParameter.put("sort", s)
                mListData.clear()
                mAdapter.notifyDataSetChanged()
                page = 1
                // Resetting the page count stops an old last-page value from ending paging for the
                // new ranking.
                pagejs = 0
                initData()
            }
        })
    }

    //获取书籍列表
    private fun initData() {
        // Values are typed Any because page and fid are Ints while the sort is a String.
        val map = HashMap<String, Any>()
        map.put("page", page)
        if (type != 0) {
            map.put("fid", type)
        }
        map.putAll(leftParameter)
        // Each call captures its own number, which is compared with the latest one when the reply
        // arrives.
        val req = ++requestNo
        RClient.getImpl(getMActivity(), false).bookData(map, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                // Only the newest request's reply is shown: RadioGroup.check fires its listener
                // twice, so one category change sends the same request more than once.
                if (req != requestNo) return
                if (resultBean!!.list!!.size > 0) {
                    findViewById<ImageView>(R.id.no_message).visibility = View.GONE
                    findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                    // On refresh the old rows stay on screen until the reply comes, and are
                    // swapped here instead of being cleared up front.
                    if (pull_state) {
                        mListData.clear() //清除所有数据，刷新数据源
                        pull_state = false
                    }
                    mListData.addAll(resultBean.list!!)
                    mAdapter.notifyDataSetChanged()
                } else {
                    findViewById<ImageView>(R.id.no_message).visibility = View.VISIBLE
                    findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.GONE
                }
                // The server's values overwrite the local counters, so the next load-more
                // continues from the page the server reports.
                page = resultBean.page
                total = resultBean.total
                pagejs = resultBean.pageJs
                // Both spinners are stopped because the reply may answer either a refresh or a
                // load-more.
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
                // For example, pagejs 5 and page 5 turns load-more off, while pagejs 0 leaves it
                // on.
                if (pagejs != 0 && page >= pagejs) {
                    //去掉加载更多
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
                } else {
                    findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
                }
            }

            override fun fail(msg: String?) {
                findViewById<ImageView>(R.id.no_message).visibility = View.VISIBLE
                // A failed load-more gives its page back; a failed refresh keeps the rows shown.
                // Either way the spinner stops and the refresh flag is dropped.
                if (!pull_state && page > 1) page--
                pull_state = false
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }
        })
    }

    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Page 1 is requested, but the rows stay visible because pull_state defers clearing to
            // the success callback.
            page = 1
            pagejs = 0
            pull_state = true
            initData()
        }

        override fun onLoadMore() {
            // Uses the same end test as the success callback, so a last page is never requested
            // twice.
            if (pagejs != 0 && page >= pagejs) {
                //没有更多内容了
                ToastUtils.showMessage(getMActivity(), "没有更多内容了")
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
            } else {
                // The page is raised before the request, and the fail callback lowers it again.
                page++
                initData()
            }
        }
    }
//点击事件
    override fun click(v: View?, arg: Int) {
        // Only the back button is handled; any other id does nothing.
        when(v!!.id){
            R.id.top_back ->finish()
        }
    }
    //书籍列表点击事件
    fun onBookClick(): OnRecyclerViewClickListener {
        return object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                val i = Intent(getMActivity(), BookContentActivity::class.java)
                // A position at or past the current list size opens nothing.
                if (mListData.size > position) {
                    i.putExtra("id", mListData.get(position).id)
                    // The whole Book is passed as an extra next to its id, which the putExtra
                    // overloads allow only for Parcelable or Serializable values.
                    i.putExtra("book", mListData.get(position))
                    startActivity(i)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.book_classify_module)
        // Read before initView, which schedules the first request, so that request already carries
        // fid.
        type = intent.getIntExtra("type", 0) //主分类
        findViewById<TextView>(R.id.top_title).text = "排行榜"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        initView()
    }
}
