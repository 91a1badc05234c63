/*
 * Binds user entries with a circle-cropped avatar and a follow button. The button's label depends
 * on both the list type and is_funco, while its background and text colour depend on is_funco
 * alone.
 */
package com.valretro.app.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.UserPostsBean
import com.valretro.app.utils.QUtils

/**
 * Users I follow ([type] 0) or my followers (other types): avatar, nickname and a follow button whose text
 * follows `is_funco`. Child ids: `btn_collect`, `iv_icon`, `tv_name`.
 */
class MyFansCollectAdapter(private val type: Int) :
    BaseQuickAdapter<UserPostsBean.UserBean, BaseViewHolder>(R.layout.item_my_fans_collect_adapter) {
    init {
        addChildClickViewIds(R.id.btn_collect, R.id.iv_icon, R.id.tv_name)
    }

    override fun convert(holder: BaseViewHolder, item: UserPostsBean.UserBean) {
        QUtils.loadImage(holder.getView<ImageView>(R.id.iv_icon), item.pic, CircleCrop())
        holder.setText(R.id.tv_name, item.nickname ?: "")
        // Any positive is_funco counts as following; zero or a negative value gets the unfollowed
        // style.
        val following = item.is_funco > 0
        holder.setText(
            R.id.btn_collect, when {
                type == 0 -> if (following) "已关注" else "关注"
                // On a non-zero type a followed entry reads as mutual follow, and an unfollowed
                // one offers a follow back.
                following -> "已互关"
                else -> "回关"
            }
        )
        holder.setBackgroundResource(R.id.btn_collect, if (following) R.drawable.btn_collect_2 else R.drawable.btn_collect_1)
        holder.setTextColorRes(R.id.btn_collect, if (following) R.color.color_33 else R.color.white)
    }
}
