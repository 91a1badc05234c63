package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.bean.Book
import com.valretro.app.utils.QUtils

/**
 * "You may like" grid cells for an AdapterView (GridView): cover and name; [type] 1 shows just these,
 * any other type adds the author line. Taps go through the AdapterView's item click listener.
 */
class BookShowAdapter(
    private val activity: Activity?,
    private val list: MutableList<Book>,
    private val type: Int
) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Book = list[position]

    override fun getItemId(position: Int): Long = list[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_book_show_adapter, parent, false)
        val book = list[position]
        QUtils.loadImage(view.findViewById<ImageView>(R.id.item_iv), book.pic)
        view.findViewById<TextView>(R.id.item_tv_name).text = book.name
        val author = view.findViewById<TextView>(R.id.item_tv_author)
        author.visibility = if (type == 1 || book.author.isNullOrEmpty()) View.GONE else View.VISIBLE
        author.text = book.author ?: ""
        return view
    }
}
