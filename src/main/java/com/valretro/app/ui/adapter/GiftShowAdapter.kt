/*
 * Draws one cell per gift bean in one of two layouts chosen by moduleType, and outlines the cell
 * whose position equals optIndex. setOptIndex redraws every cell itself, but setModuleType only
 * stores the value, so switching between tickets and gifts must be followed by a notify from the
 * caller.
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
import com.valretro.app.bean.GiftBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Choices of the give sheet: monthly-ticket amounts ("N票", module type 1) or coin gifts (picture, name,
 * "N书币", module type 2). The chosen cell ([setOptIndex]; -1 none, as on the screen at first) is outlined; a tap reports the cell.
 */
class GiftShowAdapter(
    private val activity: Activity,
    private val list: MutableList<GiftBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<GiftShowAdapter.Holder>() {
    /**
     * -1 matches no position, so no cell is outlined until a choice is made.
     */
    private var optIndex = -1
    /**
     * Defaults to 1, so a sheet that never calls setModuleType shows ticket amounts.
     */
    private var moduleType = 1

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val price: TextView = view.findViewById(R.id.item_tv_price)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setOptIndex(index: Int) {
        optIndex = index
        notifyDataSetChanged()
    }

    /** 1 monthly tickets, 2 gifts; the caller notifies. */
    fun setModuleType(type: Int) {
        moduleType = type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_gift_show_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val gift = list[position]
        // Only 2 selects the gift layout; any other value, not just 1, gets the ticket layout.
        // Both branches set visibility because a recycled holder may come from the other mode.
        if (moduleType == 2) {
            holder.image.visibility = View.VISIBLE
            QUtils.loadImage(holder.image, gift.pic)
            holder.name.visibility = View.VISIBLE
            holder.name.text = gift.name ?: ""
            // num is the shown amount in both modes: num 100 gives "100书币" here and "100票" in the
            // ticket branch.
            holder.price.text = "${gift.num}书币"
        } else {
            holder.image.visibility = View.GONE
            holder.name.visibility = View.GONE
            holder.price.text = "${gift.num}票"
        }
        holder.itemView.background = if (position == optIndex) {
            QUtils.getGradientDrawable(activity, 6, R.color.color_fff2, QUtils.dip2px(activity, 1f), R.color.theme_color)
        } else {
            QUtils.getGradientDrawable(activity, 6, R.color.color_f6)
        }
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
