/*
 * Binds books to rows in list order, so a row's rank comes only from its position. The list
 * reference is kept as given, and no method here changes it, so the caller adds or removes books
 * and then notifies the adapter.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.Book
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** Book leaderboard rows: rank (top three in the theme colour), cover, name, author, intro; a tap reports the row. */
class BookRankingAdapter(
    private val activity: Activity,
    private val list: MutableList<Book>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<BookRankingAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val rank: TextView = view.findViewById(R.id.item_tv_rank)
        val cover: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val author: TextView = view.findViewById(R.id.item_tv_author)
        val text: TextView = view.findViewById(R.id.item_tv_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_book_ranking_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val book = list[position]
        // Position 0 shows rank 1.
        holder.rank.text = (position + 1).toString()
        // position < 3 covers ranks 1 to 3. Other rows get color_99, and the colour is set on
        // every bind because holders are recycled.
        holder.rank.setTextColor(ContextCompat.getColor(activity, if (position < 3) R.color.theme_color else R.color.color_99))
        QUtils.loadImage(holder.cover, book.pic)
        holder.name.text = book.name
        // A null author or intro becomes empty text.
        holder.author.text = book.author ?: ""
        holder.text.text = book.text ?: ""
        // The listener receives the position captured when this row was bound.
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
