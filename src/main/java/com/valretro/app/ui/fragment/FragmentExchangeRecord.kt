/*
 * One tab of a paged list. request receives a page number, sends it to one of two server calls,
 * and the callback passes the reply to showPage or the failure message to showFail. The adapter is
 * built over items and told which record layout to use.
 */
package com.valretro.app.ui.fragment

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.ExchangeBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.ExchangeRecordAdapter

/**
 * One tab of the exchange records: [type] 0 lists my coin-for-VIP exchanges (`getExchangeLists`), 1 my
 * card redemptions (`getPayCardList`).
 */
class FragmentExchangeRecord(type: Int = 0) : PagedListFragment<ExchangeBean>() {
    init {
        // The type is kept in the arguments bundle so it survives the system recreating the
        // fragment through the no-argument constructor, which the default value allows.
        arguments = Bundle().apply { putInt("type", type) }
    }

    /**
     * Missing arguments read as 0, the exchange list.
     */
    private val type: Int get() = arguments?.getInt("type") ?: 0

    override fun createAdapter(): RecyclerView.Adapter<*> =
        ExchangeRecordAdapter(mActivity, items, if (type == 0) 1 else 2, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {}
        })

    override fun request(page: Int) {
        // Only the page number is sent; both calls share this map and callback.
        val map = mutableMapOf<String, Any>("page" to page)
        val callback = object : ResponseCallBack<BaseBean<ExchangeBean>>() {
            override fun success(resultBean: BaseBean<ExchangeBean>?) = showPage(page, resultBean)
            override fun fail(msg: String?) = showFail(msg)
        }
        if (type == 0) RClient.getImpl(mActivity, false).getExchangeLists(map, callback)
        else RClient.getImpl(mActivity, false).getPayCardList(map, callback)
    }
}
