package com.valretro.app.ui.activity

import android.view.View
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.ConditionBean
import com.valretro.app.bean.FlowTag
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.utils.ToastUtils

/**
 * Fills [activity]'s filter sheet when the book tags arrive: row 0 the tags, then the single-choice rows
 * fid (channel), state, day (updated within) and text_num (length), whose values are what
 * ServiceTypeSuccessTask reads back; then ticks the earlier choices once the rows are laid out.
 */
class ServiceTypeCallback(val activity: ClassifyConditionActivity) : ResponseCallBack<BaseBean<FlowTag>>() {
    override fun success(resultBean: BaseBean<FlowTag>?) {
        activity.mTypeList.clear()
        activity.mTypeList.add(ConditionBean().apply {
            name = "标签"
            type.addAll(resultBean?.list.orEmpty())
        })
        activity.mTypeList.add(row("频道", "fid", listOf("0" to "全部", "1" to "男生", "2" to "女生")))
        activity.mTypeList.add(row("状态", "state", listOf("0" to "全部", "1" to "连载", "2" to "完结")))
        activity.mTypeList.add(row("更新", "day", listOf("0" to "全部", "7" to "七日内", "30" to "一月内")))
        activity.mTypeList.add(row("字数", "text_num", listOf("0" to "全部", "1" to "30万以下", "2" to "30-100万", "3" to "100万以上")))
        activity.mAdapter.notifyDataSetChanged()
        activity.findViewById<View>(R.id.recyclerview).post(ServiceTypeSuccessTask(this))
    }

    override fun fail(msg: String?) {
        ToastUtils.showMessage(activity, msg)
    }

    private fun row(title: String, key: String, options: List<Pair<String, String>>) = ConditionBean().apply {
        name = title
        options.forEach { (value, label) -> type.add(ConditionBean.SingleType(key, value).apply { name = label }) }
    }
}
