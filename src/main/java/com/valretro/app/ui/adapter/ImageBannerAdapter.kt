/*
 * Fills banner pages from a list that setList can replace wholesale. Each bind picks a picture and
 * uses vid to decide whether the page gets a caption.
 */
package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** Banner pages: the video's wide picture and name; ad pages (vid 0) show their picture only. */
class ImageBannerAdapter(
    private val activity: Activity,
    private var list: MutableList<VideoBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<ImageBannerAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
    }

    fun setList(list: MutableList<VideoBean>) {
        // Stores the caller's list itself without copying it, so later edits to that list show up
        // after the next notify.
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_banner_image, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = list[position]
        // picx is used when non-null, otherwise pic.
        QUtils.loadImage(holder.image, video.picx ?: video.pic)
        // vid 0 marks an ad page and clears the caption; a page with vid 12 shows its name.
        holder.name.text = if (video.vid == 0) "" else video.name
        holder.itemView.setOnClickListener { listener.click(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = list.size
}
