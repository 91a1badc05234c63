package com.valretro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valretro.app.server.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Shared helpers of the tests and the start runner: the server replacement, waiting, looking at screens. */
object TestSupport {
    /** Starts the server replacement once (it sets the app's server setting) and re-seeds its state. */
    fun server(): StubServer {
        StubServer.start()
        StubServer.get().reset()
        return StubServer.get()
    }

    /** A fresh start: the server re-seeded, nobody logged in, the start-up config's parse token in place. */
    fun fresh(): StubServer {
        val server = server()
        com.valretro.app.utils.QUtils.initBean = com.valretro.app.bean.InitBean().apply { jxtoken = "jx-local-7f3a" }
        com.valretro.app.utils.QUtils.user = com.valretro.app.bean.User()
        return server
    }

    /** Logs the account with phone [tel] in, as the login screen leaves it: the server's User with a fresh token. */
    fun loginAs(tel: String = "13800000000"): com.valretro.app.bean.User {
        val server = StubServer.get()
        val token = server.tokenFor(tel)
        val user = com.google.gson.Gson().fromJson(server.userBean(tel), com.valretro.app.bean.User::class.java)
        user.token = token
        user.login = true
        com.valretro.app.utils.QUtils.user = user
        return user
    }

    /** Clicks the view showing [text] in the newest dialog. */
    fun clickInDialog(text: String) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()!!
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.performClick()
    }

    /** Clicks the last visible view under [root] showing [text] (popups lie over the screen's own views). */
    fun clickText(root: View, text: String) {
        var hit: View? = null
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.toString() == text) hit = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        hit!!.performClick()
    }

    /** Whether a user sees [view]: shown, not 0 px, and at least partly inside its window. */
    fun onScreen(view: View): Boolean =
        view.isShown && view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(android.graphics.Rect())

    /** A finger dragging [view] down by [distance] px and letting go, dispatched through its window as a touch is. */
    fun pullDown(view: View, distance: Int = 1200) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + 10f
        val t = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, dy: Float, dt: Long) =
            view.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dt, action, x, y + dy, 0))
        send(android.view.MotionEvent.ACTION_DOWN, 0f, 0)
        for (i in 1..10) send(android.view.MotionEvent.ACTION_MOVE, distance * i / 10f, i * 20L)
        send(android.view.MotionEvent.ACTION_UP, distance.toFloat(), 220)
    }

    /** The laid-out view of row [position] of [list] (the generated layouts can leave a list below the screen). */
    fun row(list: androidx.recyclerview.widget.RecyclerView, position: Int): View {
        idleUntil(3_000) { list.findViewHolderForAdapterPosition(position) != null }
        if (list.findViewHolderForAdapterPosition(position) == null) { // laid out below the screen: give it room
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
        }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Runs the main looper until [done] holds, letting background threads (OkHttp, Rx) work between steps. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    fun idleFor(ms: Long) {
        idleUntil(ms) { false }
    }

    /** The toast that [action] leads to, or null when none comes. */
    fun toastAfter(action: () -> Unit): String? {
        org.robolectric.shadows.ShadowToast.reset()
        action()
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
    }

    /** Clears the double-tap guard: its last tap outlives a test, while the clock starts again. */
    fun forgetLastClick() {
        com.valretro.app.utils.QUtils::class.java.getDeclaredField("lastClick").apply { isAccessible = true }
            .setLong(com.valretro.app.utils.QUtils, -1_000_000L)
    }

    /** Shows [main]'s mine tab and taps its menu row [title], with earlier started screens cleared. */
    fun tapMineMenu(main: Activity, title: String) {
        main.findViewById<android.widget.RadioGroup>(R.id.layout_rg).check(R.id.rb_mine)
        check(idleUntil { main.findViewById<View>(R.id.mine_ll_menu) != null })
        while (nextStarted() != null) { }
        clickText(main.findViewById(R.id.mine_ll_menu), title)
    }

    /** Installs a web browser on the device, so the app's links have an app to open them. */
    fun installBrowser() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val browser = android.content.ComponentName("org.example.browser", "org.example.browser.Browser")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /** The next activity the app started, leaving out the system's permission requests. */
    fun nextStarted(): Intent? {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") return intent
        }
    }

    /** Waits up to [timeoutMs] for the app to start another activity. */
    fun awaitStarted(timeoutMs: Long = 10_000): Intent? {
        var intent: Intent? = null
        idleUntil(timeoutMs) { nextStarted()?.also { intent = it } != null }
        return intent
    }

    /** The device's configuration turned to landscape, as a fullscreen player turns it. */
    fun landscape(): android.content.res.Configuration {
        val portrait = RuntimeEnvironment.getApplication().resources.configuration
        return android.content.res.Configuration(portrait).apply {
            orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = portrait.screenHeightDp
            screenHeightDp = portrait.screenWidthDp
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Every TextView text under [root], depth first. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun tree(root: View, indent: String = ""): String {
        val sb = StringBuilder()
        val id = if (root.id > 0) try { " #" + root.resources.getResourceEntryName(root.id) } catch (e: Exception) { "" } else ""
        val text = if (root is TextView && root.text.isNotEmpty()) " \"" + root.text + "\"" else ""
        if (root.visibility == View.VISIBLE) {
            sb.append(indent).append(root.javaClass.simpleName).append(id).append(text).append('\n')
            if (root is ViewGroup) for (i in 0 until root.childCount) sb.append(tree(root.getChildAt(i), "$indent  "))
        }
        return sb.toString()
    }

    fun screenshot(activity: Activity, name: String) {
        val decor = activity.window.decorView
        if (decor.width == 0 || decor.height == 0) return
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        decor.draw(Canvas(bmp))
        File("target/screens").mkdirs()
        FileOutputStream(File("target/screens/$name.png")).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
