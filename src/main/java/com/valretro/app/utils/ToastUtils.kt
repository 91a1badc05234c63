/*
 * Shows a short toast via the application context; a null context or a null or empty message shows
 * nothing.
 */
package com.valretro.app.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
    @JvmStatic
    fun showMessage(context: Context?, msg: String?) {
        if (context == null || msg.isNullOrEmpty()) return
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
