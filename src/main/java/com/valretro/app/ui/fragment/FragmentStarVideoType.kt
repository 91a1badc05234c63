package com.valretro.app.ui.fragment

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.StarBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.activity.StarDetailsActivity

/**
 * A star's videos of one category ([classifyId]): `getVodData` with the category and the star's name as
 * the key (the server matches it against the cast), newest first. The star comes from the host
 * StarDetailsActivity; its name is asked with `getStarInfo` when the host has not loaded it yet.
 */
class FragmentStarVideoType(classifyId: String = "") : PagedListFragment<VideoBean>() {
    init {
        arguments = Bundle().apply { putString("cid", classifyId) }
    }

    private var starName: String? = null

    override fun createAdapter(): RecyclerView.Adapter<*> = VideoListAdapter(items, false)

    override fun request(page: Int) {
        val host = mActivity as? StarDetailsActivity ?: return showPage(page, null)
        val name = starName ?: host.mStar.name
        if (name.isNullOrEmpty()) {
            RClient.getImpl(mActivity, false).getStarInfo(mapOf("id" to host.sid), object : ResponseCallBack<StarBean>() {
                override fun success(resultBean: StarBean?) {
                    starName = resultBean?.name ?: ""
                    if (starName.isNullOrEmpty()) showPage(page, null) else request(page)
                }

                override fun fail(msg: String?) = showFail(msg)
            })
            return
        }
        starName = name
        val map = mutableMapOf<String, Any>("page" to page, "cid" to (arguments?.getString("cid") ?: ""),
            "key" to name, "sid" to host.sid, "sort" to "addtime")
        RClient.getImpl(mActivity, false).getVodData(map, object : ResponseCallBack<BaseBean<VideoBean>>() {
            override fun success(resultBean: BaseBean<VideoBean>?) = showPage(page, resultBean)
            override fun fail(msg: String?) = showFail(msg)
        })
    }
}
