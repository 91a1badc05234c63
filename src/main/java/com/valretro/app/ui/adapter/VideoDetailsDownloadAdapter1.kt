package com.valretro.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.VideoChapterBean

/**
 * Episode grid of the download sheet (downloader version): the name, a VIP or price tag, and "已缓存" on
 * episodes already queued (`download_state` 1).
 */
class VideoDetailsDownloadAdapter1 :
    BaseQuickAdapter<VideoChapterBean, BaseViewHolder>(R.layout.item_video_details_download_adapter1) {
    override fun convert(holder: BaseViewHolder, item: VideoChapterBean) {
        holder.setText(R.id.item_tv_name, item.name ?: "")
        holder.setGone(R.id.item_tv_pay, !(item.pay == 1 || (item.pay == 2 && item.is_buy() == 0)))
        holder.setText(R.id.item_tv_pay, if (item.pay == 1) "VIP" else "${item.cion}金币")
        holder.setGone(R.id.item_tv_state, item.download_state != 1)
    }
}
