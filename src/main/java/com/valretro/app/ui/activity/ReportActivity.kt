/*
 * Builds a report form for the item whose id arrives as the "did" extra. onCreate reads that id,
 * and initData sets an empty type list, wires the confirm button and fetches the report types.
 * getReportType fills the LabelsView from the server list. Confirm sends the id, the chosen type
 * string and the text through addReport, which closes the screen once a non-null success body
 * returns.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.coorchice.library.SuperTextView
import com.donkingliang.labels.LabelsView
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.ToastUtils

import java.util.ArrayList
import java.util.LinkedHashMap

class ReportActivity : BaseActivity() {
    /**
     * Backs the label view; selected positions index into it, and it is replaced only by a
     * non-empty server list.
     */
    var typeDatas: List<String>? = null
    var did = ""


    /**
     * A success with a null body shows no toast and keeps the screen open.
     */
    fun addReport(type: String, text: String) {
        var map = LinkedHashMap<String, Any>()
        map["id"] = did
        map["type"] = type
        map["text"] = text
        RClient.getImpl(mActivity!!, true).getCommentReport(map, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                resultBean?.also {
                    ToastUtils.showMessage(mActivity, "提交成功")
                    finish()
                }

            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.confirm_btn -> {
                // Text is checked first; with text but no label selected, the click does nothing
                // and shows no message.
                if (findViewById<EditText>(R.id.ed_content).text.toString().length > 0) {
                    if (findViewById<LabelsView>(R.id.labels_view).selectLabels.size > 0) {
                        // Only the first selected position is used; it indexes the same list
                        // passed to setLabels, so position 2 sends typeDatas[2].
                        addReport(
                            typeDatas?.get(findViewById<LabelsView>(R.id.labels_view).selectLabels[0])!!,
                            findViewById<EditText>(R.id.ed_content).text.toString()
                        )
                    }
                } else {
                    ToastUtils.showMessage(mActivity, "请描写反馈内容")
                }

            }

        }
    }

    fun getReportType() {
        var map = LinkedHashMap<String, Any>()
        RClient.getImpl(mActivity!!, true).getCommentReportType(map,
            object : ResponseCallBack<BaseBean<String>?>() {
                override fun success(resultBean: BaseBean<String>?) {
                    resultBean?.also {
                        // list!! throws if the list is null; an empty list keeps the earlier empty
                        // list, and setLabels still runs.
                        if (it.list!!.size > 0) {
                            typeDatas = it.list!!
                        }
                        // The lambda uses each type string as its own label text.
                        findViewById<LabelsView>(R.id.labels_view).setLabels(typeDatas) { _, _, data -> data }
                    }
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }
            })
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    fun initData() {
        typeDatas = ArrayList()
        findViewById<SuperTextView>(R.id.confirm_btn).setOnClickListener(MyClick())
        getReportType()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        // The "did" extra is required; if it is missing, !! throws before the layout is set up
        // further.
        did = intent.getStringExtra("did")!!
        findViewById<TextView>(R.id.top_title).text = "举报"
        initData()
    }
}
