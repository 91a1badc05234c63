/*
 * Redeems a card code and lists the account's exchange records page by page. onCreate runs
 * initView, which sets up the header, the click handlers and the recycler, binds the adapter to
 * mListData, shows the user's profile from QUtils.user and loads the first page. A successful
 * redemption clears the records and reloads from page 1. loadingListener and initData share page,
 * pagejs and mListData: the listener asks for the next page, and each response appends its records
 * and sets page and pagejs from the server, which decides whether load-more stays on.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.ExchangeBean
import com.valretro.app.bean.VipBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.ExchangeRecordAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.activity_camilo_exchange.*

/**
 * 卡密兑换页
 */
class CamiloExchangeActivity : BaseActivity() {

    // Created in initView over mListData, so every change to that list needs a notify call on this
    // adapter.
    var mAdapter: ExchangeRecordAdapter? = null
    // Starts at 0, so the first request sends page 0. After each successful response it holds the
    // page number the server returned.
    var page = 0
    // Page count from the last response. A value of 0 means no count is known yet, so load-more is
    // never blocked.
    var pagejs = 0
    private var pull_state = false  // 下拉状态
    var total = 0
    // The same list instance the adapter shows. It is cleared before a reload so that records are
    // not added twice.
    var mListData: MutableList<ExchangeBean> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camilo_exchange)

        initView()
    }

    private fun initRecycleView() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // Pull-refresh is switched off just below, so the loading listener is driven by load-more
        // only.
        recyclerview!!.setLoadingListener(loadingListener)
        recyclerview!!.setPullRefreshEnabled(false)
        recyclerview!!.setLoadingMoreEnabled(true)
        recyclerview!!.itemViewCacheSize = 200
        recyclerview!!.setHasFixedSize(true)

        recyclerview!!.isNestedScrollingEnabled = false //禁止嵌套滑动
        recyclerview!!.layoutManager = linearLayoutManager
    }

    private fun initView() {
        top_back.setOnClickListener(MyClick())
        top_title.text = "卡密兑换"
        top_menu_view.visibility = View.VISIBLE

        tv_sub_change.setOnClickListener(MyClick())

        initRecycleView()
        mAdapter = ExchangeRecordAdapter(mActivity, mListData, 2, itemClick)
        recyclerview.adapter = mAdapter

        setUserData()
        initData()
    }

    // A member with vip 0 gets the not-open badge and keeps the layout's hint text. Any other
    // value shows the open badge and the expiry time.
    private fun setUserData() {
        QUtils.loadImage(iv_user_pic, QUtils.user.pic)
        tv_user_name.text = QUtils.user.nickname
        tv_gold_num.text = "金币：" + QUtils.user.cion + "个"
        if (QUtils.user.vip == 0) {
            vip_state.setImageDrawable(getDrawable(R.mipmap.icon_vip_no_open))
        } else {
            vip_state.setImageDrawable(getDrawable(R.mipmap.icon_vip_open))
            tv_vip_hint.text = "到期时间：" + QUtils.user.viptime
        }
    }

    private fun subChange() {
        val card = et_pwd.text.toString()
        // A blank code is stopped here, before any request is sent.
        if (card == "") {
            ToastUtils.showMessage(mActivity, "请输入卡密内容")
            return
        }
        val map: MutableMap<String, Any> = mutableMapOf()
        map["type"] = "card"
        map["card"] = card

        RClient.getImpl(mActivity).getPaySend(map, object : ResponseCallBack<VipBean?>() {
            override fun fail(msg: String?) {
                // With a null message, toString shows the text "null".
                ToastUtils.showMessage(mActivity, msg.toString())
            }

            override fun success(resultBean: VipBean?) {
                ToastUtils.showMessage(mActivity, "兑换成功")
                // The records are cleared and the adapter is notified before the reload, so page 1
                // replaces the list rather than being added after the old rows.
                mListData.clear()
                mAdapter!!.notifyDataSetChanged()
                page = 1
                initData()
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        // A null view throws here. Only the back button and the submit button are handled.
        when (v!!.id) {
            com.valretro.app.R.id.top_back ->
                finish()
            com.valretro.app.R.id.tv_sub_change ->
                subChange()
        }
    }

    override fun getStateView() = top_view_state
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            mListData.clear()
            initData()
        }

        override fun onLoadMore() {
            // For example, with pagejs 5 and page 5 this shows the end message and turns load-more
            // off. With page 3 it requests page 4.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                recyclerview!!.loadMoreComplete()
                recyclerview!!.setLoadingMoreEnabled(false)
            } else {
                ++page

                initData()
            }
        }
    }

    fun initData() {
        val map: MutableMap<String, Any> = mutableMapOf()
        map["page"] = page

        RClient.getImpl(mActivity).getPayCardList(map, object :
            ResponseCallBack<BaseBean<ExchangeBean>?>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
                // A failed load-more (page 2 on) gives back the page onLoadMore advanced, and the
                // spinners end as on success.
                if (page > 1) --page
                recyclerview!!.loadMoreComplete()
                recyclerview!!.refreshComplete()
            }

            override fun success(resultBean: BaseBean<ExchangeBean>?) {
                if (resultBean!!.list!!.isNotEmpty()) {
                    mListData.addAll(resultBean.list!!)
                    mAdapter!!.notifyDataSetChanged()

                    no_message.visibility = View.GONE
                    recyclerview.visibility = View.VISIBLE
                } else {
                    // An empty result switches off both load-more and pull-refresh, so scrolling
                    // sends no further requests. The empty view replaces the list only when no
                    // records are held.
                    recyclerview!!.setLoadingMoreEnabled(false)
                    recyclerview!!.setPullRefreshEnabled(false)

                    if (mListData.isEmpty()) {
                        no_message.visibility = View.VISIBLE
                        recyclerview.visibility = View.GONE
                    }
                }

                // The server's page and pageJs replace the local values, so the increment in
                // onLoadMore only chooses which page to request.
                page = resultBean.page
                pagejs = resultBean.pageJs

                recyclerview!!.loadMoreComplete()
                recyclerview!!.refreshComplete()

                // For example, page 3 of pageJs 3 turns load-more off, while a pageJs of 0 leaves
                // it on.
                if (pagejs != 0 && page >= pagejs) {
                    recyclerview!!.setLoadingMoreEnabled(false)
                } else {
                    recyclerview!!.setLoadingMoreEnabled(true)
                }
            }
        })
    }

    private var itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
        }
    }

}
