/*
 * Shows comic rows or grid cells, depending on the type fixed at construction. onCreateViewHolder
 * picks one layout for the whole adapter. The Holder looks up the author and intro views as
 * optional, so one bind path serves both layouts.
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
import com.valretro.app.bean.Book
import com.valretro.app.inf.OnRecyclerViewIndexTypeClick
import com.valretro.app.utils.QUtils

/**
 * Comics inside a detail page. [type] 1: list rows (cover, name, author, intro) for the author's other
 * works; otherwise grid cells (cover, name). A tap reports `click(1, row, type)`.
 */
class ClassifyInsideAdapter @JvmOverloads constructor(
    private val activity: Activity?,
    private var list: List<Book>?,
    private val listener: OnRecyclerViewIndexTypeClick,
    private val type: Int = 0
) : RecyclerView.Adapter<ClassifyInsideAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        /**
         * Nullable so a layout without these ids still binds; the ?. writes below then skip them.
         */
        val author: TextView? = view.findViewById(R.id.item_tv_author)
        val text: TextView? = view.findViewById(R.id.item_tv_text)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<Book>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // viewType is ignored because type never changes, so every holder uses the same layout.
        val layout = if (type == 1) R.layout.item_classify_inside_adapter else R.layout.item_classify_inside_adapter_grid
        return Holder(LayoutInflater.from(activity ?: parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val book = list!![position]
        QUtils.loadImage(holder.cover, book.pic)
        holder.name.text = book.name
        holder.author?.text = book.author ?: ""
        holder.text?.text = book.text ?: ""
        // The first argument is always 1. Passing type lets one listener tell a list-style adapter
        // from a grid-style one.
        holder.itemView.setOnClickListener { listener.click(1, position, type) }
    }

    override fun getItemCount(): Int = list?.size ?: 0
}
