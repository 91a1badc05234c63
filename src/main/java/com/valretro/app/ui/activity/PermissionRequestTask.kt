package com.valretro.app.ui.activity

import androidx.core.app.ActivityCompat

/** Asks for the permissions [permissions] that MainActivity found missing; with none missing it stores the device id. */
class PermissionRequestTask(private val activity: MainActivity, private val permissions: MutableList<String>) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        if (permissions.isEmpty()) {
            activity.setAppPhoneId()
        } else {
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 1024)
        }
    }
}
