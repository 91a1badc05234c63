/*
 * Shows the user's reading history as a paged list with pull-to-refresh, load-more and a manage
 * mode for selecting and deleting rows. When logged out, initData reads the history from the local
 * database. When logged in, it asks the server for pages of 10 and either replaces the list (after
 * a pull refresh) or appends to it. The loading listener sets page, pagejs and pull_state before
 * calling initData, and initData's success callback then overwrites page and pagejs with the
 * server's values. Deleting removes the chosen rows locally and on the server, then leaves manage
 * mode and reloads from page 1.
 */
package com.valretro.app.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Book
import com.valretro.app.bean.BookBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.ReadRecordAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils

import kotlinx.android.synthetic.main.common_acitivity_layout.*

import java.util.ArrayList

class FragmentReadRecord : BaseActivity() {
    var page = 0
    /**
     * Page count reported by the server; 0 means not yet known, and while it is 0 neither
     * onLoadMore nor the success callback treats the list as finished.
     */
    var pagejs = 0
    var total = 0
    private lateinit var mAdapter: ReadRecordAdapter
    lateinit var mBookData: MutableList<BookBean>
    private var loadDialog: DialogFragment? = null
    private var mMode: Boolean = false //列表模式
    /**
     * True only from a pull refresh until its successful server response, telling that response to
     * replace the list rather than append to it.
     */
    private var pull_state = false

    private fun toggleManageMode() {
        // With no rows, manage mode is not entered and mMode stays unchanged.
        if (mBookData.size == 0) {
            ToastUtils.showMessage(mActivity!!, "无历史记录")
            return
        }
        mMode = !mMode
        top_right1_text.text = if (mMode) "取消" else "管理"

        if (mMode) {
            mAdapter.setMode(mMode)
            layout_bottom.visibility = View.VISIBLE
        } else {
            mAdapter.setMode(mMode)
            layout_bottom.visibility = View.GONE
        }
    }

    private fun deleteData() {
        val deleteBookList = mAdapter.getDeleteList()

        if (deleteBookList.size == 0) {
            return
        }

        // Builds a comma-separated id string, e.g. ids 3 and 8 give "3,8," and the trailing comma
        // is then cut to "3,8"; the empty check above matters, since with no ids the cut would
        // start at -1.
        val id = StringBuffer("")

        for (i in deleteBookList.indices) {
            id.append(deleteBookList[i].id)
            id.append(",")

            // Each local row is deleted before the server call, so it is gone whatever the server
            // answers.
            SqlDataUtils.delReadShelf(deleteBookList[i].id)
        }
        id.delete(id.length - 1, id.length)
        val hashMap: MutableMap<String, Any> = mutableMapOf()

        hashMap["type"] = "book"
        hashMap["ids"] = id.toString()


        RClient.getImpl(mActivity!!).delStore(hashMap, object : ResponseCallBack<Book>() {
            override fun success(resultBean: Book?) {
                GetDialog.showMessage(mActivity!!, "清理完毕")

                top_right1_text.text = "管理"
                mBookData.clear()
                mAdapter.getList()!!.clear()
                mAdapter.setMode(false);
                layout_bottom.visibility = View.GONE;

                no_message.visibility = View.VISIBLE
                // Pull and load-more stay off until the reload below finds rows and turns pull
                // back on.
                recyclerview.setPullRefreshEnabled(false)
                recyclerview.setLoadingMoreEnabled(false)
                // Reloads from page 1; rows that remain hide the empty view again.
                page = 1
                mMode = false
                initData()
            }

            override fun fail(msg: String?) {
                // Logged out, only the local records were there to delete.
                if (!QUtils.getUser().isLogin()) success(null) else ToastUtils.showMessage(mActivity, msg.toString())
                println("报错了")
            }

        })
    }

