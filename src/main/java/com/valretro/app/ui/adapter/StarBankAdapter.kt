/*
 * Renders each star group as a header over a nested RecyclerView of its stars. onCreateViewHolder
 * picks the nested layout manager once per holder from mode. onBindViewHolder installs a fresh
 * inner StarAdapter for the group on every bind. Both levels report taps through the same
 * OnRecyclerViewIndexClick, and the receiver tells them apart by the index argument.
 */
package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.valretro.app.R
import com.valretro.app.bean.StarListBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.utils.QUtils

/**
 * Star groups: the group name with "更多" over its stars. [mode] 1 lays the stars out in a 4-column grid
 * (at most 8), other modes in a horizontal strip. A star tap reports index 1 with the star's id as the
 * position; a tap on the group header reports index 2 with the group's row.
 */
class StarBankAdapter(
    private val activity: Activity,
    private val list: MutableList<StarListBean>,
    private val mode: Int,
    private val listener: OnRecyclerViewIndexClick
) : RecyclerView.Adapter<StarBankAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val more: TextView = view.findViewById(R.id.item_tv_more)
        val stars: RecyclerView = view.findViewById(R.id.item_rv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(activity).inflate(R.layout.item_star_bank_adapter, parent, false))
        // Mode is fixed for the adapter's lifetime, so a layout manager set once at creation still
        // fits when the holder is rebound to another group.
        holder.stars.layoutManager =
            if (mode == 1) GridLayoutManager(activity, 4)
            else LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Keeps the inner list out of nested scrolling, leaving the scroll gesture to the outer
        // list.
        holder.stars.isNestedScrollingEnabled = false
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = list[position]
        holder.name.text = group.name
        // One listener object serves both the name and the "more" label, so both report index 2
        // with the same group row.
        val header = View.OnClickListener { listener.click(2, position) }
        holder.name.setOnClickListener(header)
        holder.more.setOnClickListener(header)
        // A null star list gives an empty inner list. In grid mode, take(8) keeps at most two rows
        // of four, so 11 stars show 8 and 5 stars show all 5.
        val stars = group.star ?: emptyList()
        holder.stars.adapter = StarAdapter(if (mode == 1) stars.take(8) else stars)
    }

    override fun getItemCount(): Int = list.size

    /**
     * Declared inner so its holders can inflate from the outer activity and report taps to the
     * outer listener. It holds only the star list, not the group.
     */
    private inner class StarAdapter(private val stars: List<StarListBean.Module>) :
        RecyclerView.Adapter<StarAdapter.StarHolder>() {
        inner class StarHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.item_iv)
            val name: TextView = view.findViewById(R.id.item_tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StarHolder =
            StarHolder(LayoutInflater.from(activity).inflate(R.layout.item_star_bank_adapter_star, parent, false))

        override fun onBindViewHolder(holder: StarHolder, position: Int) {
            val star = stars[position]
            QUtils.loadImage(holder.image, star.pic, CircleCrop())
            holder.name.text = star.name
            // For index 1 the receiver gets an id in the second argument, which cannot be used as
            // a row number in this list or in the outer one.
            holder.itemView.setOnClickListener { listener.click(1, star.id) }
        }

        override fun getItemCount(): Int = stars.size
    }
}
