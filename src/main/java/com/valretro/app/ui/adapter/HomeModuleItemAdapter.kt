/*
 * Binds a caller-owned video list into grid cells without keeping state; a tap reports the
 * position captured at bind time.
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

/** A grid of videos (search, category lists): poster, state, VIP tag and name; a tap reports the row. */
class HomeModuleItemAdapter(
    private val activity: Activity?,
    private val list: MutableList<VideoBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<HomeModuleItemAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val state: TextView = view.findViewById(R.id.item_tv_state)
        val pay: TextView = view.findViewById(R.id.item_tv_pay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_home_module_item_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = list[position]
        // Poster and texts are reassigned on every bind so a recycled cell never shows another
        // video's content.
        QUtils.loadImage(holder.image, video.pic)
        holder.name.text = video.name
        holder.state.text = video.state
        // Only pay 1 shows the VIP tag and every other value hides it; visibility is reset on each
        // bind for recycled cells.
        holder.pay.visibility = if (video.pay == 1) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int = list.size
}
