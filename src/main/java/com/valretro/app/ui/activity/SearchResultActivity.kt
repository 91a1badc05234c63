/*
 * Runs a video search and shows the results in a three-column grid that pages, and can search
 * forum sections by the typed keyword. A search puts key, sort and page into the shared map and
 * calls getVideoData. Its callback fills videoList, stores page and pagejs from the response, and
 * switches load-more on or off. The loading listener reuses that map for refresh and for later
 * pages. The forum path fills mForum and the tag list in getForumData; a tag click looks up that
 * tag's id in mForum by name and sends it through subForumData.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.FlowTag
import com.valretro.app.bean.TypeBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.HomeModuleItemAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.FlowTagLiveList
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_search_result.*

class SearchResultActivity : BaseActivity() {
    // Assigned in onCreate before the listener is set, since refresh calls notifyDataSetChanged on
    // it.
    private lateinit var adapter: HomeModuleItemAdapter
    // This same list object is handed to the adapter, so it is only changed in place and then the
    // adapter is notified.
    private var videoList = mutableListOf<VideoBean>()
    // Request parameters shared by search, refresh and load-more; the last two change only "page",
    // so they repeat the last search's key and sort.
    var map: MutableMap<String, Any> = mutableMapOf()
    // Filled only by getForumData and never cleared here, so entries from earlier forum searches
    // remain and are scanned on each tag click.
    var mForum: MutableList<TypeBean> = mutableListOf()

    // Reads the key from the text in the box now, not from map, so it may differ from the search
    // that filled the grid.
    private fun getForumData() {
        val map = mutableMapOf<String, Any>()
        map["key"] = search_et.text.toString()
        RClient.getImpl(mActivity).getForumSearch(map, object : ResponseCallBack<BaseBean<TypeBean>>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }

            override fun success(resultBean: BaseBean<TypeBean>?) {
                var   itemBeans = mutableListOf<FlowTag>()
                // A null result or a null list throws here instead of going to fail; each FlowTag
                // gets its index i within this response.
                for (i in 0 until resultBean!!.list!!.size) {
                    var vodType =  TypeBean()
                    vodType.name=(resultBean.list!![i].name)
                    vodType.id=(resultBean.list!![i].id)
                    mForum.add(vodType)
                    val flowTag = FlowTag(i, resultBean.list!![i].name)
                    itemBeans.add(flowTag)
                }
                flow_list.setTags(itemBeans, R.layout.item_forum_label)
                if (itemBeans.size > 0) {
                    tv_for_title.visibility = View.VISIBLE
                    no_message.visibility = View.GONE
                } else {
                    tv_for_title.visibility = View.GONE
                    no_message.visibility = View.VISIBLE
                }
            }
        })
    }

    // Both the refresh and load-more spinners are stopped on every outcome, whichever one started
    // the request.
    private fun getVideoData(map: MutableMap<String, Any>) {
        RClient.getImpl(mActivity).getVodData(map, object : ResponseCallBack<BaseBean<VideoBean>>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
                // Ends the spinners and puts back the page that onLoadMore advanced.
                if (page > 1) page--
                searchResult_rv.loadMoreComplete()
                searchResult_rv.refreshComplete()
            }

            override fun success(resultBean: BaseBean<VideoBean>?) {
                if (resultBean!!.list!!.size>0) {
                    // Page 1 replaces the list; later pages are appended.
                    if (resultBean.page <= 1) videoList.clear()
                    videoList.addAll(resultBean.list!!)
                    no_message.visibility = View.GONE
                    searchResult_rv.visibility = View.VISIBLE
                    setResultData()
                } else if (resultBean.page <= 1) {
                    // Only an empty first page means nothing was found; an empty later page keeps
                    // the results.
                    searchResult_rv.setLoadingMoreEnabled(false)
                    searchResult_rv.setPullRefreshEnabled(false)
                    no_message.visibility = View.VISIBLE
                    searchResult_rv.visibility = View.GONE
                }

                // Page counting follows the server's numbers, so the next onLoadMore goes up from
                // the page the server reported.
                page = resultBean.page
                pagejs = resultBean.pageJs

                searchResult_rv.loadMoreComplete()
                searchResult_rv.refreshComplete()
                //是否还有下一页
                if (resultBean.pageJs == 0) {
                    searchResult_rv.setLoadingMoreEnabled(true)
                } else if (page < resultBean.pageJs) {
                    searchResult_rv.setLoadingMoreEnabled(true)
                } else {
                    searchResult_rv.setLoadingMoreEnabled(false)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        // Three columns in a vertical grid; load-more stays off until the first successful
        // response turns it on.
        val layoutManager = GridLayoutManager(this, 3)
        layoutManager.orientation = RecyclerView.VERTICAL
        adapter = HomeModuleItemAdapter(this, videoList,object :OnRecyclerViewClickListener{
            override fun click(position: Int) {
                val intent = Intent(mActivity, VideoDetailsActivity::class.java)
                // position indexes videoList, the same list the adapter shows.
                intent.putExtra("videoId", videoList[position].vid)
                // Tells VideoDetailsActivity that it was opened from search results.
                intent.putExtra("search", 1)
                startActivity(intent)
            }
        })
        searchResult_rv.layoutManager = layoutManager
        searchResult_rv.setLoadingListener(loadingListener)
        searchResult_rv.setPullRefreshEnabled(true)
        searchResult_rv.setLoadingMoreEnabled(false)
        searchResult_rv.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(this, 10f), true))
        searchResult_rv.adapter = adapter

        search_tv_cancel.setOnClickListener(MyClick())
        tv_sub_vod.setOnClickListener(MyClick())
        search_layout_et.background = QUtils.getGradientDrawable(this, 16, R.color.color_f567)
        // v is unused; the query is always read from search_et.
        search_et.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                // An unspecified action with no KeyEvent is not handled (the keyboard's search key
                // comes without one). Returning false leaves it to the default editor handling.
                if (event == null && actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return@setOnEditorActionListener false
                }
                search(search_et.text.toString(), false)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }


        // A non-null, non-empty "key" extra fills the box and starts the search at once; otherwise
        // the screen waits for input.
        val key = intent.getStringExtra("key")
        if (key.isNullOrEmpty().not()) {
            search_et.setText(key)
            search(search_et.text.toString(), false)
        }


        flow_list.setOnItemClickListener(object : FlowTagLiveList.OnItemClickListener {
            override fun onClick(view: View, flowTag: FlowTag) {
                try {
                    // If no forum name matches the tag title, num stays 0 and id 0 is sent; with
                    // duplicate names, the last match wins.
                    var num = 0
                    mForum.forEach {
                        if (it.name == flowTag.title) {
                            num = it.id
                        }
                    }
                    subForumData(num)
                } catch (e: Exception) {
                }
            }
        })
    }

    // page is the last page requested or confirmed; pagejs is the server's page total, where 0
    // means unknown.
    var page = 0
    var pagejs = 0
    private var pull_state = false
    var total = 0
    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // A refresh empties the grid at once and asks again for page 1 using the last search's
            // key and sort.
            page = 1
            pagejs = 0
            pull_state = true
            videoList.clear()
            adapter.notifyDataSetChanged()
            map["page"] = page
            getVideoData(map)
        }

        override fun onLoadMore() {
            //是否需要加载更多
            if (pagejs != 0 && page >= pagejs) {//没有更多数据，停止刷新
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                searchResult_rv?.loadMoreComplete()
                searchResult_rv?.setLoadingMoreEnabled(false)
            } else {//加载更多
                // Moved forward before the request; the fail callback moves it back so the same
                // page is asked for again.
                page += 1
                map["page"] = page
                getVideoData(map)
            }

        }
    }

    // When saveIt is true the caller gets result code 123; the calls shown pass false. The key is
    // saved to the "video" search records before the request.
    private fun search(key: String, saveIt: Boolean) {
        if (saveIt) {
            setResult(123)
        }
        SqlDataUtils.addSeekRecord(key, "video")
        map["key"] = key
        map["sort"] = "hits"
        // A new search starts again at page 1.
        page = 1
        pagejs = 0
        map["page"] = page
        getVideoData(map)
    }


    // The top search bar is the view handed to BaseActivity as this screen's state view.
    override fun getStateView(): View? {
        return searchResult_view_top
    }

    // Handles the two views given MyClick in onCreate; a null view throws.
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.search_tv_cancel -> finish()
            R.id.tv_sub_vod -> getForumData()

        }
    }

    // The forum title is hidden while video results are shown, so the two result types don't show
    // their headers together.
    private fun setResultData() {

        if (videoList.size > 0) {
            tv_for_title.visibility = View.GONE
            adapter.notifyDataSetChanged()
            no_message.visibility = View.GONE
            searchResult_rv.visibility = View.VISIBLE
        } else {
            no_message.visibility = View.VISIBLE
            searchResult_rv.visibility = View.GONE
        }

    }

    // Sends only the chosen forum id; on success the returned TypeBean is not read and only a
    // toast is shown.
    private fun subForumData(id: Int) {
        val map = mutableMapOf<String, Any>()

        map["id"] = id
        RClient.getImpl(mActivity).getForumSend(map, object : ResponseCallBack<TypeBean>() {
            override fun success(resultBean: TypeBean?) {


                ToastUtils.showMessage(mActivity, "提交成功")

            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }
}
