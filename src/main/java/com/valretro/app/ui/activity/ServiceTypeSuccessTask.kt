/*
 * Restores earlier filter choices onto the condition sheet, reaching the activity through the
 * ServiceTypeCallback it holds. When parMap is not empty, it first ticks tag checkboxes in every
 * attached row. Then it checks radio buttons in the groups of attached rows 1 to 4, choosing the
 * row by key. It reads the RecyclerView's current child views, so those rows must already be
 * attached when it runs.
 */
package com.valretro.app.ui.activity

import android.widget.CheckBox

import androidx.core.view.iterator

import com.valretro.app.R
import com.valretro.app.ui.view.FlowRadioGroup
import com.valretro.app.ui.view.FlowTagLiveList
import com.valretro.app.ui.view.MyRecyclerView

import kotlinx.android.synthetic.main.classify_condition_layout.*

class ServiceTypeSuccessTask(val owner: ServiceTypeCallback) : Runnable {

    override fun run() {

        // 显示上次选择结果
        if (owner.activity.parMap.isNotEmpty()) {
            for (v in owner.activity.recyclerview) {
                val tagRecyclerView = v.findViewById<FlowTagLiveList?>(R.id.rg_flow)
                    if (tagRecyclerView!= null){
                        for (itemV in tagRecyclerView) {
                            val checkBox = itemV.findViewById<CheckBox>(R.id.item_check)
                            for (entry in owner.activity.parMap)
                                // A box is checked when its label is one of the joined "tags".
                                if (entry.key == "tags" && entry.value.split(",").contains(checkBox.text.toString()))
                                    checkBox.isChecked = true
                        }


                }
            }


            // Values for fid, state and text_num are used as button positions in their group, so
            // state = "2" checks the third button of row 2. For day, "0" maps to the first button,
            // "7" to the second and any other value to the third. Keys without a case, tags
            // included, are skipped here.
            for (entry in owner.activity.parMap) {
                when(entry.key){
                    "fid"->{
                        // getChildAt counts the RecyclerView's attached child views, so row 1 here
                        // is the second attached row.
                        val group = owner.activity.findViewById<MyRecyclerView>(R.id.recyclerview)
                            .getChildAt(1).findViewById<FlowRadioGroup>(R.id.item_flow_rg)
                        val childAt = group.getChildAt(entry.value.toInt())
                        group.check(childAt.id)
                    }
                    "state"->{
                        val flowRadioGroup = owner.activity.findViewById<MyRecyclerView>(R.id.recyclerview)
                            .getChildAt(2).findViewById<FlowRadioGroup>(R.id.item_flow_rg)
                        val childAt = flowRadioGroup.getChildAt(entry.value.toInt())
                        flowRadioGroup.check(childAt.id)
                    }
                    "day"->{
                        val flowRadioGroup = owner.activity.findViewById<MyRecyclerView>(R.id.recyclerview)
                            .getChildAt(3).findViewById<FlowRadioGroup>(R.id.item_flow_rg)
                        val childAt = flowRadioGroup.getChildAt(if (entry.value == "0") 0 else if (entry.value == "7") 1 else 2)
                        flowRadioGroup.check(childAt.id)
                    }
                    "text_num"->{
                        val flowRadioGroup = owner.activity.findViewById<MyRecyclerView>(R.id.recyclerview)
                            .getChildAt(4).findViewById<FlowRadioGroup>(R.id.item_flow_rg)
                        val childAt = flowRadioGroup.getChildAt(entry.value.toInt())
                        flowRadioGroup.check(childAt.id)
                    }
                }
            }
        }
    }
}
