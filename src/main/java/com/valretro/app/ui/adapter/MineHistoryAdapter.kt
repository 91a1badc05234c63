/*
 * Binds watch-history videos to rows, taking the list and the edit flag from the
 * EditableVideoAdapter base class. Each bind sets the poster, name, progress label and check mark
 * from the video at that position, so a change of edit mode or selection shows only after that row
 * is bound again.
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
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Watch history rows: poster, name and, for [type] 1, where watching stopped (`watch.duration`). In edit
 * mode ([setMode]) a check mark shows `is_choose`. A tap reports the row.
 */
class MineHistoryAdapter(
    private val context: Context,
    list: MutableList<VideoBean>,
    private val listener: OnRecyclerViewClickListener,
    private val type: Int
) : EditableVideoAdapter<MineHistoryAdapter.Holder>(list) {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val progress: TextView = view.findViewById(R.id.item_tv_progress)
        val check: ImageView = view.findViewById(R.id.item_iv_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_mine_history_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = list[position]
        // picx is used when present, and pic only when picx is null.
        QUtils.loadImage(holder.image, video.picx ?: video.pic)
        holder.name.text = video.name
        // A missing watch record counts as zero seconds, which leads to the not-yet-watched label
        // below.
        val seconds = video.watch?.duration ?: 0L
        holder.progress.visibility = if (type == 1) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden, which happens for any type other than 1.
        holder.progress.text = if (seconds > 0) "观看至 ${formatTime(seconds)}" else "尚未观看"
        holder.check.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.check.setImageResource(if (video.is_choose) R.mipmap.icon_checked else R.mipmap.icon_check_not)
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    /** 75 gives "01:15", 3725 gives "01:02:05". */
    private fun formatTime(seconds: Long): String {
        // Hours appear only when nonzero: 59 gives "00:59", and 3600 gives h 1, m 0, s 0, so
        // "01:00:00".
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }
}
