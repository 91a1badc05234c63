/*
 * Shows feedback entries from a list that may be null. setList swaps in a new list and redraws
 * every row. getItemCount treats a null list as empty, so no row is bound until data arrives.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.FeedbackBean
import com.valretro.app.inf.OnRecyclerViewClickListener

/** My feedback: text, time and whether it was answered (`reply_time` > 0); a tap reports the row. */
class OpinionFeedbackAdapter(
    private val activity: Activity,
    private var list: MutableList<FeedbackBean>?,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<OpinionFeedbackAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.item_tv_text)
        val time: TextView = view.findViewById(R.id.item_tv_time)
        val state: TextView = view.findViewById(R.id.item_tv_state)
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes the caller makes to
     * it show only after another notify.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: MutableList<FeedbackBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_opinion_feedback_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Binding happens only for positions below getItemCount, which is zero while the list is
        // null.
        val feedback = list!![position]
        holder.text.text = feedback.text
        holder.time.text = feedback.addtime
        // A reply_time of zero or less counts as unanswered and gets the grey waiting label; any
        // positive value gets the theme-coloured replied label.
        val answered = feedback.reply_time > 0
        holder.state.text = if (answered) "已回复" else "待回复"
        holder.state.setTextColor(ContextCompat.getColor(activity, if (answered) R.color.theme_color else R.color.color_99))
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list?.size ?: 0
}
