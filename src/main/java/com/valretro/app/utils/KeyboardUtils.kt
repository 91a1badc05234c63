package com.valretro.app.utils

import android.app.Activity
import android.graphics.Rect

/** Whether the soft keyboard is up. */
object KeyboardUtils {
    /** True when the visible part of the window is at least a quarter of the screen shorter than the window (the keyboard covers it). */
    @JvmStatic
    fun isKeyboardShown(activity: Activity): Boolean {
        val decor = activity.window?.decorView ?: return false
        val visible = Rect()
        decor.getWindowVisibleDisplayFrame(visible)
        val height = decor.rootView.height
        return height > 0 && height - visible.bottom > height / 4
    }
}
