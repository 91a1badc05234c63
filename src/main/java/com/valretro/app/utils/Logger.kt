/*
 * Prints info messages to the Android log only after setDebug(true); a null message prints as
 * "null".
 */
package com.valretro.app.utils

import android.util.Log

object Logger {
    private var debug = false

    @JvmStatic
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        if (debug) Log.i(tag, msg ?: "null")
    }
}
