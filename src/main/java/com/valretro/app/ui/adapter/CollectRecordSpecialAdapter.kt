/*
 * Fills each topic row with its picture and name. The check mark depends on each item's edit_state
 * and is_choose, not on adapter state.
 */
package com.valretro.app.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.VideoBean
import com.valretro.app.utils.QUtils

/** Favourite topics (list), wide picture and name; with `edit_state` a check mark shows `is_choose`. */
class CollectRecordSpecialAdapter : BaseQuickAdapter<VideoBean, BaseViewHolder>(R.layout.item_collect_record_special_adapter) {
    override fun convert(holder: BaseViewHolder, item: VideoBean) {
        // picx is used unless it is null, in which case pic is loaded.
        QUtils.loadImage(holder.getView<ImageView>(R.id.item_iv), item.picx ?: item.pic)
        holder.setText(R.id.item_tv_name, item.name ?: "")
        holder.setGone(R.id.item_iv_check, !item.edit_state)
        holder.setImageResource(R.id.item_iv_check, if (item.is_choose) R.mipmap.icon_checked else R.mipmap.icon_check_not)
    }
}
