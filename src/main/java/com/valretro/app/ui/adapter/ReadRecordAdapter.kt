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
import com.valretro.app.bean.BookBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Reading history: cover, name and kind (book or comic). In management mode ([setMode]) rows carry a check
 * mark; [choose] toggles one. A tap reports the row.
 */
class ReadRecordAdapter(
    private val activity: Activity,
    private var books: MutableList<BookBean>?,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<ReadRecordAdapter.Holder>() {
    private var mode = false
    private val chosen = HashSet<BookBean>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val type: TextView = view.findViewById(R.id.item_tv_type)
        val check: ImageView = view.findViewById(R.id.item_iv_check)
    }

    /** Management mode on or off; leaving it clears the selection. */
    @SuppressLint("NotifyDataSetChanged")
    fun setMode(mode: Boolean) {
        this.mode = mode
        if (!mode) chosen.clear()
        notifyDataSetChanged()
    }

    fun choose(position: Int) {
        val book = books?.getOrNull(position) ?: return
        if (!chosen.remove(book)) chosen.add(book)
        notifyItemChanged(position)
    }

    /** Selects every row, or clears them all when every row is already selected. */
    @SuppressLint("NotifyDataSetChanged")
    fun chooseAll() {
        val list = books ?: return
        val all = list.isNotEmpty() && list.all { it in chosen }
        chosen.clear()
        if (!all) chosen.addAll(list)
        notifyDataSetChanged()
    }

    /** The selected rows, in list order. */
    fun getDeleteList(): List<BookBean> = books?.filter { it in chosen } ?: emptyList()

    fun getList(): MutableList<BookBean>? = books

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: MutableList<BookBean>) {
        books = list
        chosen.retainAll(list.toSet())
        notifyDataSetChanged()
    }

    /** Redraws after rows were added to the shared list. */
    @SuppressLint("NotifyDataSetChanged")
    fun setListData() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_read_record_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val book = books!![position]
        QUtils.loadImage(holder.image, book.book_img)
        holder.name.text = book.name
        holder.type.text = if (book.book_read_type == 2) "漫画" else "小说"
        holder.check.visibility = if (mode) View.VISIBLE else View.GONE
        holder.check.setImageResource(if (book in chosen) R.mipmap.icon_checked else R.mipmap.icon_check_not)
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = books?.size ?: 0
}
