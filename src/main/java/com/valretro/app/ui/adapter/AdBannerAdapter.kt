/*
 * Binds a list of VideoBean ads to banner pages, loading each ad's picture into its page and
 * passing the tapped position to the listener. setList swaps in the caller's list by reference
 * rather than a copy and redraws everything, so later changes to that list show after the next
 * notify.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/** Ad banner under the player: one page per ad, showing its wide picture; a tap reports the page. */
class AdBannerAdapter(
    private val context: Context,
    private var list: MutableList<VideoBean>,
    private val listener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<AdBannerAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: MutableList<VideoBean>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // A plain RecyclerView host gets a horizontal strip; a pager host brings its own manager.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_ad_banner_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val ad = list[position]
        // The wide picture picx is used when present; otherwise pic is used.
        QUtils.loadImage(holder.image, ad.picx ?: ad.pic)
        // The listener receives the position captured when this page was bound.
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    /**
     * Counts whichever list was set last, so the count follows setList.
     */
    override fun getItemCount(): Int = list.size
}
