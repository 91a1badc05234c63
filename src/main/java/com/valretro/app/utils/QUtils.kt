/*
 * Holds process-wide state in plain static fields and offers small helpers for views, images,
 * files and device ids. The signed-in user, the init config, the host list and the named handlers
 * are set by some callers and read by others, with no synchronization. init must run with the
 * first screen, since the ScreenUtils values stay 0 until then. The single dialog field ties
 * showSingleDialog to cancelDialog.
 */
package com.valretro.app.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/** The app's shared state (current user, config, named handlers) and small view helpers. */
object QUtils {
    @JvmField
    var user: User = User()

    @JvmField
    var initBean: InitBean? = null

    /**
     * Named Handlers shared between screens; the getter returns this same mutable map, so every
     * caller sees puts and removes.
     */
    @JvmField
    var handlers: MutableMap<String, Handler> = HashMap()

    /** True while the app is brought back from another app (set when leaving the splash). */
    @JvmField
    var app_state = false

    private var hostUrl: List<String> = ArrayList()
    /**
     * Starts far in the past so the first click is accepted: now minus this is about 2^62, outside
     * 0..799, and halving Long.MIN_VALUE keeps the subtraction from overflowing.
     */
    private var lastClick = Long.MIN_VALUE / 2
    private var dialog: Dialog? = null

    @JvmStatic
    fun getUser(): User = user

    @JvmStatic
    fun setUser(user: User) {
        this.user = user
    }

    @JvmStatic
    fun saveUser(user: User, context: Context) {
        this.user = user
        CatchUtils.login(user)
    }

    @JvmStatic
    fun getInitBean(): InitBean? = initBean

    @JvmStatic
    fun setInitBean(initBean: InitBean) {
        this.initBean = initBean
    }

    @JvmStatic
    fun getHandlers(): MutableMap<String, Handler> = handlers

    @JvmStatic
    fun setApp_state(state: Boolean) {
        app_state = state
    }

    /** First-time set-up with the starting screen: screen metrics. */
    @JvmStatic
    fun init(activity: Activity) {
        ScreenUtils.init(activity)
    }

    @JvmStatic
    fun setHostUrl(host: String?) {
        // Splits on commas, trims, and drops blanks: " a.com, ,b.com" gives [a.com, b.com]; null
        // gives an empty list.
        hostUrl = host?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: ArrayList()
    }

    @JvmStatic
    fun getHostUrl(): List<String> = hostUrl

