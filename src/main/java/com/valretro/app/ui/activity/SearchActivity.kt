/*
 * Shows a search screen with the stored search history, hot keywords and recommended videos, and
 * opens a results screen for a keyword that is tapped or typed. onCreate loads the history records
 * of type "video", builds the history tags, sets up the three-column grid and then requests the
 * hot data. searchMethod is gated by state: it clears the flag, and only onActivityResult sets it
 * again, after reloading the history. A global layout listener logs keyboard visibility; it is
 * added in onResume and removed in onPause.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.FlowTag
import com.valretro.app.bean.SearchBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.HomeModuleItemAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.FlowTagLiveList
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.KeyboardUtils
import com.valretro.app.utils.StatusBarUtils

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity :BaseActivity(),ViewTreeObserver.OnGlobalLayoutListener{
    // History strings for type "video", loaded in onCreate and replaced by a fresh query each time
    // onActivityResult runs.
    private lateinit var mList: MutableList<String>
    // Tags built from mList by updateSearchData and handed to tv_flow; every caller clears it
    // before refilling it.
    private lateinit var mSearchData:MutableList<FlowTag>
    // Lets only one search start: true allows searchMethod to proceed. It stays false from the
    // first search until onActivityResult, so repeated taps open no second results screen.
    private var state = true
    // The same list instance is passed to the adapter, so it only grows, and only when initHotData
    // succeeds.
    private var mHotVideoData = mutableListOf<VideoBean>()
    private var mHotVideoAdapter:HomeModuleItemAdapter?=null



    // Sends the request with an empty parameter map. Hot names become tags whose ids are their
    // positions, so three hot entries get ids 0, 1 and 2.
    private fun initHotData(){
        val param = HashMap<String, Any>()
        RClient.getImpl(getMActivity(), false).getVodSearch(param, object : ResponseCallBack<SearchBean>() {
            override fun success(resultBean: SearchBean?) {
                val listBeans = mutableListOf<FlowTag>()
                // resultBean!! throws if the callback delivers null.
                val size = resultBean!!.hot.size
                for (i in 0 until size) {
                    listBeans.add(FlowTag(i,resultBean.hot[i].name))
                }
                tv_flow_hot.setTags(listBeans,0)
                // Items are appended to mHotVideoData, which the adapter shares, so the notify
                // below shows them.
                if (resultBean.love.size > 0) {
                    for (item in resultBean.love) {
                        val listBean = VideoBean()
                        listBean.vid = item.id
                        listBean.name = item.name
                        listBean.pic = item.pic
                        listBean.state = item.state
                        listBean.pay = item.pay

                        mHotVideoData?.add(listBean)
                    }
                }

                mHotVideoAdapter!!.notifyDataSetChanged()
            }

            // On failure, both the hot tags and the video grid stay empty.
            override fun fail(msg: String?) {
            }

        })
    }

    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            R.id.search_tv_cancel ->{
                finish()
            }
            // Acts only when history exists. It deletes the stored "video" records, then empties
            // the in-memory list, the tag view and mSearchData, and hides the history controls.
            R.id.search_tv_clear ->{
                if (mList.size > 0) {
                    SqlDataUtils.deleteRecordByType("video")
                    mList.clear()
                    tv_flow.visibility = View.GONE
                    tv_flow.tags.clear()
                    tv_flow.removeAllViews()
                    mSearchData.clear()
                    ToastUtils.showMessage(getMActivity(), "清空历史记录！")
                    search_tv_history.visibility = View.GONE
                    search_tv_clear.visibility = View.GONE
                }
            }
        }
    }

    override fun getStateView(): View? {
        return search_top_view
    }

    // Clears both tag holders first, because updateSearchData appends rather than replaces. It
    // then rebuilds from storage and sets state so the next search can run.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mSearchData.clear()
        tv_flow.tags.clear()
        tv_flow.removeAllViews()
        mList = SqlDataUtils.selectRecordByType("video")
        updateSearchData()
        state = true
    }
    fun searchMethod(tag: String = "") {
        if (!state) {
            return
        }
        // Writes the current lists to standard output.
        println(mList+"*****"+ mSearchData)
        state = false
        // An empty tag means the search uses the text typed into the input field
        var searchKey = tag
        if (searchKey == "") {
            val editText = findViewById<EditText>(R.id.search_et)
            searchKey = editText.text.toString()
        }
        val intent = Intent(getMActivity(), SearchResultActivity::class.java)
        // When both the tag and the input field are empty, the intent carries no "key" extra.
        if (searchKey != "") {
            intent.putExtra("key", searchKey)
        }
        // Request code 123. Returning from this screen triggers onActivityResult, which unlocks
        // state.
        startActivityForResult(intent,123)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        mList = SqlDataUtils.selectRecordByType("video")

        StatusBarUtils.setTransparentBar(true, this)
        search_layout_et.background = QUtils.getGradientDrawable(this@SearchActivity, 15, R.color.color_f567)
        search_tv_cancel.setOnClickListener(MyClick())
        search_tv_clear.setOnClickListener(MyClick())
        StatusBarUtils.setColorBar(getMActivity())
        mSearchData = mutableListOf()
        updateSearchData()
        // Three columns per row, scrolling vertically.
        val gridLayoutManager = GridLayoutManager(getMActivity(), 3)
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        hot_book_recycler.layoutManager = gridLayoutManager
        // The adapter must exist before initHotData runs, because the success callback notifies
        // it.
        mHotVideoAdapter = HomeModuleItemAdapter(getMActivity(), mHotVideoData, hotVideoClick)
        hot_book_recycler.adapter = mHotVideoAdapter
        QUtils.setBottomMargin(hot_book_recycler,10F)


        tv_flow.setOnItemClickListener(object : FlowTagLiveList.OnItemClickListener {
            override fun onClick(view: View?, data: FlowTag?) {
                searchMethod(data!!.title)
            }
        })
        tv_flow_hot.setOnItemClickListener(object : FlowTagLiveList.OnItemClickListener {
            override fun onClick(view: View?, data: FlowTag?) {
                searchMethod(data!!.title)
            }
        })
        val editText=findViewById<EditText>(R.id.search_et)
        // Starts a search for the IME search action, or for an unspecified action that comes with
        // a key event (such as Enter). Returning true consumes the action, and any other action
        // falls through to false.
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (event != null || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchMethod()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // Runs last, after the adapter exists and the tag views are ready.
        initHotData()
    }


    // Appends one FlowTag per record, using its position as the id. Callers must clear mSearchData
    // beforehand. History controls are hidden when there are no records.
    fun updateSearchData(){
        val size = mList.size
        for (i in 0 until size) {
            mSearchData.add(FlowTag(i,mList[i]))
        }
        if (mSearchData.size > 0) {
            iv_no_data.visibility = View.GONE
            tv_flow.visibility = View.VISIBLE
            search_tv_history.visibility = View.VISIBLE
            search_tv_clear.visibility = View.VISIBLE
        } else {
            tv_flow.visibility = View.GONE
            search_tv_history.visibility = View.GONE
            search_tv_clear.visibility = View.GONE
        }
        tv_flow.setTags(mSearchData,0)
    }

    // Opens the details screen with the vid at the clicked position in mHotVideoData.
    var hotVideoClick = object :OnRecyclerViewClickListener{
        override fun click(position: Int) {
            val intent = Intent(getMActivity(), VideoDetailsActivity::class.java)
            intent.putExtra("videoId", mHotVideoData?.get(position)?.vid)
            startActivity(intent)
        }
    }

     // Only logs whether the keyboard is shown or hidden.
     override fun onGlobalLayout() {
        if (KeyboardUtils.isKeyboardShown(this)){
            Logger.i("mainActivity","我显示了")
        }else{
            Logger.i("mainActivity","我隐藏了")
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the listener is attached only while the
        // screen is in the foreground.
        root_layout.viewTreeObserver.removeGlobalOnLayoutListener(this)
    }

    override fun onResume() {
        super.onResume()
        root_layout.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

}
