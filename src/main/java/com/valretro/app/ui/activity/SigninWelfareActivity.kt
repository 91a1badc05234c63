/*
 * Shows a sign-in rewards screen and lets the user sign in for the day. The screen loads the
 * user's sign-in record through RClient, fills in the streak count, the total count and a reward
 * text row, and splits the list of days across two grids. Tapping the submit button sends a
 * sign-in request. An OK result from another screen triggers userFanbei instead. Each of those
 * calls reloads the record through initData on success, so the screen redraws from fresh server
 * data. setShowList builds new adapters on every load, so mAdapterTop and mAdapterBot only hold
 * values after the first successful userInfo response.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.SignWelfareAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.RecyclerViewSpacesItemDecoration
import com.valretro.app.utils.FontUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class SigninWelfareActivity : BaseActivity() {
    var mList :MutableList<User.SingIn> =ArrayList()
    var mCion = 0
    lateinit var mAdapterTop : SignWelfareAdapter
    lateinit var mAdapterBot : SignWelfareAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sigin_welfare_activity)
        // initView runs before initData so that listeners and spacing decorations exist before the
        // asynchronous response fills in the views.
        initView()
        initData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text ="签到福利"
        // top_back and tv_submit each get a MyClick listener, and taps on both reach click()
        // below, which tells them apart by view id.
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())

        findViewById<TextView>(R.id.tv_submit).setOnClickListener(MyClick())
        FontUtils.setTextBold(findViewById<TextView>(R.id.tv_submit))
        findViewById<View>(R.id.top_menu_layout).setBackgroundColor(mActivity.getColor(R.color.theme_color))
        findViewById<View>(R.id.top_view_state).setBackgroundColor(mActivity.getColor(R.color.theme_color))
        findViewById<TextView>(R.id.tv_submit).background =QUtils.getGradientDrawable(mActivity, 25, R.color.theme_color)
        findViewById<ConstraintLayout>(R.id.left_layout).background =QUtils.getGradientDrawable(mActivity, 10, R.color.white)
        findViewById<ConstraintLayout>(R.id.right_layout).background =QUtils.getGradientDrawable(mActivity, 10, R.color.white)
        findViewById<ConstraintLayout>(R.id.rule_layout).background =QUtils.getGradientDrawable(mActivity, 10, R.color.transparent80)
        // Both grids get the same spacing of 15 on the left and right. initView runs only once, so
        // each RecyclerView keeps a single decoration even though setShowList replaces its adapter
        // on every reload.
        val spacing = HashMap<String, Int>()
        spacing[RecyclerViewSpacesItemDecoration.LEFT] = 15
        spacing[RecyclerViewSpacesItemDecoration.RIGHT] = 15
        findViewById<RecyclerView>(R.id.rv_one_layout).addItemDecoration(RecyclerViewSpacesItemDecoration(spacing))
        findViewById<RecyclerView>(R.id.rv_two_layout).addItemDecoration(RecyclerViewSpacesItemDecoration(spacing))
    }

    private fun initData() {
        RClient.getImpl(mActivity, false)
            .userInfo(LinkedHashMap(), object : ResponseCallBack<User>() {
                // A failed load is silent, and the views keep whatever values they already show.
                override fun fail(msg: String?) {
                }

                override fun success(resultBean: User?) {
                    findViewById<TextView>(R.id.tv_continuous_num).text =resultBean!!.qdday.toString()
                    findViewById<TextView>(R.id.tv_sum_num).text =resultBean.qdznum.toString()
                    // Signed today (qdtoday 1) shows the button as already signed, with a grey
                    // background and clicks turned off.
                    if (resultBean.qdtoday ==1){
                        findViewById<TextView>(R.id.tv_submit).apply {
                            text ="今日已签到"
                            background =QUtils.getGradientDrawable(mActivity, 25, R.color.color_99)
                            isClickable =false
                        }
                    }else{
                        findViewById<TextView>(R.id.tv_submit).apply {
                            text ="点击签到领取福利"
                        }
                    }
                    // Joins the cion value of every qdlist entry into one string, with two spaces
                    // before each. For example, entries 5 and 10 give "  5  10".
                    var cion = ""
                    resultBean.qdlist!!.forEach {
                        cion =cion +"  "+it.cion
                    }
                    findViewById<TextView>(R.id.tv_show_award).text =cion
                    setShowList(resultBean)
                }
            })
    }

    /**
     * A tap on tv_submit only gets here while the button is clickable. The load handler turns
     * clicking off once qdtoday is 1.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_back -> finish()
            com.valretro.app.R.id.tv_submit -> {
                Logger.i("signinWelfare", "************************************")
                submitData()
            }
        }
    }

    /**
     * On success this shows a toast and calls initData, which redraws the counts and switches the
     * button to its signed state. On failure it shows the message from the callback.
     */
    fun submitData() {
        RClient.getImpl(mActivity, true)
            .userQuandao(LinkedHashMap(), object : ResponseCallBack<User>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg.toString())
                }

                override fun success(resultBean: User?) {
                    ToastUtils.showMessage(mActivity, "签到成功！")
                    initData()
                }
            })
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }


    /**
     * Only the pair RESULT_OK and request code 2013 leads to subTaskVod. Any other result is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    2013 -> {
                        subTaskVod()
                    }
                }
            }
        }
    }

    /**
     * Calls userFanbei and reloads the screen on success. Unlike submitData, success shows no
     * toast; failure shows the message from the callback.
     */
    fun subTaskVod() {
        RClient.getImpl(mActivity, true)
            .userFanbei(LinkedHashMap(), object : ResponseCallBack<User>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg.toString())
                }

                override fun success(resultBean: User?) {
                    initData()
                }
            })
    }

    /**
     * The first four qdlist entries go into a four-column grid and the rest into a three-column
     * grid, so qdlist must hold at least four entries for subList(0,4). qdnum goes to the top
     * adapter unchanged and to the bottom adapter minus the four top days. For example, qdnum 6
     * gives the top adapter 6 and the bottom adapter 2.
     */
    fun setShowList(data: User) {
        val one =data.qdlist!!.subList(0,4)
        val two =data.qdlist!!.subList(4,data.qdlist!!.size)
        val layoutManager1 = GridLayoutManager(mActivity, 4)
        layoutManager1.orientation = GridLayoutManager.VERTICAL
        mAdapterTop = SignWelfareAdapter(mActivity, one,data.qdnum)
        findViewById<RecyclerView>(R.id.rv_one_layout).apply {
            layoutManager = layoutManager1
            adapter = mAdapterTop
        }

        val layoutManager2 = GridLayoutManager(mActivity, 3)
        layoutManager2.orientation = GridLayoutManager.VERTICAL
        mAdapterBot = SignWelfareAdapter(mActivity, two,data.qdnum-4)
        findViewById<RecyclerView>(R.id.rv_two_layout).apply {
            layoutManager = layoutManager2
            adapter = mAdapterBot
        }
    }

}
