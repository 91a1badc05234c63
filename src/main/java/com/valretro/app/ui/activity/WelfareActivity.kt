package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

/**
 * The task centre: my coin balance and sign-in streak (`userInfo`, reloaded on return), with the tasks
 * that earn coins: daily sign-in (SigninWelfareActivity) and inviting friends (InviteFriendsActivity).
 * Logged out, the tasks lead to the login screen.
 */
class WelfareActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welfare)
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_title).text = "任务中心"
        findViewById<View>(R.id.v_task_sign).setOnClickListener(MyClick())
        findViewById<View>(R.id.v_task_invite).setOnClickListener(MyClick())
    }

    override fun onResume() {
        super.onResume()
        if (!QUtils.user.isLogin()) {
            findViewById<TextView>(R.id.tv_welfare_coin).text = "--"
            findViewById<TextView>(R.id.tv_welfare_sign).text = "登录后做任务领金币"
            return
        }
        RClient.getImpl(mActivity, false).userInfo(LinkedHashMap<String, Any>(), object : ResponseCallBack<User>() {
            override fun success(resultBean: User?) {
                val user = resultBean ?: return
                findViewById<TextView>(R.id.tv_welfare_coin).text = user.cion ?: "0"
                findViewById<TextView>(R.id.tv_welfare_sign).text = "已连续签到${user.qdday}天，累计${user.qdznum}天"
                findViewById<TextView>(R.id.tv_task_sign_go).text = if (user.qdtoday == 1) "已签到" else "去签到"
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg)
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v?.id) {
            R.id.top_back -> finish()
            R.id.v_task_sign -> open(SigninWelfareActivity::class.java)
            R.id.v_task_invite -> open(InviteFriendsActivity::class.java)
        }
    }

    private fun open(screen: Class<*>) {
        startActivity(Intent(mActivity, if (QUtils.user.isLogin()) screen else LoginActivity::class.java))
    }

    override fun getStateView(): View? = findViewById(R.id.top_view_state)
}
