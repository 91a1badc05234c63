/*
 * Lets the user buy either coins or VIP days, depending on the "type" extra. initView reads that
 * extra into mType and builds a benefits grid and a horizontal plan list, and initData fetches the
 * plans and payment options for that mode. setShowData fills the plan list and preselects the
 * first plan, vipClick changes the selection, and the payment rows set payType. Submitting sends
 * mType, payType and rechargeNum to getPaySend and opens the returned pay URL in H5WebView. A
 * successful return with request code 2004 clears the plans and reloads them.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.valretro.app.R
import com.valretro.app.bean.SettingOption
import com.valretro.app.bean.VipBaseBean
import com.valretro.app.bean.VipBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.MineAdapter
import com.valretro.app.ui.adapter.VipRechargeSelectAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CircleImageView
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class VipPayActivity : BaseActivity() {
    /**
     * mVipAdapter is given this same list, and setShowData appends to it, so any reload must clear
     * it first.
     */
    private var mVipList:MutableList<VipBean> = mutableListOf()
    /**
     * "icon" selects coin mode; any other value selects VIP mode.
     */
    private var mType  =""
    private var mAdapter: MineAdapter? = null
    private lateinit var mVipAdapter:VipRechargeSelectAdapter
    private lateinit var settingList: MutableList<SettingOption>
    /**
     * -1 means no payment method has been chosen yet; click sets 0 for the ali row and 1 for the
     * wx row.
     */
    var payType= -1
    /**
     * Holds a coin amount in "icon" mode and a day count otherwise. vipClick sets it, and the first
     * item's value is taken when the list arrives.
     */
    var rechargeNum = 0
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2004 matches the request code sunPay uses when opening the pay page; other codes and
        // non-OK results are ignored.
        if(requestCode==2004 && resultCode== Activity.RESULT_OK){
            ToastUtils.showMessage(getMActivity(),"充值成功")
            // Cleared because setShowData appends, so reloading without this would list each plan
            // twice.
            mVipList.clear()
            initData()
        }
    }
     override fun click(v: View?, arg: Int) {
        when(v!!.id){
            R.id.top_back->{
                finish()
            }
            R.id.top_right1_text->{
                startActivity(Intent(getMActivity(),VipRechargeRecordActivity::class.java))
            }
            R.id.tv_sub_pay->{

                // This check is needed because sunPay maps any non-zero payType to wxpay, so an
                // untouched -1 would otherwise be sent as wxpay.
                if(payType < 0){
                    ToastUtils.showMessage(getMActivity(),"请选择支付方式")
                }else{
                    sunPay()
                }
            }
            // initView registers v_ali with MyClick(0) and v_wx with MyClick(1). Here arg 0 is
            // treated as the ali choice and any other value as wx, and the checked and unchecked
            // icons are swapped to match.
            R.id.v_ali, R.id.v_wx ->{
                payType = arg
                if(arg==0){
                    QUtils.loadImage(findViewById<ImageView>(R.id.ali_iv), R.mipmap.icon_paytype_checken, CircleCrop())
                    QUtils.loadImage(findViewById<ImageView>(R.id.wx_iv), R.mipmap.icon_paytype_unchecken, CircleCrop())
                }else{
                    QUtils.loadImage(findViewById<ImageView>(R.id.ali_iv), R.mipmap.icon_paytype_unchecken, CircleCrop())
                    QUtils.loadImage(findViewById<ImageView>(R.id.wx_iv), R.mipmap.icon_paytype_checken, CircleCrop())
                }

            }
        }
    }
    /**
     * The avatar and name come from QUtils.user before any request. One of two endpoints is then
     * called, chosen by mType, both with an empty map and both ending in setShowData.
     */
    private  fun   initData(){
        QUtils.loadImage(findViewById<CircleImageView>(R.id.iv_user_pic), QUtils.user.pic)
        findViewById<TextView>(R.id.tv_user_name).text = QUtils.user.nickname
        val map:MutableMap<String,Any> = mutableMapOf()
        if(mType=="icon"){
            RClient.getImpl(getMActivity()).getPayCion(map, object :ResponseCallBack<VipBaseBean<VipBean>>() {
                override fun success(resultBean: VipBaseBean<VipBean>?) {
                    // Only the coin endpoint supplies the exchange rate and current balance, which
                    // replaces the balance initView showed from the cached user.
                    findViewById<TextView>(R.id.tv_hint_4).text = "1元等于" + resultBean!!.rmbtocion + "金币"
                    findViewById<TextView>(R.id.tv_vip_hint).text = "金币： ${resultBean.cion}个"
                    setShowData(resultBean)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(),msg.toString())
                }
            })
        }else{
            RClient.getImpl(getMActivity()).getPayIndex(map, object :ResponseCallBack<VipBaseBean<VipBean>>() {
                override fun success(resultBean: VipBaseBean<VipBean>?) {
                    setShowData(resultBean)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity(),msg.toString())
                }
            })
        }
    }
    /**
     * Applies one plan response to the screen. It uses VIP styling when vip is 1, fills the plan
     * list and default selection when the list is non-empty, and sets each payment row's
     * visibility from its flag.
     */
    fun setShowData(resultBean: VipBaseBean<VipBean>?){
        if(resultBean!!.vip==1){
            findViewById<TextView>(R.id.tv_vip_hint).text = resultBean.viptime
            findViewById<TextView>(R.id.tv_vip_hint).setTextColor(getColor(R.color.color_ffb8))
            findViewById<TextView>(R.id.tv_user_name).setTextColor(getColor(R.color.color_e6b))
            findViewById<ImageView>(R.id.vip_state).setImageDrawable(getDrawable(R.mipmap.icon_vip_open))
        }
        // With an empty list nothing is selected, so rechargeNum keeps its previous value, which
        // is 0 on first load.
        if(resultBean.list!!.size>0){
            mVipList.addAll(resultBean.list!!)
            mVipAdapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.tv_sub_pay).text = "确认支付：¥" + mVipList[0].money
            // Preselects the first plan so a submit without tapping a plan still has an amount.
            // For example, a first item with money 30 and day 90 gives rechargeNum 30 in icon mode
            // and 90 in VIP mode, while the button shows 30 in both.
            rechargeNum = if(mType=="icon") mVipList[0].money else mVipList[0].day
        }
        // A flag of 0 or less hides the row, so with alipay 0 and wxpay 1 only the wx row can be
        // tapped; hiding a row does not reset payType.
        if(resultBean.alipay>0){
            findViewById<RelativeLayout>(R.id.v_ali).visibility = View.VISIBLE
        }else{
            findViewById<RelativeLayout>(R.id.v_ali).visibility = View.GONE
        }
        if(resultBean.wxpay>0){
            findViewById<RelativeLayout>(R.id.v_wx).visibility = View.VISIBLE
        }else{
            findViewById<RelativeLayout>(R.id.v_wx).visibility = View.GONE
        }

    }
    /**
     * Must run before initData, because it sets mType, which picks the endpoint, and assigns the
     * lateinit mVipAdapter that setShowData notifies.
     */
    private fun initView(){
        findViewById<TextView>(R.id.top_right1_text).text ="充值记录"
        findViewById<TextView>(R.id.top_right1_text).visibility =View.VISIBLE
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        this.findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())
        this.findViewById<TextView>(R.id.tv_sub_pay).setOnClickListener(MyClick())
        this.findViewById<RelativeLayout>(R.id.v_wx).setOnClickListener(MyClick(1))
        this.findViewById<RelativeLayout>(R.id.v_ali).setOnClickListener(MyClick(0))
        // getStringExtra returns null when the extra is absent, and toString turns that into the
        // text "null", which falls into VIP mode.
        mType = intent.getStringExtra("type").toString()
        if(mType=="icon"){
            findViewById<TextView>(R.id.top_title).text = "充值金币"
            findViewById<TextView>(R.id.tv_hint_2).text = "购买数量"
            findViewById<TextView>(R.id.tv_vip_hint).text = "金币： ${QUtils.user.cion}个"
            settingList = arrayListOf(SettingOption(R.mipmap.icon_vip_hint_1, "点播视频",1),
                SettingOption(R.mipmap.icon_vip_hint_2, "兑换VIP",2),
                SettingOption(R.mipmap.icon_vip_hint_3, "专项折扣",3),
                SettingOption(R.mipmap.icon_vip_hint_4, "签到奖励",4))
        }else{
            findViewById<TextView>(R.id.top_title).text = "开通会员"
            findViewById<TextView>(R.id.tv_hint_2).text = "超值套餐"
            settingList = arrayListOf(SettingOption(R.mipmap.icon_vip_hint_1, "新人礼包",1),
                SettingOption(R.mipmap.icon_vip_hint_2, "广告限免",2),
                SettingOption(R.mipmap.icon_vip_hint_3, "专项折扣",3),
                SettingOption(R.mipmap.icon_vip_hint_4, "签到奖励",4))
        }

        // Four columns, so the four benefit options fill one row.
        val mLayoutManager = GridLayoutManager(getMActivity(), 4)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(mLayoutManager)
        mAdapter  = MineAdapter(getMActivity(), settingList,
            { data ->
            })
        findViewById<RecyclerView>(R.id.recyclerview).setAdapter(mAdapter)

        val vipLayoutManager =  LinearLayoutManager(getMActivity())
        vipLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.vip_recyclerview).setLayoutManager(vipLayoutManager)
        // The last argument is 1 in icon mode and 0 otherwise. vipClick is a property set up at
        // construction, so it already exists by the time onCreate reaches this line.
        mVipAdapter =VipRechargeSelectAdapter(getMActivity(),mVipList,vipClick,(if(mType=="icon") 1 else 0))
        findViewById<RecyclerView>(R.id.vip_recyclerview).setAdapter(mVipAdapter)
    }
    /**
     * Selecting a plan stores its money in icon mode or its days otherwise, while the button
     * always shows the plan's money.
     */
    var vipClick: OnRecyclerViewClickListener =object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            if(mType=="icon"){
                rechargeNum = mVipList[position].money
            }else{
                rechargeNum = mVipList[position].day
            }
            findViewById<TextView>(R.id.tv_sub_pay).text ="确认支付：¥" +  mVipList[position].money
        }
    }
    /**
     * Builds the order from the current state: paytype comes from payType, and either cion or day
     * comes from rechargeNum with a matching type.
     */
    fun   sunPay(){
        val map:MutableMap<String,Any> = mutableMapOf()
        map["paytype"] = (if(payType==0) "alipay" else "wxpay")
        if(mType=="icon"){
            map["type"] = "cion"
            map["cion"] = rechargeNum
        }else{
            map["day"] = rechargeNum
            map["type"] = "vip"
        }
        RClient.getImpl(getMActivity()).getPaySend(map, object :ResponseCallBack<VipBean>() {
            override fun success(resultBean: VipBean?) {
                // An empty payurl stops here with a toast, and no page is opened.
                if(resultBean!!.payurl.isEmpty()){
                    ToastUtils.showMessage(getMActivity(),"充值地址异常")
                    return
                }
                val intent = Intent(getMActivity(), H5WebView::class.java)
                val bundle = Bundle()
                bundle.putString("url", resultBean.payurl)
                bundle.putString("title", if (mType == "icon") "充值金币" else "开通VIP")
                intent.putExtra("data", bundle)
                // Request code 2004 is the value onActivityResult checks before reloading after
                // payment.
                getMActivity().startActivityForResult(intent,2004)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity(),msg.toString())
            }
        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vip_pay_activity)
        initView()
        initData()
    }
}
