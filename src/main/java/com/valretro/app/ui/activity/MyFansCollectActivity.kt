/*
 * Shows a paged list of users fetched from one of two endpoints, chosen by the integer "type"
 * extra, with pull-to-refresh and load-more driven by a SmartRefreshLayout. initView wires the
 * adapter, its clickable child views and the refresh listeners, then loads the first page.
 * getListData keeps the page counter, the userDatas list and the adapter in step. collect sends a
 * request for one user and then either reloads the list or flips that row's is_funco flag. Click
 * handlers index userDatas by adapter position, so userDatas must stay the same list the adapter
 * was last given.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.UserPostsBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.MyFansCollectAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.ToastUtils

import java.util.ArrayList
import java.util.LinkedHashMap

class MyFansCollectActivity : BaseActivity() {
    /**
     * Created in initView, so it is null until onCreate has run.
     */
    var myFansCollectAdapter: MyFansCollectAdapter? = null
    /**
     * Read from the intent. With 0, the screen shows the first title, loads from fansFunco and
     * reloads after collect. With any other value, it shows the second title, loads from fansIndex
     * and toggles the row in place after collect.
     */
    var type: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be read before initView, which uses it for the title and the adapter.
        type = intent.getIntExtra("type", 0)
        setContentView(R.layout.activity_my_fans_collect)
        initView()
    }
    /**
     * Gives the base class the view found by top_view_state.
     */
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
        }
    }


    /**
     * 1-based number of the last page requested. Only getListData and its fail callbacks change
     * it.
     */
    var page = 1

    fun initView() {

        findViewById<TextView>(R.id.top_title).text = if (type == 0) {
            "我的关注"
        } else {
            "我的粉丝"
        }

        findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            LinearLayoutManager(mActivity)

        // The adapter receives type so its rows can depend on which list is shown.
        myFansCollectAdapter = MyFansCollectAdapter(type)
        // Only these three ids reach onItemChildClick below. Taps on other child views are not
        // reported.
        myFansCollectAdapter?.addChildClickViewIds(
            com.valretro.app.R.id.btn_collect,
            com.valretro.app.R.id.iv_icon,
            com.valretro.app.R.id.tv_name
        )
        findViewById<RecyclerView>(R.id.recyclerview).adapter = myFansCollectAdapter
        // Shown by the adapter whenever its list is empty.
        myFansCollectAdapter?.setEmptyView(R.layout.empty_layout)
        myFansCollectAdapter?.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int,
            ) {

                when (view.id) {
                    com.valretro.app.R.id.btn_collect -> {
                        // The adapter position indexes userDatas directly. This holds because the
                        // adapter is always given userDatas through setList.
                        collect(userDatas!![position].id, position)
                    }

                    // The icon and the name both open the user's post list, passing the row's id
                    // as "uid".
                    com.valretro.app.R.id.iv_icon, com.valretro.app.R.id.tv_name -> {
                        startActivity(
                            Intent(
                                mActivity,
                                PostsUserListActivity::class.java
                            ).putExtra("uid", userDatas!![position].id)
                        )
                    }
                }
            }
        })

        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Any value above 0 advances to the next page.
                getListData(1);
            }
        })

        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // 0 restarts from page 1 and replaces the list.
                getListData(0);
            }
        })


        // First load when the screen opens, the same as a pull-to-refresh.
        getListData(0)
    }

    /**
     * Holds the rows the adapter shows. A refresh swaps in the response's own list object, and
     * load-more appends to whatever list is current.
     */
    var userDatas: MutableList<UserPostsBean.UserBean>? = ArrayList()

    // pageType 0 reloads from the first page, any other value loads the next page
    private fun getListData(pageType: Int) {
        // The page counter changes before the request is sent. Load-more asks for page + 1, and a
        // refresh sends page 1; a failed request puts it back.
        val lastPage = page
        if (pageType > 0) {
            page++
        } else {
            page = 1
        }

        val params: MutableMap<String, Any> = LinkedHashMap()
        // The page number is the only request parameter.
        params["page"] = page

        // The two branches differ only in the endpoint called. Their callbacks handle results
        // identically.
        if (type == 0) {
            RClient.getImpl(mActivity!!).fansFunco(
                params,
                object : ResponseCallBack<BaseBean<UserPostsBean.UserBean>>() {
                    override fun fail(msg: String?) {
                        // Undoes the change made before the request. For example, a load-more from
                        // page 3 that fails puts page back to 3.
                        page = lastPage
                        if (pageType == 0) {
                            // On failure the spinner that matches the request is stopped, after
                            // a 500 ms delay. The list and the no-more-data state are left
                            // unchanged.
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)

                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)

                        }
                    }

                    override fun success(resultBean: BaseBean<UserPostsBean.UserBean>?) {
                        resultBean?.let {
                            if (pageType == 0) {
                                // Replaces the rows with the first page. resetNoMoreData turns
                                // load-more back on after an earlier end-of-data state.
                                userDatas?.clear()
                                userDatas = it.list
                                myFansCollectAdapter?.setList(userDatas)
                                myFansCollectAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                // An empty page marks the end of data, and load-more stays off
                                // until the next refresh. The counter keeps its advanced value:
                                // from page 3, an empty page 4 leaves page at 4.
                                if (it.list?.size!! > 0) {
                                    // New rows are appended to the current list, which is handed
                                    // to the adapter again and redrawn.
                                    userDatas?.addAll(it.list!!)
                                    myFansCollectAdapter?.setList(userDatas)
                                    myFansCollectAdapter?.notifyDataSetChanged()
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(
                                        500
                                    )
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(
                                        500
                                    )
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }
                })
        } else {
            // Same handling as the fansFunco branch, against the fansIndex endpoint.
            RClient.getImpl(mActivity!!).fansIndex(
                params,
                object : ResponseCallBack<BaseBean<UserPostsBean.UserBean>>() {
                    override fun fail(msg: String?) {
                        page = lastPage
                        if (pageType == 0) {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)

                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)

                        }
                    }

                    override fun success(resultBean: BaseBean<UserPostsBean.UserBean>?) {
                        resultBean?.let {
                            if (pageType == 0) {
                                userDatas?.clear()
                                userDatas = it.list
                                myFansCollectAdapter?.setList(userDatas)
                                myFansCollectAdapter?.notifyDataSetChanged()
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                                findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                            } else {
                                if (it.list?.size!! > 0) {
                                    userDatas?.addAll(it.list!!)
                                    myFansCollectAdapter?.setList(userDatas)
                                    myFansCollectAdapter?.notifyDataSetChanged()
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(
                                        500
                                    )
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(
                                        500
                                    )
                                    findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    }
                })
        }
    }

    /**
     * Sends a request for the user uid and updates the row at position once the server accepts it.
     */
    fun collect(uid: String, position: Int) {
        val params: MutableMap<String, Any> = LinkedHashMap()
        params["uid"] = uid
        // The response body is ignored. Only the success or failure outcome matters.
        RClient.getImpl(mActivity!!).fansSend(params, object : ResponseCallBack<Any>() {
            override fun fail(msg: String?) {
                // Shows the server message. The list is left unchanged.
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }

            override fun success(resultBean: Any?) {
                if (type == 0) {
                    // Reloads from page 1, which replaces the whole list. Rows loaded from later
                    // pages disappear until they are loaded again.
                    getListData(0);
                } else {
                    // Flips the flag locally: 0 becomes 1, and any other value becomes 0.
                    if (userDatas!![position].is_funco == 0) {
                        userDatas!![position].is_funco = (1)
                    } else {
                        userDatas!![position].is_funco = (0)
                    }
                    // Replaces the item at position in the adapter with the updated row.
                    myFansCollectAdapter?.setData(position, userDatas!![position])
                    myFansCollectAdapter?.notifyDataSetChanged()
                }
                // The success toast is shown in both modes.
                ToastUtils.showMessage(mActivity!!, "操作成功")
            }

        })
    }
}
