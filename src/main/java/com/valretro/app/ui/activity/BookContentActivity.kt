/*
 * Shows one book's detail screen (cover, counters, summary, tags, a short comment preview, fan
 * ranking, related books and an ad) and sends the user on to reading, comments, gifts, source
 * switching and offline download. onCreate reads the id and Book from the intent and draws that
 * Book at once. It then requests fresh details and the chapter directory. Each detail response
 * replaces mBook, redraws the page through setBookData and chains the tag, gift-feed, fan and
 * comment requests. Screens opened for a result report back through onActivityResult, which
 * refetches the directory or the details depending on the request code, while mBook, mChater,
 * sourceType and isContentShow are shared by many handlers.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Book
import com.valretro.app.bean.BookBean
import com.valretro.app.bean.Chapter
import com.valretro.app.bean.ChapterCacheBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.bean.FlowTag
import com.valretro.app.bean.GiftBaseBean
import com.valretro.app.bean.RankingBean
import com.valretro.app.inf.OnClickIndex
import com.valretro.app.inf.OnClickResultList
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.GlideRoundedCornersTransform
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.services.CatchService
import com.valretro.app.ui.adapter.AuthorOtherAdapter
import com.valretro.app.ui.adapter.BookShowAdapter
import com.valretro.app.ui.adapter.CommentAdapter
import com.valretro.app.ui.adapter.FansRankingAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.base.MyApplication
import com.valretro.app.ui.view.AutoTextView
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.LoadDialogFragment
import com.valretro.app.ui.view.tankImageView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.StringUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.ViewUtils
import com.valretro.app.utils.DisplayUtils
import com.valretro.app.utils.StatusBarUtils
import com.zj.zjsdk.ad.ZjAdError
import com.zj.zjsdk.ad.ZjBannerAd
import com.zj.zjsdk.ad.ZjBannerAdListener
import com.zj.zjsdk.ad.ZjNativeExpressAd
import com.zj.zjsdk.ad.ZjNativeExpressAdListener

import kotlinx.android.synthetic.main.activity_book_content.*

import java.io.Serializable

class BookContentActivity(): BaseActivity(), ZjNativeExpressAdListener {
    /**
     * Starts as the Book passed in the intent and is replaced by every successful bookInfo
     * response. setBookData, the click handlers and the request builders all read it, so it has to
     * be set before any of them run.
     */
    lateinit var  mBook: Book
    private lateinit var  mCommentAdapter: CommentAdapter
    private lateinit var  mFansAdapter:FansRankingAdapter
    private lateinit var  otherAdapter: AuthorOtherAdapter
    private lateinit var  likeAdapter: BookShowAdapter

    /**
     * Key for the detail and directory requests; 0 means the intent carried no id, and onCreate
     * then closes the screen.
     */
    private var  bookId = 0
    /**
     * Line count of the full summary at the current width, measured once by setContentText; 0
     * means it has not been measured yet.
     */
    private var lineCountContent = 0
    private var loadDialog: DialogFragment? = null
    var view: tankImageView? = null
    var mBannerView: UnifiedBannerView? = null
    private var objAd: ZjBannerAd? = null
    private var expressAd: ZjNativeExpressAd? = null
    /**
     * Tells setContentText which way to go on its next call: true expands, false collapses, and
     * every call flips it. getBookDir and the reload paths set it to false so the redraw that
     * follows leaves the summary collapsed.
     */
    private var isContentShow = true;

    /**
     * Name and type of the chosen source. The type is sent with each directory request, and both
     * are handed to WebsiteListActivity along with the book.
     */
    private var sourceName = ""
    private var sourceType = ""
    /**
     * Chapters from the last non-empty directory response. While it is empty, reading and the
     * chapter list show the change-source prompt instead; download writes these chapters to the
     * cache.
     */
    private var mChater = mutableListOf<Chapter>()
    private var mCommentList = mutableListOf<CommentBean>()
    private var mFansList = mutableListOf<RankingBean>()
    /**
     * Filled in setBookData with the same related-book entries as otherBookDataBean; the like
     * adapter and its item click index into it by position.
     */
    private var likeBookDataBean = mutableListOf<Book>()
    var listLabel = mutableListOf<FlowTag>()
    private var otherBookDataBean = mutableListOf<Book>()


    /**
     * Loads a native express ad into ad_banner_layout with this activity as its listener and makes
     * the container visible. onCreate calls it inside try, so any exception hides the container
     * instead.
     */
    private fun getBannerAd() {  //广告条
        if ("YOUR_ZJ_BANNER_POS_ID" !="")
        {
            expressAd = ZjNativeExpressAd(mActivity, "YOUR_ZJ_BANNER_POS_ID", this,findViewById<FrameLayout>(R.id.ad_banner_layout))
            expressAd!!.loadAd()
            findViewById<FrameLayout>(R.id.ad_banner_layout).setVisibility(View.VISIBLE)
        }
        else{
            findViewById<FrameLayout>(R.id.ad_banner_layout).setVisibility(View.GONE)
        }
    }

    private var TAG = "BookContentActivity"

    /**
     * Request code for the reader. SOURCE_CODE below is for WebsiteListActivity; 2001 (login),
     * 2002 (VIP page), 2003 (gift screen) and 2013 (comment screens) are written inline.
     */
    private var READ_CODE = 100  //进入阅读界面请求码
    private val otherSize = 2
    private var SOURCE_CODE = 101  //换源界面的请求码

    /**
     * Results are matched by request code only when the result is RESULT_OK, except for the
     * READ_CODE branch at the end. Example: coming back from reading with RESULT_OK sets the read
     * button label and then also refetches the details, leaving the summary collapsed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            //页面跳转回来
            if (requestCode == READ_CODE) {
                findViewById<TextView>(R.id.bookContent_tv_read).text = "继续阅读"
            }
            //登录或开通VIP回调，重新获取章节目录
            else if (requestCode == 2001 || requestCode == 2002) {
                getBookDir()
            }
            else if(requestCode == SOURCE_CODE)
            {
                // The source screen returns the picked name and type under these keys; data is
                // dereferenced with !!, so an OK result here has to carry it. The directory is
                // then reloaded with the new type.
                sourceName = data!!.getStringExtra("name").toString()
                sourceType = data!!.getStringExtra("type").toString()
                findViewById<TextView>(R.id.source_name).text = sourceName
                ToastUtils.showMessage(mActivity, "更换站源到${sourceName}")
                getBookDir()
            }
            else if(requestCode==2003)
            {
            }
            else if(requestCode==2013)
            {
                // 2013 comes back from the comment screens. "toRead" starts reading; any other
                // value, or no data (a deleted comment), reloads the details with the summary
                // collapsed.
                if(data?.getStringExtra("req_type")=="toRead")
                {
                    goRead()
                }
                else{
                    isContentShow=false;
                    getBookContent(false)
                }
            }
        }
        // Runs whatever the result code is, so leaving the reader without RESULT_OK still
        // refreshes the details with the summary collapsed.
        if(requestCode == READ_CODE)
        {
            isContentShow=false;
            getBookContent(false)
        }
    }

    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_content)
        // A missing id extra gives 0. A missing or wrongly typed book extra is swallowed below and
        // leaves mBook unset.
        bookId = intent.getIntExtra("id",0)
        try {
            mBook = intent.getSerializableExtra("book") as Book
        } catch (ignored: Exception) {
        }
        // Every request is keyed by bookId, so a missing id closes the screen before anything is
        // built.
        if (bookId == 0) {
            finish()
            return
        }

        if (loadDialog != null) {
            loadDialog!!.dismiss()
        }
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        // The default source is the first entry of the init data's source list. With no init data
        // only a toast is shown and sourceType keeps its initial value.
        if (QUtils.getInitBean() != null) {
            if (QUtils.getInitBean()!!.source.size > 0) {
                sourceType = QUtils.getInitBean()!!.source[0].type.toString()
            }
        } else {
            ToastUtils.showMessage(mActivity, "站源列表异常，请稍后再试")
        }
        // The order matters: initView creates the adapters that setBookData fills, and setBookData
        // draws the Book from the intent before the requests, which answer later through
        // callbacks, replace it.
        initView()    //初始化数据
        setBookData() //把Intent中已有的Book信息数据设置进去
        getBookContent(false)  //获取详情页信息
        getBookDir() //获取章节目录

        try {//  加载广告条
            getBannerAd()
        }
        catch (e:Exception)
        {
            findViewById<FrameLayout>(R.id.ad_banner_layout).setVisibility(View.GONE)
        }

    }

    //发送获取章节目录请求
    private fun getBookDir() {
        // Reset so that the setBookData following the next detail response collapses the summary.
        isContentShow = false
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["id"] = bookId
        toMap["type"] = sourceType
        RClient.getImpl(mActivity, false).bookDir(toMap, object : ResponseCallBack<BaseBean<Chapter>>() {
            override fun success(resultBean: BaseBean<Chapter>?) {
                // An empty directory leaves mChater, mBook's chapters and content_layout as they
                // were, so reading and the chapter list keep showing the change-source prompt.
                if (resultBean!!.list!!.size == 0) {
                    return
                }
                // The same list is stored on mBook so it travels with the Book when
                // ChapterDirActivity is opened.
                mBook.listChapter = resultBean.list
                mChater = resultBean.list;
                content_layout.visibility=View.VISIBLE
            }
            // A failed request still reveals content_layout; only the chapter data stays as
            // before.
            override fun fail(msg: String?) {
                content_layout.visibility=View.VISIBLE
            }
        })
    }
    //发送获取书籍标签列表请求
    private fun getBookTags() {
        // Fetches the tags offered by the label picker behind tv_show_label. The request has no
        // parameters, and a failure keeps the previous list.
        val toMap: Map<String, Any> = LinkedHashMap()
        RClient.getImpl(mActivity, false).getBookTags(toMap,object: ResponseCallBack<BaseBean<FlowTag>>() {
            override fun success(resultBean: BaseBean<FlowTag>?) {
                listLabel.clear()
                listLabel.addAll(resultBean!!.list)
            }
            override fun fail(msg: String?) {
            }
        })
    }
    //点赞书籍
    /**@report 1 = 点赞请求 2 = 纠错请求*/
    private fun recommendOrError(report: Int, id: Int) {
        // report is sent as type (1 like, 2 error report) and the book as bid. Success sets the
        // liked icon and refetches the details so the counters match the server.
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["type"] = report
        toMap["bid"] = id
        RClient.getImpl(mActivity).bookInit(toMap, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "提交成功")
                findViewById<TextView>(R.id.like_hint).setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawable(R.mipmap.icon_det_like),null)
                getBookContent(false)
            }
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    /**
     * Dispatches view clicks by id. arg is read only for the two gift layouts, where it is passed
     * to GiveGiftActivity as showIndex.
     */
    protected override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.bookContent_iv_return -> finish()
            // Menu positions: 0 likes the book, 1 shares the init data's share text and link, 2
            // downloads, and 3 sends an error report.
            R.id.bookContent_iv_more -> GetDialog.readMenuDialog(mActivity,object :GetDialog.OnClick{
                override fun click(position: Int) {
                    when (position) {
                        0 -> recommendOrError(1,mBook.id)
                        1 -> {ShareUtil.shareText(mActivity, QUtils.getInitBean()!!.shareText,QUtils.getInitBean()!!.shareUrl)
                        }
                        2 -> {
                            // Download is refused when year_vip is 0 or when the book's pay is 2;
                            // otherwise beginDownload runs.
                            var isYear=QUtils.getUser().year_vip!!.toInt()
                            if(isYear==0){  ToastUtils.showMessage(mActivity, "只支持年费会员下载")
                        }
                           else if(mBook.pay==2)
                            {
                                ToastUtils.showMessage(mActivity, "收费书籍不支持下载")
                            }
                            else{
                                beginDownload()
                        }
                        }
                        3 -> {
                            recommendOrError(2,mBook.id)
                        }
                    }
                }

            })
            R.id.bookContent_tv_read ->{
                goRead()
            }
            R.id.tv_show_label -> { //标签按钮
                if(listLabel.size>0) {
                     GetDialog.labelSelectPop(mActivity, listLabel,labelClick)
                }
            }
            R.id.change_source ->{
                changeSource()
            }
            R.id.collect_hint -> {
                // Adding to the shelf needs a logged-in user, and a click when fav is already 1
                // does nothing.
                if (!QUtils.getUser().isLogin()){
                    ToastUtils.showMessage(mActivity,"请先登录")
                    startActivity(Intent(mActivity, LoginActivity::class.java))
                    return
                }
                if (mBook.fav==0)
                {
                    val book: MutableMap<String, Any> = LinkedHashMap()
                    book["type"] = "book"
                    book["id"] = mBook.id
                    RClient.getImpl(mActivity).shelfAdd(book,object:ResponseCallBack<Any>(){
                        override fun success(resultBean: Any?) {
                            // fav is set locally at once so a second click before the refetch
                            // sends no second add.
                            mBook.fav=1;
                            findViewById<TextView>(R.id.collect_hint).setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawable(R.mipmap.icon_det_colect),null)
                            ToastUtils.showMessage(mActivity, "添加书架成功")
                            // A handler registered under "shelf" gets message 3001. The book is
                            // also written to the local shelf table, and the details are
                            // refetched.
                            if (QUtils.getHandlers().get("shelf") != null) {
                                val handler: Handler? = QUtils.getHandlers().get("shelf")
                                handler?.sendEmptyMessage(3001)
                            }
                            SqlDataUtils.addShelf(mBook)
                            getBookContent(false)
                        }
                        override fun fail(msg: String?) {
                            ToastUtils.showMessage(mActivity, msg.toString())
                        }
                    })
                }
            }
            R.id.like_hint -> {
                // The details are refetched here right away, and recommendOrError refetches them
                // again on success.
                recommendOrError(1,mBook.id)
                getBookContent(false)
            }
            R.id.tv_sent_comment,R.id.tv_more_comment -> {
                // Both the send and more links open the full comment screen for result 2013.
                goToComment()
            }
            R.id.iv_contentMore, R.id.tv_bookContent -> {
                // A click on the arrow or the summary text toggles between the full and the
                // three-line summary.
                setContentText()
            }
            R.id.tv_fans_ranking -> {   //点击粉丝Title
                val intent=Intent(mActivity, FansRankingActivity::class.java)
                intent.putExtra("bookId", mBook.id)
                startActivity(intent)
            }
            R.id.tv_book_monthly_pass -> { //点击月票nav
                val intent=Intent(mActivity, GiveRankingActivity::class.java)
                intent.putExtra("type", 0)
                intent.putExtra("bookId", mBook.id)
                intent.putExtra("pic", mBook.pic)
                intent.putExtra("bookName",mBook.name)
                startActivity(intent)
            }
            R.id.bookContent_tv_join, R.id.bookContent_layout_dir -> {
                // The chapter list opens only once a directory has arrived. Otherwise the same
                // prompt as goRead appears, and position 1 opens the source screen.
                if (mChater.size>0)
                {
                    mBook.listChapter=mChater;
                    val intent = Intent(mActivity, ChapterDirActivity::class.java)
                    intent.putExtra("book", mBook)
                    intent.putExtra("type",sourceType)
                    startActivity(intent)
                }
                else{
                    GetDialog.commonConfirmPop(mActivity,"获取数据异常","获取数据失败，请更换其它站源!", object: GetDialog.OnClick {
                        override fun click(position: Int) {
                            if(position==1)
                            {
                                changeSource()
                            }
                        }
                    })
                }
            }
            R.id.month_ticket_layout,R.id.give_layout -> {
                var intent=Intent(mActivity, GiveGiftActivity::class.java)
                intent.putExtra("showIndex", arg)
                intent.putExtra("book", mBook)
                // Started for result 2003, which onActivityResult accepts without further action.
                startActivityForResult(intent, 2003)
            }
            else ->{}
        }
    }
    /**没有章节数据时提示更换站源*/
    private fun goRead(){
        // Only the no-chapter case is handled here: it asks for another source, and position 1 of
        // the dialog opens changeSource.
        if (mChater.size==0) {
            GetDialog.commonConfirmPop(mActivity,"获取数据异常","获取数据失败，请更换其它站源!", object: GetDialog.OnClick {
                override fun click(position: Int) {
                    if(position==1)
                    {
                        changeSource()
                    }
                }
            })
        }
    }

    /**刷新数据了一次，重新查询与该书籍相关的数据*/
    private fun getBookContent(isLoading: Boolean) {
        // isLoading is passed on to RClient.getImpl. On success the response replaces mBook, the
        // page is redrawn and the dependent requests are chained, all keyed by the new mBook.id;
        // failures are only logged.
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["id"] = bookId
        RClient.getImpl(mActivity, isLoading).bookInfo(toMap, object : ResponseCallBack<Book>() {
            override fun success(resultBean: Book?) {
                mBook=resultBean!!;
                setBookData();
                getBookTags(); //获取书籍标签列表；
                getGiftDanmu()
                getGiftDanmu()
                getFansList();
                getCommentData()
                // The refreshed Book is also written to the local shelf table.
                SqlDataUtils.updateShelf(resultBean)
            }
            override fun fail(msg: String?) {
                Logger.i(TAG,"出错 $msg");
            }
        })
    }

    /**修改简介展开或收起*/
    private fun setContentText() {
        // An empty summary changes nothing, not even the toggle state.
        if (TextUtils.isEmpty(mBook.text))
            return
        //简介总行数，只计算一次，方便后续计算是否可以展示展开按钮
        if (lineCountContent == 0) {
            // Measured against the screen width minus 32dp. Because this runs only while the count
            // is 0, later redraws reuse the first measurement.
            lineCountContent = QUtils.getTextViewLines(tv_bookContent, DisplayUtils.of(mActivity).getScreenWidth() - QUtils.dip2px(mActivity, 32F))
        }
        //如果不超过3行，则不设置该功能
        if (lineCountContent <= 3) {
            // With three lines or fewer the arrow is hidden and the text can't be clicked, but the
            // min and max lines below are still set and the toggle still flips.
            tv_bookContent.isFocusable = false
            iv_contentMore.visibility = View.GONE
            tv_bookContent.isEnabled=false;
        } else {
            tv_bookContent.isFocusable = true
            tv_bookContent.isEnabled=true;
            iv_contentMore.visibility = View.VISIBLE
        }
        //点击时改变图标和是否展开
        if (isContentShow) { //展开显示
            tv_bookContent.maxLines = lineCountContent
            tv_bookContent.minLines = lineCountContent
            tv_bookContent.setEmptyWidth(QUtils.dip2px(mActivity, 0F))
            isContentShow = !isContentShow
            iv_contentMore.setBackgroundResource(R.mipmap.icon_down_shown)
        } else {   //收缩显示
            tv_bookContent.maxLines = 3
            tv_bookContent.minLines = 3
            tv_bookContent.setEmptyWidth(QUtils.dip2px(mActivity, 70F))
            isContentShow = !isContentShow
            iv_contentMore.setBackgroundResource(R.mipmap.icon_book_down_more)
        }
        // The text is set again after the line limits so the view lays it out under the new
        // limits.
        tv_bookContent.text = mBook.text
        tv_bookContent.setAutoText(mBook.text)
    }

    /**
     * Runs on a new thread because it reads and writes the local cache tables. If the book already
     * has a cache row (id not 0), CatchService is started with the book id. Otherwise a cache row
     * is created, and when addCacheBook returns a positive row id the chapters are written and
     * this method runs again.
     */
    private fun beginDownload()
    {
        Thread(object :Runnable{
            override fun run() {
                var caches=SqlDataUtils.selectCacheById(mBook.id)
                if(caches.id!=0)
                {
                    var intent= Intent(mActivity, CatchService::class.java)
                    intent.putExtra("id",mBook.id)
                    startService(intent)
                }
                else
                {
                    var book=BookBean()
                    book.id=mBook.id
                    book.name=mBook.name
                    book.book_read_type=1
                    book.book_img=mBook.pic
                    var b_id=SqlDataUtils.addCacheBook(book)
                    if(b_id>0)
                    {
                        addCacheChapter(b_id.toInt());
                    }
                }
            }

        }).start()

    }
    //把章节写入缓存表后开始下载
    fun addCacheChapter(b_id:Int) {
        // Writes one cache row per chapter in mChater, using its position as c_index: three
        // chapters give rows with c_index 0, 1 and 2. Each returned row id is stored back into the
        // chapter, and then beginDownload runs again on this worker thread, relying on
        // selectCacheById to find the book row added just before.
        for (i in mChater.indices) {
            var chapter=mChater[i]
            var bean = ChapterCacheBean()
            bean.b_id=b_id
            bean.bookId=mBook.id
            bean.chapterId=chapter.zid
            bean.url=chapter.pic
            bean.c_name=chapter.name
            bean.c_index=i
            var c_id=SqlDataUtils.addCacheList(bean)
            mChater[i].id=c_id
        }
        beginDownload();
    }
    //获取粉丝列表数据
    private fun getFansList() {
        // The list is cleared before the request, but the adapter is notified only on a non-empty
        // answer. An empty or null list shows fans_no_message, and a failure changes nothing on
        // screen.
        mFansList.clear()
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["did"] = mBook.id
        RClient.getImpl(mActivity, false).getGiftFansHot(toMap, object : ResponseCallBack<GiftBaseBean<RankingBean>>() {
            override fun success(resultBean: GiftBaseBean<RankingBean>?) {
                if (resultBean!!.list!=null &&resultBean!!.list!!.size>0)
                {
                    mFansList.addAll(resultBean!!.list)
                    mFansAdapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.fans_no_message).visibility=View.GONE
                }
                else{
                    findViewById<TextView>(R.id.fans_no_message).visibility=View.VISIBLE
                }
            }
            override fun fail(msg: String?) {
            }
        })
    }
    //获取礼物弹幕数据
    private fun getGiftDanmu() {
        // Collects each entry's title into the tank_layout view. An empty, null or failed response
        // hides that view.
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["did"] = mBook.id
        RClient.getImpl(mActivity, false).getGiftDanmu(toMap, object : ResponseCallBack<BaseBean<FlowTag>>() {
            override fun success(resultBean: BaseBean<FlowTag>?) {
                if (resultBean!!.list!=null &&resultBean!!.list!!.size>0)
                {
                    var titleList= mutableListOf<String>()
                    resultBean!!.list!!.forEach {
                        titleList.add(it.title.toString())
                    }
                   findViewById<tankImageView>(R.id.tank_layout).setLists(titleList);
                }
                else
                {
                    findViewById<tankImageView>(R.id.tank_layout).setVisibility(View.GONE)
                }


            }
            override fun fail(msg: String?) {
                findViewById<tankImageView>(R.id.tank_layout).setVisibility(View.GONE)
            }
        })
    }

    /**
     * 点赞或取消点赞
     */
    private fun commentLikeById(index: Int) {
        // index is the comment's position in mCommentList; comments with cid 0 are skipped.
        val commentBean = mCommentList[index]
        if (commentBean.cid == 0) {
            return
        }
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["id"] = commentBean.cid
        RClient.getImpl(mActivity).getCommentZan(toMap, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                // The request toggles the like, so an is_zan of 1 before the call means the like
                // was just removed. The adapter gets the position and that old state to update the
                // row.
                val isClickSuccess = commentBean.is_zan==1
                ToastUtils.showMessage(mActivity, if (isClickSuccess) "取消点赞" else "点赞成功")
                mCommentAdapter.updateOneLike(index, isClickSuccess)
            }
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }


    //获取评论数据
    private fun getCommentData() {
        // A book id of 0 sends nothing. Otherwise page 1 with size 3 is requested for the preview.
        if(mBook.id==0) return;
        mCommentList.clear()
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["id"] = mBook.id
        toMap["page"] = 1
        toMap["size"] = 3
        RClient.getImpl(mActivity, false).getCommentIndex(toMap, object : ResponseCallBack<BaseBean<CommentBean>?>() {
            override fun success(resultBean: BaseBean<CommentBean>?) {
                // A non-empty answer shows the list and the more link, and an empty one shows
                // no_comment_message; a failure is only logged.
                if (resultBean!!.list!!.size > 0) {
                    mCommentList.addAll(resultBean.list)
                    mCommentAdapter.notifyDataSetChanged()
                    book_rv_comment.visibility=View.VISIBLE
                    no_comment_message.visibility=View.INVISIBLE
                    tv_more_comment.visibility=View.VISIBLE
                }else {
                    book_rv_comment.visibility=View.GONE
                    no_comment_message.visibility=View.VISIBLE
                    tv_more_comment.visibility=View.GONE

                }
            }
            override fun fail(msg: String?) {
                Logger.i("getCommentData","获取评论信息异常")
            }
        })
    }
    /**跳转到评论区*/
    private fun goToComment(){

        // Both comment screens use request code 2013, and onActivityResult handles their req_type
        // reply.
        var intent= Intent(mActivity,AllCommentActivity::class.java)
        intent.putExtra("bookId",mBook.id)
        intent.putExtra("bookName",mBook.name)
        intent.putExtra("bookPic",mBook.pic)
        startActivityForResult(intent, 2013)
    }

    protected override fun onDestroy() {
        super.onDestroy()
    }


    /**点击评论数据后跳转评论详情界面*/
    private fun goToCommentDetails(cid: Int) {
        var intent=Intent(mActivity, CommentDetailsActivity::class.java)
        intent.putExtra("cId",cid)
        intent.putExtra("bookId",mBook.id)
        startActivityForResult(intent, 2013)
    }

    /**章节点击，测试该章节状态，VIP章节必须vip用户才可以阅读内容*/
    /**@return 如果为true则可以继续阅读，否则会阻碍流程 */
    private fun chapterState(userState: Int, index: Int): Boolean {
        // A userState of -1 asks the user to log in and 1 asks for VIP; any other value returns
        // true with no dialog. In the dialog, position 0 cancels, and confirming opens
        // LoginActivity for 2001 or the VIP page in NewWebView for 2002. Both codes refetch the
        // directory on return.
        var b = false
        var msg = ""
        var title = ""
        if (userState == -1) { //未登录
            title = "是否登录"
            msg = "阅读该章节需要您登录，是否立即登录"
        } else if (userState == 1) { //vip章节
            title = "是否开通VIP"
            msg = "章节需要开通VIP才能阅读"
        } else {
            b = true
        }
        if (!b) { //如果不可阅读则显示提示框
            GetDialog.commonConfirmPop(mActivity, title, msg, object : GetDialog.OnClick {
                override fun click(position: Int) {
                    if (position == 0) {
                        return  //用户取消阅读
                    }
                    //-1= 登录
                    if (userState == -1) {
                        val intent = Intent(mActivity, LoginActivity::class.java)
                        startActivityForResult(intent, 2001)
                    }
                    else if (userState == 1) { //1= 开通VIP
                        val bundle = Bundle()
                        // The VIP page gets the user's pay url, a title and type "vip" in a Bundle
                        // under "data".
                        bundle.putString("url", QUtils.getUser().payurl)
                        bundle.putString("title", "开通VIP")
                        bundle.putString("type", "vip")
                        val intent = Intent(mActivity, NewWebView::class.java)
                        intent.putExtra("data", bundle)
                        startActivityForResult(intent, 2002)
                    }
                    else {  //其它情况：请稍后再试
                        ToastUtils.showMessage(mActivity, "请稍后再试！")
                    }
                }
            })
        }
        return b
    }



    private fun initView() {


        // The top spacer takes the status bar height. The cover is 22% of the screen width with
        // height 1.34 times that: a 1080px screen gives 237 by 317 px.
        findViewById<TextView>(R.id.v_top_state).layoutParams.height= ScreenUtils.getStateHeight()//状态栏高度
        val iconLayout = findViewById<ImageView>(R.id.bookContent_iv_icon).layoutParams as ConstraintLayout.LayoutParams
        iconLayout.width = (ScreenUtils.getDmWidth() * 0.22f).toInt()
        iconLayout.height = (iconLayout.width * 1.34f).toInt()

        tv_book_popular.setTypeface(MyApplication.getInstance().getScoreTypeFace())
        tv_collect_num.setTypeface(MyApplication.getInstance().getScoreTypeFace())
        like_num.setTypeface(MyApplication.getInstance().getScoreTypeFace())
        bookContent_layout_second.background=QUtils.getGradientDrawable(mActivity,20,R.color.white)
        findViewById<TextView>(R.id.tv_more_comment) .background=QUtils.getGradientDrawable(mActivity,20,R.color.transparent,1,R.color.color_ed5)
        findViewById<TextView>(R.id.tv_show_label) .background=QUtils.getGradientDrawable(mActivity,20,R.color.transparent,1,R.color.color_ed5)
        findViewById<TextView>(R.id.tv_sent_comment) .background=QUtils.getGradientDrawable(mActivity,4,R.color.transparent,1,R.color.color_f03)
        findViewById<TextView>(R.id.bookContent_tv_dirTip) .background=QUtils.getGradientDrawable(mActivity,20,R.color.theme_color)

//        评论列表与适配器创建设置
        var linearLayoutManager3= LinearLayoutManager(mActivity)
        linearLayoutManager3.orientation=LinearLayoutManager.VERTICAL
        // The comment and fan adapters are built over mCommentList and mFansList, which the fetch
        // methods later clear, fill and notify.
        mCommentAdapter= CommentAdapter(mActivity,mCommentList,commentItemClick);
        book_rv_comment.layoutManager=linearLayoutManager3
        book_rv_comment.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity,15f),false))
        book_rv_comment.adapter=mCommentAdapter;

