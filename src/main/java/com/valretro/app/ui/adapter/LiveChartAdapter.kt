/*
 * Fills each chat row through BRVAH's convert, showing a null nickname or text as an empty string.
 */
package com.valretro.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.LiveChartBean

/** Live chat lines: the sender's nickname and the text. */
class LiveChartAdapter : BaseQuickAdapter<LiveChartBean, BaseViewHolder>(R.layout.item_live_chart_adapter) {
    override fun convert(holder: BaseViewHolder, item: LiveChartBean) {
        // The full-width colon is added even when the nickname is empty.
        holder.setText(R.id.item_tv_name, "${item.nickname ?: ""}：")
        holder.setText(R.id.item_tv_text, item.text ?: "")
    }
}
