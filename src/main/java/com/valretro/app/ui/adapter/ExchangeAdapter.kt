/*
 * Binds a caller-owned package list into rows whose only action is the exchange button, which
 * passes the row's position to the listener; the adapter keeps no state of its own.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.ExchangeBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** VIP packages bought with coins: name ("N天VIP" when it has none), price in coins and an exchange button that reports the row. */
class ExchangeAdapter(
    private val activity: Activity,
    private val list: MutableList<ExchangeBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<ExchangeAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val price: TextView = view.findViewById(R.id.item_tv_price)
        val button: TextView = view.findViewById(R.id.item_tv_exchange)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(activity).inflate(R.layout.item_exchange_adapter, parent, false))
        // Set once per holder rather than per bind, since the button looks the same on every row.
        holder.button.background = QUtils.getGradientDrawable(activity, 14, R.color.theme_color)
        return holder
    }

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val bean = list[position]
        // A null or empty name falls back to the day count, so day 30 gives "30天VIP".
        holder.name.text = if (bean.name.isNullOrEmpty()) "${bean.day}天VIP" else bean.name
        // A null cion shows as 0 coins.
        holder.price.text = "${bean.cion ?: 0}金币"
        holder.button.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