//        粉丝列表与适配器创建设置
        var  linearLayoutManager= LinearLayoutManager(mActivity)
        linearLayoutManager.orientation=LinearLayoutManager.VERTICAL
        mFansAdapter= FansRankingAdapter(mActivity,mFansList,fansClick);
        fans_recycler.layoutManager=linearLayoutManager;
        fans_recycler.adapter=mFansAdapter;
        fans_recycler.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity,18f),false))


//        作者其他作品显示适配器创建设置
        var  linearLayoutManager2= LinearLayoutManager(mActivity)
        linearLayoutManager2.orientation=LinearLayoutManager.VERTICAL
        // otherAdapter starts with no list; setBookData hands it the related entries through
        // setList.
        otherAdapter= AuthorOtherAdapter(mActivity,null,otherClick)
        bookContent_rv_other.layoutManager=linearLayoutManager2
        bookContent_rv_other.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity,15f),false))
        bookContent_rv_other.adapter=otherAdapter;

//        您可能喜欢的书籍显示
        var  linearLayoutManager1= LinearLayoutManager(mActivity)
        linearLayoutManager1.orientation=LinearLayoutManager.VERTICAL
//        最下您可能喜欢内容的设置
        likeBookDataBean = mutableListOf<Book>();
        likeAdapter= BookShowAdapter(mActivity, likeBookDataBean,1)
        bookContent_rv_like.adapter=likeAdapter;
        // An item click opens that book's detail screen with the id and Book taken from
        // likeBookDataBean at that position.
        bookContent_rv_like.onItemClickListener= AdapterView.OnItemClickListener { parent, view, position, id -> goBookContent(likeBookDataBean[position].id,likeBookDataBean[position]) }

