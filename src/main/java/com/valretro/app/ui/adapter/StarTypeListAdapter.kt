/*
 * Binds StarBean items to grid cells, each with a picture loaded through QUtils and a name. A tap
 * passes the row position to the listener. The list is only read here, so the caller must notify
 * after changing it.
 */
package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.StarBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** The stars of a group in a grid: picture and name; a tap reports the row. */
class StarTypeListAdapter(
    private val activity: Activity,
    private val list: MutableList<StarBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<StarTypeListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_star_type_list_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val star = list[position]
        QUtils.loadImage(holder.image, star.pic)
        holder.name.text = star.name
        // Reports the position captured at bind time, so a row whose position changed without a
        // rebind would report the old one.
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