    /** True when the previous accepted click is at least 800 ms ago. */
    @JvmStatic
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A click within 800 ms of the last accepted one is rejected without moving the window, so
        // clicks at 1000, 1500 and 1900 ms give true, false, true.
        if (now - lastClick in 0 until 800) return false
        lastClick = now
        return true
    }

    @JvmStatic
    fun loadImage(view: ImageView, url: String?) {
        Glide.with(view).load(url).into(view)
    }

    @JvmStatic
    fun loadImage(view: ImageView, model: Any?, transformation: Transformation<Bitmap>) {
        Glide.with(view).load(model).transform(transformation).into(view)
    }

    @JvmStatic
    @JvmOverloads
    fun getGradientDrawable(context: Context?, radius: Int, colorRes: Int, strokeWidth: Int = 0, strokeColorRes: Int = 0): Drawable {
        val drawable = GradientDrawable()
        // The radius is taken in dp and converted; the stroke width below is used as pixels, as
        // given.
        drawable.cornerRadius = dip2px(context, radius.toFloat()).toFloat()
        // context must be non-null here, although dip2px accepts null.
        drawable.setColor(ContextCompat.getColor(context!!, colorRes))
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, ContextCompat.getColor(context, strokeColorRes))
        return drawable
    }

    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px; a null
        // context uses density 1.
        return (dp * density + 0.5f).toInt()
    }

    /** Lines the text of [textView] takes at [width] px. */
    @JvmStatic
    fun getTextViewLines(textView: TextView, width: Int): Int {
        val available = width - textView.paddingLeft - textView.paddingRight
        // The width is clamped to at least 1 px, so padding wider than the width still builds a
        // layout.
        val layout = android.text.StaticLayout.Builder
            .obtain(textView.text, 0, textView.text.length, textView.paint, maxOf(available, 1)).build()
        return layout.lineCount
    }

    @JvmStatic
    @JvmOverloads
    fun setTopMargin(view: View, dp: Float = 10f) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.topMargin = dip2px(view.context, dp)
        view.layoutParams = params
    }

    @JvmStatic
    @JvmOverloads
    fun setBottomMargin(view: View, dp: Float = 10f) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.bottomMargin = dip2px(view.context, dp)
        view.layoutParams = params
    }

    /** Re-encodes [bitmap] as JPEG, lowering the quality until it is under 500 KB. */
    @JvmStatic
    fun compressImage(bitmap: Bitmap): Bitmap {
        val out = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // Steps the quality down by 10 while the output is over 500 KB, stopping at 10, so there
        // are at most nine re-encodes; the last result is kept even if it is still larger.
        while (out.size() > 500 * 1024 && quality > 10) {
            out.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        val bytes = out.toByteArray()
        // The decoded bitmap carries the JPEG loss; if decoding fails, the input bitmap is
        // returned.
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: bitmap
    }

    @JvmStatic
    fun getRandomFile(): File {
        val dir = com.valretro.app.ui.base.MyApplication.getInstance().cacheDir
        // This only makes a unique name in the cache dir; the file itself is not created.
        return File(dir, UUID.randomUUID().toString() + ".jpg")
    }

    /** Where the downloaded update is kept; null while none was downloaded. */
    @JvmStatic
    fun getApkPath(context: Context): String? {
        // Falls back to internal storage when the external files dir is unavailable.
        val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "update.apk")
        return if (file.exists()) file.absolutePath else null
    }

    @JvmStatic
    fun setBackgroundAlpha(alpha: Float, activity: Activity) {
        val params = activity.window.attributes
        params.alpha = alpha
        activity.window.attributes = params
    }

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getMac(context: Context): String {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val mac = try { wifi?.connectionInfo?.macAddress } catch (e: Exception) { null }
        // An empty or unreadable MAC falls back to ANDROID_ID, and to an empty string if that is
        // null as well.
        return if (mac.isNullOrEmpty()) Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "" else mac
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    @JvmStatic
    fun getIMEI(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A null device id falls back to getMac.
        return tm.deviceId ?: getMac(context)
    }

    /** Index of the [n]-th (1-based) occurrence of [target] in [text], or -1. */
    @JvmStatic
    fun getCharacterPosition(text: String, target: String, n: Int): Int {
        var index = -1
        for (i in 0 until n) {
            // Each search starts one past the last hit, so overlaps count: "aaa", "aa", n = 2
            // gives 1; an n of 0 or less gives -1.
            index = text.indexOf(target, index + 1)
            if (index < 0) return -1
        }
        return index
    }

    /** The part of [text] before the first [rule]; the whole text when [rule] is absent. */
    @JvmStatic
    fun cutOutStringByRule(text: String, rule: String): String {
        val index = text.indexOf(rule)
        // "a.mp4?t=1" cut at "?" gives "a.mp4"; an empty rule matches at 0 and gives an empty
        // string.
        return if (index < 0) text else text.substring(0, index)
    }

    @JvmStatic
    fun showSingleDialog(context: Context, message: String, iconRes: Int) {
        // Any earlier dialog is dismissed first, so at most one is shown.
        cancelDialog()
        // The user cannot cancel it, so it stays until cancelDialog runs.
        dialog = AlertDialog.Builder(context).setIcon(iconRes).setMessage(message).setCancelable(false).create()
        dialog!!.show()
    }

    @JvmStatic
    fun cancelDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
