/*
 * Shows a book's monthly-ticket gift ranking. The top three givers go into fixed header slots and
 * the rest into a list below, together with the book's own monthly count and rank and, for a
 * logged-in user, their own gift count and rank. initView reads the book id, cover and name from
 * the host activity's intent, wires the clicks, the list and the radio group, then fills in the
 * header. initData asks the server for one page of the ranking, using the book id, the selected
 * ranking type and the current page. On success it feeds setDataShow and stores the server's page
 * and page count. Load-more, a tab switch and a return from the gift screen all run initData
 * again.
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
import androidx.recyclerview.widget.LinearLayoutManager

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

import java.util.ArrayList
import java.util.LinkedHashMap

// mType has a default so that the fragment manager can re-create the page.
class FragmentGiftMonth(val mType: Int = 1) : BaseFragment() {
    /**
     * Page index sent as "page". onLoadMore increments it, then a successful response overwrites
     * it with the server's page value.
     */
    var page = 0;
    private var req: Boolean = false;
    /**
     * Page count reported by the server. It stays 0 until the first success, which keeps the
     * end-of-list check in onLoadMore from firing.
     */
    var pagejs = 0;
    lateinit var mAdapter: GiveBookRankingAdapter
    /**
     * Entries ranked fourth and below. The adapter is built on this same list, so
     * notifyDataSetChanged shows changes to it. A tab switch or a return from the gift screen clears it.
     */
    var mListData: MutableList<RankingBean> = ArrayList();
    private var TAG = "FragmentGiftMonth";
    private var mBook = Book();
    /**
     * Sent as "type". The value 1 is the monthly tab and also enables the book's monthly stats in
     * the success callback; 0 is the all-time tab.
     */
    private var showIndex = 1;


    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {

        }

        override fun onLoadMore() {

            // Example: with pagejs = 3 and page = 3, the user gets a "no more content" toast, the
            // spinner stops and load-more is switched off until a first page is asked for again
            // (tab switch, return from the gift screen). While pagejs is still 0, loading always
            // goes ahead.
            if(pagejs!=0&&page>=pagejs){
                ToastUtils.showMessage(mActivity!!,"没有更多内容了");
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete();
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false);
                return
            }
            // initData sends this incremented page, and the response's own page value then
            // replaces it.
            page++;
            initData();
        }

    }

    override fun getLayout(): Int {
        return R.layout.give_ranking_layout;
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        rootView.findViewById<LinearLayout>(R.id.layout_ranking).background = QUtils.getGradientDrawable(mActivity!!, 4, R.color.color_ecf)
        rootView.findViewById<TextView>(R.id.tv_give_submit).background = QUtils.getGradientDrawable(mActivity!!, 14, R.color.theme_color)
        rootView.findViewById<TextView>(R.id.tv_user_ranking_hint).background = QUtils.getGradientDrawable(mActivity!!, 2, R.color.white, 1, R.color.theme_color)
        rootView.findViewById<TextView>(R.id.tv_book_name).text = "月票";
        // A missing bookId becomes 0. A missing string extra becomes the text "null" through
        // toString() on null.
        mBook.id = activity!!.intent.getIntExtra("bookId", 0);
        mBook.pic = activity!!.intent.getStringExtra("pic").toString();
        mBook.name = activity!!.intent.getStringExtra("bookName").toString();
        rootView.findViewById<LinearLayout>(R.id.layout_ranking).setOnClickListener(MyClick());
        rootView.findViewById<TextView>(R.id.tv_give_submit).setOnClickListener(MyClick());

        // Scrolling is switched off on this layout manager, so the list itself never scrolls.
        // Extra rows arrive only through the load-more listener.
        val layoutManager: ScrollLinearLayoutManager = ScrollLinearLayoutManager(mActivity)
        layoutManager.setScrollEnable(false)//禁止滑动
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        rootView.findViewById<SCRecyclerView>(R.id.recyclerview)
            .setLoadingListener(loadingListener)


        // onRefresh is empty, and pull-to-refresh is turned off here, so load-more is the only
        // path that pages.
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview)
            .setPullRefreshEnabled(false)

        rootView.findViewById<SCRecyclerView>(R.id.recyclerview)
            .setLoadingMoreEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLayoutManager(layoutManager)
        mAdapter = GiveBookRankingAdapter(mActivity!!, mListData, null, 1)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter;
        QUtils.setBottomMargin(rootView.findViewById<SCRecyclerView>(R.id.recyclerview))
        // Picking a tab disables the other button until initData's success or fail callback
        // enables both again. The list is hidden and the old rows are dropped before the new
        // request, and success shows the list again.
        rootView.findViewById<RadioGroup>(R.id.rg_day).setOnCheckedChangeListener { group, checkedId ->

            when (checkedId) {
                com.valretro.app.R.id.rb_month_ranking -> {
                    showIndex = 1;
                    rootView.findViewById<RadioButton>(R.id.rv_all_ranking).isEnabled = false
                }
                com.valretro.app.R.id.rv_all_ranking -> {
                    showIndex = 0;
                    rootView.findViewById<RadioButton>(R.id.rb_month_ranking).isEnabled = false
                }
            }
            rootView.findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.GONE
            mListData.clear();
            page = 0;
            initData();
        }
        initDetail();


    }

    /**
     * Fills the header with the cover, using rounded corners of radius 4 through the Glide
     * transform, and the title taken from the intent extras.
     */
    fun initDetail() {
        QUtils.loadImage(
            rootView!!.findViewById<ImageView>(R.id.iv_book_pic),
            mBook.pic,
            GlideRoundedCornersTransform(mActivity, 4f, GlideRoundedCornersTransform.CornerType.ALL)
        )

        rootView!!.findViewById<TextView>(R.id.tv_book_name).text = mBook.name;


    }

    /**
     * The submit button opens the gift screen for this book with request code 1002, and
     * onActivityResult reloads when it returns. The ranking area opens the full ranking screen
     * with showIndex 2 and expects no result.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.tv_give_submit -> {
                var mIntent = Intent(mActivity, GiveGiftActivity::class.java)
                mIntent.putExtra("showIndex", 0);
                mIntent.putExtra("book", mBook);
                mIntent.putExtra("source",1);
                startActivityForResult(mIntent, 1002);

            }
            com.valretro.app.R.id.layout_ranking -> {
                var intent = Intent(mActivity, BookRankingActivity::class.java)
                intent.putExtra("showIndex", 2);
                startActivity(intent);
            }
        }
    }

    /**
     * Any result for request 1002 reloads the data, including a cancel, since resultCode is not
     * checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1002) {
            mListData.clear();
            mAdapter.notifyDataSetChanged();
            page = 0;
            initData();
        }
    }


    /**
     * For a first page, resets the three header slots first, so if fewer than three entries come
     * back, the leftover slots show placeholders instead of earlier data, and starts paging afresh.
     * A later page keeps the header. A LinkedHashMap keeps the parameters in the order did, type,
     * page.
     */
    override fun initData() {
        if (page <= 1) {
            showDefault();
            pagejs = 0;
            rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true);
        }
        val map = LinkedHashMap<String, Any>()
        map["did"] = mBook.id;
        map["type"] = showIndex;
        map["page"] = page;
        RClient.getImpl(mActivity!!).getGiftTicketHot(map,object : ResponseCallBack<GiftBaseBean<RankingBean>>() {
            override fun success(resultBean: GiftBaseBean<RankingBean>?) {
                req = false;
                rootView!!.findViewById<RadioButton>(R.id.rv_all_ranking).isEnabled=true;
                rootView!!.findViewById<RadioButton>(R.id.rb_month_ranking).isEnabled = true
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                // With an empty list the header keeps the showDefault placeholders and nothing is
                // added to the list.
                if (resultBean!!.list!!.size > 0) {
                    rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                    setDataShow(resultBean!!.list!!);

                }
                // The book's count and rank are updated only on the monthly tab. On the all-time
                // tab these views keep whatever they showed before.
                if (showIndex == 1) {
                    rootView!!.findViewById<TextView>(R.id.tv_money_num).text = "本月月票数${resultBean!!.gift_num}";
                    // A gift_rank above 0 means the book is on the list. Otherwise it shows how
                    // many tickets (my_gift_poor) the book still needs, in a muted color.
                    if (resultBean!!.gift_rank > 0) {
                        rootView!!.findViewById<TextView>(R.id.tv_distance_num).text = "本月排名第${resultBean!!.gift_rank}名";
                        rootView!!.findViewById<TextView>(R.id.tv_distance_num).setTextColor(mActivity!!.getColor(R.color.theme_color));
                        rootView!!.findViewById<TextView>(R.id.tv_book_ranking).text = "已上榜"
                        rootView!!.findViewById<TextView>(R.id.tv_book_ranking).setTextColor(mActivity!!.getColor(R.color.theme_color));
                    } else {
                        rootView!!.findViewById<TextView>(R.id.tv_distance_num).text = "还差${resultBean!!.my_gift_poor}票上榜";
                        rootView!!.findViewById<TextView>(R.id.tv_distance_num).setTextColor(mActivity!!.getColor(R.color.color_99));
                        rootView!!.findViewById<TextView>(R.id.tv_book_ranking).text = "未上榜"
                        rootView!!.findViewById<TextView>(R.id.tv_book_ranking).setTextColor(mActivity!!.getColor(R.color.color_2f8));
                    }
                }
                // A user who is not logged in has the whole personal section at the bottom hidden.
                if (QUtils.user.isLogin) {
                    QUtils.loadImage(rootView!!.findViewById<CircleImageView>(R.id.iv_user_head), QUtils.user.pic)
                    rootView!!.findViewById<TextView>(R.id.tv_user_give_num).text = "本月赠送${resultBean!!.my_gift_num}票";
                    if (resultBean!!.my_rank > 0) {
                        rootView!!.findViewById<TextView>(R.id.tv_user_ranking).text = "${resultBean!!.my_rank}"
                        rootView!!.findViewById<TextView>(R.id.tv_user_ranking_hint).text = "已上榜"
                        rootView!!.findViewById<TextView>(R.id.tv_user_distance_num).visibility = View.GONE
                    } else {
                        // A user with my_rank of 0 or less is shown as "1000+" and not ranked,
                        // along with the tickets still needed to get on the list.
                        rootView!!.findViewById<TextView>(R.id.tv_user_ranking).text = "1000+"
                        rootView!!.findViewById<TextView>(R.id.tv_user_ranking_hint).text = "未上榜"
                        rootView!!.findViewById<TextView>(R.id.tv_user_distance_num).text = "距离上榜还差${resultBean!!.my_gift_poor}票";
                    }
                } else {
                    rootView!!.findViewById<ConstraintLayout>(R.id.bottom_layout).visibility = View.GONE
                }
                // These two values are what onLoadMore compares to decide whether another page
                // exists.
                page = resultBean!!.page;
                pagejs = resultBean!!.pageJs;
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete();
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete();

            }
            // On failure both tab buttons are enabled again, the load-more spinner stops and a
            // failed load-more gives its page back. The list stays hidden if a tab switch hid it,
            // and stays so until a later success.
            override fun fail(msg: String?) {
                req = true;
                view!!.findViewById<RadioButton>(R.id.rv_all_ranking).isEnabled=true;
                view!!.findViewById<RadioButton>(R.id.rb_month_ranking).isEnabled = true
                if (page > 0) page--;
                view!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete();
            }
        })

    }


    /**
     * Items 0–2 of a first page fill the three header slots. On reaching index 3, every remaining
     * item is added to mListData at once and the loop stops. Example: with 5 items, slots one to
     * three get items 0–2 and subList(3, 5) adds two rows. With 3 or fewer items nothing is added.
     * A later page (page is still the one asked for) leaves the header alone and is added whole.
     */
    fun setDataShow(list: List<RankingBean>) {
        if (page > 1) {
            mListData.addAll(list);
            mAdapter.notifyDataSetChanged();
            return
        }
        for ((i, item) in list.withIndex()) {
            when (i) {
                0 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_one_name).text = item.name;
                    QUtils.loadImage(rootView!!.findViewById<CircleImageView>(R.id.iv_one_head), item.pic)
                    rootView!!.findViewById<TextView>(R.id.tv_one_num).text = "${item.num}" + "月票";
                }
                1 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_two_name).text = item.name;
                    QUtils.loadImage(rootView!!.findViewById<CircleImageView>(R.id.iv_two_head), item.pic)

                    rootView!!.findViewById<TextView>(R.id.tv_two_num).text = "${item.num}" + "月票";
                }
                2 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_three_name).text = item.name;
                    QUtils.loadImage(rootView!!.findViewById<CircleImageView>(R.id.iv_three_head), item.pic)

                    rootView!!.findViewById<TextView>(R.id.tv_three_num).text = "${item.num}" + "月票";
                }
                else -> {
                    if (list.size >= 3) {
                        mListData.addAll(list.subList(3, list.size))
                    }
                    break

                }
            }

        }
        // This runs even when nothing was added, so the adapter always redraws from mListData.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Puts every header slot back to the placeholder name, the default avatar and a count of "0".
     * initData calls it before each first-page request.
     */
    fun showDefault() {
        for (i in 0..2) {
            when (i) {
                0 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_one_name).text = "虚位以待";
                    rootView!!.findViewById<CircleImageView>(R.id.iv_one_head).setImageDrawable(mActivity!!.getDrawable(R.mipmap.icon_default_avatar))
                    rootView!!.findViewById<TextView>(R.id.tv_one_num).text = "0"

                }
                1 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_two_name).text = "虚位以待";
                    rootView!!.findViewById<CircleImageView>(R.id.iv_two_head).setImageDrawable(mActivity!!.getDrawable(R.mipmap.icon_default_avatar))
                    rootView!!.findViewById<TextView>(R.id.tv_two_num).text = "0"

                }
                2 -> {
                    rootView!!.findViewById<TextView>(R.id.tv_three_name).text = "虚位以待";
                    rootView!!.findViewById<CircleImageView>(R.id.iv_three_head).setImageDrawable(mActivity!!.getDrawable(R.mipmap.icon_default_avatar))
                    rootView!!.findViewById<TextView>(R.id.tv_three_num).text = "0"

                }
            }

        }

    }
}
