/*
 * Loads the image with Glide into a centred popup and styles the close button as a translucent
 * rounded pill. Tapping the close button dismisses the popup.
 */
package com.valretro.app.ui.view

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lxj.xpopup.core.CenterPopupView
import com.valretro.app.R
import com.valretro.app.utils.QUtils

/** Shows the invitation poster at [imageUrl] in the middle of the screen, with a close button. */
class ShowShareImgPopup(private val activity: Activity, private val imageUrl: String?) : CenterPopupView(activity) {
    override fun getImplLayoutId(): Int = R.layout.popup_share_img

    override fun onCreate() {
        super.onCreate()
        val image = findViewById<ImageView>(R.id.popup_share_image)
        // The load is skipped while the activity is finishing or destroyed, which leaves the image
        // empty. This avoids starting a Glide request for an activity that is going away.
        if (!activity.isFinishing && !activity.isDestroyed) Glide.with(image).load(imageUrl).into(image)
        val close = findViewById<TextView>(R.id.popup_share_close)
        // A radius of 18 on a semi-transparent fill makes the close button a pill shape over the
        // image.
        close.background = QUtils.getGradientDrawable(context, 18, R.color.btransparent60)
        close.setOnClickListener { dismiss() }
    }
}
