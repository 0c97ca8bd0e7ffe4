/*
 * Runs the login screen as a ViewPager2 of five pages: login, forgot password, TFA, password
 * change and server selection. Code reaches each page by its PageType index and casts the
 * adapter's fragment, and the pages and dialogs call back through the interfaces this class
 * implements. onCreate stops at once on a rooted device. Otherwise it resets session and
 * credential state, provisions keys, builds the pager, then handles a reset-password intent at
 * once and a one-time-link intent a second later. Requests made here run on anonymous AsyncTasks;
 * most show the shared loadingView before the request and dismiss it afterwards. Their results
 * move the pager or hand off to the lazily created LoginManager.
 */
package com.alsavio.LB_Activities

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.alsavio.R
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Notifications.NotificationTokenManager
import com.alsavio.LB_Notifications.NotificationsService
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.SurveyAnswerStore
import com.alsavio.LB_Objects.UserSession
import com.alsavio.LB_Objects.ViewerState
import app.auth.ui.ForgotPasswordFragment
import app.auth.ui.LoginFragment
import app.auth.ui.PasswordChangeFragment
import app.auth.ui.PasswordChangeFragment.PasswordManagementAction
import app.auth.ui.ServerSelectorFragment
import app.auth.ui.TfaFragment
import app.callbacks.DialogActions
import app.callbacks.HostCallbacks
import app.callbacks.SettingsCallback
import app.callbacks.StartCallback
import app.callbacks.SubmitCallbacks
import app.dialogs.ConnexionLostDialog
import app.dialogs.CustomDialog
import app.adapters.FragmentListAdapter
import app.meeting.PayloadData
import app.meeting.SessionInfo
import app.belvenor.DocumentSyncManager
import app.belvenor.WebServiceClient
import app.security.AesGcmCipher
import app.security.KeyStoreHelper
import app.security.Pbkdf2CredentialHasher
import app.session.CredentialsManager
import app.session.CrashReportManager
import app.session.CrashReporter
import app.session.FingerprintAuthenticator
import app.session.LocalDocumentManager
import app.session.LocalGroupsManager
import app.session.LocalMeetingsManager
import app.session.LocalStorageManager
import app.session.LoginManager
import app.session.ToolsManager
import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.Participant
import app.util.RootDetector
import app.util.ViewHelper
import app.util.ViewUtils
import app.resources.ViewIds
import okhttp3.Response

import java.io.IOException
import java.net.HttpURLConnection
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONException
import org.json.JSONObject

/**
 * Its own code uses it as the activity: it calls setContentView, findViewById, startActivity and
 * reads intent on itself. It passes itself as the Context, controller or callback to LoginManager,
 * dialogs and storage helpers.
 */
