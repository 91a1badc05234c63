/*
 * Shows a paged list of one book's comments, where the user can like, delete or report a comment,
 * open its details, and post a new one. initView reads the book id, name and cover from the intent
 * and builds the list and adapter. initData then asks for ten comments by mBookId and page, and
 * setCommentData appends them, takes the page numbers from the response and turns load-more on or
 * off. Pull-to-refresh, a handled RESULT_OK and a successful post all empty the list and fetch
 * again from page 1.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.CommentBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.CommonRequest
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.GlideRoundedCornersTransform
import com.valretro.app.ui.adapter.CommentAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.ui.view.screcyclerview.SCRecyclerView
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

import java.util.ArrayList
import java.util.LinkedHashMap

class AllCommentActivity : BaseActivity() {
	// 书籍ID
	private var mBookId: Int = 0
	// 书籍Name
	private var mBookName = ""
	// 书籍Pic
	private var mBookPic = ""
	// 评论数据列表
	private lateinit var mCommentList: MutableList<CommentBean>
	// 评论数据适配器
	private lateinit var mCommentAdapter: CommentAdapter
	// 当前加载到第几页
	var page = 0
	/**
	 * Total page count as reported by the server's pageJs. While it is 0 (at start or after a
	 * refresh) onLoadMore never blocks on it.
	 */
	var pagejs = 0

	/**
	 * Set when a refresh starts and cleared in setCommentData once a non-empty page arrives.
	 */
	private var pullState = false

	/**
	 * Both callbacks end in initData, which sends the current value of page, so page must be set
	 * before the call.
	 */
	private val loadingListener = object : SCRecyclerView.LoadingListener {
		override fun onRefresh() {
			// Refresh starts again at page 1 and resets pagejs so the old total cannot block
			// load-more. The rows are removed and the adapter notified before the request, so old
			// comments vanish at once.
			page = 1
			pagejs = 0
			pullState = true
			mCommentList.clear()
			mCommentAdapter.notifyDataSetChanged()
			initData()
		}

		override fun onLoadMore() {
			// Example: with pagejs 3 and page 3 already loaded, this branch shows the toast and
			// turns load-more off instead of asking for page 4.
			if (pagejs != 0 && page >= pagejs) {
				ToastUtils.showMessage(mActivity, "没有更多内容了")
				findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
				findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
			} else {
				// page is raised before the request; fail lowers it again if the request does not
				// succeed.
				page++
				initData()
			}
		}

	}

	// item点击事件
	private var commentItemClick = OnRecyclerViewIndexClick {
		// index tells which part of the row was tapped and position is the row in mCommentList.
		// The tap is dropped when QUtils.isFastClick() returns false.
		index, position ->
		if (!QUtils.isFastClick()) {
			return@OnRecyclerViewIndexClick
		}
		when (index) {
			1 -> goToCommentDetails(position) // 评论详情
			2 -> commentLikeById(position) // 点赞
			3 -> commentMoreOperation(position) // 更多操作
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// ADJUST_PAN makes the window pan rather than resize when the keyboard opens.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
		setContentView(R.layout.all_comment_avtivity)
		initView()
		// page is still 0 here, so the first request asks for page 0; setCommentData then replaces
		// page with the number the response carries.
		initData()
	}

	private fun initView() {
		// 获取书籍信息呢
		mBookId = intent.getIntExtra("bookId", 0)
		// The string template turns a missing extra into the text "null" rather than a Kotlin
		// null.
		mBookName = "${intent.getStringExtra("bookName")}"
		mBookPic = "${intent.getStringExtra("bookPic")}"
		// An id of 0, also the default when the extra is missing, shows the empty image and
		// returns before the listeners, the list and the adapter are set up.
		if (mBookId == 0) {
			ToastUtils.showMessage(mActivity, "评论ID异常！")
			findViewById<ImageView>(R.id.no_message).visibility = View.VISIBLE
			return
		}
		findViewById<TextView>(R.id.tv_book_name).text = mBookName
		QUtils.loadImage(findViewById(R.id.iv_book_pic), mBookPic, GlideRoundedCornersTransform(mActivity, 4f, GlideRoundedCornersTransform.CornerType.ALL))
		findViewById<View>(R.id.comm_top_layout).visibility = View.VISIBLE
		findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
		findViewById<TextView>(R.id.tv_send).setOnClickListener(MyClick())
		findViewById<TextView>(R.id.tv_content).setOnClickListener(MyClick())
		findViewById<TextView>(R.id.tv_to_read).setOnClickListener(MyClick())
		findViewById<TextView>(R.id.tv_content).background = QUtils.getGradientDrawable(mActivity, 15, R.color.white, 1, R.color.color_f03)
		findViewById<TextView>(R.id.tv_send).background = QUtils.getGradientDrawable(mActivity, 20, R.color.theme_color)
		findViewById<TextView>(R.id.tv_to_read).background = QUtils.getGradientDrawable(mActivity, 14, R.color.white)
		findViewById<SCRecyclerView>(R.id.recyclerview).background = QUtils.getGradientDrawable(mActivity, 17, R.color.white)
		findViewById<View>(R.id.top_view_state).setBackgroundColor(getColor(R.color.color_a28))
		findViewById<View>(R.id.comm_top_layout).setBackgroundColor(getColor(R.color.color_a28))
		// Attaches the loading listener and a vertical layout manager before the adapter is set
		// below.
		initRecycleView()
		mCommentList = ArrayList()
		mCommentAdapter = CommentAdapter(mActivity, mCommentList, commentItemClick, 1)
		findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mCommentAdapter
		QUtils.setTopMargin(findViewById(R.id.recyclerview))
	}

	private fun initRecycleView() {
		val linearlayoutmanager = LinearLayoutManager(mActivity)
		linearlayoutmanager.orientation = LinearLayoutManager.VERTICAL
		findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
		findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
		findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
		findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(20)
		findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
		findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
		findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = linearlayoutmanager
		// With a change duration of 0, rows updated through the adapter are redrawn without a
		// fade.
		findViewById<SCRecyclerView>(R.id.recyclerview).itemAnimator!!.changeDuration = 0L
	}

	override fun getStateView(): View? {
		return findViewById(R.id.top_view_state)
	}

	/**
	 * Sends id, page and a fixed size of 10 to getCommentIndex; a success hands the result to
	 * setCommentData.
	 */
	private fun initData() {
		val map = LinkedHashMap<String, Any>()
		map["id"] = mBookId
		map["page"] = page
		map["size"] = 10
		RClient.getImpl(mActivity, false).getCommentIndex(map, object : ResponseCallBack<BaseBean<CommentBean>>() {
			override fun success(result: BaseBean<CommentBean>?) {
				setCommentData(result!!)
			}

			override fun fail(msg: String?) {
				Logger.i("getCommentData", "获取评论信息异常")
				// The page asked for is given back (a refresh's page 1 to none loaded), so the next
				// load asks for it again, and the refresh or load-more spinner stops.
				if (page > 0) page--
				findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
				findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
			}
		})
	}

	private fun setCommentData(resultBean: BaseBean<CommentBean>) {
		// An empty page shows the empty image but keeps rows already loaded, and its page numbers
		// are still applied below.
		if (resultBean.list!!.size > 0) {
			if (pullState) {
				pullState = false
			}
			findViewById<TextView>(R.id.tv_comment_num).text = "${resultBean.total}条评论"
			mCommentList.addAll(resultBean.list!!)
			mCommentAdapter.notifyDataSetChanged()
			findViewById<ImageView>(R.id.no_message).visibility = View.GONE
		} else {
			findViewById<ImageView>(R.id.no_message).visibility = View.VISIBLE
		}
		// Example: a response with page 2 and pageJs 2 turns load-more off below, while page 1 and
		// pageJs 4 leaves it on, and the next load asks for page 2.
		this.page = resultBean.page
		this.pagejs = resultBean.pageJs
		// Both completion calls run whichever gesture started the request, so either spinner
		// stops.
		findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
		findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
		if (resultBean.pageJs != 0 && this.page >= resultBean.pageJs) {
			findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
		} else {
			findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
		}
	}

	/**
	 * 更多操作
	 */
	private fun commentMoreOperation(index: Int) {
		val commentBean = mCommentList[index]
		// Compares the comment's uid with the logged-in user's id to choose between delete and
		// report.
		val whetherOwn = commentBean.uid == QUtils.getUser().id
		val itemList = ArrayList<String>()
		val name = if (whetherOwn) "删除" else "举报"
		itemList.add(name)
		itemList.add("取消")
		// Only position 1 leads to an action: deletion for the user's own comment, a report for
		// anyone else's. Any other position does nothing.
		GetDialog.textMenuPopupWindow(mActivity, itemList, object : GetDialog.OnClick {
			override fun click(position: Int) {
				when (position) {
					1 -> if (whetherOwn) delCommentById(index) else CommonRequest.commentReport(mActivity, commentBean.cid)
				}
			}
		})
	}

	/**
	 * 根据ID删除评论
	 */
	private fun delCommentById(index: Int) {
		val cid = mCommentList[index].cid
		// A cid of 0 is treated as having no valid id, and no request is sent.
		if (cid == 0) {
			return
		}
		val map = LinkedHashMap<String, Any>()
		map["id"] = cid
		RClient.getImpl(mActivity).getCommentDel(map, object : ResponseCallBack<Any>() {
			override fun success(result: Any?) {
				ToastUtils.showMessage(mActivity, "删除评论成功!")
				// index is the row captured when the menu was opened, and delOneComment removes
				// that row through the adapter.
				mCommentAdapter.delOneComment(index)
			}

			override fun fail(msg: String?) {
				ToastUtils.showMessage(mActivity, msg!!)
			}
		})
	}

	/**
	 * 根据评论ID 点赞
	 */
	private fun commentLikeById(index: Int) {
		val commentBean = mCommentList[index]
		if (commentBean.cid == 0) {
			return
		}
		val map = LinkedHashMap<String, Any>()
		map["id"] = commentBean.cid
		RClient.getImpl(mActivity).getCommentZan(map, object : ResponseCallBack<Any>() {
			override fun fail(msg: String?) {
				ToastUtils.showMessage(mActivity, msg!!)
			}

			override fun success(result: Any?) {
				// An is_zan() of 1 is read as the state before this tap, so the toast says the
				// like was removed and updateOneLike receives true.
				val status = commentBean.is_zan() == 1
				ToastUtils.showMessage(mActivity, if (status) "取消点赞" else "点赞成功")
				mCommentAdapter.updateOneLike(index, status)
			}
		})
	}

	/**
	 * 根据ID 跳到评论详情
	 */
	private fun goToCommentDetails(index: Int) {
		val commentBean = mCommentList[index]
		val intent = Intent(mActivity, CommentDetailsActivity::class.java)
		intent.putExtra("cId", commentBean.cid)
		intent.putExtra("bookId", this.mBookId)
		// Uses request code 2013; a RESULT_OK from the details screen reloads the list in
		// onActivityResult.
		startActivityForResult(intent, 2013)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				// Only a 2014 result with "state" false is handled here: the edited text goes back
				// into the input box and the list is kept. Every other RESULT_OK, from details
				// (2013), login (2001) or a 2014 with "state" true, falls through to clear and
				// reload the list from its first page.
				2014 -> if (!data!!.getBooleanExtra("state", false)) {
					findViewById<TextView>(R.id.tv_content).text = data.getStringExtra("text")
					return
				}
			}
			// Reload order: empty the list, notify the adapter, set page to 1, then fetch. pagejs
			// keeps its old value until the response replaces it.
			mCommentList.clear()
			mCommentAdapter.notifyDataSetChanged()
			page = 1
			initData()
		}
	}

	override fun click(v: View?, arg: Int) {
		when (v!!.id) {
			R.id.top_back -> {
				finish()
			}
			R.id.tv_content -> {
				// The book id is sent under the key "did", which the editor posts the comment under.
				// The edited text comes back as request 2014.
				val intent = Intent(mActivity, ImportTextReturn::class.java)
				intent.putExtra("did", this.mBookId)
				intent.putExtra("text", findViewById<TextView>(R.id.tv_content).text.toString())
				startActivityForResult(intent, 2014)
			}
			R.id.tv_send -> {
				sendComment()
			}
			R.id.tv_to_read -> {
				val intent = Intent()
				// Hands RESULT_OK with req_type "toRead" back to the calling screen, then closes
				// this one.
				intent.putExtra("req_type", "toRead")
				setResult(Activity.RESULT_OK, intent)
				finish()
			}
		}
	}

	/**
	 * 发送评论
	 */
	private fun sendComment() {
		// A user who is not logged in is sent to login under 2001. A RESULT_OK from there only
		// reloads the list, and the comment is not posted until send is tapped again.
		if (!QUtils.getUser().isLogin) {
			ToastUtils.showMessage(mActivity, "请登录后评论")
			val intent = Intent(mActivity, LoginActivity::class.java)
			startActivityForResult(intent, 2001)
			return
		}
		val text = findViewById<TextView>(R.id.tv_content).text.toString()
		// Only an exactly empty string is rejected; text of spaces alone is still sent.
		if (text == "") {
			ToastUtils.showMessage(mActivity, "评论内容不能为空")
			return
		}
		val map = LinkedHashMap<String, Any>()
		map["text"] = text
		map["did"] = this.mBookId
		RClient.getImpl(mActivity).getCommentAdd(map, object : ResponseCallBack<Any>() {
			override fun success(result: Any?) {
				ToastUtils.showMessage(mActivity, "评论成功!")
				// After a successful post the input is emptied and the list is fetched again from
				// page 1.
				findViewById<TextView>(R.id.tv_content).text = ""
				mCommentList.clear()
				mCommentAdapter.notifyDataSetChanged()
				page = 1
				initData()
			}

			override fun fail(msg: String?) {
				ToastUtils.showMessage(mActivity, msg!!)
			}
		})
	}
}
