package com.valretro.app.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.utils.QUtils

/**
 * The pictures of a post in a grid (`item_iv`). With [limit] only the first three cells show and the third
 * carries "+N" for the rest of the [count] pictures; otherwise every picture shows.
 */
class PostsPicAdapter(private val limit: Boolean, private val count: Int) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_posts_pic_adapter) {

    override fun getDefItemCount(): Int = if (limit) minOf(data.size, 3) else data.size

    override fun convert(holder: BaseViewHolder, item: String) {
        QUtils.loadImage(holder.getView<ImageView>(R.id.item_iv), item)
        val more = count - 3
        val showMore = limit && more > 0 && holder.layoutPosition - headerLayoutCount == 2
        holder.setGone(R.id.item_tv_more, !showMore)
        holder.setText(R.id.item_tv_more, "+$more")
    }
}
