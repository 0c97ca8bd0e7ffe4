/*
 * Drives the real splash, login and tabs activities against the backend that AppHost serves,
 * checking account flows end to end. Each test signs in or opens a link, acts on the screens as a
 * user would, then waits for a dialog text, a field error, a newly started login screen or
 * requests the backend recorded. Each test owns one AppHost, closed after it so that activities
 * and background work end before the next test. sent() reduces the backend's request log to
 * "METHOD path" strings that the assertions match.
 */
package com.alsavio

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.resources.ViewIds
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Activities.LB_Splash_Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The remember-me policy, password reset and forced change, log-out, automatic log-out and a lost session. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * JUnit builds a new instance per test, so each test gets a new host, with fresh backend data
     * and reset singletons.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * follow returning null, or any screen other than the login, fails the cast and so the test.
     */
    private fun openLogin() = host.follow(host.launch(LB_Splash_Activity::class.java)) as LB_Activity_Login

    /**
     * Only method and path are kept, so checks ignore request bodies.
     */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path}" }

    private fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    /** The login screen the app opened from [from], once it did. */
    private fun loginAfter(from: Activity): Activity {
        var login: Activity? = null
        // The app may start the login only after background work, so follow is retried until it
        // returns an activity.
        assertTrue(host.waitUntil { login = host.follow(from); login != null })
        assertEquals(LB_Activity_Login::class.java, login!!.javaClass)
        return login!!
    }

    @Test
    fun aPolicyChangeAtLoginShowsItsNotice() {
        host.backend.findUser("alice").put("remember_me_policy", "disabled")
        val tabs = host.signedIn()
        // All showing dialogs are searched, since the notice need not be the latest dialog.
        assertTrue(host.waitUntil(5000) { host.shownDialogTexts().contains(tabs.getString(R.string.REMEMBER_ME_DISABLED)) })
    }

    @Test
    fun rememberMeEnabledFromThePolicyNoticeSignsInOffline() {
        host.backend.findUser("alice").put("remember_me_policy", "disabled")
        host.signedIn()
        // The first sign-in saw the disabled policy; setting the record back makes the second
        // sign-in a policy change that offers remember me.
        host.backend.findUser("alice").put("remember_me_policy", "no_policy")
        val tabs = host.signedIn()
        assertTrue(host.waitUntil(5000) { host.shownDialogTexts().contains(tabs.getString(R.string.ENABLE_REMEMBER_ME)) })
        // single fails unless exactly one remember-me dialog is showing; pressing yes accepts it.
        org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<app.dialogs.RememberMeDialog>().single { it.isShowing }.yesButton.performClick()
        host.settle()
        val login = openLogin()
        // With no active network the device looks offline, so this sign-in can only succeed on the
        // kept credentials.
        shadowOf(login.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).setActiveNetworkInfo(null)
        host.signIn(login, "alice", "board-2026")
        assertTrue(host.follow(login) is LB_Activity_Tabs)
    }

    @Test
    fun usedResetLinkOpensForgotPasswordWithTheCopiedAddress() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)
        // The clipboard holds an address before the link arrives; the forgot-password form is
        // expected to take it from there.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("mail", "alice@example.org"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(host.backend.baseUrl() + "reset/7/1765000000/used"))
        // The splash gets the reset link as its starting intent, as a tapped link would give it.
        val login = loginAfter(Robolectric.buildActivity(LB_Splash_Activity::class.java, link).setup().get())
        // The email field shows only once the login screen has handled the link.
        assertTrue(host.waitUntil { login.findViewById<TextView>(ViewIds.emailInput)?.isShown == true })
        assertEquals("alice@example.org", login.findViewById<TextView>(ViewIds.emailInput).text.toString())
    }

    @Test
    fun forgotPasswordRequestsTheResetMail() {
        val login = openLogin()
        login.findViewById<View>(R.id.forgot_password_text_view).performClick()
        // Lets the login screen switch to the email form before typing.
        host.settle()
        type(login, ViewIds.emailInput, "alice@example.org")
        login.findViewById<View>(ViewIds.confirmButton).performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(login.getString(R.string.RESET_PASSWORD_SUCCESS)) })
        assertTrue(sent().contains("POST /api/app_service/user/request_new_password"))
        // The backend's data now holds a reset entry for uid 7.
        assertEquals("7", host.backend.data().getJSONArray("password_reset_links").getJSONObject(0).getString("uid"))
    }

    @Test
    fun forgotPasswordRefusesAMalformedAddress() {
        val login = openLogin()
        login.findViewById<View>(R.id.forgot_password_text_view).performClick()
        host.settle()
        // An address with nothing after the at sign must fail on the device.
        type(login, ViewIds.emailInput, "alice@")
        login.findViewById<View>(ViewIds.confirmButton).performClick()
        // Gives a request time to go out if validation let one through, so the check below means
        // something.
        host.settle(500)
        assertEquals(login.getString(R.string.RESET_PASSWORD_ERROR, "alice@"), login.findViewById<TextView>(ViewIds.emailInput).error.toString())
        assertTrue(sent().none { it.endsWith("request_new_password") })
    }

    @Test
    fun resetLinkSetsTheNewPasswordToLogInWith() {
        // An entry matching the link's uid, timestamp and hash segments makes the backend accept
        // the link.
        host.backend.data().getJSONArray("password_reset_links").put(JSONObject().put("uid", "7").put("timestamp", "1765000000").put("hashed_pass", "c0ffee"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(host.backend.baseUrl() + "reset/7/1765000000/c0ffee"))
        val splash = Robolectric.buildActivity(LB_Splash_Activity::class.java, link).setup().get()
        val login = loginAfter(splash)
        assertTrue(host.waitUntil { login.findViewById<View>(ViewIds.submitButton)?.isShown == true })
        type(login, ViewIds.newPassword, "Board-2027!")
        type(login, ViewIds.confirmPassword, "Board-2027!")
        login.findViewById<View>(ViewIds.submitButton).performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(login.getString(R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS)) })
        // Setting the password takes two requests: the reset call, then an update of user 7.
        assertTrue(sent().containsAll(listOf("POST /api/app_service/user/user_password_reset", "PUT /api/app_service/user/7")))
        // Signing in with the new password reaching the tabs shows the backend stored it.
        host.signIn(login, "alice", "Board-2027!")
        assertTrue(host.waitUntil { host.follow(login) is LB_Activity_Tabs })
    }

    /** bruno signs in, gets the forced change page and submits the new password with the given confirmation. */
    private fun brunoSubmitsAForcedChange(confirm: String): LB_Activity_Login {
        val login = openLogin()
        host.signIn(login, "bruno", "temp-2026")
        assertTrue(host.waitUntil { login.findViewById<View>(ViewIds.forceContainer)?.isShown == true })
        type(login, ViewIds.currentPassword, "temp-2026")
        type(login, ViewIds.newPassword, "Board-2027!")
        type(login, ViewIds.confirmPassword, confirm)
        login.findViewById<View>(ViewIds.submitButton).performClick()
        return login
    }

    @Test
    fun forcedPasswordChangeSetsTheNewPassword() {
        val login = brunoSubmitsAForcedChange("Board-2027!")
        assertTrue(host.waitUntil { host.dialogTexts().contains(login.getString(R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS)) })
        // The change goes out as a PUT to user 8 whose body carries the current password.
        assertTrue(host.backend.received().any { it.method == "PUT" && it.path.endsWith("user/8") && it.body.contains("current_pass") })
        assertEquals("Board-2027!", host.backend.findUser("bruno").getString("password"))
    }

    @Test
    fun forcedPasswordChangeRefusesAMismatchedConfirmation() {
        val login = brunoSubmitsAForcedChange("Board-2028!")
        assertTrue(host.waitUntil { host.dialogTexts().contains(login.getString(R.string.NEW_PASS_CONFIRM_MUST_MATCH)) })
        // After the refusal, extra time lets a request go out if one were sent, before checking
        // none did and the old password stands.
        host.settle(500)
        assertTrue(host.backend.received().none { it.method == "PUT" && it.path.endsWith("user/8") })
        assertEquals("temp-2026", host.backend.findUser("bruno").getString("password"))
    }

    @Test
    fun disconnectLogsOutAndOpensTheLogin() {
        val tabs = host.signedIn()
        tabs.findViewById<View>(ViewIds.avatarImageView).performClick()
        // The avatar opens a popup menu; its list is found in the popup's view tree.
        val list = shadowOf(tabs.application).latestPopupWindow.contentView.let { findList(it) }!!
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == tabs.getString(R.string.DISCONNECT) }
        // Clicks the disconnect row as the list would, with its view, position and id.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        loginAfter(tabs)
        // The logout request is awaited on its own, since it may go out after the screen change.
        assertTrue(host.waitUntil { sent().any { it.startsWith("POST") && it.endsWith("api/app_service/user/logout") } })
    }

    /**
     * Depth-first search for the first ListView at or below view, or null.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    @Test
    fun goingToTheBackgroundLogsOutWhenChosen() {
        val tabs = host.signedIn()
        // commit writes the choice before the focus change reads it.
        tabs.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE).edit().putBoolean("userChoiceAutomaticLogOut", true).commit()
        val am = tabs.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The only running process is the app's, marked cached, so the app looks to be in the
        // background.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = tabs.packageName; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        // Losing window focus is what starts the background check.
        tabs.onWindowFocusChanged(false)
        loginAfter(tabs)
        assertTrue(host.waitUntil { sent().any { it.startsWith("POST") && it.endsWith("api/app_service/user/logout") } })
    }

    @Test
    fun lostSessionGoesBackToTheLogin() {
        val tabs = host.signedIn()
        // Removing the first user from the backend data makes the next request fail for the
        // session.
        host.backend.data().getJSONArray("users").remove(0)
        tabs.findViewById<View>(ViewIds.homeTabLayout).performClick()
        val login = loginAfter(tabs)
        assertTrue(host.waitUntil { host.dialogTexts().contains(login.getString(R.string.DISCONNECTION_ERROR)) })
    }
}
