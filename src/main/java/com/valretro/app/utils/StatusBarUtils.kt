/*
 * Each public method returns quietly on a null activity, then runs drawUnder, sets the bar colour
 * and calls setDarkIcons last. All three looks therefore share the same layout flags and differ
 * only in bar colour and icon shade.
 */
package com.valretro.app.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.valretro.app.R

/**
 * Status-bar looks. Screens draw under the bar (their getStateView spacer takes its height):
 * [setColorBar] = opaque bar in the menu colour with light icons, [setTranslucentBar] = see-through bar
 * (0 transparent, 1 dimmed), [setTransparentBar] = transparent bar with dark (true) or light (false) icons.
 */
@Suppress("DEPRECATION")
object StatusBarUtils {
    @JvmStatic
    fun setColorBar(activity: Activity?) {
        val window = activity?.window ?: return
        drawUnder(activity)
        window.statusBarColor = ContextCompat.getColor(activity, R.color.menu_color)
        setDarkIcons(activity, false)
    }

    @JvmStatic
    fun setTranslucentBar(activity: Activity?, type: Int) {
        val window = activity?.window ?: return
        drawUnder(activity)
        // Only type 1 gives the dimmed bar, black at alpha 0x66 (102 of 255, about 40 %); every
        // other value gives a fully transparent bar.
        window.statusBarColor = if (type == 1) Color.argb(0x66, 0, 0, 0) else Color.TRANSPARENT
        setDarkIcons(activity, false)
    }

    @JvmStatic
    fun setTransparentBar(dark: Boolean, activity: Activity?) {
        activity ?: return
        drawUnder(activity)
        activity.window.statusBarColor = Color.TRANSPARENT
        setDarkIcons(activity, dark)
    }

    private fun drawUnder(activity: Activity) {
        val window = activity.window
        // statusBarColor only takes effect with the translucent flag cleared and the
        // bar-background flag added.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The layout bits are ORed into the existing flags, so other system-UI settings stay as
        // they were.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    private fun setDarkIcons(activity: Activity, dark: Boolean) {
        val decor = activity.window.decorView
        // The light-status-bar flag darkens the icons, and only that one bit is set or cleared.
        decor.systemUiVisibility = if (dark) decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
