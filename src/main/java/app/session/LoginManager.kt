/*
 * Runs the app's sign-in against a list of servers and then loads the signed-in user's session,
 * groups and profile into the application object and local storage. login posts the credentials
 * through postCredentials and tryLogin, which tries each server in turn and turns the replies into
 * a single result code. handleLoginResult maps that code to a dialog, a TFA step, a forced
 * password change or, on success, a fingerprint prompt or SystemConnectTask. SystemConnectTask
 * calls system/connect on every configured server, passes each accepted reply through
 * applyLoginResponse, and ends in openTabs. The TFA, certificate and session fields set during
 * login are read later by handleLoginResult and the dialog callbacks, so the same instance must
 * handle the whole flow.
 */
package app.session

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.util.Base64
import androidx.lifecycle.lifecycleScope
import app.resources.Constants
import app.auth.ui.PasswordChangeFragment
import app.callbacks.DialogActions
import app.callbacks.DismissCallback
import app.callbacks.RetryCallback
import app.callbacks.SettingsCallback
import app.dialogs.CloseMessageDialog
import app.dialogs.CloseMessageDialog.CloseDialogCallback
import app.dialogs.ErrorDialog
import app.dialogs.NewVersionDialog
import app.belvenor.ApiEndpoints
import app.belvenor.WebServiceClient
import app.belvenor.WebServiceClient.ApiResult
import app.belvenor.WebServiceClient.HttpVerb
import app.meeting.GroupInfo
import app.meeting.SessionGroups
import app.meeting.SessionInfo
import app.meeting.UserProfile
import app.security.AesGcmCipher
import app.security.KeyStoreHelper
import app.security.PinRegistry
import app.util.EncryptedFileStore
import app.util.MeetingJsonParser
import app.util.Participant
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.LB_Activities.BaseFragment
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Objects.CountryContacts.ConnectionMode
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.UserSession
import com.alsavio.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Arrays
import java.util.Collections
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Coordinates the login flow for one screen and receives the callbacks of the dialogs it opens:
 * fingerprint confirm or cancel, retry, dismiss, and the close button of the suggested-upgrade
 * dialog. UI steps go through the activity passed in, and the stored session goes through
 * LBApplication and the storage helpers.
 */
