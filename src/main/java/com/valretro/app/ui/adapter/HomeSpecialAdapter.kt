/*
 * Binds topic entries from a caller-owned list; it keeps no state and only forwards taps.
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
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** Topic collections: wide picture and name. A tap reports the row's position. */
class HomeSpecialAdapter(
    private val activity: Activity,
    private val list: MutableList<VideoBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<HomeSpecialAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_home_special_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val topic = list[position]
        // picx is used whenever it is non-null, even if empty; pic loads only when picx is null.
        QUtils.loadImage(holder.image, topic.picx ?: topic.pic)
        holder.name.text = topic.name
        // Read at tap time, so it gives the current adapter position, or NO_POSITION while the row
        // is being removed.
        holder.itemView.setOnClickListener { listener.click(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = list.size
}
