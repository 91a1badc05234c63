/*
 * Shows a comic's chapters from a nullable list that can be swapped at any time. setPic and
 * setList each store their value and then redraw every row, so they can be called in either order.
 * The cover is read only for chapters whose own picture is null or empty. A tap hands the bound
 * adapter position to the listener.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.Chapter
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Horizontal chapter strip of a comic: the chapter picture (the comic cover from [setPic] when it has
 * none), its name and a lock tag ("VIP" for pay 1, "登录" for pay -1); a tap reports the row.
 */
class CartoonDetailsChapterAdapter(
    private val activity: Activity?,
    private var list: List<Chapter>?,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<CartoonDetailsChapterAdapter.Holder>() {
    /**
     * Fallback picture for chapters without their own; until setPic runs it is null, and null is
     * what reaches QUtils.loadImage for such chapters.
     */
    private var cover: String? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val lock: TextView = view.findViewById(R.id.item_tv_lock)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setPic(pic: String?) {
        cover = pic
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<Chapter>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_cartoon_details_chapter_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        // The !! holds because getItemCount returns 0 for a null list, so RecyclerView binds no
        // rows then.
        val chapter = list!![position]
        QUtils.loadImage(holder.image, if (chapter.pic.isNullOrEmpty()) cover else chapter.pic)
        holder.name.text = chapter.name
        // The lock text is written even when the tag is hidden: pay 1 shows "VIP", pay -1 shows
        // "登录", and pay 0 leaves the tag GONE, so its "登录" text is never seen.
        holder.lock.visibility = if (chapter.pay == 1 || chapter.pay == -1) View.VISIBLE else View.GONE
        holder.lock.text = if (chapter.pay == 1) "VIP" else "登录"
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list?.size ?: 0
}
