/*
 * Shows VIP classes as display-only rows with a label, the spending threshold and a perk line. It
 * has no click handling or state; every value comes from the bean at bind time.
 */
package com.valretro.app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VipBean

/** VIP classes in order (V1, V2, …): what must be spent (`money`) and the class's perks (`text`, else the VIP days granted). */
class VipClassListAdapter(
    private val context: Context,
    private val list: MutableList<VipBean>
) : RecyclerView.Adapter<VipClassListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val level: TextView = view.findViewById(R.id.item_tv_level)
        val money: TextView = view.findViewById(R.id.item_tv_money)
        val day: TextView = view.findViewById(R.id.item_tv_day)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_vip_class_list_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val vip = list[position]
        // A null name falls back to V plus the 1-based position, so the third row (position 2)
        // reads V3 and the label follows list order.
        holder.level.text = vip.name ?: "V${position + 1}"
        holder.money.text = "累计消费 ${vip.money}"
        // A non-null text wins even when empty; only a null text shows the days line instead.
        holder.day.text = vip.text ?: "赠送VIP ${vip.day}天"
    }

    override fun getItemCount(): Int = list.size
}
