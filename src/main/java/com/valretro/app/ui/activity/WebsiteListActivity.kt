/*
 * Shows the source websites for one book, seeded with the rows passed in the "source" extra and
 * then filled by querying the entries of sourceList one at a time. onCreate runs initView, which
 * builds the adapter and loads sourceList, before initData, which adds the seed rows and sends the
 * request for index 0. Each reply, whether success or failure, calls getSource to request the next
 * index. When the list is used up, the loading icon stops and the empty view appears if there are
 * no rows. A reply replaces the row with the same type or is appended. Tapping a row returns its
 * type and name to the caller, and tapping the empty view restarts the whole chain.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.valretro.app.R
import com.valretro.app.bean.SourceBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.WebsiteListAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import kotlinx.android.synthetic.main.website_list_layout.*

/**
 * 所有网站列表
 */
class WebsiteListActivity : BaseActivity() {

    // Created in initView and dereferenced with !! in initData and in every reply callback, so
    // initView must run before any of them.
    private var mAdapter: WebsiteListAdapter? = null

    // Rows on screen: they start with the intent's entries, and a reply adds a row only when no
    // row with its type is present yet.
    var mListWebSite: MutableList<SourceBean> = ArrayList()
    private var mBookName: String = ""             //书名
    private var mBookId: Int = 0                   //书ID
    private var mWebName: String = ""              //当前网站源名字
    private var mType: String = ""                 //当前网站源编码

    private var TAG: String = "WebsiteListActivity"

    // Index into sourceList of the newest request sent. Each chain moves on from the index of its
    // own reply, so a retry tapped while a chain runs starts a second chain of its own.
    private var seekNum = 0                        //当前正在查询
    // Loaded from QUtils.getInitBean() at the end of initView; its order sets the order of the
    // requests, one per entry in each chain.
    var sourceList: List<SourceBean> = ArrayList() //源列表

    var update_index: Int = 0
    var loadingAnimation: Animation? = null
    override fun getStateView(): View? {
        return null
    }

    // Returns the tapped row's type and name with RESULT_OK and closes. If an exception occurs,
    // such as a position outside the list, it is logged and the screen stays open.
    var onItemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            try {
                Logger.i("website_result","${mListWebSite[position]}")
                val intent = Intent()
                intent.putExtra("type", mListWebSite[position].type)
                intent.putExtra("name", mListWebSite[position].name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } catch (e: Exception) {
                Logger.i("websiteListActivity", "点击异常")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.website_list_layout)
        // Together with the layout flags set in initView, this lets the content draw under a
        // translucent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Order matters: initData reads mAdapter and sourceList, and both are set only in
        // initView.
        initView()
        initData()
    }

    private fun initData() {
        // The cast throws if the "source" extra is absent or is not a list.
        val list = intent.getSerializableExtra("source") as MutableList<SourceBean>
        if (list.size > 0) {
            mListWebSite.addAll(list)
            mAdapter!!.notifyDataSetChanged()
        }
        // Resets to index 0 so a retry starts a fresh chain; with an empty sourceList no request
        // is sent.
        seekNum = 0
        if (sourceList.size > 0) {
            getSourceData(sourceList[seekNum].type, seekNum)
        }
    }

    private fun initView() {
        // getStringExtra returns null for a missing key, and toString turns that null into the
        // text "null".
        mBookName = intent.getStringExtra("bookName").toString()
        mBookId = intent.getIntExtra("bookId", 0)
        mWebName = intent.getStringExtra("web_name").toString()
        mType = intent.getStringExtra("web_type").toString()
        var layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_layout.layoutManager = layoutManager
        recycler_layout.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(this, 5f), false))
        mAdapter = WebsiteListAdapter(this, mListWebSite, onItemClick)
        mAdapter!!.setShowType(2)
        mAdapter!!.setShowUrl(mType,mBookName)
        recycler_layout.adapter = mAdapter
        place_view.setOnClickListener(MyClick())
        no_message.setOnClickListener(MyClick())
        loadingAnimation = AnimationUtils.loadAnimation(
            mActivity, R.anim.loading_animation
        )
        // Keeps spinning until getSource runs past the last entry of sourceList.
        iv_load.startAnimation(loadingAnimation)
        val decorView = window.decorView
        // Stable fullscreen layout puts the content behind the system bars; sticky immersive lets
        // the bars show briefly after a swipe.
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = option
        val initBean = QUtils.getInitBean()
        sourceList = initBean!!.source
    }


    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            // Retry runs initData again, which adds the intent's entries again and starts a new
            // chain from index 0.
            com.valretro.app.R.id.no_message -> {
                initData()
            }
            com.valretro.app.R.id.place_view -> {
                finish()
            }
        }
    }

    // Every close, including one from a row tap, plays the chapter_in/chapter_out transition.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.chapter_in, R.anim.chapter_out)
    }

    /**
     * 请求源数据，并进下一个源查询
     */
    fun getSource(index: Int) {
        // Example: with 3 sources, a reply for index 1 requests index 2; a reply for index 2
        // checks 3 > 3, which is false, so the chain ends.
        if (sourceList.size > index + 1) {
            seekNum = index + 1
            getSourceData(sourceList[seekNum].type, seekNum)
        } else {
            iv_load.clearAnimation()
            iv_load.visibility = View.GONE
            // The empty view appears only when neither the intent nor any reply supplied a row.
            if (mListWebSite.size == 0) {
                no_message.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 请求指定源数据
     */
    fun getSourceData(type: String, index: Int) {
        val map = LinkedHashMap<String, Any>()
        map["did"] = mBookId
        map["type"] = type
        RClient.getImpl(mActivity).bookSource(map, object : ResponseCallBack<SourceBean>() {
            override fun success(t: SourceBean?) {
                if (mListWebSite.size != 0) {
                    var isAdd = true
                    // Matches on type and overwrites the first row with the same type, so a
                    // repeated source updates its row instead of adding another.
                    for (i in mListWebSite.indices) {
                        if (mListWebSite[i].type == t!!.type) {
                            isAdd = false
                            mListWebSite[i] = t
                            break
                        }
                    }
                    if (isAdd) {
                        mListWebSite.add(t!!)
                    }
                } else {
                    mListWebSite.add(t!!)
                }
                // Redraws the whole list because the change may be either an insert or a
                // replacement.
                mAdapter!!.notifyDataSetChanged()
                // The next request goes out only after this reply arrives, so requests run one at
                // a time in sourceList order.
                getSource(index)
            }

            override fun fail(msg: String?) {
                Logger.i(TAG, msg.toString())
                // A failed source is only logged; the chain still moves on, so one failure does
                // not block the sources after it.
                getSource(index)
            }

        })
    }
}
