/*
 * Shows a full-screen dimmed popup with the update text as soon as it is constructed, and
 * downloads the new package on a background thread when the update button is pressed. The file
 * goes to update.apk in the app's external files folder, or its internal files folder when there
 * is none. On success, message 1012 goes to the handler registered as "main", and only a
 * non-forced popup then closes itself. No message is sent when no "main" handler is registered.
 */
package com.valretro.app.ui.view

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.bean.UpdateBean
import com.valretro.app.net.RClient
import com.valretro.app.utils.QUtils
import okhttp3.Request
import java.io.File

/**
 * The update popup, shown as soon as it is made: "update" downloads the new version to
 * QUtils.getApkPath's file and asks the main screen (1012) to install it; closing a forced
 * update (force == 2) closes the app (1013).
 */
class UpdatePopup(private val activity: Activity, private val bean: UpdateBean, onDismiss: OnDismissListener) :
    PopupWindow(LayoutInflater.from(activity).inflate(R.layout.popup_update, null),
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {

    /**
     * The download thread posts its result here, because the status text and dismiss() must run on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // ARGB colour with alpha 0x99 over black, which dims everything behind the content.
        setBackgroundDrawable(ColorDrawable(0x99000000.toInt()))
        isOutsideTouchable = false
        setOnDismissListener(onDismiss)
        contentView.findViewById<TextView>(R.id.tv_update_content).text = bean.text
        contentView.findViewById<TextView>(R.id.btn_update).setOnClickListener { download() }
        contentView.findViewById<TextView>(R.id.btn_close).setOnClickListener {
            // A forced update (force == 2) stays open and only sends 1013. Any other update
            // dismisses, which also runs the onDismiss listener.
            if (bean.force == 2) QUtils.handlers["main"]?.sendEmptyMessage(1013) else dismiss()
        }
        QUtils.setBackgroundAlpha(0.6f, activity)
        // Shown from the constructor, so creating the popup is enough to display it, anchored to
        // the activity's decor view.
        showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
    }

    private fun download() {
        val status = contentView.findViewById<TextView>(R.id.tv_update_content)
        status.text = "正在下载…"
        // A second download overwrites the same file.
        val target = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "update.apk")
        // execute() blocks until the body is read, so the whole request runs on a plain thread.
        Thread {
            val ok = try {
                // use closes the response. A non-2xx status returns false without writing the
                // file.
                RClient.client.newCall(Request.Builder().url(bean.url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use false
                    target.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                    true
                }
            } catch (e: Exception) {
                // Any network or file error ends as a failure rather than crashing the thread.
                false
            }
            mainHandler.post {
                if (ok) {
                    QUtils.handlers["main"]?.sendEmptyMessage(1012)
                    if (bean.force != 2) dismiss()
                } else {
                    // On failure the error text replaces the update text, and the update button
                    // stays active for another try.
                    status.text = "下载失败，请重试"
                }
            }
        }.start()
    }
}
