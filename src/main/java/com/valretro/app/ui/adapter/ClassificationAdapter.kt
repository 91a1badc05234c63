/*
 * Shows category cells from a nullable list. A bind reads its row by position, and setList swaps
 * the list and redraws every cell. The tap passes the row position, so the caller resolves it
 * against its own copy of the list.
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
import com.valretro.app.bean.BookType
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** Book or comic category cells: picture, name and title count ("N部"); a tap reports the row. */
class ClassificationAdapter(
    private val activity: Activity?,
    private var list: List<BookType>?,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<ClassificationAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val num: TextView = view.findViewById(R.id.item_tv_num)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<BookType>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_classification_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        // Safe from null because getItemCount returns 0 for a null list.
        val type = list!![position]
        QUtils.loadImage(holder.image, type.pic)
        holder.name.text = type.name
        // A num of 12 gives "12部".
        holder.num.text = "${type.num}部"
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list?.size ?: 0
}
