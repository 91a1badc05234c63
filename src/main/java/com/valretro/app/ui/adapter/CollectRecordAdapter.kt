/*
 * Binds favourite items whose list and editMode come from EditableVideoAdapter. The picture height
 * is fixed per type when each holder is created. Each bind sets the picture, name and check mark
 * from the row's VideoBean, and a tap reports the row position.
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
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.utils.QUtils

/**
 * Favourite videos (type 0, poster), topics (1, wide picture) or short videos (2, tall picture): picture and
 * name; in edit mode ([setMode]) a check mark shows `is_choose`. A tap reports the row.
 */
class CollectRecordAdapter(
    private val activity: Activity,
    list: MutableList<VideoBean>,
    private val type: Int,
    private val listener: OnRecyclerViewClickListener
) : EditableVideoAdapter<CollectRecordAdapter.Holder>(list) {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val check: ImageView = view.findViewById(R.id.item_iv_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(activity).inflate(R.layout.item_collect_record_adapter, parent, false))
        // type never changes, so the height is set once per holder. Type 1 uses 110f, type 2 uses
        // 220f, and any other type uses 150f, each passed through QUtils.dip2px.
        val height = when (type) {
            1 -> 110f
            2 -> 220f
            else -> 150f
        }
        holder.image.layoutParams.height = QUtils.dip2px(activity, height)
        return holder
    }

    override fun onBindViewHolder(holder: Holder, @SuppressLint("RecyclerView") position: Int) {
        val video = list[position]
        // Type 1 prefers picx and falls back to pic only when picx is null; an empty picx is still
        // used.
        QUtils.loadImage(holder.image, if (type == 1) video.picx ?: video.pic else video.pic)
        holder.name.text = video.name
        // The check icon is reset on every bind, even when hidden, so a recycled row never keeps
        // another row's mark.
        holder.check.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.check.setImageResource(if (video.is_choose) R.mipmap.icon_checked else R.mipmap.icon_check_not)
        holder.itemView.setOnClickListener { listener.click(position) }
    }
}
