package com.valretro.app.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valretro.app.R
import com.valretro.app.ui.base.BaseFragment

/**
 * The books tab of the purchase records. No server call lists purchases of books or comics (api.md names
 * none, and no screen buys them), so the tab shows its empty view.
 */
open class FragmentBuyBook : BaseFragment() {
    override fun getLayout(): Int = R.layout.fragment_paged_list

    override fun initView(rootView: View) {
        rootView.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mActivity)
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh).apply {
            setEnableRefresh(false)
            setEnableLoadMore(false)
        }
        rootView.findViewById<TextView>(R.id.no_message).apply {
            text = "暂无购买记录"
            visibility = View.VISIBLE
        }
    }
}
