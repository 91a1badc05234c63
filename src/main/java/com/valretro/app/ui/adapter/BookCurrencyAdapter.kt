/*
 * Shows a nullable list of RecordBean entries as rows from item_my_book_currency. Each row shows
 * the record's name, its time, and an amount followed by a unit label chosen by the record's type.
 * The list is set only through the constructor, and a null list gives zero rows.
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
import com.valretro.app.bean.RecordBean

class BookCurrencyAdapter(
    private var context: Context,
    private var list: List<RecordBean>?
) : RecyclerView.Adapter<BookCurrencyAdapter.Companion.BookCurrencyViewHolder>() {

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }


    override fun onBindViewHolder(
        holder: BookCurrencyViewHolder,
        @SuppressLint("RecyclerView") position: Int
    ) {
        // Only reached when getItemCount counted a non-null list, so the !! holds.
        val bean = list!![position]
        holder.tvName.setText(bean.name)
        holder.tvDate.text = bean.time
        // Example: num 50 with type 1 shows "50 书币", and with type 2 shows "50 月票". Any other type
        // leaves the label empty, so the text is "50 " with a trailing space.
        val type = if(bean.type==1) {
                "书币" }
                else if(bean.type==2){ "月票"}
                else ""
        holder.tvNum.text = "${bean.num} $type"
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BookCurrencyAdapter.Companion.BookCurrencyViewHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.item_my_book_currency, parent, false)
        return BookCurrencyAdapter.Companion.BookCurrencyViewHolder(view)
    }

    companion object {
        /**
         * Caches the three text views of a row so that binding does not search the layout again.
         */
        class BookCurrencyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(com.valretro.app.R.id.item_name)
            val tvDate: TextView = itemView.findViewById(R.id.item_date)
            val tvNum: TextView = itemView.findViewById(R.id.item_num)
        }
    }
}
