package com.valretro.app.ui.fragment

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack

/** One video leaderboard (`getVodData` sorted by [sort]: rhits day, zhits week, yhits month, score), ranked rows. */
open class FragmentRankingItem(sort: String = "rhits") : PagedListFragment<VideoBean>() {
    init {
        arguments = Bundle().apply { putString("sort", sort) }
    }

    /** The sort key sent to the server. */
    protected open fun sort(): String = arguments?.getString("sort") ?: "rhits"

    /** Extra filters sent with every page. */
    protected open fun filters(): Map<String, Any> = emptyMap()

    override fun createAdapter(): RecyclerView.Adapter<*> = VideoListAdapter(items, true)

    override fun request(page: Int) {
        val map = mutableMapOf<String, Any>("page" to page, "sort" to sort())
        map.putAll(filters())
        RClient.getImpl(mActivity, false).getVodData(map, object : ResponseCallBack<BaseBean<VideoBean>>() {
            override fun success(resultBean: BaseBean<VideoBean>?) = showPage(page, resultBean)
            override fun fail(msg: String?) = showFail(msg)
        })
    }
}
