/*
 * Page state is page, the last page shown, and pageJs, the total page count, 0 while unknown.
 * reload resets both and asks for page 1, load-more asks for page + 1, and showPage updates both
 * from the answer. Subclasses supply the adapter over items and the request call; the refresh
 * spinner, the empty view and the no-more-data footer are all settled in showPage and showFail.
 */
package com.valretro.app.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

/**
 * A pull-to-refresh list of one server call's pages ([BaseBean]): page 1 on refresh, the next page on
 * load-more until `pageJs`; the empty view shows when nothing came. Subclasses ask in [request] with a
 * callback of the concrete bean type and hand the answer to [showPage] / [showFail].
 */
abstract class PagedListFragment<T> : BaseFragment() {
    /**
     * The subclass adapter must be built over this same list for notifyDataSetChanged to show the
     * new rows.
     */
    protected val items: MutableList<T> = ArrayList()
    private var page = 1
    /**
     * 0 means the total is unknown, which lets load-more keep asking.
     */
    private var pageJs = 0
    private var adapter: RecyclerView.Adapter<*>? = null

    override fun getLayout(): Int = R.layout.fragment_paged_list

    protected abstract fun createAdapter(): RecyclerView.Adapter<*>

    /** Asks the server for [page]. */
    protected abstract fun request(page: Int)

    protected open fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(mActivity)

    override fun initView(rootView: View) {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = createLayoutManager()
        adapter = createAdapter()
        recyclerView.adapter = adapter
        val refresh = rootView.findViewById<SmartRefreshLayout>(R.id.refresh)
        refresh.setOnRefreshListener { reload() }
        refresh.setOnLoadMoreListener {
            // At page 2 of pageJs 5 this asks for page 3; at page 5 the footer shows no more data
            // without sending a request.
            if (pageJs == 0 || page < pageJs) request(page + 1) else it.finishLoadMoreWithNoMoreData()
        }
    }

    override fun initData() {
        reload()
    }

    protected fun reload() {
        page = 1
        pageJs = 0
        request(1)
    }

    @SuppressLint("NotifyDataSetChanged")
    protected fun showPage(requested: Int, result: BaseBean<T>?) {
        val root = rootView ?: return
        // Page 1, from a refresh, replaces the rows; later pages append.
        if (requested <= 1) items.clear()
        result?.list?.let { items.addAll(it) }
        // maxOf keeps page from going back when the answer's page is smaller or missing: asking
        // for 3 and getting page 0 leaves page at 3.
        page = maxOf(requested, result?.page ?: 0)
        pageJs = result?.pageJs ?: 0
        adapter?.notifyDataSetChanged()
        root.findViewById<View>(R.id.no_message).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        val refresh = root.findViewById<SmartRefreshLayout>(R.id.refresh)
        refresh.finishRefresh()
        // An empty page or reaching pageJs ends loading; otherwise the footer is re-armed, which
        // undoes an earlier no-more-data state after a refresh.
        if (result?.list.isNullOrEmpty() || (pageJs != 0 && page >= pageJs)) {
            refresh.finishLoadMoreWithNoMoreData()
        } else {
            refresh.finishLoadMore()
            refresh.resetNoMoreData()
        }
    }

    protected fun showFail(msg: String?) {
        ToastUtils.showMessage(mActivity, msg)
        // The message shows even when the view is gone; the spinners and the empty view are
        // updated only while it exists.
        val root = rootView ?: return
        root.findViewById<SmartRefreshLayout>(R.id.refresh).apply { finishRefresh(); finishLoadMore() }
        root.findViewById<View>(R.id.no_message).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }
}

/** Rows of videos (poster, name, score and hits, with the rank when [ranked]); a tap opens the video. */
class VideoListAdapter(list: MutableList<VideoBean>, private val ranked: Boolean) :
    BaseQuickAdapter<VideoBean, BaseViewHolder>(R.layout.item_video_list, list) {

    init {
        setOnItemClickListener { _, _, position ->
            context.startActivity(Intent(context, VideoDetailsActivity::class.java).putExtra("videoId", getItem(position).vid))
        }
    }

    override fun convert(holder: BaseViewHolder, item: VideoBean) {
        // layoutPosition is the row index, so ranks start at 1, and ranks 1 to 3 get the theme
        // colour.
        val rank = holder.layoutPosition + 1
        holder.setGone(R.id.item_tv_rank, !ranked)
        holder.setText(R.id.item_tv_rank, rank.toString())
        holder.setTextColorRes(R.id.item_tv_rank, if (rank <= 3) R.color.theme_color else R.color.color_99)
        QUtils.loadImage(holder.getView<ImageView>(R.id.item_iv_pic), item.pic)
        holder.setText(R.id.item_tv_name, item.name ?: "")
        holder.setText(R.id.item_tv_state, item.state ?: "")
        holder.setText(R.id.item_tv_info, "评分 ${item.score ?: "0"}   热度 ${item.hits ?: "0"}")
    }
}