class LB_Activity_Login : BaseFragment(),
    DialogActions,
    StartCallback,
    SettingsCallback,
    HostCallbacks,
    SubmitCallbacks
{
    // Each index must equal the fragment's position in the list built in setupViewPager. Code
    // fetches adapter.getFragments()[index] and casts it to a fixed fragment class, so reordering
    // one side without the other makes those casts throw ClassCastException.
    enum class PageType(val index : Int){
        Login(0),
        ForgotPassword(1),
        TFA(2),
        PasswordChange(3),
        ServerSelection(4)
    }

    enum class LoginIdentifierType {
        both,
        email,
        none
    }

    enum class LoginMethod {
        Password,
        Fingerprint,
        Saml
    }

    // Holds the progress dialog of the most recently started task. Each onPreExecute overwrites
    // it, and each onPostExecute and onDestroy dismiss whatever it holds at that moment.
    private var loadingView: CustomProgressDialog? = null
    private val logTag = "LB_Activity_Login"
    // The same request code goes with both USE_FINGERPRINT permission requests: the direct one and
    // the one made from onConfirm.
    private val permissionRequestCode = 100
    // Created on first use by getLoginManager, which also registers this activity as the TFA
    // controller. Reach it through that method rather than the field.
    private var loginManager: LoginManager? = null
    // Set once in onCreate from the "network_disconnected" intent extra; when true, the
    // connection-lost dialog is shown.
    private var networkDisconnected: Boolean = false
    // Created on first use by getCrashReportManager, from both the main thread and the
    // crash-report background task.
    private var crashReportManager: CrashReportManager? = null

    private val openPreferencesListener: View.OnClickListener =
        View.OnClickListener { onClick -> openPreferences(onClick) }



    // Has two paths. With email, token, hash and serverUrl present and email and hash non-empty,
    // it posts the reset to serverUrl and routes the reply. Otherwise it opens deeplink in Chrome.
    // The background result is typed to carry three outcomes: a JSONObject on success, the Int
    // HTTP status on failure, and null when no response came back.
    private fun handleResetPasswordLink(
        email: String?,
        token: String?,
        hash: String?,
        serverUrl: String?,
        deeplink: String?
    ) {
        val vu = ViewUtils
        // The connectivity check comes before both paths, so even the browser fallback is refused
        // while offline.
        if (!vu.isNetworkConnected(this)) {
            val errorMessage = getString(R.string.CHANGE_MY_PASSWORD_ERROR_NO_INTERNET)
            vu.showInfoDialog(this, "", errorMessage)
            return
        }

        // token and serverUrl are only null-checked, so empty strings pass; email and hash must
        // also be non-empty.
        if (email != null &&
            token != null &&
            hash != null &&
            serverUrl != null &&
            email.isNotEmpty() &&
            hash.isNotEmpty()
        ) {
            val app = LBApplication.getApplication(this)
            app?.addLog(LogEvent("Asking for Pass Reset Token"))

            object : AsyncTask<Void?, Void?, Any?>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    loadingView = CustomProgressDialog(this@LB_Activity_Login)
                    loadingView?.let { ViewHelper.showMessageDialog(it, getString(R.string.LOADING)) }
                }

                override fun doInBackground(vararg voids: Void?): Any? {
                    // The base URL is switched before the request, so resetUserPassword and the
                    // later refreshToken go to the server named in the link.
                    WebServiceClient.getInstance().setBaseUrl(this@LB_Activity_Login, serverUrl)
                    val response = LoginManager.resetUserPassword(email, token, hash)
                    if (response != null && WebServiceClient.isSuccessful(response)) {
                        val responseBody = vu.responseToBodyString(response)
                        val jsonObject = JSONObject(responseBody)
                        // saveSession reads "sessid" and "session_name" with getString, which in
                        // org.json throws JSONException when a key is missing. A successful body
                        // therefore has to carry both.
                        saveSession(jsonObject)
                        // The token refresh runs here on the worker thread, before onPostExecute
                        // opens the password-change page.
                        if (jsonObject.has("pass_reset_token")) {
                            LoginManager(this@LB_Activity_Login).refreshToken()
                        }
                        return jsonObject
                    }
                    if (
                        response == null)
                    {
                        return null
                    }
                    // The status goes back boxed as an Int, so onPostExecute can tell it apart
                    // from the JSONObject and null outcomes by type.
                    return response.code
                }

                override fun onPostExecute(result: Any?) {
                    vu.dismissDialog(loadingView)
                    if (result == null) {
                        vu.showUnknownErrorDialog(this@LB_Activity_Login)
                    }
                    else if (result is JSONObject)
                    {
                        // A reset token opens the password-change page in Reset mode, with the
                        // email as uid and empty name and mail.
                        if (result.has("pass_reset_token"))
                        {
                            val passResetToken = result.getString("pass_reset_token")
                            showPasswordChange(email, PasswordManagementAction.Reset, passResetToken, "", "")
                        }
                        else
                        {
                            // A true "tfa" flag builds a Participant from method, uid, login_hash
                            // and tfa_length, then shows the TFA page. A body with neither key
                            // leaves the screen as it is once the loading dialog closes.
                            if (result.has("tfa") && result.getBoolean("tfa"))
                            {
                                val uid = result.getString("uid")
                                val login_hash = result.getString("login_hash")
                                val method : String = MeetingJsonParser.getString2(result, "method")
                                val tfa_length : Int = MeetingJsonParser.getInt(result, "tfa_length")

                                val loginHelper = Participant(method, uid, login_hash, tfa_length)

                                val index: Int = PageType.TFA.index
                                findViewById<ViewPager2>(ViewIds.loginPager).setCurrentItem(index, true)
                                val adapter: FragmentListAdapter = findViewById<ViewPager2>(ViewIds.loginPager).adapter as FragmentListAdapter
                                val tfaFragment = adapter.getFragments().get(index) as TfaFragment
                                // Arguments in order: activate TFA, the challenge data, no user
                                // id, no password hash, not SAML, not reset.
                                tfaFragment.configure(true, loginHelper, null, null, false, false)
                            }

                        }
                    }
                    else if (result is Int && result == 406)
                    {
                        val index: Int = PageType.ForgotPassword.index
                        findViewById<ViewPager2>(ViewIds.loginPager).setCurrentItem(index, true)
                        val adapter: FragmentListAdapter = findViewById<ViewPager2>(ViewIds.loginPager).adapter as FragmentListAdapter
                        val forgotPasswordFragment = adapter.getFragments().get(index) as ForgotPasswordFragment
                        forgotPasswordFragment.pasteClipboardCode()
                    }
                }
            }.execute()
        }
        else
        {
            // Fallback for an incomplete link: the deeplink opens as a VIEW intent restricted to
            // the Chrome package. If no activity matches, for example because Chrome is not
            // installed, startActivity throws ActivityNotFoundException and the unknown-error
            // dialog is shown.
            val builder = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
            builder.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            builder.setPackage("com.android.chrome")
            try {
                startActivity(builder)
            } catch (e: ActivityNotFoundException) {
                vu.showUnknownErrorDialog(this)
            }
            return
        }
    }

    // Signs in from a one-time link. token, hash and remainingRequests come from the PayloadData
    // label, code and detail in processOneTimeLink. The background result is a Participant when
    // the server asks for TFA, a user JSONObject on success, the Int status on HTTP failure, or
    // null with no response.
    private fun loginWithOneTimeLink(token: String?, hash: String?, remainingRequests: String?, forceSAML: Boolean) {

        val vu = ViewUtils
        if (!vu.isNetworkConnected(this)) {
            val errorMessage = getString(R.string.CHANGE_MY_PASSWORD_ERROR_NO_INTERNET)
            vu.showInfoDialog(this, "", errorMessage)
            return
        }

        // Only hash may be empty; token and remainingRequests must be non-empty. Incomplete links
        // return to the login form, unless SAML is forced.
        if (token == null || hash == null || remainingRequests == null || token.isEmpty() || remainingRequests.isEmpty()) {
            // Incomplete link: fall back to the login form, or show an error when SAML is forced
            if (!forceSAML) showLoginForm()
            else vu.showUnknownErrorDialog(this)
            return
        }

        val application = LBApplication.getApplication(this)
        application?.addLog(LogEvent("Asking for Pass Reset Token"))

        object : AsyncTask<Void?, Void?, Any?>() {
            override fun onPreExecute()
            {
                super.onPreExecute()
                loadingView = CustomProgressDialog(this@LB_Activity_Login)
                loadingView?.let { ViewHelper.showMessageDialog(it, getString(R.string.LOADING)) }
            }

            // A field of the task, written in doInBackground and read in onPostExecute; AsyncTask
            // makes such writes visible to onPostExecute.
            var errorMessage: String? = null

            override fun doInBackground(vararg voids: Void?): Any? {
                // The base URL is the first ApiEndpoints key plus the current language code plus a
                // slash. For example, with language "en" it becomes keys[0] + "en/".
                WebServiceClient.getInstance().setBaseUrl(this@LB_Activity_Login, app.belvenor.ApiEndpoints.INSTANCE.keys[0] + vu.currentLanguageCode() + "/")
                val response = LoginManager.requestOneTimeLink(token, hash, remainingRequests)
                if (response != null && WebServiceClient.isSuccessful(response)) {
                    val responseBody = vu.responseToBodyString(response)
                    val jsonObject = JSONObject(responseBody)
                    // get("tfa") == true matches only a Boolean true; a string "true" does not
                    // start the TFA branch.
                    if (jsonObject.has("tfa") && jsonObject.get("tfa") == true)
                    {
                        // A TFA challenge is required
                        return Participant(
                            jsonObject.get("method").toString(),
                            jsonObject.get("uid").toString(),
                            jsonObject.get("login_hash").toString(),
                            jsonObject.get("tfa_length") as Int)
                    }
                    // The login manager's processed result is preferred; the raw "user" object is
                    // the fallback when it returns null.
                    val body = getLoginManager().processLoginResponse(jsonObject)
                    if (body != null) return body
                    return MeetingJsonParser.getJsonObject(jsonObject, "user")
                }
                if (response == null) return null
                // For 406 the response body text is kept, and onPostExecute shows it verbatim as
                // the error message.
                if (response.code == 406) errorMessage = vu.responseToBodyString(response)
                return response.code
            }

            override fun onPostExecute(result: Any?) {
                vu.dismissDialog(loadingView)
                if (result == null)
                {
                    vu.showUnknownErrorDialog(this@LB_Activity_Login)
                    return
                }
                if (result == 406)
                {
                    val message = errorMessage
                    if (message != null)
                    {
                        vu.showInfoDialog(this@LB_Activity_Login, getString(R.string.ERROR), message)
                        return
                    }
                }
                // In the TFA case the link token is stored through saveUserId. The "SamlUsername"
                // intent extra goes to onDialogResult as the user id, with an empty password hash.
                if (result is Participant)
                {
                    val credentialsManager = CredentialsManager.getOrCreate(this@LB_Activity_Login)
                    credentialsManager.saveUserId(token)

                    val username: String? = this@LB_Activity_Login.intent.getStringExtra("SamlUsername" )
                    this@LB_Activity_Login.onDialogResult(false, result, username, "", forceSAML)
                    return
                }
                // A user object must carry non-empty uid, name and mail. Only then is uid stored
                // as the user id; otherwise the unknown-error dialog ends the flow.
                if (result is JSONObject)
                {
                    val id = MeetingJsonParser.getString2(result, "uid")
                    val firstname = MeetingJsonParser.getString2(result, "name")
                    val mail = MeetingJsonParser.getString2(result, "mail")
                    if (firstname.isNotEmpty() && mail.isNotEmpty() && id.isNotEmpty())
                    {
                        val credentialsManager = CredentialsManager.getOrCreate(this@LB_Activity_Login)
                        credentialsManager.saveUserId(id)
                    }
                    else
                    {
                        // Erreur de JsonParsing de l'utilisateur au retour du One Time Link
                        vu.showUnknownErrorDialog(this@LB_Activity_Login)
                        return
                    }
                    // With SAML forced, when isSameUserLoggedIn reports true, the user is sent to
                    // create an offline password instead of continuing the connection.
                    if (forceSAML && isSameUserLoggedIn(id))
                    {
                        showPasswordChange(
                            id,
                            PasswordManagementAction.CreateOfflinePassword,
                            null,
                            firstname,
                            mail
                        )
                        return
                    }
                }
                // The connection to the system servers continues here after a successful user
                // result.
                getLoginManager().connectSystemServers()
            }
        }.execute()
    }

    // Returns true when the stored user id differs from id or no password is stored. For example,
    // stored "42" with a stored password gives false for "42" and true for "7"; with no stored
    // password it gives true for any id.
    fun isSameUserLoggedIn(id : String) : Boolean
    {
        val credentialsManager = CredentialsManager.getOrCreate(this@LB_Activity_Login)
        val lastUserId = credentialsManager.getStoredUserId()
        val hasStoredPassword = credentialsManager.hasStoredPassword()
        return (lastUserId != id || !hasStoredPassword)
    }

    // Clears the cache on every launch. On a rooted device it also wipes all local storage and
    // swaps in the rooted layout, and onCreate returns as soon as this reports true.
    private fun checkRootedDevice(): Boolean
    {
        val rootDetector = RootDetector()
        val isRooted = rootDetector.isRooted()
        LocalStorageManager.clearCache(this)
        if (isRooted) {
            LocalStorageManager.clearAllStorage(this, true)
            setContentView(R.layout.rooted_login_activity)
        }
        return isRooted
    }

    // Deletes crash reports whose numeric timestamp is more than 7 days old, one PurgeOld batch at
    // a time. If the last report of a batch was old, it calls itself again to fetch the next
    // batch. Recursion ends when a batch is empty, or when its last report is recent, has no
    // timestamp or has a non-numeric one.
    private fun purgeOldCrashEvents()
    {
        val reports = getCrashReportManager().retrieveCrashReports(CrashReportManager.RetrieveLimit.PurgeOld)
        val vu = ViewUtils
        if (vu.isNotEmpty(reports))
        {
            var deleteRecursively = false
            var index = 0
            while (index < reports.size)
            {
                val report = reports[index++]
                val createDateMilliString = report.timestamp
                if (createDateMilliString != null)
                {
                    if (vu.isLong(createDateMilliString))
                    {
                        val createDateMilli = createDateMilliString.toLong()
                        val createDate = Date(createDateMilli)
                        val elapsed : Boolean = DateUtils.hasElapsedDays(createDate, 7)
                        // index has already been incremented past the current report, so index ==
                        // reports.size marks the last report of the batch. For a batch of 3, only
                        // the third report's age decides the recursion.
                        if (index == reports.size) deleteRecursively = elapsed
                        if (elapsed)
                        {
                            vu.logEvent("CrashEventLocalId", report.index.toString())
                            val deleted = getCrashReportManager().deleteCrashReport(report.index)
                            vu.logEvent("DeleteReturn", deleted.toString())
                        }
                    }
                }
            }
            if (deleteRecursively) purgeOldCrashEvents()
        }
    }

    // In the background it deletes the saved credential files, decrypted PDFs and other local
    // files, then the temp print files. executeOnExecutor runs it on the thread pool, in parallel
    // with tasks started through execute().
    private fun initializeAppAsync() {
        object : AsyncTask<Void?, Void?, Boolean?>() {
            override fun doInBackground(vararg voids: Void?): Boolean {
                clearSavedCredentials()

                LocalStorageManager.deleteDecryptedPdfs(this@LB_Activity_Login)
                LocalStorageManager.deleteFileEverywhere(applicationContext!!)
                releaseSecureStore()
                return true
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    private fun getCrashReportManager(): CrashReportManager {
        if (crashReportManager == null) crashReportManager = CrashReportManager(this)
        return crashReportManager!!
    }


    // Runs only while the "lb_e" file is absent. It creates two key pairs under fixed aliases and
    // then provisions the key. Every listed exception is printed and swallowed, so onCreate
    // carries on even if provisioning stopped partway.
    private fun initKeyStore() {
        if (!KeyStoreHelper.fileExists("lb_e", applicationContext)) {
            try {
                // Create the encryption and signature keys
                KeyStoreHelper.createKeyPairIfMissing(applicationContext, "lb_Alias")
                KeyStoreHelper.createKeyPairIfMissing(applicationContext, "lb_Alias_signature")
                KeyStoreHelper.provisionKey(applicationContext)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
             } catch (e: CertificateException) {
                e.printStackTrace()
            } catch (e: InvalidKeyException) {
                e.printStackTrace()
            } catch (e: KeyStoreException) {
                e.printStackTrace()
            } catch (e: SignatureException) {
                e.printStackTrace()
            } catch (e: UnrecoverableEntryException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalBlockSizeException) {
                e.printStackTrace()
            } catch (e: BadPaddingException) {
                e.printStackTrace()
            } catch (e: NoSuchProviderException) {
                e.printStackTrace()
            } catch (e: NoSuchPaddingException) {
                e.printStackTrace()
            } catch (e: InvalidAlgorithmParameterException) {
                e.printStackTrace()
            }
        }
    }


    // Runs only while "lb_pbkdf2" is absent; it stores the PBKDF2 salt through the AES-GCM cipher
    // instance. onCreate calls it right after initKeyStore.
    private fun initPbkdf2Key() {
        if (!KeyStoreHelper.fileExists("lb_pbkdf2", applicationContext)) {
            val aesCypher = AesGcmCipher.getInstance(this)
            val pbkdf2 = Pbkdf2CredentialHasher.getInstance()
            pbkdf2.storeSalt(aesCypher, applicationContext)
        }
    }

    private fun releaseSecureStore() {
        LocalStorageManager.clearTempPrintFiles(this)
    }

    // Returns true only when the document had a stored watermark and was passed to
    // deleteIfPending. A null or empty docId and a document without a watermark both give false.
    fun deleteDocumentWatermark(context: Context, docId: String?): Boolean
    {
        if (docId == null || docId.isEmpty()) return false
        if (LocalDocumentManager.obtain(context).hasWatermark(docId))
        {
            ViewUtils.logEvent("DeletingDocWithStoredWatermark", "DocId : $docId")
            LocalDocumentManager.obtain(context).deleteIfPending(docId)
            return true
        }
        return false
    }

    // Each stored document goes through one of two paths. If the watermark path handled it, the
    // expiry check is skipped; otherwise the document checks its own expiry.
    private fun deleteStaleDocuments()
    {
        val documents = LocalDocumentManager.obtain(this).getAllDocuments()
        documents.forEach { document ->
            val deleted = deleteDocumentWatermark(this, document.fileId)
            if (!deleted)
            {
                document.deleteIfExpired(this)
            }
        }
    }

    // Deletes the data of every local group whose syncLifeTime is 0. Groups with a null
    // syncLifeTime are skipped, and any other value is kept.
    fun deleteLocalPasswordEntries()
    {
        val groupsManager = LocalGroupsManager.getInstance(this)
        val groups = groupsManager.getAllGroups()
        for (group in groups)
        {
            val syncLifeTime = group.syncLifeTime ?: continue
            if(syncLifeTime.toInt() == 0)
            {
                groupsManager.deleteGroupData(group.nid, true)
            }
        }
    }

    private fun runContextCleanup(context: Context)
    {
        val manager = LocalMeetingsManager.getInstance(context)
        manager.getAllMeetings().forEach { meeting ->
            meeting.deleteIfExpired(context)
        }
    }

    // Tools with no lifetime are skipped. A lifetime of 0, or more seconds since sync than the
    // lifetime, triggers deleteIfExpired. For example, lifetime 3600 with 4000 seconds elapsed
    // triggers it; 3000 seconds does not.
    private fun deleteExpiredItems(context: Context)
    {
        for (synchedItem in ToolsManager(context).getAllTools())
        {
            val seconds = synchedItem.secondsSinceSync()
            val delta = synchedItem.lifetime
            if (delta == null)
            {
                continue
            }
            val lifetimeSeconds: Long = delta.toLong()
            if (lifetimeSeconds == 0L || seconds > lifetimeSeconds)
            {
                synchedItem.deleteIfExpired(context)
            }
        }
    }

    // The activity is recorded as the application's currentActivity before the preferences screen
    // is started.
    private fun openPreferences(v: View) {
        val intent = Intent(this, LB_Preferences_Activity::class.java)
        val application = LBApplication.getApplication(this)
        application?.currentActivity = this
        startActivity(intent)
    }

    // Deletes the two stored credential files named below when they exist; a missing file is not
    // an error.
    private fun clearSavedCredentials()
    {
        LocalStorageManager.deleteFileIfExists(applicationContext, "lb_u_u_sha256")
        LocalStorageManager.deleteFileIfExists(applicationContext, "lb_u_p_sha256")
    }

    // Index 0 is PageType.Login.
    private fun showLoginPage()
    {
        findViewById<ViewPager2>(ViewIds.loginPager).setCurrentItem(0, true)
    }

    // The no-argument Handler binds to the calling thread's looper, the main thread when called
    // from onCreate. The one-time link is therefore processed on the main thread 1000 ms later,
    // after the pager is set up.
    private fun handleOneTimeLinkDelayed() {
        Handler().postDelayed({ this.processOneTimeLink() }, 1000)
    }




    // Does nothing unless the "OneTimeLink" extra is a PayloadData. Its label, code and detail
    // become the token, hash and remaining-request count, and the "ForceSaml" extra defaults to
    // false.
    private fun processOneTimeLink()
    {
        val linkFromIntent = this.intent.getSerializableExtra("OneTimeLink")
        val forceSAML = this.intent.getBooleanExtra("ForceSaml", false);
        if (linkFromIntent !is PayloadData) return
        val link = linkFromIntent
        loginWithOneTimeLink(link.label, link.code, link.detail, forceSAML)
    }

    // Only an array "resetPassword" extra is handled; a missing or non-array extra does nothing.
    // The String elements feed PayloadData, and all elements joined by "/" are appended to the
    // "resetPasswordURL" extra to build the deeplink. For example, URL U and elements [e, t, h]
    // give U + "e/t/h".
    private fun handleResetPasswordIntent() {
        val intent = this.intent
        val resetPasswordFromIntent = intent.getSerializableExtra("resetPassword")
        val resetPasswordUrl = intent.getStringExtra("resetPasswordURL")
        if (resetPasswordFromIntent == null) {
            return
        }
        val resetPassword = ArrayList<String>()
        if (resetPasswordFromIntent is Array<*>) {
            for (o in resetPasswordFromIntent) {
                if (o is String) {
                    resetPassword.add(o)
                }
            }
            val payloadData = PayloadData(resetPassword)
            val passwordResetToken = resetPasswordFromIntent.joinToString("/")
            val deeplink: String = resetPasswordUrl + passwordResetToken
            handleResetPasswordLink(
                payloadData.label,
                payloadData.code,
                payloadData.detail,
                resetPasswordUrl,
                deeplink
            )
        }
    }

    // Cancels, with interruption, every task in the application's userTracker list that is not
    // FINISHED. Null entries and a missing application or tracker are skipped.
    private fun cancelRunningTasks()
    {
        val vu = ViewUtils
        vu.logEvent("AsyncTaskToAbort", LBApplication.getApplication(this)?.userTracker?.asyncTasks?.size.toString())
        for (i in LBApplication.getApplication(this)?.userTracker?.asyncTasks?.indices ?: emptyList<Int>())
        {
            val task = LBApplication.getApplication(this)?.userTracker?.asyncTasks?.get(i)
            if (task == null) continue

            if (task.status != AsyncTask.Status.FINISHED) {
                task.cancel(true)
                vu.logEvent("AsyncTaskToAbort", "Canceling number : $i")
            }
        }
    }

    // A finishing activity gets no dialog. The dialog receives this activity as its callback.
    private fun showDisconnectionError(context: Activity)
    {
        if (context.isFinishing) return
        val message = context.getString(R.string.DISCONNECTION_ERROR)
        ConnexionLostDialog(context, message, this).show()
    }


    // The fragments are added in PageType order: Login 0, ForgotPassword 1, TFA 2, PasswordChange
    // 3, ServerSelection 4.
    private fun setupViewPager()
    {
        findViewById<AppCompatImageView>(ViewIds.settingsButton).setOnClickListener(openPreferencesListener)

        val loginFragment = LoginFragment.newInstance()

        val forgotPasswordFragment = ForgotPasswordFragment()
        val tfaFragment = TfaFragment.newInstance()
        val passwordChangeFragment = PasswordChangeFragment.newInstance()
        val serverSelector = ServerSelectorFragment()

        val fragments = ArrayList<Fragment>()
        fragments.add(loginFragment)
        fragments.add(forgotPasswordFragment)
        fragments.add(tfaFragment)
        fragments.add(passwordChangeFragment)
        fragments.add(serverSelector)

        val viewPager = findViewById<ViewPager2>(ViewIds.loginPager)
        // Disable swipe navigation
        viewPager.setUserInputEnabled(false)
        viewPager.adapter = FragmentListAdapter(this, fragments)

        // The back button always returns to page 0, the login page.
        findViewById<LinearLayout>(ViewIds.backButton).setOnClickListener(
            View.OnClickListener { onClick -> onLoginPageClick(onClick) })

        // Listen selected page
        viewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                // The back button is hidden on the login page and shown on every other page.
                override fun onPageSelected(position: Int) {
                    findViewById<LinearLayout>(ViewIds.backButton)
                        .setVisibility(if (position == 0) View.GONE else View.VISIBLE)
                    super.onPageSelected(position)
                }
            })
    }

    private fun onLoginPageClick(v: View)
    {
        findViewById<ViewPager2>(ViewIds.loginPager).setCurrentItem(0, true)
    }

    // Builds a SessionInfo from "sessid", "session_name" and the client's current base URL, then
    // sets it on both the web client and the application. The token is stored only when it is
    // non-empty. It is called from worker threads in the reset-link and TFA tasks.
    private fun saveSession(response: JSONObject) {
        val sessionId = response.getString("sessid")
        val sessionName = response.getString("session_name")
        val baseUrl = WebServiceClient.getInstance().baseUrl

        val userModel = SessionInfo(sessionId, sessionName, baseUrl)
        WebServiceClient.getInstance().setSession(this, userModel)
        val application = LBApplication.getApplication(this)
        application?.userModel = userModel

        val token = MeetingJsonParser.getString2(response, "token")
        if (token.isNotEmpty()) {
            WebServiceClient.getInstance().setToken(this, token)
        }
    }

    // Moves to the login page before asking its fragment to show the biometric prompt.
    fun onBiometricLogin() {
        val index : Int  = PageType.Login.index
        val viewPager = findViewById<ViewPager2>(ViewIds.loginPager)
        viewPager.setCurrentItem(index, true)
        val adapter : FragmentListAdapter = viewPager.adapter as FragmentListAdapter
        val loginFragment = adapter.getFragments().get(index) as LoginFragment
        loginFragment.showBiometricPrompt()
    }

    // Returns to the login page and has its fragment show the connect layout.
    fun showLoginForm() {
        val index : Int = PageType.Login.index
        val viewPager = findViewById<ViewPager2>(ViewIds.loginPager)
        viewPager.setCurrentItem(index, true)
        val adapter : FragmentListAdapter = viewPager.adapter as FragmentListAdapter
        val loginFragment = adapter.getFragments().get(index) as LoginFragment
        loginFragment.showConnectLayout()
    }

    // Creates the manager once and registers this activity as its TFA controller before first use.
    private fun getLoginManager(): LoginManager {
        if (loginManager == null) {
            loginManager = LoginManager(this)
            loginManager!!.setTfaController(this)
        }
        return loginManager!!
    }

    // A saved email leads to a forced password change, with the email as uid.
    override fun onSaved(email: String, resetPasswordToken: String) {
        onRequest(email, resetPasswordToken, PasswordManagementAction.Force)
    }

    // When isPasswordReset is null or false, this is a login TFA and needs non-empty username, uid
    // and loginHash. Otherwise the code goes to loginWithTfa with uid and loginHash.
    override fun onSubmit(
        tfa_code_to_send: String,
        isPasswordReset: Boolean?,
        uid: String?,
        loginHash: String?,
        username: String?,
        passwordSha256: String?,
        saml: Boolean,
        reset: Boolean
    ) {
        if (isPasswordReset == null || !isPasswordReset)
        {
            if (!username.isNullOrEmpty() && !uid.isNullOrEmpty() && !loginHash.isNullOrEmpty())
            {
                // Trims characters up to and including space from both ends and lowercases with
                // Locale.ROOT. For example, "  Bob@X " becomes "bob@x".
                val normalizedUsername = username.trim { it <= ' ' }.lowercase(Locale.ROOT)
                getLoginManager().loginWithTfa(uid, loginHash, tfa_code_to_send, normalizedUsername, passwordSha256, saml, reset)
                return
            }

            // The log records the username and uid, but only whether login_hash was empty.
            LBApplication.getApplication(applicationContext)?.addLog(LogEvent(
                "An issue happened during the TFA challenge: username = '" + username + "', " +
                        "uid = '" + uid + "', login_hash is isNullOrEmpty = " + (loginHash == null || loginHash.isEmpty())
            ))

            val error = getString(R.string.UNKNOWN_ERROR)
            val vu = ViewUtils
            vu.showInfoDialog(this, "", error)
            return
        }
        loginWithTfa(tfa_code_to_send, uid, loginHash)
    }

    // Clicking the back button already shows page 0; the page is then selected again and the login
    // fields are prefilled.
    fun onReturnToLogin(uid: String, loginHash: String, username: String?, passwordSha256: String?) {
        findViewById<LinearLayout>(ViewIds.backButton).performClick()
        val index : Int = PageType.Login.index
        val viewPager = findViewById<ViewPager2>(ViewIds.loginPager)
        viewPager.setCurrentItem(index, true)
        val adapter : FragmentListAdapter = viewPager.adapter as FragmentListAdapter
        val loginFragment = adapter.getFragments().get(index) as LoginFragment
        loginFragment.prefillCredentials(uid, loginHash, username, passwordSha256)
    }

    override fun onEmailSubmitted(email: String) {
        forgotPassword(email)
    }

    override fun onUpdate(uid: String, loginHash: String)
    {
        // uid goes in as requestNewTfa's codeHex argument and loginHash as its uuid argument,
        // matching the order resendTfaCode expects.
        requestNewTfa(uid, loginHash)
    }

    // Methods other than sms (totp) fall back to a code sent by SMS
    override fun onSave(uid: String, loginHash: String, username: String?, password: String?)
    {
        getLoginManager().fallbackTfa(uid, loginHash, username, password)
    }

    // The TFA fragment is configured before the pager moves to it, so the page shows the new
    // challenge as soon as it appears.
    override fun onLoginResult(bActivateTfa: Boolean, tfaHelper: Participant, userId: String?, passwordSha256: String?, saml: Boolean, reset: Boolean) {
        val position = PageType.TFA.index
        val fragListAdapter: FragmentListAdapter = findViewById<ViewPager2>(ViewIds.loginPager).adapter as FragmentListAdapter
        val tfaFragment: TfaFragment = fragListAdapter.getFragments()[position] as TfaFragment

        tfaFragment.configure(bActivateTfa, tfaHelper, userId, passwordSha256, saml, reset)
        findViewById<ViewPager2>(ViewIds.loginPager).setCurrentItem(position, true)
    }

    // Index 1 is the forgot-password page.
    override fun onHide() {
        findViewById<ViewPager2>(ViewIds.loginPager).setCurrentItem(1, true)
    }

    override fun onDialogResult(mode: Boolean, tfaHelper: Participant, userId: String?, passwordSha256: String?, saml : Boolean) {
        // The switch is on the login page, which the pager drops once another page is shown
        val switchView: SwitchCompat? = findViewById(ViewIds.modeSwitch)
        // The switch state becomes onLoginResult's saml argument, and the incoming saml flag
        // becomes its reset argument. A missing switch counts as off.
        onLoginResult(mode, tfaHelper, userId, passwordSha256, switchView?.isChecked == true, saml)
    }

    override fun onRequest(uid: String, pass_reset_token: String, type: PasswordManagementAction) {
        showPasswordChange(uid, type, pass_reset_token, null, null)
    }

    // Reset and Force return to the login page, and CreateOfflinePassword continues the server
    // connection. A null or other action does nothing.
    override fun onResponse(mode: PasswordManagementAction?) {
        when (mode) {
            PasswordManagementAction.Reset, PasswordManagementAction.Force -> showLoginPage()
            PasswordManagementAction.CreateOfflinePassword -> getLoginManager().connectSystemServers()
            else -> {}
        }
    }

    override fun onServerSelected(url: String, serverList: JSONObject?) {
        getLoginManager().selectServer(url, serverList)
    }

    // Only the exact string "true" counts as disconnected; a missing intent or extra gives false.
    private fun isNetworkDisconnected(activity: Activity): Boolean {
        val intent = activity.intent ?: return false
        val value = intent.getStringExtra("network_disconnected")
        return value == "true"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // On a rooted device nothing below runs: no keys, no pager and no intent handling.
        val rooted = checkRootedDevice()
        if (rooted) return

        setContentView(R.layout.activity_login)

        // Devices below Android 11 (API R) get a warning dialog that includes their release
        // string; login still continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val title = getString(R.string.ANDROID_VERSION_WARNING_TITLE)
            val ok = getString(R.string.OK)
            val versionDialog = CustomDialog(this, title, ok, "")
            val message = getString(R.string.ANDROID_VERSION_WARNING_MESSAGE, Build.VERSION.RELEASE)
            versionDialog.showMessage(message)
            versionDialog.show()
        }

        // The keys are provisioned before the PBKDF2 salt, which is stored through the AES-GCM
        // cipher, and before the web session is reset.
        initKeyStore()
        initPbkdf2Key()
        WebServiceClient.getInstance().resetSession(this)

        val credentialsManager = CredentialsManager.getOrCreate(this)
        credentialsManager.clearCachedUsername()
        SurveyAnswerStore.clear()

        // The layout is inflated a second time, so setupViewPager finds its views in this second
        // hierarchy.
        setContentView(R.layout.activity_login)

        // On les reset dans l'application aussi
        val application = LBApplication.getApplication(this)
        // A fresh UserSession and an empty SessionInfo replace the application's state from any
        // earlier login.
        application?.userSession = UserSession()
        application?.userModel = SessionInfo("", "", "")
        application?.let { DocumentSyncManager.getInstance(it).startDownloads() }

        networkDisconnected = isNetworkDisconnected(this)
        if (networkDisconnected)
        {
            showDisconnectionError(this)
        }

        // The pager must exist before the intent handlers run, because their results look up pages
        // through its adapter.
        setupViewPager()

        initializeAppAsync()

        handleResetPasswordIntent()
        handleOneTimeLinkDelayed()

        // Tasks still tracked from an earlier session are cancelled here.
        cancelRunningTasks()

        checkFingerprintPermission()

        // The application's group repositories start from an empty map on each visit to this
        // screen.
        application?.groupRepositories = LinkedHashMap()

        ViewerState.instance.reset()

        NotificationsService.createNotificationChannel(this)

        // The notification channel is created before the push token is fetched.
        val notificationTokenManager = NotificationTokenManager.getOrCreate(this)
        notificationTokenManager.fetchToken()
    }

    // Without the permission, it either explains through the fingerprint dialog, with this
    // activity handling confirm and cancel, or requests the permission directly. With the
    // permission granted, it checks the authenticator's activation.
    private fun checkFingerprintPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.USE_FINGERPRINT))
            {
                FingerprintAuthenticator.getInstance(this).showAuthDialog(this, this)
            }
            else
            {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.USE_FINGERPRINT), permissionRequestCode)
            }
        }
        else
        {
            FingerprintAuthenticator.getInstance(this).isActivated()
        }
    }


    override fun onConfirm() {
        // Confirming the explanation dialog makes the same permission request, with the same
        // request code, as the direct path.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.USE_FINGERPRINT), permissionRequestCode)
    }

    override fun onCancel() {}

    /** The server requires SAML for this user (login result "SAML"): the login form switches to it. */
    override fun onToggle(username: String, toggle: Boolean) {
        val adapter = findViewById<ViewPager2>(ViewIds.loginPager).adapter as FragmentListAdapter
        (adapter.getFragments().get(PageType.Login.index) as LoginFragment).forceSaml(username, toggle)
    }

    // The fragment's arguments are set before the page is shown. name and mail may be null or
    // empty when the caller has none.
    fun showPasswordChange(uid: String, requestType: PasswordManagementAction, resetPasswordToken: String?, name: String?, mail: String?) {
        val index = PageType.PasswordChange.index
        val fragListAdapter: FragmentListAdapter = findViewById<ViewPager2>(ViewIds.loginPager).adapter as FragmentListAdapter
        val passwordFragment = fragListAdapter.getFragments().get(index) as PasswordChangeFragment
        passwordFragment.setPasswordChangeArgs(uid, name, mail, requestType, resetPasswordToken)
        findViewById<ViewPager2>(ViewIds.loginPager).setCurrentItem(index, true);
    }

    // When offline it shows an error and returns to the login page. An empty username or a missing
    // application sends no request and ends in the error dialog. Only HTTP 200 counts as success
    // and returns to the login page.
    private fun forgotPassword(username: String)
    {
        val vu = ViewUtils
        if (!vu.isNetworkConnected(this))
        {
            val errorMessage = getString(R.string.RESET_PASSWORD_ERROR_NO_INTERNET)
            vu.showInfoDialog(this, "", errorMessage)

            showLoginPage()
            return
        }
        val application = LBApplication.getApplication(this)
        application?.addLog(LogEvent("Forgot password web service call"))

        object : AsyncTask<Void, Void, Response?>() {

            override fun onPreExecute() {
                super.onPreExecute()
                loadingView = CustomProgressDialog(this@LB_Activity_Login)
                loadingView?.let { ViewHelper.showMessageDialog(it, getString(R.string.LOADING)) }
            }

            override fun doInBackground(vararg voids: Void): Response? {
                try {
                    val argumentsJson = JSONObject()
                    argumentsJson.put("name", username)

                    if (username.isNotEmpty())
                    {
                        val app = LBApplication.getApplication(this@LB_Activity_Login)
                        if (app != null) {
                            return LoginManager.requestNewPassword(app, argumentsJson)
                        }
                    }
                } catch (e: JSONException) {
                    // A JSONException while building the arguments is printed, and the task
                    // returns null, which leads to the error dialog.
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(response: Response?) {
                vu.dismissDialog(loadingView)
                if (response != null && response.code == HttpURLConnection.HTTP_OK) {
                    val app = LBApplication.getApplication(this@LB_Activity_Login)
                    app?.addLog(LogEvent("Forgot password web service successful"))
                    val title = getString(R.string.SUCCESS)
                    val message = getString(R.string.RESET_PASSWORD_SUCCESS)
                    vu.showInfoDialog(this@LB_Activity_Login, title, message)

                    showLoginPage()
                }
                else {
                    val app = LBApplication.getApplication(this@LB_Activity_Login)
                    app?.addLog(LogEvent("Forgot password web service failed"))
                    val title = getString(R.string.ERROR)
                    val message = getString(R.string.RESET_PASSWORD_ERROR, username)
                    vu.showInfoDialog(this@LB_Activity_Login, title, message)
                }
            }
        }.execute()
    }


    private fun requestNewTfa(codeHex: String, uuid: String)
    {
        val vu = ViewUtils
        if (!vu.isNetworkConnected(this))
        {
            val errorMessage = getString(R.string.RESET_PASSWORD_ERROR_NO_INTERNET)
            vu.showInfoDialog(this, "", errorMessage)
            return
        }

        val application = LBApplication.getApplication(this)
        application?.addLog(LogEvent("Asking new TFA"))

        object : AsyncTask<Void?, Void?, Boolean>() {

            override fun onPreExecute()
            {
                super.onPreExecute()
                loadingView = CustomProgressDialog(this@LB_Activity_Login)
                loadingView?.let { ViewHelper.showMessageDialog(it, getString(R.string.LOADING)) }
            }

            // The request carries codeHex and uuid in that order; only failure shows a dialog, and
            // success leaves the TFA page as it is.
            override fun doInBackground(vararg voids: Void?): Boolean
            {
                val response = LoginManager.resendTfaCode(codeHex, uuid)
                return WebServiceClient.isSuccessful(response)
            }

            override fun onPostExecute(isSuccessful: Boolean)
            {
                vu.dismissDialog(loadingView)
                if (!isSuccessful)
                {
                    val title = getString(R.string.ERROR)
                    val message = getString(R.string.UNKNOWN_ERROR)
                    vu.showInfoDialog(this@LB_Activity_Login, title, message)
                }
            }
        }.execute()
    }

    // Verifies a TFA code for a password reset. The body is returned only if the request succeeds
    // and the token refresh reports true; anything else leads to the error dialog. On success with
    // a non-null uuid, the page moves to password change in Reset mode with the "pass_reset_token"
    // value.
    private fun loginWithTfa(optionalCode: String?, uuid: String?, codeHex: String?)
    {
        object : AsyncTask<Void?, Void?, String?>() {
            override fun doInBackground(vararg voids: Void?): String? {
                val response = LoginManager.verifyTfaCode(optionalCode!!, uuid, codeHex)
                if (response != null && WebServiceClient.isSuccessful(response))
                {
                    val vu = ViewUtils
                    val responseBody = vu.responseToBodyString(response)
                    val jsonObject = JSONObject(responseBody)
                    saveSession(jsonObject)

                    val tokenRefreshed = getLoginManager().refreshToken()
                    if (tokenRefreshed != null && tokenRefreshed)
                    {
                        return responseBody
                    }
                }
                return null
            }

            /**
             * Declared after doInBackground, but AsyncTask still runs it first on the main thread.
             */
            override fun onPreExecute() {
                super.onPreExecute()
                loadingView = CustomProgressDialog(this@LB_Activity_Login)
                loadingView?.let { ViewHelper.showMessageDialog(it, getString(R.string.LOADING)) }
            }

            override fun onPostExecute(result: String?)
            {
                val vu = ViewUtils
                vu.dismissDialog(loadingView)
                if (result != null)
                {
                    if (uuid != null)
                    {
                        val jsonObject = JSONObject(result)
                        val passResetToken = jsonObject.getString("pass_reset_token")
                        onRequest(uuid, passResetToken, PasswordManagementAction.Reset)
                    }
                }
                else
                {
                    val title = getString(R.string.ERROR)
                    val message = getString(R.string.UNKNOWN_ERROR)
                    vu.showInfoDialog(this@LB_Activity_Login, title, message)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    // Also StartCallback.onStart, called when the connection-lost dialog is closed
    public override fun onStart()
    {
        super.onStart()
    }

    override fun onResume()
    {
        super.onResume()
        // Local files are deleted whenever the screen comes back to the foreground, and again in
        // onStop.
        LocalStorageManager.deleteFileEverywhere(applicationContext)
    }

    override fun onStop()
    {
        super.onStop()
        LocalStorageManager.deleteFileEverywhere(applicationContext)
    }

    override fun onDestroy() {
       super.onDestroy()

       val vu = ViewUtils
       // Dismisses whichever loading dialog is current, so none outlives the activity.
       vu.dismissDialog(loadingView)
    }

    override fun onContext(context: Context?)
    {
        // Group and document cleanup use this activity as the context and run even when no context
        // is passed.
        deleteLocalPasswordEntries()
        deleteStaleDocuments()

        // Clear data if expired
        if (context == null) return
        // Meeting and tool expiry run only with the non-null context supplied by the caller.
        runContextCleanup(context)
        deleteExpiredItems(context)
    }

    // When offline it does nothing. Otherwise a background task purges week-old crash reports. If
    // forceSend is true or the crash flag is set, it sends the remaining reports and deletes them
    // locally only after an HTTP 200.
    override fun onLoading(forceSend: Boolean)
    {
        if (!ViewUtils.isNetworkConnected(this)) return

        object : AsyncTask<Void?, Void?, Void?>()
        {
            override fun doInBackground(vararg voids: Void?): Void?
            {
                purgeOldCrashEvents()
                val crashReporter = CrashReporter.instance
                val shouldSendReport = crashReporter.hasCrashReportFlag(this@LB_Activity_Login)
                if (forceSend || shouldSendReport)
                {
                    val application = LBApplication.getApplication(this@LB_Activity_Login)
                    application?.addLog(LogEvent("$logTag sendCrashReport"))

                    // check crash event local db
                    val reports = getCrashReportManager().retrieveCrashReports(CrashReportManager.RetrieveLimit.All)
                    // With nothing stored, no report is sent and the crash flag is left as it is.
                    if (reports != null && reports.size > 0)
                    {
                        val stringifiedReports = crashReporter.formatEvents(reports)
                        val systemInfo = getCrashReportManager().loadCrashInfo()
                        try
                        {

                            val credentialsManager = CredentialsManager.getOrCreate(this@LB_Activity_Login)
                            val userId = credentialsManager.getStoredUserId()
                            val data = crashReporter.buildReportJson(this@LB_Activity_Login, userId, stringifiedReports, systemInfo)
                            val statusCode = crashReporter.sendReport(data)
                            if (!ViewUtils.equalsInt(statusCode, HttpURLConnection.HTTP_OK))
                            {
                                application?.addLog(LogEvent("Send crash report failed"))
                            }
                            if (statusCode == HttpURLConnection.HTTP_OK)
                            {
                                // Remove crash report locally
                                removeCrashEvents(reports)
                            }
                        }
                        catch (e: JSONException)
                        {
                            e.printStackTrace()
                        }
                    }
                }
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Clears the crash flag, then deletes exactly the reports that were sent.
    private fun removeCrashEvents(reports: ArrayList<LogEvent>)
    {
        val crashReporter = CrashReporter.instance
        crashReporter.setCrashReportFlag(this, false)
        getCrashReportManager().deleteCrashReports(reports)
    }



    // Without super.onBackPressed() the system back key does nothing; other pages are left through
    // the on-screen back button.
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }


}
