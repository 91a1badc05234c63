package com.valretro.app.tools

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/** `mvn -q test-compile exec:exec@start`: runs the app from its launcher under Robolectric against the server replacement. */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchLauncherActivity::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
