/*
 * Shows buyable packages and keeps one of them chosen in selected. Each bind styles a cell by
 * comparing its position with selected. A tap moves the choice by rebinding only the old and the
 * new cell, then reports the position so the caller can act on the package.
 */
package com.valretro.app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VipBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Packages to buy, side by side: VIP days and price ([mode] 0) or a coin recharge amount ([mode] 1). The
 * chosen one (the first until a tap) is outlined; a tap chooses it and reports the row.
 */
class VipRechargeSelectAdapter(
    private val context: Context,
    private val list: MutableList<VipBean>,
    private val listener: OnRecyclerViewClickListener,
    private val mode: Int
) : RecyclerView.Adapter<VipRechargeSelectAdapter.Holder>() {
    /**
     * Starts at 0, so the first package is outlined before any tap.
     */
    private var selected = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_tv_title)
        val money: TextView = view.findViewById(R.id.item_tv_money)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_vip_recharge_select_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val vip = list[position]
        val chosen = position == selected
        // Mode 1 titles the cell as a recharge of money yuan; any other mode titles it by days of
        // VIP. Both modes show the same price line.
        holder.title.text = if (mode == 1) "充值${vip.money}元" else "${vip.day}天VIP"
        holder.money.text = "¥${vip.money}"
        holder.money.setTextColor(ContextCompat.getColor(context, if (chosen) R.color.theme_color else R.color.color_33))
        // The chosen cell's background is built with two extra arguments, a width converted from
        // 1.5 dp and the theme colour. Other cells get only the plain fill.
        holder.itemView.background = if (chosen)
            QUtils.getGradientDrawable(context, 8, R.color.color_fff2, QUtils.dip2px(context, 1.5f), R.color.theme_color)
        else QUtils.getGradientDrawable(context, 8, R.color.color_f6)
        holder.itemView.setOnClickListener {
            // The old position is read before selected changes so that cell can be rebound without
            // its outline. Tapping the cell that is already chosen rebinds it twice and still
            // reports the tap.
            val old = selected
            selected = position
            notifyItemChanged(old)
            notifyItemChanged(position)
            listener.click(position)
        }
    }

    override fun getItemCount(): Int = list.size
}
