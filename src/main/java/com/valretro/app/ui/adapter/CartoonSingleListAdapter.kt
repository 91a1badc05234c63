/*
 * Binds comic list rows from a nullable list that setList can replace, redrawing every row. Each
 * bind fills cover, name, author, intro and a state line. The click reports the book's id, so the
 * caller does not need to map a row position back into the list.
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
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** Comic list rows: cover, name, author, intro and latest chapter; a tap reports the comic's id (not the row). */
class CartoonSingleListAdapter(
    private val activity: Activity?,
    private var list: List<Book>?,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<CartoonSingleListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val author: TextView = view.findViewById(R.id.item_tv_author)
        val text: TextView = view.findViewById(R.id.item_tv_text)
        val state: TextView = view.findViewById(R.id.item_tv_state)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<Book>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_cartoon_single_list_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // getItemCount is 0 while the list is null, so no bind reaches this !!.
        val book = list!![position]
        QUtils.loadImage(holder.cover, book.pic)
        holder.name.text = book.name
        holder.author.text = book.author ?: ""
        holder.text.text = book.text ?: ""
        // The latest chapter wins when present: zName "Ch 10" gives "更新至: Ch 10". A null or empty
        // zName falls back to state, and a null state to "".
        holder.state.text = if (book.zName.isNullOrEmpty()) book.state ?: "" else "更新至: ${book.zName}"
        // The id comes from the book captured at bind time, not from the position.
        holder.itemView.setOnClickListener { listener.click(book.id) }
    }

    override fun getItemCount(): Int = list?.size ?: 0
}
