/*
 * Shows a sheet of filter conditions in a vertical RecyclerView and gathers the user's choices
 * into parMap, a map of parameter keys to values. The map starts from the "parMap" extra. The two
 * listeners handed to ClassifyTypeItemAdapter update it, and reset clears it. It goes back in the
 * result Intent on confirm with RESULT_OK, or on a tap on the root layout with RESULT_CANCELED.
 * onCreate builds the views before requesting tag data, and the request's ServiceTypeCallback gets
 * this activity so ServiceTypeSuccessTask can later read parMap and recyclerview.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import androidx.core.view.iterator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.ConditionBean
import com.valretro.app.inf.OnClickResultList
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.RClient
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.ClassifyTypeItemAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.FlowRadioGroup
import com.valretro.app.ui.view.FlowTagLiveList
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.StringUtils

import kotlinx.android.synthetic.main.classify_condition_layout.*

import java.io.Serializable
import java.util.ArrayList

class ClassifyConditionActivity : BaseActivity() {

    private var mType = 0
    lateinit var mAdapter:ClassifyTypeItemAdapter
    /**
     * Rows of the sheet. itemClick reads this list by the row index the adapter reports, so its
     * order has to match the displayed rows.
     */
    var mTypeList: MutableList<ConditionBean> = ArrayList()
    /**
     * The current selection, from key to value. It is public because ServiceTypeSuccessTask reads
     * it to restore earlier choices, and initView and reset each replace the whole map.
     */
    var parMap = mutableMapOf<String,String>()
    var TAG = "ClassifyConditionActivity"
    private val itemClick = object :
        OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            // index picks the condition row and position picks the option inside it, and the cast
            // requires that option to be a SingleType. Choosing another option with the same
            // parKey overwrites the earlier value.
            val option = mTypeList[index].type[position] as ConditionBean.SingleType
            parMap[option.parKey] = option.parVal
            Logger.i(TAG,"当前选择参数："+parMap)
        }
    }
    // 设置选中的标签
    private val itemTagClick = object :
        OnClickResultList {
        override fun click(mList: List<String>) {
            // The whole list of checked tags replaces the "tags" entry each time, so unchecking a
            // tag removes it. An empty list still leaves a "tags" key in the map.
            parMap["tags"] = StringUtils.listToString(mList)
            Logger.i(TAG,"当前选择参数："+parMap)
        }
    }
    override fun getStateView(): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.classify_condition_layout)
        initView()
        initData()
    }

    private fun initView() {
        mType = intent.getIntExtra("type", 0)
        // Earlier choices carry over through "parMap"; without it the sheet starts empty.
        parMap = (intent.getSerializableExtra("parMap") as? MutableMap<String, String>) ?: mutableMapOf()

        recyclerview.background = QUtils.getGradientDrawable(mActivity, 10, R.color.white)
        root_layout.setOnClickListener(MyClick())
        tv_reset.setOnClickListener(MyClick())
        tv_confirm.setOnClickListener(MyClick())

        val verticalLayoutManager = LinearLayoutManager(mActivity)
        verticalLayoutManager.orientation =RecyclerView.VERTICAL
        recyclerview.layoutManager = verticalLayoutManager
        recyclerview.isNestedScrollingEnabled = true

        mAdapter = ClassifyTypeItemAdapter(mActivity, mTypeList, itemClick,itemTagClick)
        recyclerview.adapter = mAdapter

        recyclerview.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity,20f),false))
    }

    private fun initData() {
        getServiceType()
    }

    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            R.id.root_layout->{
                // Dismissing through the root layout still hands back parMap, including edits made
                // on this screen. It is marked RESULT_CANCELED, unlike confirm's RESULT_OK.
                setResult(RESULT_CANCELED, Intent().apply { putExtra("parMap",parMap as Serializable) })
                finish()
            }
            R.id.tv_reset->{
               // Clears every chosen parameter; nothing is sent back until confirm or the root
               // click. Only row views the RecyclerView currently has attached are iterated.
               parMap = mutableMapOf()
               for (row in recyclerview) {
                    val flowRegroup = row.findViewById<FlowRadioGroup>(R.id.item_flow_rg)
                    // 设置多选重置
                    val tagRecyclerView = row.findViewById<FlowTagLiveList?>(R.id.rg_flow)
                    if (tagRecyclerView!=null){
                       for (itemV in tagRecyclerView)
                           itemV.findViewById<CheckBox>(R.id.item_check).isChecked = false
                    }
                    if (flowRegroup!=null)
                       // Every single-choice group falls back to its first button, at index 0.
                       flowRegroup.check(flowRegroup.getChildAt(0).id)
                }
            }
            R.id.tv_confirm->{
                setResult(RESULT_OK, Intent().apply { putExtra("parMap",parMap as Serializable) })
                finish()
            }
        }
    }

    // 获取文案类型
    fun getServiceType(){
        // ServiceTypeCallback receives this activity, so the restore task run after the reply can
        // reach its views and parMap.
        val dataParams = mutableMapOf<String, Any>()
        dataParams["size"] = 99
        val service = RClient.getImpl(this)
        service.getBookTags(dataParams,
            ServiceTypeCallback(
                this
            )
        )
    }

}
