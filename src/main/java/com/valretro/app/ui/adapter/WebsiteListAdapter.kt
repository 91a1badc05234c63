/*
 * Lists book sources with the site name, an optional book line and a marker on the source in use.
 * Two setters store the display state and rebind every row; each bind reads that state, so the
 * order of the setter calls does not matter. Taps report the row position.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.SourceBean
import com.valretro.app.inf.OnRecyclerViewClickListener

/**
 * Book sources: the site name, with show type 2 the book's name under it, and "当前" on the source in use
 * (set by [setShowUrl]). A tap reports the row.
 */
class WebsiteListAdapter(
    private val context: Context,
    private val list: MutableList<SourceBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<WebsiteListAdapter.Holder>() {
    /**
     * Only 2 shows the book line; 1 and any other value hide it.
     */
    private var showType = 1
    /**
     * Compared by equality with each source's type on every bind.
     */
    private var currentType = ""
    private var bookName = ""

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val book: TextView = view.findViewById(R.id.item_tv_book)
        val current: TextView = view.findViewById(R.id.item_tv_current)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setShowType(type: Int) {
        // All rows are rebound because every row's book line depends on this one value.
        showType = type
        notifyDataSetChanged()
    }

    /** The source in use ([type]) and the book looked up ([name]). */
    @SuppressLint("NotifyDataSetChanged")
    fun setShowUrl(type: String, name: String) {
        currentType = type
        bookName = name
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_website_list_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val source = list[position]
        holder.name.text = source.name
        holder.book.visibility = if (showType == 2) View.VISIBLE else View.GONE
        // The text is set on every row even while hidden, so each visible row shows the same book
        // name.
        holder.book.text = "《$bookName》"
        // Every source whose type equals currentType is marked, so duplicate types would all show
        // the marker.
        holder.current.visibility = if (source.type == currentType) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
