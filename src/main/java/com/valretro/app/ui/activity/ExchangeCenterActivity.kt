/*
 * Shows the user's coin balance and a paged list of exchange offers, and redeems an offer when its
 * row is tapped. initData requests 15 rows for the current page and appends them to mDataList,
 * which the adapter reads directly. page and pagejs are then overwritten from the response and
 * decide whether load-more stays on. Refresh and a successful redemption both clear the list,
 * reset page to 1 and pagejs to 0, and call initData again, so the balance and rows reload
 * together. The first load, from onCreate, asks for page 0.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.ExchangeBean
import com.valretro.app.bean.VipBaseBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.ExchangeAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.exchange_center_layout.*

class ExchangeCenterActivity :BaseActivity() {
    var mAdapter: ExchangeAdapter? = null
    var mDataList: MutableList<ExchangeBean> = ArrayList()
    var page: Int = 0
    // Page count from the last response; 0 means none is known yet, and the load-more checks then
    // never treat the list as finished.
    var pagejs: Int = 0
    private var pullState: Boolean = false
    var onItemClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // The tapped position is used as an index into mDataList, the same list handed to the
            // adapter, and only the offer's day value is sent on.
            var bean = mDataList[position]
            subExchangeVip(bean.day)
        }
    }
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Rows are cleared and the adapter told before reloading, since initData only appends;
            // without this the refreshed page would land after the old rows.
            page = 1
            pagejs = 0
            pullState = true
            mDataList.clear()
            mAdapter!!.notifyDataSetChanged()
            initData()
        }

        override fun onLoadMore() {
            // With pagejs 4 and page 4 the user gets the no-more toast and load-more is switched
            // off; with pagejs 0 the page always advances.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(
                    mActivity, "没有更多内容了"
                )
                recyclerview.loadMoreComplete()
                recyclerview.setLoadingMoreEnabled(false)
            } else {
                page++
                initData()
            }
        }
    }

    private fun initView() {
        iv_back.setOnClickListener(MyClick())
        tv_exchange_record.setOnClickListener(MyClick())


        val manager = LinearLayoutManager(mActivity)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.setLoadingListener(loadingListener)
        recyclerview.setPullRefreshEnabled(true)
        recyclerview.setLoadingMoreEnabled(true)
        // Keeps up to 200 off-screen rows before they are recycled.
        recyclerview.itemViewCacheSize = 200
        recyclerview.setHasFixedSize(true)
        recyclerview.isNestedScrollingEnabled = false
        recyclerview.layoutManager = manager
        mAdapter = ExchangeAdapter(mActivity, mDataList, onItemClick)
        recyclerview.adapter = mAdapter
    }

    @SuppressLint("MissingSuperCall")
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.iv_back -> {
                finish()
            }
            com.valretro.app.R.id.tv_exchange_record -> {
                startActivity(Intent(mActivity, ExchangeRecodeActivity::class.java))
            }
        }
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    // Appends rather than replaces, so a caller wanting a fresh list must clear mDataList first,
    // as onRefresh and subExchangeVip do.
    fun initData() {
        var map = LinkedHashMap<String, Any>()
        map["page"] = page
        map["size"] = 15
        RClient.getImpl(mActivity).getExchangeIndex(map, object : ResponseCallBack<VipBaseBean<ExchangeBean>>() {
            override fun success(resultBean: VipBaseBean<ExchangeBean>?) {
                if (resultBean != null) {
                    // The balance is updated on every successful response, even when the page
                    // comes back empty.
                    tv_my_money.text = resultBean.cion.toString()
                    if (resultBean.list!!.size > 0) {
                        if (pullState) {
                            pullState = false
                        }
                        no_message.visibility = View.GONE
                        recyclerview.visibility = View.VISIBLE
                        mDataList.addAll(resultBean.list!!)
                        mAdapter!!.notifyDataSetChanged()
                    } else {
                        // An empty page turns off load-more; the empty view takes the list's place
                        // only when no rows are held.
                        recyclerview.setLoadingMoreEnabled(false)
                        if (mDataList.isEmpty()) {
                            no_message.visibility = View.VISIBLE
                            recyclerview.visibility = View.GONE
                        }
                    }

                    // The response's page and page count replace the local ones. Example: page 3
                    // with pageJs 3 turns load-more off; pageJs 0 leaves it on.
                    page = resultBean.page
                    pagejs = resultBean.pageJs
                    recyclerview.loadMoreComplete()
                    recyclerview.refreshComplete()
                    if (resultBean.pageJs != 0 && page >= resultBean.pageJs) {
                        recyclerview.setLoadingMoreEnabled(false)
                    } else {
                        recyclerview.setLoadingMoreEnabled(true)
                    }
                }
            }

            override fun fail(msg: String?) {
                // A failed load shows the empty view and ends both spinners; the existing rows stay
                // as they were. A failed load-more (page 2 on) gives back the page onLoadMore
                // advanced, so the next one asks for it again.
                Logger.i("*****", msg)
                no_message.visibility = View.VISIBLE
                if (page > 1) page--
                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exchange_center_layout)
        initView()
        initData()
    }

    // Sends the redemption for the given day value. Only on success does it reset paging and
    // reload, so the balance shown reflects the exchange; a failure shows the server's message and
    // leaves the list as it is.
    fun subExchangeVip(day: Int) {
        var map = LinkedHashMap<String, Any>()
        map["day"] = day
        RClient.getImpl(mActivity, true).getExchangeSend(map, object : ResponseCallBack<ExchangeBean>() {
            override fun success(resultBean: ExchangeBean?) {
                ToastUtils.showMessage(mActivity, "兑换成功")
                page = 1
                pagejs = 0
                pullState = true
                mDataList.clear()
                mAdapter!!.notifyDataSetChanged()
                initData()
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }
}