    private val itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // Outside manage mode a tap does nothing; inside it, it toggles that row's selection.
            if (mMode)
                mAdapter.choose(position)
        }
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_acitivity_layout)
        // initView must run first: initData reads the lateinit mAdapter and mBookData that
        // initView sets.
        initView()
        initData()
    }

    override fun addHandler(): String {
        return "record"
    }

    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Clearing pagejs means a load-more started before the refreshed response arrives
            // still advances instead of stopping on the old count.
            page = 1
            pagejs = 0
            pull_state = true
            initData()

        }

        override fun onLoadMore() {
            // E.g. with pagejs 3 and page 3 already loaded, load-more is switched off; with pagejs
            // 0, page advances and another request is sent.
            if (pagejs != 0 && page >= pagejs) {

                ToastUtils.showMessage(mActivity!!, "没有更多内容了")
                recyclerview.loadMoreComplete()
                recyclerview.setLoadingMoreEnabled(false)
            } else {
                page++
                initData()
            }
        }
    }

    private fun initData() {

        // The local query does not use page, so every refresh or load-more while logged out
        // replaces the adapter list with the same full result.
        if (QUtils.getUser().isLogin() == false) {
            mBookData = SqlDataUtils.selectReadHistory("1")
            Logger.i("****", mBookData.toString())
            if (mBookData.size > 0) {
                mAdapter.setList(mBookData)
                mAdapter.notifyDataSetChanged()


                recyclerview.loadMoreComplete()
                recyclerview.refreshComplete()
                recyclerview.setPullRefreshEnabled(true)
                no_message.visibility = View.GONE
            } else {
                no_message.visibility = View.VISIBLE
                recyclerview.setPullRefreshEnabled(false)
                recyclerview.setLoadingMoreEnabled(false)
            }
            loadDialog?.dismiss()
        } else { //云端调取
            val hashMap: MutableMap<String, Any> = mutableMapOf()

            // Request the current page, ten rows at a time.
            hashMap["page"] = page
            hashMap["size"] = 10


            RClient.getImpl(mActivity!!, true).selectStoryRecord(hashMap, object : ResponseCallBack<BaseBean<BookBean>>() {
                override fun success(resultBean: BaseBean<BookBean>?) {
                    val list = resultBean!!.list
                    loadDialog?.dismiss()
                    if (list == null || list.size == 0) {
                        no_message.visibility = View.VISIBLE

                        recyclerview.setPullRefreshEnabled(false)
                        recyclerview.setLoadingMoreEnabled(false)
                    } else {
                        no_message.visibility = View.GONE
                        recyclerview.setPullRefreshEnabled(true)

                        // Only a pull refresh replaces the data; the first load and each load-more
                        // append to mBookData.
                        if (pull_state) {
                            mBookData = list
                            mAdapter.setList(mBookData)
                            pull_state = false
                        } else {
                            mBookData.addAll((list))
                        }

                        mAdapter.setListData()


                        // The server's page and page count replace the local ones, so the next
                        // onLoadMore check uses what the server reported.
                        page = resultBean.page
                        total = resultBean.total
                        pagejs = resultBean.pageJs


                        recyclerview.loadMoreComplete()
                        recyclerview.refreshComplete()

                        // E.g. page 2 of pagejs 2 turns load-more off; any earlier page turns it
                        // back on.
                        if (pagejs != 0 && page >= pagejs) {
                            recyclerview.setLoadingMoreEnabled(false)
                        } else {
                            recyclerview.setLoadingMoreEnabled(true)
                        }
                    }


                }

                override fun fail(msg: String?) {
                    // Both indicators end as on success; a failed load-more (page 2 on) gives back
                    // the page onLoadMore advanced.
                    if (page > 1) page--
                    recyclerview.loadMoreComplete()
                    recyclerview.refreshComplete()
                }
            })

        }

    }


    private fun initRecycleView() {

        val mLinearLayoutManager = LinearLayoutManager(mActivity)
        mLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        recyclerview.setLoadingListener(loadingListener)
        recyclerview.setPullRefreshEnabled(true)
        recyclerview.setLoadingMoreEnabled(true)

        // A cache of 200 item views keeps scrolled-off rows from being rebound while the list
        // stays within that size.
        recyclerview.setItemViewCacheSize(200)
        recyclerview.setHasFixedSize(true)
        recyclerview.isNestedScrollingEnabled = false
        recyclerview.layoutManager = mLinearLayoutManager

        // Adds 10dp spacing, converted to pixels, between rows.
        recyclerview.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 10f), true))

    }

    private fun initView() {
        top_view_state.layoutParams.height = ScreenUtils.getStateHeight()
        top_right1_text.text = "管理"
        top_title.text = "我的阅读历史"
        top_right1_text.visibility = View.VISIBLE

        top_back.setOnClickListener(MyClick())
        top_right1_text.setOnClickListener(MyClick())
        tv_all.setOnClickListener(MyClick())
        tv_delete.setOnClickListener(MyClick())

        // Created before the adapter, which receives it; later non-refresh responses append to
        // this same list.
        mBookData = ArrayList()

        mAdapter = ReadRecordAdapter(mActivity, mBookData, itemClick)
        recyclerview.setAdapter(mAdapter)
        initRecycleView()
    }

    override fun click(v: View?, arg: Int) {
        // Routes the four click listeners set in initView: back closes the screen, the title
        // button toggles manage mode, and the two bottom buttons select all or delete the
        // selection.
        when (v!!.id) {

            R.id.top_back -> finish()
            R.id.top_right1_text -> toggleManageMode()

            R.id.tv_all -> mAdapter.chooseAll()

            R.id.tv_delete -> deleteData()
        }
    }
}
