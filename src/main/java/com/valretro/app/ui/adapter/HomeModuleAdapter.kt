/*
 * Builds the home feed as an outer list of modules. Each holder owns a three-column inner grid
 * that the private VideoGridAdapter fills from the module's vod list. Both levels send clicks to
 * one OnRecyclerViewIndexClick, with the first argument telling header taps from video taps.
 * mAdList is a separate public list that the caller fills and that is indexed by module position.
 */
package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.HomeBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.utils.QUtils

/**
 * Home modules: a header and a grid of videos each. A video tap reports index 1 with the video id,
 * a header tap index 2 with the module's row. Ad pictures of [mAdList] follow the module of the same row.
 */
class HomeModuleAdapter(
    private val activity: Activity,
    private val list: MutableList<HomeBean.ModuleView>,
    private val listener: OnRecyclerViewIndexClick
) : RecyclerView.Adapter<HomeModuleAdapter.Holder>() {
    /**
     * Binding reads this list, so after changing it the affected module rows must be rebound to
     * show or hide their ads.
     */
    @JvmField
    val mAdList: MutableList<VideoBean> = ArrayList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_tv_title)
        val more: TextView = view.findViewById(R.id.item_tv_more)
        val videos: RecyclerView = view.findViewById(R.id.item_rv)
        val ad: ImageView = view.findViewById(R.id.item_iv_ad)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(activity).inflate(R.layout.item_home_module, parent, false))
        // Set once per holder; with nested scrolling off, the inner grid moves with the outer
        // list.
        holder.videos.layoutManager = GridLayoutManager(activity, 3)
        holder.videos.isNestedScrollingEnabled = false
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val module = list[position]
        holder.title.text = module.name
        // bindingAdapterPosition is read at tap time, so the reported row is current even if rows
        // moved after binding.
        val header = View.OnClickListener { listener.click(2, holder.bindingAdapterPosition) }
        holder.title.setOnClickListener(header)
        holder.more.setOnClickListener(header)
        // A fresh inner adapter is made on each bind because a recycled holder may show a
        // different module. Video taps report vid, not the grid position.
        holder.videos.adapter = VideoGridAdapter(module.vod) { vid -> listener.click(1, vid) }
        // getOrNull returns null past the end of the ad list, which hides the ad; with two ads and
        // five modules, only rows 0 and 1 show one.
        val ad = mAdList.getOrNull(position)
        holder.ad.visibility = if (ad == null) View.GONE else View.VISIBLE
        if (ad != null) QUtils.loadImage(holder.ad, ad.pic)
    }

    override fun getItemCount(): Int = list.size

    private inner class VideoGridAdapter(private val videos: List<VideoBean>, private val onVideo: (Int) -> Unit) :
        RecyclerView.Adapter<VideoGridAdapter.VideoHolder>() {
        inner class VideoHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.item_iv)
            val name: TextView = view.findViewById(R.id.item_tv_name)
            val state: TextView = view.findViewById(R.id.item_tv_state)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder =
            VideoHolder(LayoutInflater.from(activity).inflate(R.layout.item_home_video, parent, false))

        override fun onBindViewHolder(holder: VideoHolder, position: Int) {
            val video = videos[position]
            QUtils.loadImage(holder.image, video.pic)
            holder.name.text = video.name
            holder.state.text = video.state
            holder.itemView.setOnClickListener { onVideo(video.vid) }
        }

        override fun getItemCount(): Int = videos.size
    }
}
