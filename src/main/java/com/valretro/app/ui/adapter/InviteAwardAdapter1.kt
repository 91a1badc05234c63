package com.valretro.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.InviteFriendBean

/** My invite rewards: the invited user's name, when they joined (else how many were invited) and the VIP days earned. */
class InviteAwardAdapter1 :
    BaseQuickAdapter<InviteFriendBean.Item, BaseViewHolder>(R.layout.item_invite_award_adapter1) {
    override fun convert(holder: BaseViewHolder, item: InviteFriendBean.Item) {
        holder.setText(R.id.item_tv_name, item.nickname ?: "")
        holder.setText(R.id.item_tv_num, item.addtime ?: "邀请${item.nums}人")
        holder.setText(R.id.item_tv_award, "+${item.vipday}天VIP")
    }
}
