package com.alsavio

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.resources.Constants
import app.resources.ViewIds
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Activities.LB_Splash_Activity
import com.alsavio.LB_Objects.CountryContacts.ConnectionMode
import com.alsavio.LB_Objects.LBApplication
import app.dialogs.CustomDialog
import app.session.CredentialsManager
import app.session.FingerprintAuthenticator
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Server attachment, two-factor codes, SAML one-time link, offline and fingerprint sign-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * A new splash is launched on every call, and the cast fails if the splash routes anywhere but
     * the login screen.
     */
    private fun openLogin() = host.follow(host.launch(LB_Splash_Activity::class.java)) as LB_Activity_Login

    /** Signs in a user with two-factor login and waits for the code page. */
    private fun tfaPage(user: String, password: String): LB_Activity_Login {
        val login = openLogin()
        host.signIn(login, user, password)
        // Pager page 2 is the code page; waiting for it shows the password was accepted and a code
        // was asked for.
        assertTrue(host.waitUntil { login.findViewById<ViewPager2>(ViewIds.loginPager).currentItem == 2 })
        host.settle()
        return login
    }

    /** The code the stand-in sent the user last (by SMS or shown in the authenticator app). */
    private fun code(user: String) = host.backend.findUser(user).getJSONObject("tfa_challenge").getString("code")

    /**
     * Types the code, confirms it, and waits up to 8000 for a following activity. It returns null
     * when nothing follows in time or the next activity is not the tabs screen, so a wrong code
     * shows up as null.
     */
    private fun enterCode(login: LB_Activity_Login, code: String): LB_Activity_Tabs? {
        login.findViewById<TextView>(ViewIds.tfaCodeEditText).text = code
        login.findViewById<View>(ViewIds.confirmSendTFA).performClick()
        var next: android.app.Activity? = null
        // The lambda stores each follow result, so next holds the last one seen, and the result of
        // waitUntil is not needed.
        host.waitUntil(8000) { next = host.follow(login); next != null }
        return next as? LB_Activity_Tabs
    }

    /**
     * Matches on the end of the path only, so a call counts whichever prefix it was sent under.
     */
    private fun sent(endpoint: String) = host.backend.received().filter { it.path.endsWith(endpoint) }

    @Test
    fun sessionIsAttachedToEveryServerOfTheList() {
        // frank is a user whose groups span both servers.
        val tabs = host.signedIn("frank")
        val app = LBApplication.getApplication(tabs)!!
        // The app keeps one group repository per listed server, so the keys must equal the server
        // list as a set.
        assertEquals(Constants.SERVER_ARRAY.toSet(), app.groupRepositories.keys)
        assertEquals(1, sent("system/connect").size)
        assertEquals(1, host.secondServer.received().count { it.path.endsWith("system/connect") })
    }

    @Test
    fun rightTfaCodeOpensTheMainScreen() {
        val login = tfaPage("chloe", "code-2026")
        val tabs = enterCode(login, code("chloe"))!!
        assertTrue(host.texts(tabs).contains("Board of Directors"))
        // The code check carries chloe's uid, 9.
        assertTrue(sent("tfa/code").single().body.contains("\"uid\":\"9\""))
    }

    @Test
    fun rememberMeHoldsAfterATfaCode() {
        val login = openLogin()
        // Switched on before signing in, so the choice has to survive the extra two-factor step.
        login.findViewById<android.widget.CompoundButton>(R.id.remember_me_switch).isChecked = true
        host.signIn(login, "chloe", "code-2026")
        assertTrue(host.waitUntil { login.findViewById<ViewPager2>(ViewIds.loginPager).currentItem == 2 })
        host.settle()
        assertTrue(enterCode(login, code("chloe")) is LB_Activity_Tabs)
        // After the code, both the username and a password are stored.
        assertEquals("chloe", CredentialsManager.getOrCreate(login).getStoredUsername())
        assertTrue(CredentialsManager.getOrCreate(login).hasStoredPassword())
    }

    @Test
    fun wrongTfaCodeShowsTheTfaError() {
        val login = tfaPage("chloe", "code-2026")
        // Returns null only after enterCode's full wait, because no activity follows a wrong code.
        assertEquals(null, enterCode(login, "abcdef"))
        assertTrue(host.dialogTexts().contains(login.getString(R.string.TFA_ERROR)))
    }

    @Test
    fun newSmsCodeIsSentAndAccepted() {
        val login = tfaPage("chloe", "code-2026")
        login.findViewById<View>(ViewIds.tfaNewCodeButton).performClick()
        assertTrue(host.waitUntil { sent("tfa/resend").isNotEmpty() })
        host.settle()
        // Two codes sent: the first when signing in and the new one. code() reads the latest
        // challenge, so the new code is the one entered next.
        assertEquals(2, host.backend.findUser("chloe").getJSONArray("tfa_sent").length())
        assertTrue(enterCode(login, code("chloe")) is LB_Activity_Tabs)
    }

    @Test
    fun authenticatorUserFallsBackToSms() {
        val login = tfaPage("david", "app-2026")
        val button = login.findViewById<TextView>(ViewIds.tfaNewCodeButton)
        // david uses an authenticator app, so the button first offers the SMS fallback instead of
        // a new code.
        assertEquals(login.getString(R.string.TFA_FALLBACK), button.text.toString())
        button.performClick()
        assertTrue(host.waitUntil { button.text.toString() == login.getString(R.string.TFA_NEW_CODE) })
        assertEquals(1, sent("tfa/fallback").size)
        assertEquals("sms", host.backend.findUser("david").getJSONObject("tfa_challenge").getString("method"))
        assertTrue(enterCode(login, code("david")) is LB_Activity_Tabs)
    }

    /** Follows the app to the identity provider, which signs emma in and sends the browser back to the app's link. */
    private fun samlReturn(login: LB_Activity_Login): android.app.Activity {
        var saml: android.app.Activity? = null
        assertTrue(host.waitUntil { saml = host.follow(login); saml != null })
        val idp = shadowOf(saml).nextStartedActivity
        assertEquals(host.backend.findUser("emma").getString("saml_idp"), idp.data.toString().substringBefore("?"))
        val link = android.net.Uri.parse(host.backend.findUser("emma").getString("saml_link"))
        // The stored one-time link is delivered as a view intent, as a browser would return it to
        // the app.
        host.deliver(saml!!, android.content.Intent(android.content.Intent.ACTION_VIEW, link))
        return host.follow(saml!!)!!
    }

    @Test
    fun samlOneTimeLinkSignsIn() {
        val login = openLogin()
        login.findViewById<TextView>(R.id.login_username_edit_text).text = "emma"
        // With the mode switch on, only the username is typed and the password is never asked for.
        login.findViewById<android.widget.CompoundButton>(R.id.mode_switch).isChecked = true
        login.findViewById<View>(R.id.login_button).performClick()
        val again = samlReturn(login)
        var tabs: android.app.Activity? = null
        assertTrue(host.waitUntil { tabs = host.follow(again); tabs != null })
        // Audit Committee is emma's group, which shows she is the one signed in.
        assertTrue(host.texts(tabs!!).contains("Audit Committee"))
        // The one-time link is redeemed once, for uid 11.
        assertTrue(sent("user/one_time_link").single().body.contains("\"uid\":\"11\""))
        val next = openLogin()
        // A later login screen remembers the mode: the switch stays on and the password field
        // stays hidden.
        assertTrue(next.findViewById<android.widget.CompoundButton>(R.id.mode_switch).isChecked)
        assertTrue(next.findViewById<View>(R.id.login_password_layout).visibility != View.VISIBLE)
    }

    @Test
    fun forcedSamlUserCreatesAnOfflinePassword() {
        val login = openLogin()
        // A password sign-in for emma still goes through the identity provider; on return, the
        // login screen asks for an offline password.
        host.signIn(login, "emma", "sso-2026")
        val again = samlReturn(login) as LB_Activity_Login
        assertTrue(host.waitUntil { again.findViewById<TextView>(ViewIds.helpText)?.text == again.getString(R.string.CREATE_OFFLINE_PASSWORD) })
        // Both fields hold the same value, so the new password is accepted.
        again.findViewById<TextView>(ViewIds.newPassword).text = "Offline-2026"
        again.findViewById<TextView>(ViewIds.confirmPassword).text = "Offline-2026"
        again.findViewById<View>(ViewIds.submitButton).performClick()
        assertTrue(host.waitUntil { host.follow(again) is LB_Activity_Tabs })
        assertTrue(CredentialsManager.getOrCreate(again).hasStoredPassword())
    }

    @Test
    fun storedCredentialsOpenTheAppOffline() {
        // An online sign-in with remember me on stores the credentials that the offline sign-in
        // needs.
        val first = openLogin()
        first.findViewById<android.widget.CompoundButton>(R.id.remember_me_switch).isChecked = true
        host.signIn(first, "alice", "board-2026")
        assertTrue(host.waitUntil { host.follow(first) is LB_Activity_Tabs })
        val login = openLogin()
        val cm = login.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the app goes down its offline path.
        shadowOf(cm).setActiveNetworkInfo(null)
        // The request count is taken before and compared after, which shows the offline sign-in
        // sends nothing.
        val requests = host.backend.received().size
        host.signIn(login, "alice", "board-2026")
        // follow is read without waiting, so the offline path reaches the tabs screen by the time
        // signIn returns.
        val tabs = host.follow(login)
        assertTrue(tabs is LB_Activity_Tabs)
        assertTrue(host.texts(tabs!!).containsAll(listOf("Board of Directors", "Alice Martin")))
        // The application records that this session is offline.
        assertEquals(ConnectionMode.ModeOffline, LBApplication.getApplication(login)!!.loginStatus)
        assertEquals(requests, host.backend.received().size)
    }

    /** alice signs in with remember me and accepts the fingerprint offer; returns the sensor. */
    private fun aliceWithFingerprint(): org.robolectric.shadows.ShadowFingerprintManager {
        val app = RuntimeEnvironment.getApplication()
        // The authenticator is fetched before the system's fingerprint settings are faked below.
        FingerprintAuthenticator.getInstance(app)
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT)
        // A secure lock screen, the permission, present hardware and one enrolled fingerprint are
        // all set before signing in.
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsKeyguardSecure(true)
        val sensor = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowFingerprintManager>(
            app.getSystemService(android.hardware.fingerprint.FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        val first = openLogin()
        first.findViewById<android.widget.CompoundButton>(R.id.remember_me_switch).isChecked = true
        host.signIn(first, "alice", "board-2026")
        // The offer comes as a confirmation dialog after a remembered sign-in; tapping yes accepts
        // it.
        assertTrue(host.waitUntil { host.dialogTexts().contains(first.getString(R.string.TOUCH_ID_CONFIRM)) })
        (ShadowDialog.getLatestDialog() as CustomDialog).yesButton.performClick()
        assertTrue(host.waitUntil { host.follow(first) is LB_Activity_Tabs })
        return sensor
    }

    @Test
    fun fingerprintIsOfferedAndSignsIn() {
        val sensor = aliceWithFingerprint()
        val login = openLogin()
        login.findViewById<View>(R.id.login_fingerprint_button).performClick()
        host.settle(300)
        // The shadow reports a successful touch only after the sensor has had time to start
        // listening.
        sensor.authenticationSucceeds()
        assertTrue(host.waitUntil { host.follow(login) is LB_Activity_Tabs })
        // Two user_lb requests: one from the password sign-in while setting up, and one from the
        // fingerprint sign-in.
        assertEquals(2, sent("user/user_lb").size)
    }

    @Test
    fun fingerprintSignInAfterTheForgotPasswordPageKeepsTheUsername() {
        val sensor = aliceWithFingerprint()
        val login = openLogin()
        // Goes to the forgot-password page, back, then to the fingerprint button. Each control
        // must be shown before it is tapped, and each tap gets 300 ms to settle.
        for (id in listOf(R.id.forgot_password_text_view, ViewIds.backButton, R.id.login_fingerprint_button)) {
            assertTrue(login.findViewById<View>(id).isShown)
            login.findViewById<View>(id).performClick()
            host.settle(300)
        }
        sensor.authenticationSucceeds()
        assertTrue(host.waitUntil { host.follow(login) is LB_Activity_Tabs })
        // An offline password sign-in afterwards still reaches the tabs screen, which shows that
        // the stored username was kept.
        val offline = openLogin()
        shadowOf(offline.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        host.signIn(offline, "alice", "board-2026")
        assertTrue(host.follow(offline) is LB_Activity_Tabs)
    }

    @Test
    fun serverWithAnUnverifiedCertificateAsksForAnUpgrade() {
        val port = java.net.URL(Constants.SERVER_ARRAY[0]).port
        Constants.SERVER_ARRAY[0] = "https://127.0.0.1:$port/"
        Constants.SERVER_ARRAY[1] = "https://localhost:$port/"
        val login = openLogin()
        host.signIn(login, "alice", "board-2026")
        // This setup brings up the suggested-upgrade dialog; declining it still lets the sign-in
        // go through.
        assertTrue(host.waitUntil { host.dialogTexts().contains(login.getString(R.string.NEW_VERSION_SUGGEST)) })
        (ShadowDialog.getLatestDialog() as CustomDialog).noButton.performClick()
        assertTrue(host.waitUntil { host.follow(login) is LB_Activity_Tabs })
        // With both entries set to the same address, the next sign-in shows the forced-upgrade
        // dialog instead.
        Constants.SERVER_ARRAY[1] = "https://127.0.0.1:$port/"
        val again = openLogin()
        host.signIn(again, "alice", "board-2026")
        assertTrue(host.waitUntil { host.dialogTexts().contains(again.getString(R.string.NEW_VERSION_FORCE)) })
    }
}
