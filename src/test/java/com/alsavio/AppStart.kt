package com.alsavio

import android.app.Activity
import com.alsavio.LB_Activities.LB_Splash_Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): brings up the backend stand-in on a data
 * file, launches the app at its splash screen and lets it route itself. With -Dstart.user and
 * -Dstart.password it signs in on the login form as a user would. It prints what each screen shows
 * and saves a screenshot of the last one (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val data = File(System.getProperty("start.data") ?: "stubs/backend/example-data.json")
        AppHost(data).use { host ->
            var screen: Activity = host.launch(LB_Splash_Activity::class.java)
            show(host, screen)
            host.follow(screen)?.let { screen = it; show(host, it) }
            val user = System.getProperty("start.user")
            if (user != null) {
                host.signIn(screen, user, System.getProperty("start.password") ?: "")
                val from = screen
                val stop = listOf(from.getString(R.string.ERROR), from.getString(R.string.NOTICE))
                host.waitUntil { host.follow(from)?.also { screen = it } != null || host.dialogTexts().any { it in stop } }
                host.settle()
                show(host, screen)
            }
            host.screenshot(screen, File("target/screenshot.png"))
            println("screenshot: target/screenshot.png")
        }
    }

    private fun show(host: AppHost, activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        host.texts(activity).forEach { println("   " + it) }
        host.dialogTexts().takeIf { it.isNotEmpty() }?.let { println("   dialog: " + it.joinToString(" | ")) }
    }
}
