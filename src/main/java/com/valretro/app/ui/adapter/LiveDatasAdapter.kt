/*
 * Shows channels in an outer BRVAH list, each row holding a three-column grid run by a private
 * StreamAdapter that convert builds anew. The channel index is fixed when the grid is built and is
 * passed along with the stream index to this class's two-parameter listener.
 */
package com.valretro.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.LiveDataBean

/**
 * Live channels: the channel name over a grid of its streams, the chosen one (`is_choose`) highlighted.
 * A stream tap reports the channel row and the stream's index in it.
 */
class LiveDatasAdapter(private val listener: ItemClickListener) :
    BaseQuickAdapter<LiveDataBean.channelBean, BaseViewHolder>(R.layout.item_live_datas_adapter) {

    /**
     * Shares its name with the package-level ItemClickListener but takes two indices; the
     * two-argument click call below requires this nested one.
     */
    interface ItemClickListener {
        fun click(p_position: Int, position: Int)
    }

    override fun convert(holder: BaseViewHolder, item: LiveDataBean.channelBean) {
        holder.setText(R.id.item_tv_name, item.name ?: "")
        holder.setGone(R.id.item_tv_name, item.name.isNullOrEmpty())
        val streams = holder.getView<RecyclerView>(R.id.item_rv)
        // convert runs on every bind, so the layout manager is only set the first time a view is
        // used.
        if (streams.layoutManager == null) {
            streams.layoutManager = GridLayoutManager(context, 3)
            streams.isNestedScrollingEnabled = false
        }
        // A null stream list gives an empty grid; the channel index comes from the item's place in
        // the adapter's data through getItemPosition.
        streams.adapter = StreamAdapter(item.list ?: emptyList(), getItemPosition(item))
    }

    private inner class StreamAdapter(private val streams: List<LiveDataBean.Item>, private val row: Int) :
        RecyclerView.Adapter<StreamAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.item_tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_live_datas_adapter_stream, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val stream = streams[position]
            holder.name.text = stream.name
            // Background and text colour are both set on every bind, so a recycled cell loses the
            // previous stream's highlight.
            holder.name.setBackgroundResource(if (stream.is_choose) R.drawable.btn_collect_1 else R.drawable.btn_collect_2)
            holder.name.setTextColor(
                ContextCompat.getColor(holder.name.context, if (stream.is_choose) R.color.white else R.color.color_33)
            )
            holder.itemView.setOnClickListener { listener.click(row, position) }
        }

        override fun getItemCount(): Int = streams.size
    }
}
