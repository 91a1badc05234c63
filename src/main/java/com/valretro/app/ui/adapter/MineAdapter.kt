/*
 * Shows the given setting options as tiles. Each row inflates one layout and binds the icon
 * resource and title of the option at that position. The list is only read here, so the caller has
 * to notify after changing it.
 */
package com.valretro.app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.SettingOption

/** Benefit tiles (icon over title); a tap hands the tapped option to [onClick]. */
class MineAdapter(
    private val context: Context,
    private val list: MutableList<SettingOption>,
    private val onClick: (SettingOption) -> Unit
) : RecyclerView.Adapter<MineAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.item_iv)
        val title: TextView = view.findViewById(R.id.item_tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_mine_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val option = list[position]
        holder.icon.setImageResource(option.iconRes)
        holder.title.text = option.title
        // The lambda captures the option rather than the position, so the callback gets the exact
        // option drawn in this row; rebinding sets a new listener.
        holder.itemView.setOnClickListener { onClick(option) }
    }

    override fun getItemCount(): Int = list.size
}