//      绑定点击事件处理等
        findViewById<TextView>(R.id.bookContent_tv_read).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.collect_hint).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.bookContent_iv_return).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.bookContent_iv_more).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.iv_contentMore).setOnClickListener(MyClick())
        findViewById<AutoTextView>(R.id.tv_bookContent).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_more_comment) .setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_sent_comment) .setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_show_label) .setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_fans_ranking) .setOnClickListener(MyClick())
        findViewById<TextView>(R.id.like_hint) .setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_book_monthly_pass) .setOnClickListener(MyClick())
        findViewById<TextView>(R.id.change_source) .setOnClickListener(MyClick())
        findViewById<TextView>(R.id.bookContent_tv_join) .setOnClickListener(MyClick())
        findViewById<ConstraintLayout>(R.id.month_ticket_layout).setOnClickListener(MyClick(0))
        findViewById<ConstraintLayout>(R.id.give_layout).setOnClickListener(MyClick(1))
        findViewById<ConstraintLayout>(R.id.bookContent_layout_dir).setOnClickListener(MyClick(2))

        findViewById<ScrollView>(R.id.scrollView).setOnScrollChangeListener(object :View.OnScrollChangeListener{
            override fun onScrollChange(
                v: View?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // Past 400px of scroll, the top bar turns opaque, the title appears and the other
                // more-icon is used. Scrolling back restores the transparent bar.
                if (scrollY>400){
                    findViewById<ConstraintLayout>(R.id.layout_menu).setBackgroundColor(getColor(R.color.menu_color))
                    StatusBarUtils.setColorBar(mActivity)
                    findViewById<TextView>(R.id.bookContent_iv_title).visibility=View.VISIBLE
                    findViewById<ImageView>(R.id.bookContent_iv_more) .setImageDrawable(getDrawable(R.mipmap.readbook_icon_more))
                }
                else{
                    findViewById<TextView>(R.id.bookContent_iv_title).visibility=View.GONE
                    findViewById<ConstraintLayout>(R.id.layout_menu).setBackgroundColor(getColor(R.color.transparent))
                    StatusBarUtils.setTranslucentBar(mActivity,0)
                    findViewById<ImageView>(R.id.bookContent_iv_more) .setImageDrawable(getDrawable(R.mipmap.icon_det_more))
                }

            }
        })

    }


    /**把基础信息数据设置进去，该函数使用到book对象*/
    private fun setBookData() {
        // Redraws everything from mBook. It runs on the intent's Book and again after each detail
        // response, so every view it touches is reset each time.
        val book = mBook
        // A non-empty banner that differs from the cover becomes the header background and hides
        // the cover. Otherwise the blurred cover is the background and the cover is shown with
        // rounded corners.
        if (book.picBanner!=""&&book.picBanner!=book.pic)
        {
            QUtils.loadImage(findViewById<ImageView>(R.id.bookContent_iv_bg), book.picBanner)//设置背景横幅图
            findViewById<ImageView>(R.id.bookContent_iv_icon).visibility=View.INVISIBLE
            findViewById<TextView>(R.id.tv_img_masking).setBackgroundColor(getColor(R.color.transparent90))
        }
        else{
            ViewUtils.setImageBgVague(findViewById<ImageView>(R.id.bookContent_iv_bg), book.pic)//设置背景模糊图
            QUtils.loadImage(findViewById<ImageView>(R.id.bookContent_iv_icon), book.pic,GlideRoundedCornersTransform(mActivity,4f,GlideRoundedCornersTransform.CornerType.ALL))
        }
        findViewById<TextView>(R.id.bookContent_tv_name).text = book.name //书名
        findViewById<TextView>(R.id.bookContent_tv_author).text = book.author //作者
        findViewById<TextView>(R.id.tv_book_monthly_pass).text = "月票榜 NO."+book.ticket_rank //月票排名
        findViewById<TextView>(R.id.tv_book_popular).text = book.hits //人气
        findViewById<TextView>(R.id.tv_collect_num).text = book.hitsS //收藏
        findViewById<TextView>(R.id.like_num).text = book.hitsD //喜欢

        findViewById<TextView>(R.id.tv_give_num).text = book.ycion.toString() //礼物个数
        findViewById<TextView>(R.id.tv_give_ranking).text = "本月 NO."+book.cion_rank_month //礼物本月排名

        findViewById<TextView>(R.id.tv_ticket_num).text = book.yticket.toString() //月票个数
        findViewById<TextView>(R.id.tv_ticket_ranking).text = "本月 NO."+book.ticket_rank_month //月票本月排名

        // fav 1 and zan 1 pick the filled collect and like icons; any other value shows the empty
        // ones.
        val numIcon = if(book.fav==1) R.mipmap.icon_det_colect else R.mipmap.icon_det_nucolect
        findViewById<TextView>(R.id.collect_hint).setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawable(numIcon),null)
        val likeIcon = if(book.zan==1) R.mipmap.icon_det_like else R.mipmap.icon_det_unlike
        findViewById<TextView>(R.id.like_hint).setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawable(likeIcon),null)


        //标签设置，最下方的状态设置，一行显示
        val tv_width = QUtils.dip2px(mActivity, 40f) //标签宽度
        val tv_height = QUtils.dip2px(mActivity, 22f) //标签高度
        val layoutParams = LinearLayout.LayoutParams(tv_width, tv_height) //标签LayoutParams
        layoutParams.leftMargin = QUtils.dip2px(mActivity, 5f) //标签左边增加一段边距
        layoutParams.rightMargin = QUtils.dip2px(mActivity, 5f)


        // The layout is emptied first so that repeated redraws don't stack chips; each chip's id
        // is its index.
        findViewById<LinearLayout>(R.id.label_list_layout).removeAllViews() //初始化清空布局
        if (book.tags != null) { //如果有标签
            val labelCount = book.tags!!.size
            for (i in 0 until labelCount) {
                val view = TextView(mActivity)
                view.id=i;
                view.text = book.tags!![i]
                view.background = QUtils.getGradientDrawable(mActivity, 14, R.color.color_f6) //设置圆角边框背景
                view.gravity = Gravity.CENTER
                view.setPadding(8, 2, 8, 2) //设置内边距
                view.textSize = 12f
                view.setTextColor(getColor(R.color.color_33))
                findViewById<LinearLayout>(R.id.label_list_layout).addView(view,layoutParams)
                view.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        var intent=Intent(mActivity, ClassificationSingleActivity::class.java)
                        var map = LinkedHashMap<String, String>()
                        // The click reads mBook.tags when it fires, and the chips are rebuilt on
                        // every redraw, so index i matches the book currently shown.
                        map.put("tags",mBook.tags!![i].toString())
                        intent.putExtra("toMap",map)
                        intent.putExtra("cName",mBook.tags!![i])
                        startActivity(intent)
                    }
                })
            }
            // The state line joins the first tag and the state: a first tag A and state B give "A
            // | B". When tags is null, the line is left as it was.
            if (book.tags!!.size > 0) {
                findViewById<TextView>(R.id.bookContent_tv_state).text =
                    book.tags!![0].toString() + " | " + book.state
            } else {
                findViewById<TextView>(R.id.bookContent_tv_state).text = book.state.toString()
            }
        }

        findViewById<TextView>(R.id.bookContent_tv_updateDir).text =
            resources.getString(R.string.book_content_dir_update, book.zName) //最新章节
        findViewById<TextView>(R.id.bookContent_tv_updateTime).text =
            book.updateTime //最新章节更新时间

        //标题栏书籍名称
        findViewById<TextView>(R.id.bookContent_iv_title).text = book.name

        if(book.fav==0)
        {
            findViewById<TextView>(R.id.collect_hint).setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawable(R.mipmap.icon_det_nucolect),null)
        }
        else{
            findViewById<TextView>(R.id.collect_hint).setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawable(R.mipmap.icon_det_colect),null)
        }
        otherBookDataBean.clear()
        likeBookDataBean.clear()
        // Each related entry is copied into a Book with only id, name and pic. Both related lists
        // get the same copies, and otherAdapter gets the bottom list in the same order, so
        // OtherClick's index lines up with it.
        if(book.bottom!!.list!!.size>0)
        {
           book.bottom!!.list!!.forEach {  var book1=Book();
                book1.id=it.id;
                book1.name=it.name;
                book1.pic=it.pic;
                otherBookDataBean.add(book1)
            }
            likeBookDataBean.addAll(otherBookDataBean)
            likeAdapter.notifyDataSetChanged();
        }
        otherAdapter.setList(book.bottom!!.list)

        // A zid above 0 switches the read button to its continue label.
        if(book.zid>0) {
            findViewById<TextView>(R.id.bookContent_tv_read).text = "继续阅读"
        }
        else{
            findViewById<TextView>(R.id.bookContent_tv_read).text = "点击阅读"
        }



        //设置书籍简介
        findViewById<AutoTextView>(R.id.tv_bookContent).text = book.text
        findViewById<AutoTextView>(R.id.tv_bookContent).setAutoText(book.text)

        // Runs last, after the summary text is set, and flips isContentShow as every call does.
        setContentText()
    }

    /**
     * Opens WebsiteListActivity with the book, its source list (which must be non-null) and the
     * current choice; the picked source comes back under SOURCE_CODE.
     */
    fun changeSource()
    {
        var intent=Intent(mActivity, WebsiteListActivity::class.java)
        intent.putExtra("bookName",mBook.name)
        intent.putExtra("bookId",mBook.id)
        intent.putExtra("source",mBook.source!! as Serializable)

        intent.putExtra("web_name",sourceName)
        intent.putExtra("web_type",sourceType)
        startActivityForResult(intent,SOURCE_CODE)
        overridePendingTransition(R.anim.chapter_in,R.anim.chapter_out)
    }


    //打开另一本书的详情页
    private fun goBookContent(id: Int, book: Book?) {
        // Opens another instance of this screen on top of the current one. An id of 0 makes it
        // close at once.
        val intent = Intent(mActivity, BookContentActivity::class.java)
        intent.putExtra("id", id)
        intent.putExtra("book",book)
        startActivity(intent)


    }

    private val likeClick = LikeClick()
    /**
     * Opens the related book at index in likeBookDataBean, after the fast-click check.
     */
    internal inner class LikeClick : OnClickIndex {
        override fun click(index: Int) {
            if (!QUtils.isFastClick()) {
                return
            }
            goBookContent(likeBookDataBean[index].id ,likeBookDataBean[index])
        }
    }

    // 粉丝点击
    private val fansClick = FansClick()
    /**
     * Opens the fan's author page, passing the username and the uid as a string from mFansList.
     */
    internal inner class FansClick : OnClickIndex {
        override fun click(index: Int) {
            if (!QUtils.isFastClick()) {
                return
            }
            val intent=Intent(mActivity, AuthorHomeActivity::class.java)
            intent.putExtra("name", mFansList[index].username)
            intent.putExtra("id",mFansList[index].uid.toString())
            startActivity(intent)
        }
    }
    /**点击评论数据时的回调，包括评论点赞事件*/
    private val commentItemClick = OnRecyclerViewIndexClick { index, position ->
        //快速点击屏蔽
        if (!QUtils.isFastClick()) {
            return@OnRecyclerViewIndexClick
        }
        // index names the action (1 opens the comment's details, 2 toggles its like), and position
        // is the row in mCommentList.
        when (index) {
            1 -> goToCommentDetails(mCommentList[position].cid) //跳转到评论详情
            2 -> commentLikeById(position) //评论点赞
        }
    }

    /**
     * Joins the tags picked in the label dialog into one string with StringUtils.listToString
     * before posting them.
     */
    private val labelClick= OnClickResultList {
        subBookTags(StringUtils.listToString(it))
    }
    //点击提交标签
    private fun subBookTags(par:String) {
        // Sends the book as did and the joined tags; the outcome is reported only by a toast.
        val toMap: MutableMap<String?, Any?> = LinkedHashMap()
        toMap["did"] = mBook.id
        toMap["tags"] = par
        RClient.getImpl(mActivity).getBookTagsAdd(toMap, object : ResponseCallBack<FlowTag>() {
            override fun success(resultBean: FlowTag?) {
                ToastUtils.showMessage(mActivity, "提交成功")
            }
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })

    }


    /**书籍点击, 为作者其他作品Adapter添加的点击监听，找到对应的数据集，再进行调用查看*/
    private var otherClick=OtherClick()
    /**
     * Opens the related book at index in otherBookDataBean, after the fast-click check.
     */
    internal inner class OtherClick : OnClickIndex {
        override fun click(index: Int) {
            if (!QUtils.isFastClick()) {
                return
            }
            goBookContent(otherBookDataBean[index].id,otherBookDataBean[index])
        }
    }


    /**
     * The ZjNativeExpressAd callbacks for the ad loaded in getBannerAd only log.
     */
    override fun onZjAdLoaded() {
        Logger.i("************  ","onZjAdLoaded  " )
    }

    override fun onZjAdError(p0: ZjAdError?) {
        Logger.i("************ ","onZjAdError  "+p0 )
    }

    override fun onZjAdShow() {
        Logger.i("************  ","onZjAdShow " )
    }

    override fun onZjAdClicked() {
        Logger.i("************  ","onZjAdClicked" )
    }

    override fun onZjAdClosed() {
        Logger.i("************   ","onZjAdClosed" )
    }

    /**
     * Banner listener that only logs each callback.
     */
    var zjBanAd: ZjBannerAdListener = object : ZjBannerAdListener {
        override fun onZjAdShow() {
            Logger.i("*************","zj onZjAdShow")
        }

        override fun onZjAdClicked() {
            Logger.i("*************","zj onZjAdClicked")
        }

        override fun onZjAdClosed() {
            Logger.i("*************","zj onZjAdClosed")
        }

        override fun onZjAdError(p0: ZjAdError?) {
            Logger.i("*************","zj onZjAdError"+p0)
        }

        override fun onZjAdReady() {
            Logger.i("*************","zj onZjAdReady")
        }
    }
    //banner条
    fun bannerAd():UnifiedBannerADListener =   object: UnifiedBannerADListener {
        // bannerAd builds a new logging listener on each call. A missing ad logs its error code
        // and message.
        override fun onNoAD(p0: AdError?) {
            Logger.i("************ banner条",p0!!.getErrorCode().toString()+ " " + p0!!.getErrorMsg().toString());
        }

        override fun onADReceive() {

        }

        override fun onADExposure() {
            Logger.i("************ banner条","onADExposure")

        }

        override fun onADClosed() {
            Logger.i("************ banner条","onADClosed")
        }

        override fun onADClicked() {
            Logger.i("************ banner条","onADClicked")

        }

        override fun onADLeftApplication() {
            Logger.i("************ banner条","onADLeftApplication")
        }

    };
    //banner条
    private fun getUnifiedBannerLayoutParams(): FrameLayout.LayoutParams {
        // Full screen width at a 6.4:1 ratio: a 1080px-wide screen gives 1080 by 169 (168.75
        // rounded).
        val screenSize = Point()
        mActivity!!.windowManager.defaultDisplay.getSize(screenSize)
        return FrameLayout.LayoutParams(
            screenSize.x, Math.round(screenSize.x / 6.4F)
        )
    }


}
