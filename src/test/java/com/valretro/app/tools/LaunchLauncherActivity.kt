/*
 * Runs the app from its launch intent under Robolectric against the stub server, then follows each
 * activity a screen starts. Per screen it idles up to start.millis (default 8000 ms), prints the
 * view tree and saves a screenshot, stopping when nothing starts, an intent has no component, or
 * after four screens.
 */
package com.valretro.app.tools

import android.app.Activity
import com.valretro.app.TestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The start: the manifest's launcher activity, then each screen it opens, printed and drawn to target/screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchLauncherActivity {
    @Test
    fun start() {
        System.getProperty("start.qualifiers")?.takeIf { it.isNotEmpty() }?.let { RuntimeEnvironment.setQualifiers(it) }
        println("server replacement at " + com.valretro.app.server.StubServer.start())
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Items lacking '=' are dropped and only the first '=' splits: a=1,b=x=y gives a="1" and
        // b="x=y".
        System.getProperty("start.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            val (k, v) = it.split("=", limit = 2)
            intent.putExtra(k, v)
        }
        val millis = System.getProperty("start.millis")?.toLongOrNull() ?: 8000
        var activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        var step = 0
        while (true) {
            var next: android.content.Intent? = null
            // next stays null unless the check saw a started intent.
            TestSupport.idleUntil(millis) { TestSupport.nextStarted()?.also { next = it } != null }
            val name = activity.javaClass.simpleName
            println("== $name\n" + TestSupport.tree(activity.window.decorView))
            TestSupport.screenshot(activity, if (step == 0) "start" else name)
            if (next == null) break
            // step reaches 4 at the fourth started intent, so at most four screens are shown.
            if (++step > 3 || next!!.component == null) break
            activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        }
    }
}
