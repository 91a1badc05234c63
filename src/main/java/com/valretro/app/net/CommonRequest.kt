package com.valretro.app.net

import android.content.Context
import android.content.Intent
import com.valretro.app.ui.activity.ReportActivity

/** Requests shared by several screens. */
object CommonRequest {
    /** Opens the report form for the comment [cid] (ReportActivity reads it as the String extra "did"). */
    @JvmStatic
    fun commentReport(context: Context?, cid: Int) {
        context ?: return
        val intent = Intent(context, ReportActivity::class.java).putExtra("did", cid.toString())
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
