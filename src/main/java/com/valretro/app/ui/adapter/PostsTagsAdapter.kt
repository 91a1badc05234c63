/*
 * Binds each category to a cell, loading its picture through QUtils with a circle crop. A null
 * name shows as empty text.
 */
package com.valretro.app.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.PostsTagsBean
import com.valretro.app.utils.QUtils

/** Post categories in a horizontal strip: picture and name. */
class PostsTagsAdapter : BaseQuickAdapter<PostsTagsBean, BaseViewHolder>(R.layout.item_posts_tags_adapter) {
    override fun convert(holder: BaseViewHolder, item: PostsTagsBean) {
        QUtils.loadImage(holder.getView<ImageView>(R.id.item_iv), item.pic, CircleCrop())
        holder.setText(R.id.item_tv_name, item.name ?: "")
    }
}
