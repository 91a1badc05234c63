package com.valretro.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dcloud.oxeplayer.upnp.upnp.Device
import com.valretro.app.R

/** Cast targets found by DLNA discovery: the device's name and a connect button (`btn_connect`). */
class DeviceAdapter : BaseQuickAdapter<Device, BaseViewHolder>(R.layout.item_device_adapter) {

    init {
        addChildClickViewIds(R.id.btn_connect)
    }

    override fun convert(holder: BaseViewHolder, item: Device) {
        holder.setText(R.id.item_tv_name, item.friendlyName ?: "")
    }
}