class LoginManager(private val activity: BaseFragment) : LocalStore(activity), DialogActions, RetryCallback,
    DismissCallback, CloseDialogCallback {

    /**
     * Certificate outcome of the last tryLogin run: Pass when every server passed its pin check,
     * ShouldUpdate when at least one failed, and MustUpdate when the failures reached the number
     * of servers; handleLoginResult checks it before the response code.
     */
    enum class UpdateState {
        Pass, ShouldUpdate, MustUpdate
    }

    /**
     * Uid of the user who logged in last. tryLogin clears it, login and loginWithTfa set it, and
     * handleLoginResult reads it for the same-user check and the forced password change.
     */
    private var userId: String? = null

    /**
     * Receives the TFA dialog request, the SAML toggle and the forced password change; when it is
     * null, those steps do nothing.
     */
    private var tfaController: SettingsCallback? = null
    /**
     * E-mail of the logged user, read from the login response; credentials are stored only while
     * it is non-null.
     */
    private var sessionKey: String? = null
    /**
     * TFA data saved by login when the server asks for a second factor, then handed to
     * showTfaDialog by handleLoginResult and fallbackTfa.
     */
    private var tfaUid: String? = null
    private var tfaMethod: String? = null
    private var tfaLength: Int? = null
    private var tfaLoginHash: String? = null

    /**
     * Server base URLs in the order tryLogin tries them; tryLogin may reverse this list in place,
     * and checkSamlUser always uses its first entry.
     */
    private val serverUrls = ApiEndpoints.INSTANCE.keys
    /**
     * Filled by SystemConnectTask with the system/connect reply of each server that returned a
     * real user, keyed by that server's URL.
     */
    private val serverCredentials = HashMap<String, JSONObject>()
    private var updateState = UpdateState.Pass

    /**
     * Background task that asks every server in Constants.SERVER_ARRAY for the current user and
     * then opens the tabs or shows an error, depending on how many servers answered with a user.
     */
    private class SystemConnectTask(
        private val dialog: CustomProgressDialog,
        private val loginManager: LoginManager
    ) :
        AsyncTask<Void, Void, HashMap<String, JSONObject>>() {

        /**
         * Sets the shared client's base URL before each call, so the POST goes to that server. A
         * server is kept only when its reply has a user whose uid is not "0". A failing server
         * dismisses the dialog and the loop moves on to the next one.
         */
        override fun doInBackground(vararg voids: Void): HashMap<String, JSONObject> {
            for (server in Constants.SERVER_ARRAY) {
                WebServiceClient.getInstance().setBaseUrl(loginManager.activity, server)
                try {
                    val response: Response? = WebServiceClient.getInstance().callApi(
                        HttpVerb.Post,
                        "api/app_service/system/connect",
                        null,
                        false,
                        false
                    )
                    if (WebServiceClient.isSuccessful(response)) {
                        val body = ViewUtils.responseToBodyString(response!!)
                        val jsonObject = JSONObject(body)
                        // getJSONObject throws when "user" is missing, and that exception is
                        // caught below, so a reply without a user is skipped like a failed one.
                        if (jsonObject.getJSONObject(
                                "user"
                            ) != null && jsonObject.getJSONObject(
                                "user"
                            ).getString("uid") != "0"
                        ) {
                            loginManager.serverCredentials[server] = jsonObject
                        }
                    }
                } catch (e: Exception) {
                    ViewUtils.dismissDialog(dialog)
                    e.printStackTrace()
                }
            }
            return loginManager.serverCredentials
        }

        /**
         * Chooses the next step by how many servers accepted the user: two or more are all loaded
         * and then the tabs open; exactly one goes through selectServer; none shows the generic
         * error dialog.
         */
        override fun onPostExecute(stringObjectHashMap: HashMap<String, JSONObject>) {
            ViewUtils.dismissDialog(dialog)
            if (loginManager.serverCredentials.size > 1) {
                // The replies are applied on Dispatchers.Default because applyLoginResponse
                // downloads the avatar, and the tabs are opened afterwards on the main thread.
                loginManager.activity.lifecycleScope.launch {
                    withContext(Dispatchers.Default) {
                        for ((url, jsonObject) in loginManager.serverCredentials) {
                            // applyLoginResponse builds the SessionInfo from the client's current
                            // base URL, so the base URL has to point to this server before the
                            // call.
                            WebServiceClient.getInstance()
                                .setBaseUrl(loginManager.activity, url)
                            if (jsonObject == null) continue
                            val user = jsonObject.getJSONObject("user") ?: continue
                            val mail: String = user.getString("mail") ?: continue
                            val groupsMap = MeetingJsonParser.parseSessionGroups(jsonObject.toString())
                            // storeGroups is true here, so every server's groups and user model
                            // are kept under its URL in the application's maps. The single session
                            // and user fields are overwritten on each pass, so the last server in
                            // iteration order wins.
                            loginManager.applyLoginResponse(
                                mail,
                                jsonObject,
                                groupsMap,
                                url,
                                true
                            )
                        }
                    }
                    withContext(Dispatchers.Main) {
                        loginManager.openTabs(loginManager.activity)
                    }
                }
            } else if (loginManager.serverCredentials.size == 1) {
                val url: String = loginManager.serverCredentials.keys.first().toString()
                loginManager.selectServer(url, loginManager.serverCredentials[url])
            } else {
                ViewUtils.showUnknownErrorDialog(loginManager.activity)
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            ViewHelper.showMessageDialog(
                dialog,
                loginManager.activity.resources.getString(R.string.SIGN_IN_PROGRESS)
            )
        }
    }

    /**
     * Turns one login or system/connect reply into app state. It sets the client session from
     * sessid, session_name and the optional token, saves the encrypted offline user name and the
     * SAML flag, loads the avatar and group images, persists the user, then fills LBApplication
     * and the default group. A missing sessid or session_name throws JSONException, which skips
     * every later step. The catch only prints the exception.
     */
    private fun applyLoginResponse(
        userName: String?,
        responseDocument: JSONObject?,
        groups: LinkedHashMap<String, GroupInfo>,
        serverUrl: String,
        storeGroups: Boolean
    ) {
        try {
            val sessid = responseDocument?.getString("sessid")
            val sessionName = responseDocument?.getString("session_name")
            val token = responseDocument?.getString("token")
            val hasSaml = MeetingJsonParser.getBoolean(responseDocument, "have_saml")
            val baseUrl = WebServiceClient.getInstance().getBaseUrl()
            // An empty JSONObject is used when the reply is null, so the parsers get an object
            // instead of null.
            val userEmail = MeetingJsonParser.getUserMail(responseDocument ?: JSONObject())
            val sessionInfo = SessionInfo(sessid ?: "", sessionName ?: "", baseUrl)
            if (token != null) {
                sessionInfo.sessionToken = token
            }
            WebServiceClient.getInstance().setSession(context, sessionInfo)
            val groupRepository = SessionGroups(groups, sessionInfo, serverUrl)
            val userModel = UserProfile(responseDocument ?: JSONObject(), groups)
            saveOfflineUser(cachedDbHelper, userName)
            saveSamlFlag(hasSaml, userEmail)
            // Downloads the avatar from the picture URL in the reply and falls back to the bundled
            // anonymous drawable when the download returns null or fails.
            val bmp =
                loadAvatar(responseDocument ?: JSONObject()) ?: BitmapFactory.decodeResource(
                    activity.resources,
                    R.drawable.anonymous
                )
            // Posted to the UI thread because loadGroupImages starts AsyncTask-style tasks, which
            // must be started from the main thread.
            activity.runOnUiThread(Runnable { loadGroupImages(groups) })
            val userRepo = UserRepository(activity)
            userRepo.persistUser(userModel)
            userModel.applyAvatar(activity, bmp)
            userRepo.savePicture(userModel.getUid(), bmp)
            // The policy comes with the login (storeGroups false): storing the system/connect copy
            // again would make it the previous policy and hide a change from the tabs.
            if (!storeGroups) RememberMePolicyManager.getInstance(activity).storePolicy(responseDocument ?: JSONObject())
            val application = LBApplication.getApplication(context)
            application?.userModel = sessionInfo
            val application1 = LBApplication.getApplication(context)
            application1?.userSession?.loginStatus = UserSession.LoginStatus.LoggedOnline
            // Only system/connect passes set storeGroups true. These keep a copy per server URL;
            // the login path passes an empty URL and skips this block.
            if (storeGroups) {
                val application2 = LBApplication.getApplication(context)
                if (application2 != null) {
                    val groupRepositories = application2.groupRepositories
                    groupRepositories?.put(serverUrl, groupRepository)
                }
                val application3 = LBApplication.getApplication(context)
                if (application3 != null) {
                    val userModels = application3.userModels
                    userModels?.put(serverUrl, userModel)
                }
            }
            // Whatever the value of storeGroups, the logged user and the current group repository
            // always point to this reply, so a later call replaces them.
            val application4 = LBApplication.getApplication(context)
            application4?.userSession?.loggedUser = userModel
            val application5 = LBApplication.getApplication(context)
            application5?.groupRepository = groupRepository
            val userJson = MeetingJsonParser.getJsonObject(responseDocument, "user")
            val userDefaultGroup = MeetingJsonParser.getString2(userJson, "field_user_default_group", true)
            SharedPreferencesManager.getInstance(context).setUserDefaultGroup(userDefaultGroup)
            // Deletes the local data of groups the server now marks as not syncable.
            resetGroupFlags(context, groupRepository)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * For every group whose notes are not empty, fetches an image in the background and stores it
     * as that group's thumbnail. Groups with empty notes are skipped, and a failed download only
     * logs the exception.
     */
    private fun loadGroupImages(groupMap: MutableMap<String, GroupInfo>) {
        val groupEntryIterator: Iterator<Map.Entry<String, GroupInfo>> =
            groupMap.entries.iterator()
        while (groupEntryIterator.hasNext()) {
            val entry = groupEntryIterator.next()
            val gid: String = entry.key
            val group: GroupInfo = entry.value
            if (!group.getNotes().isNullOrEmpty()) {
                object : ContextTask(activity) {
                    override fun doInBackground(vararg voids: Any): Any? {
                        super.doInBackground(*voids)
                        return try {
                            var imageUrl = group.getNotes()
                            // Removes brackets and double quotes, so notes holding a one-element
                            // JSON array of a URL become the bare URL string; a malformed result
                            // makes URL() throw, and that is caught.
                            imageUrl = imageUrl?.replace("[", "")?.replace("]", "")
                                ?.replace("\"", "")
                            WebServiceClient.getInstance()
                                .getBitmapFromUrl(HttpVerb.Get, URL(imageUrl), null, false)
                        } catch (e: Exception) {
                            ViewUtils.logException(e)
                            null
                        }
                    }

                    override fun onPostExecute(o: Any?) {
                        super.onPostExecute(o)
                        if (o is Bitmap && o != null) {
                            // Looks the group up again by gid, so a group no longer in the map is
                            // left alone, and anything other than a Bitmap is ignored.
                            groupMap[gid]?.thumbnail = o
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Posts the credentials to each server in turn and returns on the first HTTP 200. It returns
     * null at once when a call yields no response. Otherwise it counts failures by kind and maps
     * them to one result after the loop. It also sets updateState from the certificate pin checks,
     * which handleLoginResult reads later.
     */
    private fun tryLogin(loginPayload: JSONObject, reorder: Boolean): ApiResult? {
        var errorMsg: ApiResult? = null
        var timeoutError = 0
        var tfaError = 0
        var userError = 0
        var serverError = 0
        var sslError = 0
        var errorCount = 0
        userId = null
        // With reorder set, when the client's base URL is not the first server, the list is
        // reversed so the other end is tried first; for example [A, B] with base URL B becomes [B,
        // A]. The reversal stays in effect for later calls on this instance.
        if (reorder && WebServiceClient.getInstance()
                .getBaseUrl() != null && WebServiceClient.getInstance()
                .getBaseUrl() != serverUrls[0]
        ) {
            serverUrls.reverse()
        }

        // Reset before the loop so a previous run's certificate state does not carry over.
        updateState = UpdateState.Pass
        for (i in serverUrls.indices) {
            val url = serverUrls[i]
            // The application's user model is replaced with an empty session for this URL before
            // every attempt, so a failed login does not keep the previous session.
            LBApplication.getApplication(context)?.userModel = SessionInfo("", "", url)
            WebServiceClient.getInstance().setBaseUrl(context, url)
            LBApplication.getApplication(context)?.addLog(LogEvent("Trying to log on $url"))
            try {
                val pinRegistry = PinRegistry()
                // A server whose pin check fails is never called; it only counts as a certificate
                // failure.
                if (pinRegistry.verifyUrl(context, url)) {
                    val response: Response? =
                        WebServiceClient.getInstance().callApi(
                            HttpVerb.Post,
                            "api/app_service/user/user_lb",
                            loginPayload,
                            false,
                            true
                        )
                    // A missing response ends the whole attempt without trying the other servers,
                    // and login then returns "Error".
                    if (response == null) return null
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        val connectionURL = serverUrls[i]
                        // The stored server URL is compared before it is overwritten by
                        // saveServerUrl, so switching servers clears local storage first.
                        verifyServerUrl(connectionURL)
                        saveServerUrl(context, connectionURL)
                        // After success, the base URL gets the current language code and a
                        // trailing slash, and later calls use that form.
                        WebServiceClient.getInstance()
                            .setBaseUrl(
                                context,
                                serverUrls[i] + ViewUtils.currentLanguageCode() + "/"
                            )
                        LBApplication.getApplication(context)?.addLog(LogEvent("Successfully logged on $url"))
                        val tempStream = ViewUtils.readStreamToString(response.body?.byteStream())
                        val isHtml = MeetingJsonParser.isHtmlPage(tempStream)
                        // A 200 reply carrying an HTML page is reported as a 401 "BadIP" result,
                        // so it is never parsed as a login reply.
                        if (isHtml) {
                            return ApiResult(
                                HttpURLConnection.HTTP_UNAUTHORIZED,
                                "BadIP",
                                null
                            )
                        }
                        return ApiResult(
                            response.code,
                            response.message,
                            tempStream
                        )
                    } else {
                        // 401 counts as a bad password, 403 as a blocked user and 503 as
                        // maintenance; other codes are not counted.
                        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            userError++
                        }
                        if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                            errorCount++
                        }
                        if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            serverError++
                        }
                        var response2: String?
                        response2 = ViewUtils.responseToBodyString(response)
                        // The body is compared exactly with three fixed server messages, each with
                        // a leading space and JSON array brackets; a match counts as a missing TFA
                        // phone number.
                        if (response2 == " [\"No phone number associated to your account. Please contact the support.\"]" ||
                            response2 == " [\"Aucun num\\u00e9ro de t\\u00e9l\\u00e9phone associ\\u00e9 \\u00e0 votre compte. Veuillez contacter le support.\"]" ||
                            response2 == " [\"\\u60a8\\u7684\\u5e10\\u6237\\u672a\\u4e0e\\u4efb\\u4f55\\u7535\\u8bdd\\u53f7\\u7801\\u5173\\u8054\\u3002\\u8bf7\\u8054\\u7cfb\\u652f\\u6301\\u56e2\\u961f\\u3002\"]"
                        ) {
                            tfaError++
                        }
                    }
                } else {
                    // The failure count decides the state: with two servers, one failure gives
                    // ShouldUpdate and two give MustUpdate.
                    sslError++
                    updateState = UpdateState.ShouldUpdate
                    if (sslError >= serverUrls.size) {
                        updateState = UpdateState.MustUpdate
                    }
                }
            } catch (e: Exception) {
                // Any exception moves on to the next server; only timeouts and unverified SSL
                // peers change the counters.
                ViewUtils.reportError(context, e)
                LBApplication.getApplication(context)?.addLog(LogEvent("Failed to log on $url"))
                if (e is SocketTimeoutException) {
                    timeoutError++
                }
                if (e is SSLPeerUnverifiedException) {
                    sslError++
                    updateState = UpdateState.ShouldUpdate
                    if (sslError >= serverUrls.size) {
                        updateState = UpdateState.MustUpdate
                    }
                }
            }
        }
        // The first matching check wins: timeout, then no phone for TFA, then bad password on
        // every server, then maintenance, then blocked, then SSL. For example, with two servers
        // answering 401 and 503, userError is 1, not 2, so the result is "MaintenanceError". When
        // nothing matches, null is returned.
        if (timeoutError > 0) {
            errorMsg = ApiResult(HttpURLConnection.HTTP_UNAUTHORIZED, "TimeOut", null)
        } else if (tfaError > 0) {
            errorMsg = ApiResult(HttpURLConnection.HTTP_UNAUTHORIZED, "NoTelForTFA", null)
        } else if (userError == serverUrls.size) {
            errorMsg = ApiResult(HttpURLConnection.HTTP_UNAUTHORIZED, "BadPassword", null)
        } else if (serverError > 0) {
            errorMsg = ApiResult(HttpURLConnection.HTTP_UNAUTHORIZED, "MaintenanceError", null)
        } else if (errorCount > 0) {
            errorMsg = ApiResult(HttpURLConnection.HTTP_FORBIDDEN, "BlockedUser", null)
        } else if (sslError > 0) {
            errorMsg = ApiResult(HttpURLConnection.HTTP_UNAUTHORIZED, "SSLPeerUnverified", null)
        }
        return errorMsg
    }

    /**
     * Applies the reply of a successful TFA code check. It clears local storage if the uid differs
     * from the stored offline user, requires at least one group, then applies the reply and stores
     * the token. Returns "NoGroupForUser" when no group is found and null on success.
     */
    fun processLoginResponse(loginJsonObjectResponse: JSONObject): String? {
        val userId = MeetingJsonParser.getUserUid(loginJsonObjectResponse)
        val userEmail = MeetingJsonParser.getUserMail(loginJsonObjectResponse)
        verifyUserId(userId)
        val responseString = loginJsonObjectResponse.toString()
        val groups: LinkedHashMap<String, GroupInfo> =
            MeetingJsonParser.parseSessionGroups(responseString)
        if (groups == null || groups.size == 0) {
            return "NoGroupForUser"
        }
        sessionKey = MeetingJsonParser.getUserMail(loginJsonObjectResponse)
        // Called with an empty server URL and storeGroups false, as in login, so the per-server
        // maps are not touched.
        applyLoginResponse(userEmail, loginJsonObjectResponse, groups, "", false)
        val token = MeetingJsonParser.getString2(loginJsonObjectResponse, "token", true)
        LBApplication.getApplication(context)?.userModel?.sessionToken = token
        WebServiceClient.getInstance().setToken(context, token)

        return null
    }

    /**
     * Fingerprint prompt cancelled: the request is marked as done and the tabs open directly,
     * without connectSystemServers.
     */
    override fun onCancel() {
        FingerprintAuthenticator.getInstance(context).markRequested()
        openTabs(activity)
    }

    /**
     * False for a null or empty user name or password; otherwise CredentialsManager decides
     * whether they match the stored credentials.
     */
    fun hasStoredCredentials(username: String?, encryptionPassword: String?): Boolean {
        if (username.isNullOrEmpty() || encryptionPassword.isNullOrEmpty()) {
            return false
        }
        return CredentialsManager.getOrCreate(context)
            .validateCredentials(username, encryptionPassword)
    }

    /**
     * Runs the password login on the calling thread and returns the code that handleLoginResult
     * expects: "Error", a failure tag from tryLogin, "SAML", "TFA", "NoGroupForUser",
     * "ForcePasswordChange" or "LoginOK". Every exception becomes "Error".
     */
    fun login(
        username: String,
        password: String,
        rememberMe: Boolean,
        fromLogin: Boolean,
        activity: Activity
    ): String {
        try {
            // fromLogin is passed on as tryLogin's reorder flag, and a null result from tryLogin
            // becomes "Error".
            val loginValueH1: ApiResult =
                postCredentials(username, password, fromLogin) ?: return "Error"
            val message = loginValueH1.url
            // For a non-200 result, its url value is returned as the code; a non-200 result where
            // url is null goes on to the JSON parse.
            if (loginValueH1.code != HttpURLConnection.HTTP_OK && message != null) {
                return message
            }
            val loginJsonObject = MeetingJsonParser.parseJsonOrNull(loginValueH1.body) ?: return "Error"
            if (MeetingJsonParser.getBoolean(loginJsonObject, "force_saml")) {
                // force logging using SAML
                return "SAML"
            }
            // A reply with a "tfa" key stops here: the TFA data is kept in fields for
            // showTfaDialog, and the client session is set from this reply so the later code check
            // runs in the same server session.
            if (loginJsonObject.has("tfa")) {
                tfaLength = MeetingJsonParser.getInt(loginJsonObject, "tfa_length")
                tfaMethod = MeetingJsonParser.getString2(loginJsonObject, "method", true)
                tfaUid = MeetingJsonParser.getString2(loginJsonObject, "uid", true)
                tfaLoginHash =
                    MeetingJsonParser.getString2(loginJsonObject, "login_hash", true)
                // session key and session token are known here
                val responseTfaSessId =
                    MeetingJsonParser.getString2(loginJsonObject, "sessid", true)
                val responseTfaSessName =
                    MeetingJsonParser.getString2(loginJsonObject, "session_name", true)
                val baseTfaUrl = WebServiceClient.getInstance().getBaseUrl()
                val sessionTfaInfo =
                    SessionInfo(responseTfaSessId, responseTfaSessName, baseTfaUrl)
                WebServiceClient.getInstance()
                    .setSession(context, sessionTfaInfo)
                return "TFA"
            }
            val uid = MeetingJsonParser.getUserUid(loginJsonObject)
            userId = uid
            val userName = MeetingJsonParser.getUserName(loginJsonObject)
            val token = MeetingJsonParser.getString2(loginJsonObject, "token", true)
            // Clears local storage when this uid is not the stored offline user, before any new
            // data is saved.
            verifyUserId(uid)
            val responseStr = loginJsonObject.toString()
            val groups: LinkedHashMap<String, GroupInfo> =
                MeetingJsonParser.parseSessionGroups(responseStr)
            if (groups == null || groups.size == 0) {
                // user has no group, error
                return "NoGroupForUser"
            }
            // Applied before the credentials are stored, so the user's data is already in place
            // when "LoginOK" is returned.
            applyLoginResponse(userName, loginJsonObject, groups, "", false)
            sessionKey = MeetingJsonParser.getUserMail(loginJsonObject)
            if (sessionKey != null) {
                // Runs whenever the reply has an e-mail, before the password-change check, so
                // remember-me is saved for forced changes too.
                CredentialsManager.getOrCreate(context).updateStoredUser(
                    rememberMe,
                    username,
                    password,
                    uid,
                    sessionKey!!
                )
            }
            val responseSessId =
                MeetingJsonParser.getString2(loginJsonObject, "sessid", true)
            val responseSessName =
                MeetingJsonParser.getString2(loginJsonObject, "session_name", true)
            val baseUrl = WebServiceClient.getInstance().getBaseUrl()
            // The session is set again from this reply after applyLoginResponse, together with the
            // token below.
            WebServiceClient.getInstance()
                .setSession(
                    context,
                    SessionInfo(responseSessId, responseSessName, baseUrl)
                )
            LBApplication.getApplication(context)?.userModel?.sessionToken = token
            WebServiceClient.getInstance().setToken(context, token)
            LBApplication.getApplication(context)?.userSession?.password = password
            LBApplication.getApplication(context)?.userSession?.username = username
            LBApplication.getApplication(context)?.userSession?.userId = uid
            LBApplication.getApplication(context)?.userSession?.userEmail = sessionKey
            // Returned after the session fields are filled, so storeCredentials below runs only
            // for users who need no password change.
            if (MeetingJsonParser.needsPasswordChange(loginJsonObject)) {
                // initiate force password change
                return "ForcePasswordChange"
            }
            if (sessionKey != null) {
                CredentialsManager.getOrCreate(context).storeCredentials(
                    username,
                    password,
                    sessionKey!!
                )
            }
            return "LoginOK"
        } catch (e: Exception) {
            e.printStackTrace()
            return "Error"
        }
    }

    /**
     * Turns a login code into the next UI step. A null code does nothing. A pending certificate
     * state is handled first and returns, so the code is not handled in that call: ShouldUpdate
     * shows the upgrade suggestion, which replays this method on close, and MustUpdate shows the
     * forced upgrade. Unknown codes show the generic error dialog.
     */
    fun handleLoginResult(
        rememberMe: Boolean,
        responseCode: String?,
        password: String?,
        usernameEntered: String?,
        fromLogin: Boolean
    ) {
        if (responseCode == null) {
            return
        }
        if (updateState != UpdateState.Pass) {
            when (updateState) {
                UpdateState.ShouldUpdate -> {
                    // showSuggestUpgrade resets updateState to Pass and keeps the code, so
                    // onCloseConfirmed can replay this method and reach the code branch.
                    showSuggestUpgrade(rememberMe, responseCode, password)
                    return
                }
                UpdateState.MustUpdate -> {
                    handleDeprecatedCerts()
                    return
                }
                else -> notifyCertsOk()
            }
        }
        when (responseCode) {
            "BadPassword" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User failed to log with bad password"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.LOGIN_ERROR)
                )
            }
            "BadIP" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User failed to log with bad IP"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.BAD_IP_ERROR)
                )
            }
            "TFA" -> {
                // rememberMe is true only when this method is called again from the upgrade
                // dialog's close, and then a TFA code only logs.
                if (rememberMe) {
                    val application = LBApplication.getApplication(context)
                    if (application != null) {
                        application.addLog(LogEvent("User asked for new TFA code"))
                    }
                } else {
                    LBApplication.getApplication(context)?.addLog(LogEvent("Login with TFA"))
                    showTfaDialog(
                        tfaUid,
                        tfaLoginHash,
                        tfaMethod,
                        tfaLength,
                        usernameEntered,
                        password
                    )
                }
            }
            "WrongTFA" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("Wrong TFA"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.TFA_ERROR)
                )
            }
            "WrongTFATOTP" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("Wrong TFA TOTP"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.TFA_ERROR_TOTP)
                )
            }
            "SAML" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("Logging through SAML was forced"))
                if (usernameEntered != null) {
                    // Hands the entered user name to the controller with the flag set, so the SAML
                    // path takes over.
                    tfaController?.onToggle(usernameEntered, true)
                }
            }
            "LoginOK" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User is logged"))
                // Applies only to a login started from the login screen: when the same user is
                // already logged in there, the user is asked for a new offline password and
                // nothing else runs.
                if (fromLogin && context is LB_Activity_Login) {
                    val uid = userId
                    if (!uid.isNullOrEmpty() && (context as LB_Activity_Login).isSameUserLoggedIn(
                            uid
                        )
                    ) {
                        // same user, ask for new password to save offline
                        val userMail = EncryptedFileStore.loadText(
                            context,
                            "lb_u_mail",
                            cachedDbHelper
                        )
                        (context as LB_Activity_Login).showPasswordChange(
                            uid,
                            PasswordChangeFragment.PasswordManagementAction.CreateOfflinePassword,
                            null,
                            usernameEntered,
                            userMail
                        )
                        return
                    }
                }
                // Otherwise a fingerprint prompt is shown when requested (its confirm or cancel
                // opens the tabs), or all servers are contacted through connectSystemServers.
                if (FingerprintAuthenticator.getInstance(context).shouldRequest()) {
                    FingerprintAuthenticator.getInstance(context).showAuthDialog(context, this)
                } else {
                    connectSystemServers()
                }
            }
            "NoGroupForUser" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User failed to log because he has no groups"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.NO_GROUP_ERROR)
                )
            }
            "BlockedUser" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User failed to log with is blocked or not activated"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.USER_BLOCKED_ERROR)
                )
            }
            "NoTelForTFA" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User failed to log without phone for TFA"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.NO_TEL_ERROR)
                )
            }
            "TimeOut" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User failed to log Connection Time Out"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.ERROR),
                    activity.resources.getString(R.string.CONNEXION_TIMEOUT)
                )
            }
            "MaintenanceError" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User failed to log, server is in maintenance mode"))
                ViewUtils.showInfoDialog(
                    activity,
                    activity.resources.getString(R.string.NOTICE),
                    activity.resources.getString(R.string.MAINTENANCE_MODE)
                )
            }
            "ForcePasswordChange" -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("User has force password change"))
                try {
                    // Needs both the uid and a controller; when either is missing, nothing is
                    // shown, and an exception from the controller shows the generic error.
                    val uid = userId ?: return
                    val controller = getTfaController() ?: return
                    controller.onSaved(uid, "")
                } catch (e: Exception) {
                    ViewUtils.showUnknownErrorDialog(activity)
                }
            }
            else -> {
                LBApplication.getApplication(context)?.addLog(LogEvent("Unknown error for login"))
                ViewUtils.showUnknownErrorDialog(activity)
            }
        }
    }

    /**
     * Sends the TFA code in the background and passes the resulting code to handleLoginResult on
     * the main thread. A progress dialog is shown only on the login activity and is always
     * dismissed before the result is handled.
     */
    fun loginWithTfa(
        userId: String,
        loginHash: String,
        code: String,
        usernameEntered: String,
        password: String?,
        rememberMe: Boolean,
        fromLogin: Boolean
    ) {
        LBApplication.getApplication(context)?.addLog(LogEvent("Logging with TFA"))
        val progressDialog = CustomProgressDialog(activity)
        object : AsyncTask<Void, Void, String>() {
            override fun onPostExecute(loginCheck: String) {
                ViewUtils.dismissDialog(progressDialog)
                // rememberMe is passed as false, so a "TFA" code here would show the TFA dialog
                // again instead of only logging.
                handleLoginResult(false, loginCheck, password, usernameEntered, fromLogin)
            }

            override fun doInBackground(vararg params: Void): String {
                try {
                    val response: Response? = verifyTfaCode(code, userId, loginHash)
                    var responseDocument: JSONObject? = null
                    // A 200 reply is parsed as the login document. A 401 whose body equals one of
                    // two fixed messages, ignoring case, becomes "WrongTFA" or "WrongTFATOTP"; any
                    // other 401 or failure ends as "Error".
                    if (WebServiceClient.isSuccessful(response)) {
                        val body = if (response != null) ViewUtils.responseToBodyString(response) else null
                        responseDocument = JSONObject(body)
                    } else if (response != null && response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        val body = ViewUtils.responseToBodyString(response)
                        if (ViewUtils.equalsIgnoreCase(body, " [\"Code erron\\u00e9.\"]")) {
                            return "WrongTFA"
                        }
                        if (ViewUtils.equalsIgnoreCase(
                                body,
                                " [\"Invalid authentication code. Please check your authentication application and try again.\"]"
                            )
                        ) {
                            return "WrongTFATOTP"
                        }
                    } else {
                        response?.close()
                    }
                    if (responseDocument != null) {
                        val loginCheck = processLoginResponse(responseDocument)
                        // if logged, store the user's credentials
                        if (loginCheck == null) {
                            if (sessionKey != null) {
                                CredentialsManager.getOrCreate(context)
                                    .updateStoredUser(
                                        rememberMe,
                                        usernameEntered,
                                        password,
                                        userId,
                                        sessionKey!!
                                    )
                            }
                            if (!password.isNullOrEmpty() && sessionKey != null) {
                                CredentialsManager.getOrCreate(context).storeCredentials(
                                    usernameEntered,
                                    password,
                                    sessionKey!!
                                )
                            }
                            // The this@LoginManager qualifier is needed because the userId
                            // parameter hides the field; handleLoginResult reads the field for the
                            // same-user check.
                            this@LoginManager.userId = userId
                            return "LoginOK"
                        }
                        return loginCheck
                    }
                    return "Error"
                } catch (e: Exception) {
                    e.printStackTrace()
                    return "Error"
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (activity is LB_Activity_Login) {
                    ViewHelper.showMessageDialog(
                        progressDialog,
                        activity.resources.getString(R.string.SIGN_IN_PROGRESS)
                    )
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Asks the first server in serverUrls, with the language path, whether the user signs in
     * through SAML. Returns the raw reply body, or null when no response comes back.
     */
    fun checkSamlUser(username: String): String? {
        val payload = JSONObject()
        payload.put("username", username)
        WebServiceClient.getInstance().setBaseUrl(context, serverUrls[0] + ViewUtils.currentLanguageCode() + "/")
        val response: Response? = WebServiceClient.getInstance().callApi(
            HttpVerb.Post,
            "api/app_service/user/user_lb_has_saml?returnTo=exampleapp://saml/login",
            payload, false, false
        )
        if (response == null) {
            return null
        }
        return ViewUtils.readStreamToString(response.body?.byteStream())
    }

    fun setTfaController(controller: SettingsCallback?) {
        tfaController = controller
    }

    /**
     * Loads one server's system/connect reply off the main thread, keeping it under that server's
     * URL, and then opens the tabs. A null reply skips loading but the tabs still open.
     */
    fun selectServer(url: String, server: JSONObject?) {
        WebServiceClient.getInstance().setBaseUrl(activity, url)
        // The base URL is set before the coroutine starts because applyLoginResponse reads it to
        // build the session.
        activity.lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                val jsonObject = server
                if (jsonObject != null) {
                    val user = jsonObject.getJSONObject("user")
                    if (user != null) {
                        val mail: String = user.getString("mail")
                        if (mail != null) {
                            val responseStr = jsonObject.toString()
                            val groups: LinkedHashMap<String, GroupInfo> =
                                MeetingJsonParser.parseSessionGroups(responseStr)
                            applyLoginResponse(mail, jsonObject, groups, url, true)
                        }
                    }
                }
            }
            withContext(Dispatchers.Main) {
                openTabs(activity)
            }
        }
    }

    /**
     * Shows the forced-upgrade dialog unless the activity is finishing; its OK button opens the
     * store listing through onOkPressed.
     */
    fun showForceUpgrade(message: String) {
        val application = LBApplication.getApplication(activity)
        application?.addLog(LogEvent("Showing force app upgrade"))
        if (!activity.isFinishing) {
            val dialog = NewVersionDialog(activity, this, message)
            dialog.show()
        }
    }

    /**
     * Marks the app as online and logged in, starts the tabs activity with no extras and finishes
     * the given activity, so Back does not return to it.
     */
    fun openTabs(activity: Activity) {
        val application = LBApplication.getApplication(context)
        application?.addLog(LogEvent("Starting " + LB_Activity_Tabs::class.java.name))

        LBApplication.getApplication(context)?.loginStatus = ConnectionMode.ModeOnline
        LBApplication.getApplication(context)?.isLoggedIn = true
        ViewUtils.startActivityWithExtras(activity, LB_Activity_Tabs::class.java, HashMap())
        activity.finish()
    }

    /**
     * Asks the server to send the TFA code by SMS. On success the TFA dialog opens again with
     * method "sms" and the stored tfaLength; on failure the progress dialog only closes.
     */
    fun fallbackTfa(uid: String, loginHash: String, usernameEntered: String?, password: String?) {
        val application = LBApplication.getApplication(context)
        application?.addLog(LogEvent("Calling fallback TFA"))
        val progressDialog = CustomProgressDialog(activity)
        object : AsyncTask<Void, Void, String?>() {
            override fun doInBackground(vararg params: Void): String? {
                var resultFallBackTfa = "Error"
                try {
                    val response = fallbackTfaRequest(uid, loginHash)
                    if (WebServiceClient.isSuccessful(response)) {
                        resultFallBackTfa = "LoginOK"
                    }
                    response?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return resultFallBackTfa
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (activity is LB_Activity_Login) {
                    ViewHelper.showMessageDialog(
                        progressDialog,
                        activity.resources.getString(R.string.SIGN_IN_PROGRESS)
                    )
                }
            }

            override fun onPostExecute(resultFallBackTfa: String?) {
                ViewUtils.dismissDialog(progressDialog)
                if (resultFallBackTfa != null && resultFallBackTfa != "Error") {
                    showTfaDialog(uid, loginHash, "sms", tfaLength, usernameEntered, password)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Asks the server for a new token with the stored session. The session is set to null when the
     * session id or name is missing. On HTTP 200 the token is saved in the application and the
     * client, and true is returned; every other outcome returns false. callApi returns the
     * Response directly, so the caller needs to be off the main thread.
     */
    fun refreshToken(): Boolean {
        LBApplication.getApplication(context)?.addLog(LogEvent("Token web service request"))
        val sessId: String? = LBApplication.getApplication(context)?.userModel?.sessionId
        val sessName: String? = LBApplication.getApplication(context)?.userModel?.sessionName
        val baseUrl = WebServiceClient.getInstance().getBaseUrl()
        val sessionInfo = if (sessId != null && sessName != null) {
            SessionInfo(sessId, sessName, baseUrl)
        } else {
            null
        }
        WebServiceClient.getInstance().setSession(context, sessionInfo)
        val response: Response? = WebServiceClient.getInstance().callApi(
            HttpVerb.Post, "api/app_service/user/token",
            null, false, false
        )
        if (response != null && response.code == HttpURLConnection.HTTP_OK) {
            LBApplication.getApplication(context)?.addLog(LogEvent("Token retrieved successfully"))
            val body = ViewUtils.responseToBodyString(response)
            val token = MeetingJsonParser.parseToken(body)
            LBApplication.getApplication(context)?.userModel?.sessionToken = token
            WebServiceClient.getInstance().setToken(context, token)
            return true
        } else {
            LBApplication.getApplication(context)?.addLog(LogEvent("Failed to retrieve token"))
        }
        return false
    }

    /**
     * Wraps the user name and password in a JSON object and runs tryLogin with returnJson as its
     * reorder flag; a JSONException gives null.
     */
    private fun postCredentials(
        username: String,
        password: String,
        returnJson: Boolean
    ): ApiResult? {
        var loginValueH1: ApiResult? = null
        val params = HashMap<String, String>()
        params["username"] = username
        params["password"] = password
        try {
            loginValueH1 = tryLogin(MeetingJsonParser.toJsonObject(params), returnJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return loginValueH1
    }

    override fun onDismiss() {}
    /**
     * The retry button opens the store listing instead of repeating the login.
     */
    override fun onRetry() {
        openStoreListing()
    }

    /**
     * Opens the app's store page through the market scheme and falls back to the web listing when
     * no app handles that scheme.
     */
    private fun openStoreListing() {
        val appPackageName = activity.packageName
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Keeps the user's e-mail under usernameHasSaml only while the server reports SAML, and
     * removes the key otherwise.
     */
    private fun saveSamlFlag(hasSaml: Boolean, userName: String?) {
        val settings: SharedPreferences =
            activity.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
        val editor = settings.edit()
        if (hasSaml) {
            editor.putString("usernameHasSaml", userName)
        } else {
            editor.remove("usernameHasSaml")
        }
        editor.apply()
    }

    private fun showCertificateAlert(message: String) {
        if (!activity.isFinishing) {
            LBApplication.getApplication(activity)?.addLog(LogEvent("Launching certificate alert dialog"))
            val dialog = ErrorDialog(activity, this, message)
            dialog.show()
        }
    }

    /**
     * Does nothing if the activity is finishing. Otherwise it clears updateState first, so the
     * replay from onCloseConfirmed reaches the response code instead of showing this dialog again.
     */
    private fun showSuggestUpgrade(
        rememberMe: Boolean,
        responseCode: String?,
        password: String?
    ) {
        if (!activity.isFinishing) {
            updateState = UpdateState.Pass
            LBApplication.getApplication(activity)?.addLog(LogEvent("Launching certificate alert dialog"))
            val message =
                activity.resources.getString(R.string.NEW_VERSION_SUGGEST)
            val dialogClose =
                CloseMessageDialog(activity, this, message, rememberMe, responseCode, password)
            dialogClose.show()
        }
    }

    /**
     * Replays the saved login code without a user name and with fromLogin false, so the same-user
     * offline password check is skipped.
     */
    override fun onCloseConfirmed(newPassword: Boolean, responseCode: String?, password: String?) {
        handleLoginResult(newPassword, responseCode, password, null, false)
    }

    override fun onOkPressed() {
        openStoreListing()
    }

    /**
     * Fingerprint login accepted: it is marked as activated and the tabs open directly.
     */
    override fun onConfirm() {
        FingerprintAuthenticator.getInstance(context).markActivated()
        openTabs(activity)
    }

    /**
     * Hands the TFA data to the controller as a Participant. When the context is an activity and
     * both uid and loginHash are null, the generic error shows instead. Nothing happens when no
     * controller is set.
     */
    private fun showTfaDialog(
        uid: String?,
        loginHash: String?,
        method: String?,
        tfaLength: Int?,
        usernameEntered: String?,
        password: String?
    ) {
        if (context is Activity && uid == null && loginHash == null) {
            ViewUtils.showUnknownErrorDialog(context as Activity)
            return
        }
        LBApplication.getApplication(context)?.addLog(LogEvent("Showing TFA window"))
        val auth = Participant(
            method,
            uid,
            loginHash,
            tfaLength
        )
        tfaController?.onDialogResult(false, auth, usernameEntered, password, false)
    }

    /**
     * Clears all local storage when a server URL is already stored and differs from the new one,
     * ignoring case. With no stored URL, nothing is cleared.
     */
    private fun verifyServerUrl(newUrl: String) {
        val oldUrl = LocalStorageManager.readStoredUrl(activity)
        if (ViewUtils.isNullOrEmpty(oldUrl)) {
            return
        }
        if (!ViewUtils.equalsIgnoreCase(oldUrl, newUrl)) {
            clearSession()
        }
    }

    /**
     * Clears all local storage when the uid differs from the stored offline user id, including
     * when one side is null and the other is not.
     */
    private fun verifyUserId(userId: String?) {
        val offUser = EncryptedFileStore.loadText(activity, "lb_u_id", cachedDbHelper)
        if (userId != offUser) {
            clearSession()
        }
    }

    private fun clearSession() {
        LocalStorageManager.clearAllStorage(activity.applicationContext, true)
    }

    /**
     * Encrypts the user name with the given cipher and stores it as Base64 under
     * userUserNameForOffline. A null name throws at !!, and that is caught, so nothing is stored.
     */
    private fun saveOfflineUser(cipher: AesGcmCipher, userName: String?) {
        var usernameEnc: String? = null
        try {
            val bytes = userName!!.toByteArray(Charsets.UTF_8)
            val encBytes = cipher.encrypt(bytes)
            usernameEnc = Base64.encodeToString(encBytes, Base64.DEFAULT)
            val settings: SharedPreferences =
                activity.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString("userUserNameForOffline", usernameEnc)
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun notifyCertsOk() {
        val application = LBApplication.getApplication(activity)
        application?.addLog(LogEvent("All certificates are ok"))
    }

    /**
     * Shows an alert about the network when there is no connection, since the store cannot be
     * reached; otherwise it shows the forced-upgrade dialog.
     */
    private fun handleDeprecatedCerts() {
        val application = LBApplication.getApplication(activity)
        application?.addLog(LogEvent("All certificates are deprecated"))
        val message =
            activity.resources.getString(R.string.NEW_VERSION_FORCE)
        // check if there is internet
        if (!ViewUtils.isNetworkConnected(activity)) {
            val errorMessage =
                activity.resources.getString(R.string.LOGIN_ERROR_NO_INTERNET)
            showCertificateAlert(errorMessage)
        } else {
            showForceUpgrade(message)
        }
    }

    /**
     * Each call creates a new task and progress dialog and runs the task on the shared thread
     * pool.
     */
    fun connectSystemServers() {
        val progressDialog = CustomProgressDialog(activity)
        val task = SystemConnectTask(progressDialog, this)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun getTfaController(): SettingsCallback? {
        return tfaController
    }

    /**
     * Deletes the stored data of each group whose canSync is false and that exists locally; groups
     * with a null flag or with true are kept.
     */
    fun resetGroupFlags(context: Context, groups: SessionGroups) {
        val manager = LocalGroupsManager.getInstance(context)
        for (gid in groups.groups.keys) {
            val group: GroupInfo? = groups.groups[gid]
            if (group != null && group.getCanSync() != null) {
                if (group.getCanSync() == false) {
                    if (manager.existsGroup(gid)) {
                        manager.deleteGroupData(gid, false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returns null when the download throws, so the caller uses the default avatar.
         */
        private fun loadAvatar(jsonObject: JSONObject): Bitmap? {
            val avatarUrl = MeetingJsonParser.getUserPictureUrl(jsonObject)
            try {
                return WebServiceClient.getInstance()
                    .getBitmap(HttpVerb.Get, avatarUrl, null, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Posts the TFA code with the uid and login hash; a JSON or I/O error gives null.
         */
        fun verifyTfaCode(code: String, uid: String?, loginHash: String?): Response? {
            val payload = JSONObject()
            var response: Response? = null
            try {
                payload.put("code", code)
                payload.put("uid", uid)
                payload.put("login_hash", loginHash)
                response = WebServiceClient.getInstance()
                    .callApi(
                        HttpVerb.Post,
                        "api/app_service/tfa/code",
                        payload,
                        false,
                        true
                    )
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return response
        }

        /**
         * Tries the reset request on every endpoint and returns the first HTTP 200 reply. Other
         * replies are closed and the next endpoint is tried, failures are logged with their stack
         * trace, and a null reply stops the loop with null.
         */
        fun requestNewPassword(
            lbGlobalApplicationInformation: LBApplication,
            parametersJsonObject: JSONObject
        ): Response? {
            for (serverUrl in ApiEndpoints.INSTANCE.keys) {
                try {
                    // The full URL is built here from the endpoint, not from the client's current
                    // base URL.
                    val webServiceUrlH1 = serverUrl + "api/app_service/user/request_new_password"
                    val newResponse: Response =
                        WebServiceClient.getInstance().callApi(
                            HttpVerb.Post,
                            webServiceUrlH1,
                            parametersJsonObject,
                            false,
                            false
                        ) ?: return null
                    if (newResponse.code == HttpURLConnection.HTTP_OK) {
                        lbGlobalApplicationInformation.addLog(LogEvent("Forgot password web service successful"))
                        return newResponse
                    }
                    newResponse.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    lbGlobalApplicationInformation.addLog(
                        LogEvent(
                            "Forgot password web service failed " + Arrays.toString(e.stackTrace)
                        )
                    )
                }
            }
            return null
        }

        /**
         * Posts the one-time link data; an I/O error gives null.
         */
        fun requestOneTimeLink(
            uid: String,
            timestamp: String,
            hashedPass: String
        ): Response? {
            var newResponse: Response? = null
            try {
                val parameters = JSONObject()
                parameters.put("uid", uid)
                parameters.put("timestamp", timestamp)
                parameters.put("hashed_pass", hashedPass)

                newResponse = WebServiceClient.getInstance()
                    .callApi(
                        HttpVerb.Post,
                        "api/app_service/user/one_time_link",
                        parameters,
                        false,
                        true
                    )

            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            return newResponse
        }

        /**
         * Re-sends the TFA code to the user
         */
        fun resendTfaCode(uid: String, loginHash: String): Response? {
            // Only an I/O error is caught and turned into null.
            return try {
                val parameters = JSONObject()
                parameters.put("login_hash", loginHash)
                parameters.put("uid", uid)
                WebServiceClient.getInstance()
                    .callApi(
                        HttpVerb.Post,
                        "api/app_service/tfa/resend",
                        parameters,
                        false,
                        false
                    )
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * call web service to get latest version code
         * @return latest app version, empty if the request fails
         */
        fun fetchAppVersion(): String {
            // Stays empty unless the call returns a successful reply, whose whole body is
            // returned.
            var versionCode = ""
            try {
                val response: Response? = WebServiceClient.getInstance()
                    .callApi(
                        HttpVerb.Get,
                        "api/app_service/app_version/android",
                        null,
                        false,
                        true
                    )
                if (WebServiceClient.isSuccessful(response)) {
                    versionCode = ViewUtils.responseToBodyString(response!!)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return versionCode
        }

        /**
         * Save current server URL to encrypted file
         * @param context context
         */
        fun saveServerUrl(context: Context?, lbUrl: String): Boolean {
            if (context == null) {
                return false
            } else {
                try {
                    val cipher = AesGcmCipher.getInstance(context)
                    val bytes = lbUrl.toByteArray(Charsets.UTF_8)
                    val encBytes = cipher.encrypt(bytes)
                    KeyStoreHelper.writeFile(
                        "lb_u",
                        encBytes, context.applicationContext
                    )
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            }
        }

        /**
         * Launch fallback TFA request to receive authentication code via SMS
         * @param uid user id
         * @param loginHash login hash
         * @return response from server
         */
        fun fallbackTfaRequest(uid: String?, loginHash: String?): Response? {
            // A JSON or I/O error leaves the response null.
            val payload = JSONObject()
            var response: Response? = null
            try {
                payload.put("uid", uid)
                payload.put("login_hash", loginHash)
                response = WebServiceClient.getInstance()
                    .callApi(
                        HttpVerb.Post,
                        "api/app_service/tfa/fallback",
                        payload,
                        false,
                        true
                    )
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return response
        }

        /**
         * Request a password reset with the one time link data
         * @param uid id of the user
         * @param timestamp time stamp
         * @param hashedPass Hashed pass from the link
         * @return Response
         */
        fun resetUserPassword(uid: String, timestamp: String, hashedPass: String): Response? {
            // An I/O error gives null; the reply is returned as it is otherwise.
            val newResponse: Response?
            try {
                val parameters = JSONObject()
                parameters.put("uid", uid)
                parameters.put("timestamp", timestamp)
                parameters.put("hashed_pass", hashedPass)

                newResponse = WebServiceClient.getInstance()
                    .callApi(
                        HttpVerb.Post,
                        "api/app_service/user/user_password_reset",
                        parameters,
                        false,
                        true
                    )
                return newResponse
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Change password of the user
         * @param uid id of the user
         * @param passToken token for user in case of forgot pass
         * @param newPassword User's new password
         * @param currentPass User's old password, used in case of change pass web service
         * @return response from webservice
         */
        fun changePassword(
            uid: String,
            passToken: String?,
            newPassword: String,
            currentPass: String?
        ): Response? {
            // With a reset token the path is user/{uid}?pass-reset-token={token}, otherwise
            // user/{uid}; for example uid "42" and token "abc" give
            // "api/app_service/user/42?pass-reset-token=abc". current_pass is sent only when it is
            // not empty.
            try {
                var requestPasswordChangeEndPoint: String? = "api/app_service/user/"
                if (!passToken.isNullOrEmpty()) {
                    requestPasswordChangeEndPoint =
                        requestPasswordChangeEndPoint + uid + "?pass-reset-token=" + passToken
                } else {
                    requestPasswordChangeEndPoint += uid
                }
                val parameters = JSONObject()
                parameters.put("pass", newPassword)
                if (!currentPass.isNullOrEmpty()) {
                    parameters.put("current_pass", currentPass)
                }
                return WebServiceClient.getInstance()
                    .callApi(
                        HttpVerb.Put,
                        requestPasswordChangeEndPoint,
                        parameters,
                        false,
                        false
                    )

            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
