package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.ConditionBean
import com.valretro.app.bean.FlowTag
import com.valretro.app.inf.OnClickResultList
import com.valretro.app.inf.OnRecyclerViewIndexClick

/**
 * Rows of the filter sheet. A row whose options are all [ConditionBean.SingleType] is a single-choice row
 * (RadioButtons in the FlowRadioGroup `item_flow_rg`; the first is checked by default; a tap reports
 * `click(row, option)`). Any other row is the tag row (an `item_check` CheckBox per tag in the
 * FlowTagLiveList `rg_flow`; a tap reports the checked labels to [tagListener]).
 */
class ClassifyTypeItemAdapter(
    private val activity: Activity?,
    private val list: MutableList<ConditionBean>,
    private val listener: OnRecyclerViewIndexClick,
    private val tagListener: OnClickResultList
) : RecyclerView.Adapter<ClassifyTypeItemAdapter.Holder>() {
    private val chosen = HashMap<Int, Int>()
    private val checkedTags = LinkedHashSet<String>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_tv_title)
        val radios: ViewGroup? = view.findViewById(R.id.item_flow_rg)
        val tags: ViewGroup? = view.findViewById(R.id.rg_flow)
    }

    override fun getItemViewType(position: Int): Int {
        val options = list[position].type
        return if (options.isNotEmpty() && options.all { it is ConditionBean.SingleType }) SINGLE else TAGS
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == SINGLE) R.layout.item_classify_type_item_adapter else R.layout.item_classify_type_item_adapter_tags
        return Holder(LayoutInflater.from(activity ?: parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = list[position]
        holder.title.text = row.name ?: ""
        holder.radios?.let { bindSingle(it, position, row.type) }
        holder.tags?.let { bindTags(it, row.type) }
    }

    private fun bindSingle(group: ViewGroup, row: Int, options: List<Any?>) {
        group.removeAllViews()
        val checked = chosen[row] ?: 0
        options.forEachIndexed { i, option ->
            val button = RadioButton(group.context)
            button.id = View.generateViewId()
            button.tag = i
            button.text = label(option)
            button.isChecked = i == checked
            group.addView(button)
            // Tracks the checked option (taps and FlowRadioGroup.check alike) and keeps it single.
            button.setOnCheckedChangeListener { view, isChecked ->
                if (!isChecked) return@setOnCheckedChangeListener
                chosen[row] = i
                for (k in 0 until group.childCount) {
                    val other = group.getChildAt(k)
                    if (other !== view && other is RadioButton) other.isChecked = false
                }
            }
            button.setOnClickListener { listener.click(row, i) }
        }
    }

    private fun bindTags(flow: ViewGroup, options: List<Any?>) {
        flow.removeAllViews()
        val inflater = LayoutInflater.from(flow.context)
        for (option in options) {
            val item = inflater.inflate(R.layout.item_classify_type_item_adapter_check, flow, false)
            val box = item.findViewById<CheckBox>(R.id.item_check)
            val text = label(option)
            box.text = text
            box.isChecked = text in checkedTags
            box.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checkedTags.add(text) else checkedTags.remove(text)
            }
            box.setOnClickListener { tagListener.click(checkedTags.toList()) }
            flow.addView(item)
        }
    }

    /** Option label: a tag's title, a single-choice option's name (else its value), or the item's text. */
    private fun label(option: Any?): String = when (option) {
        is FlowTag -> option.title ?: ""
        is ConditionBean.SingleType -> option.name ?: option.parVal ?: ""
        else -> option?.toString() ?: ""
    }

    override fun getItemCount(): Int = list.size

    private companion object {
        const val SINGLE = 0
        const val TAGS = 1
    }
}
