/*
 * Shows one submitted feedback item and its reply, fetched by the id passed as the fid extra. The
 * continue button opens the feedback editor for a result. A successful result from it is passed
 * back to this screen's caller, and this screen closes.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.valretro.app.R
import com.valretro.app.bean.FeedbackBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.Logger

import kotlinx.android.synthetic.main.feedback_result_activity.*

import java.util.LinkedHashMap

class FeedbackResult : BaseActivity() {
    override fun getStateView(): View? {
       return findViewById(R.id.top_view_state)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_result_activity)
        top_title.setText("我的反馈")

        initView()
        // The !! throws if the fid extra is absent, so callers must always supply it.
        val userFid: String = intent.getStringExtra("fid")!!
        initData(userFid)
    }

    private fun initData(id: String) {
        val maps: MutableMap<String, Any> = LinkedHashMap()
        maps["id"] = id
        // Sends the id under the key id; failures are only logged, and the text views keep their
        // layout contents.
        RClient.getImpl(mActivity, false).feedbackShow(maps, object : ResponseCallBack<FeedbackBean?>() {

            override fun success(resultBean: FeedbackBean?) {

                Logger.i("1111",resultBean.toString())
                tv_user.setText("问题： "+resultBean?.text)
                tv_time.setText(resultBean?.addtime)
                tv_reply.setText("回复： "+resultBean?.reply_text)
            }

            override fun fail(msg: String?) {

                Logger.i("1111",msg)
            }

        })
    }

    private fun initView() {
        top_back.setOnClickListener(MyClick())
        continue_layout.setOnClickListener(MyClick())


    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.continue_layout -> {
                // Request code 100 marks the editor launch.
                startActivityForResult(Intent(mActivity, FeedbackEditActivity::class.java), 100)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resultCode is checked, so RESULT_OK from any activity started for a result is
        // passed up and closes this screen.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
