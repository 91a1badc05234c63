/*
 * Shows a paged message list in one RecyclerView, with two tabs: sid "1" messages in
 * MessageAdapter and sid "2" messages in MessageSysAdapter. The tab buttons set index and reload,
 * and pull-to-refresh and load-more call getListData. getListData moves page, puts the current
 * tab's adapter on the RecyclerView and requests messageIndex. Its callback replaces or extends
 * msgDatas and hands the result to the adapter chosen by index when the response arrives. Deleting
 * a row calls messageDel and then reloads page 1 of the current tab.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.MessageIndexBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.MessageAdapter
import com.valretro.app.ui.adapter.MessageSysAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.ToastUtils

class MessageActivity : BaseActivity() {

    var messageAdapter: MessageAdapter? = null
    var messageSysAdapter: MessageSysAdapter? = null

    /**
     * Page number sent as "page" and counted from 1. A refresh resets it to 1, a load-more adds 1,
     * and a failed load-more takes the 1 back.
     */
    var page = 1
    /**
     * Tab selector: 1 means the comment tab (sid "1", messageAdapter), and any other value means
     * the system tab (sid "2", messageSysAdapter).
     */
    var index = 1

    /**
     * Both tabs share this list. It holds the rows of the last loaded tab; each tab's adapter keeps
     * its own copy, and the click handlers look up positions in the clicked adapter's rows.
     */
    var msgDatas: MutableList<MessageIndexBean> = mutableListOf()

    override fun getStateView() = findViewById<View>(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        initView()
    }

    fun initView() {
        findViewById<TextView>(R.id.top_title).text = "消息"

        findViewById<TextView>(R.id.btn_comment).setOnClickListener(
            MyClick()
        )
        findViewById<TextView>(R.id.btn_sys).setOnClickListener(MyClick())

        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mActivity)

        messageAdapter = MessageAdapter()
        // Only the child views registered here reach the listener below: the delete button and the
        // name area.
        messageAdapter?.addChildClickViewIds(R.id.btn_del, R.id.v_name)
        messageAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.btn_del -> {
                    // Deletes the tapped row's message by its id, and a successful delete reloads
                    // the list from page 1.
                    msgDel(messageAdapter!!.data[position].id)
                }

                R.id.v_name -> {
                    // The row's sid picks the detail screen: 1 opens VideoDetailsActivity with
                    // "videoId", 3 opens PostsDetailActivity and 2 opens SortVideoDetailActivity.
                    // Other sid values open nothing, and a null sid throws from the !! operator.
                    when (messageAdapter!!.data[position]?.sid!!) {
                        1 -> {
                            startActivity(
                                Intent(
                                    mActivity,
                                    VideoDetailsActivity::class.java
                                ).putExtra("videoId", messageAdapter!!.data[position]?.data?.id)
                            )
                        }

                        // Here and for sid 2 the id goes through a string template, so an id of 42
                        // is sent as "42" and a null id as the text "null".
                        3 -> {
                            startActivity(
                                Intent(
                                    mActivity,
                                    PostsDetailActivity::class.java
                                ).putExtra("id", "${messageAdapter!!.data[position]?.data?.id}")
                            )
                        }

                        2 -> {
                            startActivity(
                                Intent(
                                    mActivity,
                                    SortVideoDetailActivity::class.java
                                ).putExtra("id", "${messageAdapter!!.data[position]?.data?.id}")
                            )
                        }
                    }
                }
            }
        }

        messageSysAdapter = MessageSysAdapter()
        // System rows only register the delete button, so their names cannot be tapped.
        messageSysAdapter?.addChildClickViewIds(R.id.btn_del)
        messageSysAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.btn_del -> {
                    msgDel(messageSysAdapter!!.data[position].id)
                }
            }
        }

        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // A pageType above 0 makes getListData ask for the next page.
                getListData(1)
            }
        })

        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getListData(0)
            }
        })

        // The first load uses the default index of 1, so the comment tab opens on page 1.
        getListData(0)
    }


    /**
     * Both tab buttons follow the same steps: mark the chosen button with color_ff74, grey out the
     * other with color_33, then reload page 1 for the new index.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.btn_comment -> {
                index = 1
                findViewById<TextView>(R.id.btn_comment).setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.color_ff74
                    )
                )
                findViewById<TextView>(R.id.btn_sys).setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.color_33
                    )
                )
                getListData(0)
            }

            R.id.btn_sys -> {
                index = 2
                findViewById<TextView>(R.id.btn_sys).setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.color_ff74
                    )
                )
                findViewById<TextView>(R.id.btn_comment).setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.color_33
                    )
                )
                getListData(0)
            }
        }
    }

    /**
     * A pageType above 0 loads the next page and anything else restarts at 1; for example, page 3
     * becomes 4 on load-more and 1 on refresh.
     */
    private fun getListData(pageType: Int) {
        if (pageType > 0) {//上拉加载
            page++
        } else {
            page = 1
        }
        val map = mutableMapOf<String, Any>()
        map["page"] = page


        // The adapter is swapped before the request, so after a tab switch the list shows that
        // adapter's earlier rows until the response replaces them.
        if (index == 1) {
            map["sid"] = "1"
            findViewById<RecyclerView>(R.id.recyclerview).adapter = messageAdapter
            messageAdapter?.setEmptyView(R.layout.empty_layout)
        } else {
            map["sid"] = "2"
            findViewById<RecyclerView>(R.id.recyclerview).adapter = messageSysAdapter
            messageSysAdapter?.setEmptyView(R.layout.empty_layout)
        }

        RClient.getImpl(mActivity).messageIndex(map, object :
            ResponseCallBack<BaseBean<MessageIndexBean>>() {

            override fun fail(msg: String?) {
                // Only the indicator for this request type is closed, and the list keeps its
                // current rows; a failed load-more puts its page back.
                if (pageType == 0) {
                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                } else {
                    // Undoing the increment means the next load-more asks for the same page again;
                    // for example, a failed page 2 sets page back to 1, and the retry requests 2.
                    page--
                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                }
            }

            override fun success(resultBean: BaseBean<MessageIndexBean>?) {
                if (resultBean != null) {

                    if (pageType == 0) {//下拉刷新
                        msgDatas.clear()
                        // The clear empties the previous list object, and msgDatas then points to
                        // the response's list; a null list throws from the !! operator.
                        msgDatas = resultBean.list!!

                        if (index == 1) {
                            messageAdapter?.setList(msgDatas)
                            messageAdapter?.notifyDataSetChanged()
                        } else {
                            messageSysAdapter?.setList(msgDatas)
                            messageSysAdapter?.notifyDataSetChanged()
                        }

                        findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        // This lets load-more run again after an earlier empty page put the layout
                        // into its no-more-data state.
                        findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()

                    } else {//上拉加载

                        // An empty page ends paging with no-more-data, and page keeps its
                        // increased value until the next refresh resets it.
                        if (resultBean.list?.size!! > 0) {
                            // New rows are appended and the whole list is set on the adapter
                            // again; for example, 20 loaded rows plus 20 new ones gives 40 rows.
                            msgDatas.addAll(resultBean.list!!)
                            if (index == 1) {
                                messageAdapter?.setList(msgDatas)
                                messageAdapter?.notifyDataSetChanged()
                            } else {
                                messageSysAdapter?.setList(msgDatas)
                                messageSysAdapter?.notifyDataSetChanged()
                            }
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                        }
                    }

                }
            }

        })
    }


    /**
     * 删除消息
     */
    fun msgDel(id: String) {
        val map = mutableMapOf<String, Any>()
        map["id"] = id
        // Sends only the message id. A failure shows the server's message in a toast, and a
        // success shows a toast and then reloads page 1 of whichever tab is active.
        RClient.getImpl(mActivity).messageDel(map, object : ResponseCallBack<Any?>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }

            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "操作成功")
                getListData(0)
            }

        })

    }
}
