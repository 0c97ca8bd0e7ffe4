/*
 * Checks app start-up under Robolectric: the splash removes a leftover decrypted file and routes
 * to login, and the login screen creates device keys and shows its form. It also checks that a
 * password login succeeds, and that wrong or empty passwords fail. openLogin launches the splash
 * and follows it to the login activity, which the failure tests drive through the shared host. The
 * successful case uses host.signedIn instead.
 */
package com.alsavio

import android.widget.TextView
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Activities.LB_Splash_Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore

/** Launch, the login screen's start-up, and a password login against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    private fun openLogin(): LB_Activity_Login {
        val splash = host.launch(LB_Splash_Activity::class.java)
        return host.follow(splash) as LB_Activity_Login
    }

    @Test
    fun launchCleansUpAndRoutesToLogin() {
        // A file named "pdf" in the app's files dir stands for a leftover decrypted document,
        // which the launch must delete.
        val leftover = File(RuntimeEnvironment.getApplication().filesDir, "pdf").apply { writeText("decrypted") }
        val splash = host.launch(LB_Splash_Activity::class.java)
        assertFalse(leftover.exists())
        assertEquals(LB_Activity_Login::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginScreenPreparesTheDeviceKeysAndShowsTheForm() {
        val login = openLogin()
        // The Android key store must be loaded with null before its aliases can be read.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(keyStore.containsAlias("lb_Alias"))
        assertTrue(File(login.filesDir, "lb_e").exists())
        assertTrue(login.findViewById<TextView>(R.id.login_username_edit_text).isShown)
        assertTrue(login.findViewById<TextView>(R.id.login_password_edit_text).isShown)
    }

    @Test
    fun passwordLoginOpensTheMainScreen() {
        val tabs = host.signedIn()
        assertTrue(tabs is LB_Activity_Tabs)
        assertTrue(host.texts(tabs).containsAll(listOf("Board of Directors", "Alice Martin")))
        // No dialog may be showing after a correct login.
        assertEquals(emptyList<String>(), host.shownDialogTexts())
        val sent = host.backend.received().map { "${it.method} ${it.path}" }
        assertTrue(sent.contains("POST /api/app_service/user/user_lb"))
        assertTrue(sent.contains("POST /api/app_service/system/connect"))
    }

    @Test
    fun wrongPasswordShowsTheLoginError() {
        val login = openLogin()
        host.signIn(login, "alice", "not-her-password")
        assertTrue(host.waitUntil { host.dialogTexts().contains(login.getString(R.string.LOGIN_ERROR)) })
        // Drains every activity the login started, so a tabs launch anywhere in the queue fails
        // the test.
        val started = generateSequence { shadowOf(login).nextStartedActivity }.mapNotNull { it.component?.className }
        assertFalse(started.contains(LB_Activity_Tabs::class.java.name))
    }

    @Test
    fun emptyPasswordIsRefusedBeforeAnyRequest() {
        val login = openLogin()
        host.signIn(login, "alice", "")
        host.settle(500)
        // The empty password gets a field error, and no request reaches user/user_lb.
        assertNotNull(login.findViewById<TextView>(R.id.login_password_edit_text).error)
        assertTrue(host.backend.received().none { it.path.endsWith("user/user_lb") })
    }
}
