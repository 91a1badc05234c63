/*
 * Shows the user's VIP level screen: onCreate builds a vertical list backed by mDataList, then
 * initData requests the VIP data once and fills the list and the header views from the reply. The
 * list items and the summary labels come from the same response object, so both update together in
 * success.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.bean.VipBaseBean
import com.valretro.app.bean.VipBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.VipClassListAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.Logger
import com.valretro.app.R

class VipCentreActivity : BaseActivity() {
    /**
     * VipClassListAdapter is given this same list, so success appends here and then notifies the
     * adapter.
     */
    var mDataList: MutableList<VipBean> = ArrayList()
    var mAdapter: VipClassListAdapter? = null
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg:Int) {
        when(v!!.id){
            R.id.top_back->{
                finish()
            }
        }
    }
    fun  initData(){
        val map:MutableMap<String,Any> = mutableMapOf()
        // The request map is sent empty.
        RClient.getImpl(getMActivity()).getUserVip(map, object :ResponseCallBack<VipBaseBean<VipBean>>() {
            override fun success(resultBean: VipBaseBean<VipBean>?) {
                // Appends rather than replaces, so each successful reply adds its items after any
                // already shown.
                mDataList.addAll(resultBean!!.list!!)
                mAdapter!!.notifyDataSetChanged()
                // The VIP level number doubles as the SeekBar progress, so level 3 puts the bar at
                // 3 on its scale.
                findViewById<SeekBar>(R.id.sk_layout).progress = resultBean.vip
                findViewById<TextView>(R.id.tv_consume_record).text = "消费总记录:"+resultBean.cion
                findViewById<TextView>(R.id.tv_vip_hint_list).text = resultBean.text
                findViewById<TextView>(R.id.tv_vip_text).text = "您的VIP等级为：V${resultBean.vip}"
            }
            override fun fail(msg: String?) {
                Logger.i("****",msg)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vip_centre_layout)
        findViewById<TextView>(R.id.top_title).text = "VIP中心"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        val mLayoutManager = LinearLayoutManager(getMActivity())
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(mLayoutManager)
        mAdapter  = VipClassListAdapter(getMActivity(), mDataList)
        findViewById<RecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
        // Must come after mAdapter is assigned, because success dereferences mAdapter with !!.
        initData()
    }
}
