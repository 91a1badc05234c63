/*
 * Every add method goes through fill, which empties the group and adds one centred RadioButton per
 * title, with no indicator drawable. A button's id, tag and position are all its title's index.
 * addHomeMenu passes each TypeBean's name, using an empty string for a null name. setImageBgVague
 * loads a centre-cropped picture with Glide and then darkens it with a colour filter.
 */
package com.valretro.app.utils

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Gravity
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import com.bumptech.glide.Glide
import com.valretro.app.R
import com.valretro.app.bean.TypeBean

/** Radio-button rows whose buttons carry id = tag = their index, and a dimmed background picture. */
object ViewUtils {
    @JvmStatic
    fun setImageBgVague(view: ImageView, url: String?) {
        Glide.with(view).load(url).centerCrop().into(view)
        // SRC_ATOP lays black at alpha 150 of 255 over the picture's own pixels only, which dims
        // the picture without blurring it.
        view.setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
    }

    private fun fill(group: RadioGroup, titles: List<String>) {
        group.removeAllViews()
        titles.forEachIndexed { index, title ->
            val button = RadioButton(group.context)
            // Ids start at 0, so an index passed to group.check selects the button at that
            // position, e.g. check(2) selects the third title.
            button.id = index
            button.tag = index
            button.text = title
            button.buttonDrawable = null
            button.gravity = Gravity.CENTER
            val pad = QUtils.dip2px(group.context, 8f)
            button.setPadding(pad, pad / 2, pad, pad / 2)
            button.setTextColor(group.context.resources.getColorStateList(R.color.radio_text_selector, null))
            group.addView(button)
        }
    }

    @JvmStatic
    fun addStarButton(group: RadioGroup, titles: List<String>) = fill(group, titles)

    @JvmStatic
    fun addVideoSource(group: RadioGroup, titles: List<String>) = fill(group, titles)

    @JvmStatic
    fun addVideoSourceButton(group: RadioGroup, titles: MutableList<String>, checked: Int) {
        fill(group, titles)
        // An index outside the titles, such as -1 or titles.size, leaves no button checked.
        if (checked in titles.indices) group.check(checked)
    }

    @JvmStatic
    fun addHomeMenu(group: RadioGroup, types: MutableList<TypeBean>) = fill(group, types.map { it.name ?: "" })
}
