/*
 * Shows one comic's detail page for the integer extra "id", and leaves at once when that id is 0.
 * initView wires the click targets, the three lists and the scroll-dependent toolbar. initData
 * then starts the details request and a two-step chapter request side by side. The details success
 * fills mBook and the header, and only on first load does it chain the author-works and
 * recommendation requests, because both read fields of mBook. Paging state for those side lists
 * lives in otherPage, otherPageJs and mLikeData. onActivityResult refreshes the details, without
 * the loading dialog, when a screen started with request code 2003 returns.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Book
import com.valretro.app.bean.BookBean
import com.valretro.app.bean.Chapter
import com.valretro.app.bean.ChapterCacheBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.inf.OnRecyclerViewIndexTypeClick
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.GlideRoundedCornersTransform
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.services.ComicDownloadService
import com.valretro.app.ui.adapter.CartoonDetailsChapterAdapter
import com.valretro.app.ui.adapter.ClassifyInsideAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.AutoTextView
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.LoadDialogFragment
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.SqlDataUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.DisplayUtils
import com.valretro.app.utils.StatusBarUtils

class CartoonContentActivity : BaseActivity() {
    /**
     * Full-screen loading dialog, shown only for the first details request; any previous instance
     * is dismissed before a new one replaces it, so at most one is showing.
     */
    private var loadDialog: DialogFragment? = null
    /**
     * Last recommendation page received; onLikeClick indexes its list, and its page and pageJs
     * fields decide the page asked for on the next change request.
     */
    private var mLikeData: BaseBean<Book>? = null
    /**
     * Current page of the author's other works, indexed by onOtherClick; it stays null until the
     * first successful response, and while null a change request is sent without a page key.
     */
    private var mOtherData: List<Book>? = null
    /**
     * Synopsis line count at full width, measured lazily by setContentText; 0 means not yet
     * measured, so the measurement happens once per activity.
     */
    private var lineCountContent = 0
    /**
     * Flipped on every setContentText call: when false the next call collapses the synopsis to 3
     * lines, and when true it expands it to the measured count.
     */
    private var isContentShow = false
    /**
     * Page of author works now shown and the page count from the response's pageJs; both are
     * copied from each successful response.
     */
    private var otherPage = 0
    private var otherPageJs = 0
    private val otherSize = 2
    /**
     * Chapters bound to the horizontal strip; the first chapter response replaces it, the full
     * response extends it, and addCacheChapter rewrites its ids.
     */
    private var mChapterList: MutableList<Chapter>? = null
    /**
     * Assigned only in the details success callback; any handler that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBook: Book
    private var cartoonId = 0
    private lateinit var mOtherAdapter: ClassifyInsideAdapter
    lateinit var mChapterAdapter: CartoonDetailsChapterAdapter
    private lateinit var likeAdapter: ClassifyInsideAdapter
    /**
     * Created only when the configured banner type is 1; otherwise it stays null.
     */
    var mBannerView: UnifiedBannerView? = null

    /**
     * Routes a chapter tap by its pay flag: -1 asks the user to log in, 1 asks for VIP, and any
     * other value opens the chapter for reading.
     */
    var onChapterClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            when (mChapterList!![position].pay) {
                -1 -> chapterState(1, position)
                1 -> {
                    chapterState(2, position)
                }
                else -> {//正常状态
                    onClickToRead(mChapterList!![position].mid, mChapterList!![position].id.toInt())
                }
            }
        }
    }

    /**
     * Position indexes mLikeData's list, which is the same list handed to likeAdapter, so the two
     * stay aligned.
     */
    var onLikeClick: OnRecyclerViewIndexTypeClick = object : OnRecyclerViewIndexTypeClick {
        override fun click(index: Int, position: Int, type: Int) {
            onClickToDetails(mLikeData!!.list!![position].id)
        }
    }
    var onOtherClick: OnRecyclerViewIndexTypeClick = object : OnRecyclerViewIndexTypeClick {
        override fun click(index: Int, position: Int, type: Int) {
            onClickToDetails(mOtherData!![position].id);
        }
    }
    /**
     * 校验登录状态
     * @param userState 1未登录 2需开通VIP
     */
    private fun chapterState(userState: Int, index: Int): Boolean {
        var pass = false
        var strTitle = ""
        var strContent = ""
        when (userState) {
            1 -> {
                strTitle = "是否登录"
                strContent = "阅读该章节需要您登录，是否立即登录"
            }
            2 -> {
                strTitle = "是否开通VIP"
                strContent = "章节需要开通VIP才能阅读"
            }
            else -> pass = true
        }
        if (!pass) {
            GetDialog.commonConfirmPop(
                getMActivity(),
                strTitle,
                strContent,
                object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        // Dialog button 0 is treated as cancel and does nothing.
                        if (position == 0) {
                            return
                        }
                        when (userState) {
                            1 -> {
                                val intent = Intent(getMActivity(), LoginActivity::class.java)
                                startActivityForResult(intent, 2001)
                            }
                            2 -> {
                                val bundle = Bundle()
                                // The VIP page address comes from the current user's payurl and
                                // travels inside a Bundle stored under the "data" extra.
                                bundle.putString("url", QUtils.getUser().payurl)
                                bundle.putString("title", "开通VIP")
                                bundle.putString("type", "vip")
                                val intent = Intent(getMActivity(), NewWebView::class.java)
                                intent.putExtra("data", bundle)
                                startActivityForResult(intent, 2002)
                            }
                            else -> {
                                ToastUtils.showMessage(getMActivity(), "请稍后再试！")
                            }
                        }
                    }
                }
            )
        }
        return pass
    }


    /**
     * initView must run before initData, because the network callbacks use the lateinit adapters
     * that initView creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cartoon_content)
        // A missing extra yields the default 0.
        cartoonId = intent.getIntExtra("id", 0)
        if (cartoonId == 0) {
            finish()
        }
        initView()
        initData()
        getBannerAd()
    }

    override fun getStateView(): View? {
        return null
    }

    private fun initView() {
        findViewById<ImageView>(R.id.bookContent_iv_return).setOnClickListener(MyClick())
        findViewById<AutoTextView>(R.id.tv_bookContent).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.iv_contentMore).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.change_works).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.bookContent_iv_more).setOnClickListener(MyClick())
        findViewById<Button>(R.id.add_shelf).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_author_works_change).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.new_chapter_name).setOnClickListener(MyClick(1))
        findViewById<TextView>(R.id.update_time).setOnClickListener(MyClick(2))
        findViewById<Button>(R.id.toRead).setOnClickListener(MyClick())
        mChapterList = ArrayList()
        // Chapters scroll horizontally in a single row.
        var linearLayoutManager = LinearLayoutManager(getMActivity())
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    getMActivity(),
                    0f
                ), true
            )
        )
        mChapterAdapter = CartoonDetailsChapterAdapter(getMActivity(), null, onChapterClick)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = mChapterAdapter

        // GridLayoutManager extends LinearLayoutManager, so the same variable is reused; a span
        // count of 1 gives one author work per row.
        linearLayoutManager = GridLayoutManager(getMActivity(), 1)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mOtherAdapter = ClassifyInsideAdapter(getMActivity(), null, onOtherClick, 1)
        findViewById<RecyclerView>(R.id.rv_author_works).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rv_author_works).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    getMActivity(),
                    10f
                ), false
            )
        )
        findViewById<RecyclerView>(R.id.rv_author_works).adapter = mOtherAdapter
        // Three columns with a page size of 6 in getLikeData lay out recommendations as two rows
        // of three.
        linearLayoutManager = GridLayoutManager(getMActivity(), 3)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        likeAdapter = ClassifyInsideAdapter(getMActivity(), null, onLikeClick)
        findViewById<RecyclerView>(R.id.rv_change_works).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rv_change_works).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    getMActivity(),
                    20f
                ), false
            )
        )
        findViewById<RecyclerView>(R.id.rv_change_works).adapter = likeAdapter
        findViewById<ScrollView>(R.id.scrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            override fun onScrollChange(
                v: View?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {

                // Past 400 px of vertical scroll the toolbar turns solid, the status bar is
                // recoloured and the title appears; at 400 or less they revert. This runs on every
                // scroll event.
                if (scrollY > 400) {
                    findViewById<RelativeLayout>(R.id.layout_menu).setBackgroundColor(
                        getColor(
                            R.color.menu_color
                        )
                    )
                    StatusBarUtils.setColorBar(getMActivity())
                    findViewById<TextView>(R.id.bookContent_iv_title).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.bookContent_iv_title).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.layout_menu).setBackgroundColor(
                        getColor(
                            R.color.transparent
                        )
                    )
                    StatusBarUtils.setTranslucentBar(getMActivity(), 0)
                }
            }
        })
    }

    /**
     * Details and the first 5 chapters are requested independently, so either may finish first.
     */
    private fun initData() {
        getCartoonData()
        getChapterData(5)
    }

    /**
     * 获取章节
     * @param size -1全量数据 0默认值 其他为具体数量
     */
    private fun getChapterData(size: Int = 0) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = cartoonId
        if (size != -1) {
            map["size"] = size
        }
        RClient.getImpl(getMActivity()).cartoonChapter(
            map,
            object : ResponseCallBack<BaseBean<Chapter>>() {
                override fun success(resultBean: BaseBean<Chapter>?) {
                    // An empty response leaves both the list and the loading label untouched.
                    if (resultBean!!.list!!.size == 0) {
                        return
                    }
                    if (resultBean.list!!.size == 0) {
                        findViewById<TextView>(R.id.iv_chapter_load).text = "暂无章节数据！"
                    } else {
                        findViewById<TextView>(R.id.iv_chapter_load).visibility = View.GONE
                    }
                    // An empty list marks this as the first phase; this check is what stops the
                    // full response from triggering another fetch.
                    if (mChapterList!!.size == 0) {
                        mChapterList = resultBean.list
                        getChapterData(-1)
                    } else {
                        mChapterList!!.addAll(
                            resultBean.list!!.subList(
                                mChapterList!!.size,
                                resultBean.list!!.size
                            )
                        )
                    }
                    mChapterAdapter.setList(mChapterList)
                }

                override fun fail(msg: String?) {
                }
            })
    }

    /**
     * 获取当前漫画书籍的作者相关作品
     */
    private fun getAuthorData(isChange: Boolean = false) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["author"] = mBook.author
        map["size"] = otherSize
        if (isChange && mOtherData != null) {
            if (otherPage == 1 && otherPage == otherPageJs) {
                ToastUtils.showMessage(getMActivity(), "没有更多")
                return
            }
            if (otherPage < otherPageJs) {
                otherPage++
                map["page"] = otherPage
            } else {
                map["page"] = 1
            }
        }
        RClient.getImpl(getMActivity()).cartoonData(
            map,
            object : ResponseCallBack<BaseBean<Book>>() {
                override fun success(resultBean: BaseBean<Book>?) {
                    // An empty result shows the "no works" label and keeps the previous page state
                    // and list.
                    if (resultBean!!.list!!.size == 0) {
                        findViewById<TextView>(R.id.author_no_works).visibility = View.VISIBLE
                        return
                    }
                    System.out.println("作者其它作品 $resultBean")
                    // Page state is taken from the response, so the wrap to page 1 counts only
                    // after the server answers.
                    otherPageJs = resultBean.pageJs
                    otherPage = resultBean.page
                    findViewById<TextView>(R.id.author_no_works).visibility = View.GONE
                    mOtherData = resultBean.list
                    mOtherAdapter.setList(resultBean.list)
                }

                override fun fail(msg: String?) {
                    findViewById<TextView>(R.id.author_no_works).visibility = View.VISIBLE
                }
            })
    }

    /**
     * 获取猜你喜欢
     */
    private fun getLikeData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["cid"] = mBook.cid
        map["size"] = 6
        mLikeData?.let {
            if (it.page < it.pageJs) {
                if (it.pageJs != 0) {
                    it.page += 1
                    map["page"] = it.page
                }
            }
        }
        RClient.getImpl(getMActivity(), false).cartoonData(
            map,
            object : ResponseCallBack<BaseBean<Book>>() {
                override fun success(resultBean: BaseBean<Book>?) {
                    // The whole response replaces mLikeData, so the next call pages from the
                    // server's reported page.
                    mLikeData = resultBean
                    likeAdapter.setList(mLikeData!!.list)
                }

                override fun fail(msg: String?) {
                }
            })
    }

    /**
     * 获取漫画详情数据
     */
    private fun getCartoonData(firstLoad: Boolean = true) {
        if (firstLoad) {
            loadDialog?.dismiss()
            loadDialog = LoadDialogFragment()
            loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
            loadDialog?.show(supportFragmentManager, "");
        }
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = cartoonId
        RClient.getImpl(getMActivity(), false).cartoonDetails(map, object : ResponseCallBack<Book>() {
            override fun success(resultBean: Book?) {
                // mBook is assigned first because setCartoonData and the chained fetches read it.
                mBook = resultBean!!
                System.out.println("书记详情数据${resultBean.toString()}")
                // The chapter adapter receives the book's cover picture.
                mChapterAdapter.setPic(mBook.pic)
                setCartoonData()
                findViewById<RelativeLayout>(R.id.root_layout).visibility = View.VISIBLE
                loadDialog?.dismiss()
                if (firstLoad) {
                    getAuthorData()
                    getLikeData()
                }
            }

            override fun fail(msg: String?) {
                System.out.println("获取异常： $msg")
                loadDialog?.dismiss()
                ToastUtils.showMessage(getMActivity(), msg.toString())
            }
        });
    }

    /**
     * 设置漫画详情数据
     */
    private fun setCartoonData() {
        if (mBook == null) {
            return
        }
        QUtils.loadImage(
            findViewById<ImageView>(R.id.cartoon_big_bg),
            mBook.picBanner,
            GlideRoundedCornersTransform(
                getMActivity(),
                0f,
                GlideRoundedCornersTransform.CornerType.ALL
            )
        )

        findViewById<TextView>(R.id.cartoon_name).text = mBook.name
        findViewById<TextView>(R.id.bookContent_iv_title).text = mBook.name
        findViewById<TextView>(R.id.author_name).text = mBook.author
        findViewById<TextView>(R.id.tv_bookContent).text = mBook.text
        findViewById<TextView>(R.id.new_chapter_name).text = "更新至: ${mBook.zName}"
        findViewById<TextView>(R.id.cartoon_score).text = mBook.score
        findViewById<TextView>(R.id.hot_num).text = mBook.hits
        findViewById<TextView>(R.id.collect_num).text = mBook.hitsS
        findViewById<TextView>(R.id.update_time).text = mBook.updateTime
        findViewById<RelativeLayout>(R.id.root_layout).visibility = View.VISIBLE
        System.out.println("加入状态： ${mBook.fav}")
        if (mBook.fav == 0) {
            findViewById<Button>(R.id.add_shelf).text = "加入书架"
        } else {
            findViewById<Button>(R.id.add_shelf).text = "已加入 "
            findViewById<Button>(R.id.add_shelf).isEnabled = false
        }
        if (mBook.zid > 0) {
            findViewById<Button>(R.id.toRead).text = "继续阅读"
        } else {
            findViewById<Button>(R.id.toRead).text = "开始阅读"
        }
        findViewById<AutoTextView>(R.id.tv_bookContent).text = mBook.text
        findViewById<AutoTextView>(R.id.tv_bookContent).setAutoText(mBook.text)
        setContentText()
    }

    /**
     * arg comes from the MyClick registration in initView: 1 for the chapter name and 2 for the
     * update time. The directory screen's "state" extra is therefore true only for the chapter
     * name.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.bookContent_iv_return -> finish()
            R.id.tv_bookContent, R.id.iv_contentMore -> setContentText()
            R.id.add_shelf -> addBookrack()
            R.id.tv_author_works_change -> getAuthorData(true)
            R.id.change_works -> getLikeData()
            R.id.new_chapter_name, R.id.update_time -> {
                if (cartoonId == 0) {
                    return
                }
                // The current chapter list rides inside the book extra, so the directory screen
                // gets the chapters already loaded here.
                mBook.listChapter = mChapterList
                val intent = Intent(getMActivity(), ChapterDirActivity::class.java)
                intent.putExtra("book", mBook)
                intent.putExtra("state", arg == 1)
                intent.putExtra("type", "comic")
                startActivity(intent)
            }
            R.id.toRead -> onClickToRead(mBook.id, mBook.chapterId)
            // Menu positions: 0 recommend, 1 share text and URL from the init config, 2 download
            // the whole book, 3 report an error.
            R.id.bookContent_iv_more -> {
                GetDialog.readMenuDialog(getMActivity(), object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        when (position) {
                            0 -> recommendOrError(1, mBook.id) // 推荐 1, 报错 2
                            1 -> {
                                ShareUtil.shareText(getMActivity(),
                                    QUtils.getInitBean()!!.shareText,
                                    QUtils.getInitBean()!!.shareUrl)
                            }
                            2 -> {
                                // Download needs a non-zero year_vip on the user, and books with
                                // pay 2 are refused before the VIP check passes.
                                if (QUtils.getUser().year_vip == 0) {
                                    ToastUtils.showMessage(getMActivity(), "只支持年费会员下载")
                                } else if (mBook.pay == 2) {
                                    ToastUtils.showMessage(getMActivity(), "收费书籍不支持下载")
                                } else {
                                    beginDownload();
                                }
                            }
                            3 -> recommendOrError(2, mBook.id)// 推荐 1, 报错 2
                        }
                    }
                })
            }
            else -> {}
        }
    }

    /**
     * 推荐
     */
    private fun recommendOrError(type: Int, mid: Int) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["type"] = type
        map["mid"] = mid
        RClient.getImpl(getMActivity())
            .cartoonStateSubmit(map, object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    val strMsg = if (type == 1) "推荐成功,感谢支持" else "提交成功,感谢支持"
                    ToastUtils.showMessage(getMActivity(), strMsg)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(), msg!!)
                }
            })
    }


    /**
     * Banner width equals the screen width and height is width / 6.4, rounded; a 1080 px screen
     * gives 168.75, so 169 px.
     */
    private fun getUnifiedBannerLayoutParams(): FrameLayout.LayoutParams {
        val screenSize = Point()
        getMActivity()!!.windowManager.defaultDisplay.getSize(screenSize)
        return FrameLayout.LayoutParams(
            screenSize.x, Math.round(screenSize.x / 6.4f)
        )
    }

    /**
     * Banner type 1 in the init config builds the banner with the configured appid and loads it;
     * any other type hides the container.
     */
    private fun getBannerAd() {
        if (QUtils.getInitBean()!!.adsList!!.banner!!.type == 1) {
            this.mBannerView = UnifiedBannerView(
                getMActivity(),
                QUtils.getInitBean()!!.adsList!!.banner!!.appid,
                bannerAd()
            )
            findViewById<FrameLayout>(R.id.bannerContainer)
                .addView(mBannerView, getUnifiedBannerLayoutParams())
            this.mBannerView!!.loadAD()
        } else {
            findViewById<FrameLayout>(R.id.bannerContainer).visibility = View.GONE
        }
    }

    /**
     * Every banner callback is a no-op, so ad events change nothing on this screen.
     */
    fun bannerAd(): UnifiedBannerADListener {
        return object : UnifiedBannerADListener {
            override fun onNoAD(adError: AdError?) {
            }

            override fun onADReceive() {
            }

            override fun onADExposure() {
            }

            override fun onADClosed() {
            }

            override fun onADClicked() {
            }

            override fun onADLeftApplication() {
            }
        }
    }

    /**
     * Toggles the synopsis between 3 lines and its full measured length. Text of 3 lines or fewer
     * hides the arrow and disables tapping. Example with 5 lines: the first call, made from
     * setCartoonData, collapses to 3 and sets the flag; a tap expands to 5 and clears it. Empty
     * text leaves everything unchanged, flag included.
     */
    private fun setContentText() {
        if (mBook == null) {
            return
        }
        if (TextUtils.isEmpty(mBook.text)) {
            return
        }
        // Measured against the screen width minus 32 dp, once, on the first call that has text.
        if (lineCountContent == 0) {
            lineCountContent = QUtils.getTextViewLines(
                findViewById(R.id.tv_bookContent),
                DisplayUtils.of(getMActivity()).getScreenWidth() - QUtils.dip2px(getMActivity(), 32f)
            )
        }
        // This branch only sets enabling and arrow visibility; the collapse and expand toggle
        // below still runs for short text.
        if (lineCountContent <= 3) {
            findViewById<AutoTextView>(R.id.tv_bookContent).isFocusable = false
            findViewById<ImageView>(R.id.iv_contentMore).visibility = View.GONE
            findViewById<AutoTextView>(R.id.tv_bookContent).isEnabled = false
        } else {
            findViewById<ImageView>(R.id.iv_contentMore).visibility = View.VISIBLE
            findViewById<AutoTextView>(R.id.tv_bookContent).isFocusable = true
            findViewById<AutoTextView>(R.id.tv_bookContent).isEnabled = true
        }
        if (isContentShow) {
            findViewById<AutoTextView>(R.id.tv_bookContent).maxLines = lineCountContent
            findViewById<AutoTextView>(R.id.tv_bookContent).minLines = lineCountContent
            findViewById<AutoTextView>(R.id.tv_bookContent).setEmptyWidth(
                QUtils.dip2px(
                    getMActivity(),
                    0f
                )
            )
            isContentShow = !isContentShow
            findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_shown)
        } else {
            findViewById<AutoTextView>(R.id.tv_bookContent).maxLines = 3
            findViewById<AutoTextView>(R.id.tv_bookContent).minLines = 3
            // The collapsed state passes 70 dp to setEmptyWidth, and the expanded state passes 0.
            findViewById<AutoTextView>(R.id.tv_bookContent).setEmptyWidth(
                QUtils.dip2px(
                    getMActivity(),
                    70f
                )
            )
            isContentShow = !isContentShow
            findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_no_shown)
        }
        findViewById<AutoTextView>(R.id.tv_bookContent).text = mBook.text
        findViewById<AutoTextView>(R.id.tv_bookContent).setAutoText(mBook.text)
    }

    /**
     * Opens another instance of this activity for a different comic id, stacked on top of this
     * one.
     */
    fun onClickToDetails(cartoonId: Int) {
        val intent = Intent(getMActivity(), CartoonContentActivity::class.java)
        intent.putExtra("id", cartoonId)
        startActivity(intent)
    }

    fun onClickToRead(cartoonId: Int, chapterId: Int) {

    }


    /**
     * Adds the comic to the shelf with zid 0. On success it signals the "shelf_cartoon" handler
     * with message 1000, if one is registered, and disables the button.
     */
    private fun addBookrack() {
        val bookshelfBean: MutableMap<String, Any> = HashMap()
        bookshelfBean["type"] = "comic"
        bookshelfBean["id"] = mBook.id
        bookshelfBean["zid"] = 0
        RClient.getImpl(getMActivity(), true).shelfAdd(bookshelfBean, object : ResponseCallBack<Any?>() {
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(getMActivity(), "加入书架成功")
                System.out.println("准备去更新书架信息")
                if (QUtils.handlers["shelf_cartoon"] != null) {
                    QUtils.handlers["shelf_cartoon"]!!.sendEmptyMessage(1000)
                }
                findViewById<Button>(R.id.add_shelf).text = "已加入 "
                findViewById<Button>(R.id.add_shelf).isEnabled = false
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity(), "添加书架失败")
            }
        })
    }

    /**
     * 下载整本
     */
    fun beginDownload() {
        if (SqlDataUtils.selectCacheById(mBook.id).id != 0) {
            val download_service =
                Intent(getMActivity(), ComicDownloadService::class.java)
            ToastUtils.showMessage(getMActivity(), "已经添加到下载列表")
            download_service.putExtra("id", mBook.id)
            startService(download_service)
            return
        }
        val bookBean = BookBean()
        bookBean.id = mBook.id
        bookBean.name = mBook.name
        bookBean.book_read_type = 2
        bookBean.book_img = mBook.pic
        val bId = SqlDataUtils.addCacheBook(bookBean)
        if (bId > 0) {
            addCacheChapter(bId)
            beginDownload()
        }
    }

    /**
     * Writes one cache row per chapter, with c_index set to its list position. Each chapter's
     * in-memory id is overwritten with the returned cache row id, so from then on taps and the
     * directory screen see cache ids instead of server ids.
     */
    fun addCacheChapter(bId: Int) {
        for (i in 0 until mChapterList!!.size) {
            val chapter: Chapter = mChapterList!!.get(i)
            val chapterCacheBean = ChapterCacheBean()
            chapterCacheBean.b_id = bId
            chapterCacheBean.bookId = mBook.id
            chapterCacheBean.chapterId = chapter.id.toInt()
            chapterCacheBean.url = chapter.pic
            chapterCacheBean.c_name = chapter.name
            chapterCacheBean.c_index = i
            val chId: Long = SqlDataUtils.addCacheList(chapterCacheBean)
            mChapterList!!.get(i).id = chId
        }
    }

    /**
     * Only request code 2003 is handled here. isContentShow is reset so that the refreshed
     * setCartoonData collapses the synopsis again, and result code 2006 also marks the shelf
     * button as added.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2003) {
            findViewById<Button>(R.id.toRead).text = "继续阅读"
            getCartoonData(false)
            isContentShow = false
            if (resultCode == 2006) {
                findViewById<Button>(R.id.add_shelf).text = "已加入 "
                findViewById<Button>(R.id.add_shelf).isEnabled = false
            }
        }
    }
}
