/*
 * Draws one cell per sign-in day. A cell counts as signed purely by comparing its position with
 * progress. That one flag picks the check icon, the label and the background colour together.
 */
package com.valretro.app.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.utils.QUtils

/** Sign-in reward cells: the coins of each day; the first [progress] days are marked as signed. */
class SignWelfareAdapter(
    private val activity: Activity,
    private val list: List<User.SingIn>,
    private val progress: Int
) : RecyclerView.Adapter<SignWelfareAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cion: TextView = view.findViewById(R.id.item_tv_cion)
        val state: ImageView = view.findViewById(R.id.item_iv_state)
        val text: TextView = view.findViewById(R.id.item_tv_state)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_sign_welfare_adapter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // With progress 3, positions 0 to 2 are signed and position 3 onward are not; a progress
        // of 0 or less marks none.
        val signed = position < progress
        // A null cion shows as "+0".
        holder.cion.text = "+${list[position].cion ?: 0}"
        holder.state.setImageResource(if (signed) R.mipmap.icon_checked else R.mipmap.icon_check_not)
        holder.text.text = if (signed) "已签" else "未签"
        holder.itemView.background =
            QUtils.getGradientDrawable(activity, 6, if (signed) R.color.color_fff2 else R.color.color_f6)
    }

    override fun getItemCount(): Int = list.size
}
