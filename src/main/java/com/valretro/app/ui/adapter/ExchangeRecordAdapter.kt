/*
 * Shows caller-owned records whose label depends on the type given at construction. The private
 * primary constructor holds both listener kinds, and each public constructor fills one and leaves
 * the other null. The tap and long-press handlers call whichever is non-null, so taps reach only
 * the listener the caller passed in.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.ExchangeBean
import com.valretro.app.inf.OnRecyclerViewClickListener

/**
 * Recharge (type 0), coin-exchange (1) or card-redemption (2) records: name, time and amount (`cion`;
 * rows with cid 3 show it in the theme colour). Taps go to an [OnRecyclerViewClickListener] or to an
 * [OnItemClickListener] (tap and long press), whichever the caller passes.
 */
class ExchangeRecordAdapter private constructor(
    private val context: Context?,
    private val list: MutableList<ExchangeBean>,
    private val type: Int,
    private val click: OnRecyclerViewClickListener?,
    private val itemListener: OnItemClickListener?
) : RecyclerView.Adapter<ExchangeRecordAdapter.Holder>() {

    constructor(context: Context?, list: MutableList<ExchangeBean>, type: Int, listener: OnRecyclerViewClickListener) :
        this(context, list, type, listener, null)

    constructor(context: Context?, list: MutableList<ExchangeBean>, type: Int, listener: OnItemClickListener) :
        this(context, list, type, null, listener)

    interface OnItemClickListener {
        fun onItemLongClick(v: View?, position: Int)
        fun onItemClick(v: View?, position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val time: TextView = view.findViewById(R.id.item_tv_time)
        val amount: TextView = view.findViewById(R.id.item_tv_amount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_exchange_record_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val bean = list[position]
        // The bean's name wins; without one, type 1 builds a label from day (day 7 gives
        // "兑换7天VIP") and other types show nothing.
        holder.name.text = bean.name ?: if (type == 1) "兑换${bean.day}天VIP" else ""
        holder.time.text = bean.addtime ?: ""
        // A null or empty amount hides the view; the colour below is still reset on each bind so a
        // recycled row doesn't keep the theme colour.
        holder.amount.visibility = if (bean.cion.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.amount.text = bean.cion ?: ""
        holder.amount.setTextColor(
            ContextCompat.getColor(holder.itemView.context, if (bean.cid == 3) R.color.theme_color else R.color.color_66)
        )
        holder.itemView.setOnClickListener { v ->
            click?.click(position)
            itemListener?.onItemClick(v, position)
        }
        holder.itemView.setOnLongClickListener { v ->
            itemListener?.onItemLongClick(v, position)
            // Returns true and consumes the long press only when an OnItemClickListener exists;
            // otherwise the press is left unhandled.
            itemListener != null
        }
    }

    override fun getItemCount(): Int = list.size
}
