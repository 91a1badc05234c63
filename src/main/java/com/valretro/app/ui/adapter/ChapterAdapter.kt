package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.Chapter
import com.valretro.app.inf.OnRecyclerViewIndexClick

/**
 * Chapter directory rows: name and a lock tag ("VIP" for pay 1, "需登录" for pay -1). [setSort] toggles
 * between the given order and the reverse; [setList] shows the given order. A tap reports
 * `click(index in the given list, chapter pay)`.
 */
class ChapterAdapter(
    private val activity: Activity,
    list: List<Chapter>?,
    private val listener: OnRecyclerViewIndexClick
) : RecyclerView.Adapter<ChapterAdapter.Holder>() {
    private var list: List<Chapter> = list ?: emptyList()
    private var reversed = false

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val lock: TextView = view.findViewById(R.id.item_tv_lock)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<Chapter>?) {
        this.list = list ?: emptyList()
        reversed = false
        notifyDataSetChanged()
    }

    /** Flips the order shown; the reported index stays the index in the given list. */
    @SuppressLint("NotifyDataSetChanged")
    fun setSort() {
        reversed = !reversed
        notifyDataSetChanged()
    }

    private fun indexAt(position: Int): Int = if (reversed) list.size - 1 - position else position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_chapter_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val chapter = list[indexAt(position)]
        holder.name.text = chapter.name
        holder.lock.visibility = if (chapter.pay == 1 || chapter.pay == -1) View.VISIBLE else View.GONE
        holder.lock.text = if (chapter.pay == 1) "VIP" else "需登录"
        holder.itemView.setOnClickListener {
            val index = indexAt(position)
            if (index in list.indices) listener.click(index, list[index].pay)
        }
    }

    override fun getItemCount(): Int = list.size
}
