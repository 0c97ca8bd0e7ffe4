package com.alsavio.LB_Activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.callbacks.DialogActions
import app.callbacks.DialogDismissCallback
import app.callbacks.ItemListener
import app.callbacks.JsonCallback
import app.callbacks.LoadCallback
import app.callbacks.RefreshCallback
import app.callbacks.ResetCallback
import app.callbacks.StateCallback
import app.callbacks.VoteCallback
import app.dialogs.CustomDialog
import app.belvenor.ChatSession
import app.belvenor.ConnectivityReceiver
import app.belvenor.GroupWebServices
import app.core.meeting.Document
import app.meeting.Folder
import app.meeting.Vote
import app.node.ToolReference
import app.session.CredentialsManager
import app.session.FingerprintAuthenticator
import app.session.LocalStorageManager
import app.session.RememberMePolicyManager
import app.core.util.AppUtils
import app.util.MeetingViewUtils
import app.pdf.viewer.DocumentationFragment
import app.pdf.viewer.MeetingsFragment
import com.alsavio.IntentServices.ProgressUpdateReceiver
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.LoadingDialog
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.R

/**
 * Tabbed screen that loads meetings and folder documents, reacts to tool selection, and, when
 * automatic log-out is enabled, sends the user back to login after the window loses focus in the
 * background.
 */
class LB_Activity_Tabs : AbstractBaseFragment(), RefreshCallback, ResetCallback, ItemListener, DialogDismissCallback, LoadCallback, StateCallback, JsonCallback, VoteCallback, DialogActions {
    private lateinit var clickListener: View.OnClickListener
    private lateinit var adapter: DocumentationFragment
    private lateinit var meetingsFragment: MeetingsFragment
    private var isMeetingsLoaded = false
    var currentVote: Vote? = null
    private lateinit var folderCache: HashMap<String, ArrayList<Document>>
    private lateinit var pendingFolders: ArrayList<String>
    private var folderTask: AsyncTask<*, *, *>? = null
    private var asyncTask: AsyncTask<*, *, *>? = null
    private lateinit var statusBarReceiver: StatusBarReceiver
    private lateinit var connectivityBroadcastReceiver: ConnectivityBroadcastReceiver
    private lateinit var syncDoneReceiver: SyncDoneReceiver
    private var progressUpdateReceiver: ProgressUpdateReceiver? = null
    private lateinit var logTag: String
    private var connectivityReceiver: ConnectivityReceiver? = null
    private var loadingDialog: LoadingDialog? = null
    private var toolsContainer: LinearLayout? = null
    private var toolKind: CountryContacts.VoteKind? = null
    var clickedTools: ToolReference? = null

    override fun onDestroy() {
        super.onDestroy()
        AppUtils.unregisterFromManager(connectivityBroadcastReceiver, LocalBroadcastManager.getInstance(this))
        AppUtils.unregisterFromManager(statusBarReceiver, LocalBroadcastManager.getInstance(this))
        AppUtils.unregisterFromManager(syncDoneReceiver, LocalBroadcastManager.getInstance(this))

        AppUtils.unregisterReceiverSafely(this, connectivityReceiver)
        AppUtils.unregisterReceiverSafely(this, progressUpdateReceiver)
        AppUtils.dismissDialog(loadingDialog)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Receivers are unregistered before recreate() so the recreated activity does not end up
        // with duplicate registrations.
        AppUtils.unregisterReceiverSafely(this, connectivityReceiver)
        AppUtils.unregisterReceiverSafely(this, progressUpdateReceiver)
        AppUtils.unregisterReceiverSafely(this, connectivityBroadcastReceiver)
        AppUtils.unregisterFromManager(syncDoneReceiver, LocalBroadcastManager.getInstance(this))
        recreate()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag Instance is restored"))
    }

    override fun onResume() {
        super.onResume()
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag onResume"))
        // Clearing the flag on resume lets the next focus loss trigger an automatic log-out again.
        autoLoggedOut = false
        LocalStorageManager.createFolder(this, "/temp_thumbnail_files", false)
        AppUtils.logEvent("ACTIVITY_NAME", "onResume")

        avatarView?.let { avatar ->
            LBApplication.getApplication(this)?.userSession?.loggedUser?.let {
                avatar.setImageBitmap(membersManager.loadPicture(it))
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag onWindowFocusChanged has focus = $hasFocus"))
        when {
            hasFocus -> {
                when {
                    // Here isMeetingsLoaded marks a pending automatic log-out set when focus was
                    // lost. It is cleared so the redirect to login happens only once.
                    isMeetingsLoaded -> {
                        AppUtils.startActivityWithAnim(this, LB_Activity_Login::class.java)
                        autoLoggedOut = true
                        isMeetingsLoaded = false
                    }
                    // This runs only when a "dec_pdf" file remains, the meetings fragment has not
                    // loaded, the meetings tab is current and no loading dialog is up. The local
                    // files are then deleted and the chat session's document is cleared.
                    LocalStorageManager.fileExists(this, false, "", "dec_pdf") && !meetingsFragment.hasLoaded() && GlobalState.instance?.isMeetingsTab == true && !AppUtils.isDialogShowing(loadingDialog) -> {
                        meetingsFragment.setLoaded(false)
                        LocalStorageManager.deleteFileEverywhere(applicationContext)
                        MeetingViewUtils.closeMeetingTabs(this, meetingsFragment)
                        ChatSession.getOrCreate(this)?.setDocumentId(null)
                        ChatSession.getOrCreate(this)?.signContext(this)
                    }
                }
            }
            else -> {
                val SP = applicationContext.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
                val isAutoLogOut = SP.getBoolean("userChoiceAutomaticLogOut", false)
                when {
                    AppUtils.isAppInForeground(this) -> super.onWindowFocusChanged(false)
                    // Losing focus while the app is in the background with automatic log-out
                    // chosen resets the tabs and sets isMeetingsLoaded. The next focus gain then
                    // opens the login screen.
                    !autoLoggedOut && isAutoLogOut -> {
                        autoLoggedOut = false
                        resetTabs()
                        isMeetingsLoaded = true
                    }
                }
            }
        }
    }

    private var avatarView: Circular_Image_View? = null
    private var autoLoggedOut = false
    private var documentationViewLayout: View? = null

    var documentation_view_inflated_layout: View?
        get() = documentationViewLayout
        set(inf) { documentationViewLayout = inf }

    fun setMeeting_view_inflated_layout(view: View?) {
        meetingViewLayout = view
    }

    fun setNew_design_home_inflated_layout(view: View?) {
        newDesignHomeLayout = view
    }

    fun getPendingFolders(): ArrayList<String> = pendingFolders

    fun getDocumentationTab(): DocumentationFragment = adapter

    fun onToolClicked(tool: ToolReference) {
        // clickedTools is set even when the type is unrecognised, but then toolKind and the
        // toolbar are left unchanged.
        clickedTools = tool
        val title = when (tool.toolsType) {
            "poll" -> {
                toolKind = CountryContacts.VoteKind.poll
                resources.getString(R.string.POLLS)
            }
            "survey" -> {
                toolKind = CountryContacts.VoteKind.survey
                resources.getString(R.string.SURVEYS)
            }
            "announcement" -> {
                toolKind = CountryContacts.VoteKind.announcement
                resources.getString(R.string.ANNOUNCEMENTS)
            }
            else -> return
        }
        updateTopToolbar(true, title, resources.getString(R.string.TOOLS))
    }

    private var meetingViewLayout: View? = null
    private var newDesignHomeLayout: View? = null

    override fun onItemRemoved(dialog: CustomDialog) {
        AppUtils.dismissDialog(dialog)
        // All session values are read before clearSession at the end; a missing session stores
        // empty strings.
        val session = LBApplication.getApplication(this)?.userSession
        val userMail = session?.userEmail ?: ""
        val userMobile = session?.userId ?: ""
        val displayName = session?.userDisplayName ?: ""
        val uid = session?.loggedUser?.uid ?: ""

        CredentialsManager.getOrCreate(this).updateStoredUser(true, userMobile, userMail,
                uid,  displayName)
        CredentialsManager.getOrCreate(this).storeCredentials(userMobile, userMail, displayName)
        // Remember-me is switched on before any fingerprint sign-in starts, and the session is
        // cleared only after credentials are stored.
        RememberMePolicyManager.setSwitchChecked(this, true)
        if (FingerprintAuthenticator.getInstance(this).isFingerprintReady) {
            FingerprintAuthenticator.getInstance(this).invokeSignIn(this, this)
        }
        LBApplication.getApplication(this)?.userSession?.clearSession()
    }

    @SuppressLint("StaticFieldLeak")
    fun loadMeetings(groupId: String, forceReload: Boolean) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag loadMeetingsList"))
        // Online mode fetches from the web services; otherwise the same map is built from local
        // storage. Both paths run on the thread pool, so several loads can overlap.
        if (LBApplication.getApplication(this)?.isOnlineMode == true) {
            object : ContextTask(this) {
                override fun doInBackground(vararg params: Any): Any {
                    super.doInBackground(*params)
                    val dataMap = hashMapOf<String, Any?>()
                    dataMap["next"] = GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchNextMeetings(groupId, false)
                    dataMap["archived"] = GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchArchivedMeetings(groupId, false)
                    return dataMap
                }

                override fun onPostExecute(obj: Any?) {
                    super.onPostExecute(obj)
                    // The progress bars are hidden and the group leaves the pending list even when
                    // the result is null.
                    getPendingFolders().remove(groupId)
                    if (GlobalState.instance!!.isMeetingsTab) {
                        meetingsTab.archivedProgressBar?.visibility = View.GONE
                        meetingsTab.nextProgressBar?.visibility = View.GONE
                    }
                    if (obj == null) return
                    try {
                        @Suppress("UNCHECKED_CAST") val dataMap = obj as HashMap<String, Any?>
                        // A missing list is shown as empty rather than skipping the display.
                        @Suppress("UNCHECKED_CAST") val next = dataMap["next"] as ArrayList<Document>?
                        @Suppress("UNCHECKED_CAST") val archived = dataMap["archived"] as ArrayList<Document>?
                        showMeetingsLists(next ?: arrayListOf(), archived ?: arrayListOf(), groupId, forceReload)
                    } catch (e: Exception) {
                        AppUtils.reportError(this@LB_Activity_Tabs.context, e)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    AppUtils.logEvent("AddingAsyncTask", "loadMeetingsList")
                    // Each add here is matched by one remove in onPostExecute. ArrayList.remove
                    // drops a single occurrence, so overlapping loads of the same group are
                    // tracked one by one.
                    getPendingFolders().add(groupId)
                    if (GlobalState.instance!!.isMeetingsTab) {
                        meetingsTab.archivedProgressBar?.visibility = View.VISIBLE
                        meetingsTab.nextProgressBar?.visibility = View.VISIBLE
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            object : ContextTask(this) {
                override fun doInBackground(vararg params: Any): Any {
                    super.doInBackground(*params)
                    val dataMap = hashMapOf<String, Any?>()
                    dataMap["next"] = localMeetingsManager.getMeetings(groupId, false)
                    dataMap["archived"] = localMeetingsManager.getMeetings(groupId, true)
                    return dataMap
                }

                override fun onPostExecute(obj: Any?) {
                    super.onPostExecute(obj)
                    if (GlobalState.instance!!.isMeetingsTab) {
                        meetingsTab.archivedProgressBar?.visibility = View.GONE
                        meetingsTab.nextProgressBar?.visibility = View.GONE
                    }
                    if (obj == null) return
                    try {
                        @Suppress("UNCHECKED_CAST") val dataMap = obj as HashMap<String, Any?>
                        @Suppress("UNCHECKED_CAST") val next = dataMap["next"] as ArrayList<Document>?
                        @Suppress("UNCHECKED_CAST") val archived = dataMap["archived"] as ArrayList<Document>?
                        showMeetingsLists(next ?: arrayListOf(), archived ?: arrayListOf(), groupId, forceReload)
                    } catch (e: Exception) {
                        AppUtils.reportError(this@LB_Activity_Tabs, e)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    if (GlobalState.instance!!.isMeetingsTab) {
                        meetingsTab.archivedProgressBar?.visibility = View.VISIBLE
                        meetingsTab.nextProgressBar?.visibility = View.VISIBLE
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onRefresh() {
        resetTabs()
    }

    override fun onConfirm() {
        FingerprintAuthenticator.getInstance(this).markActivated()
    }

    fun setFolderInformationWhenClicked(folderPosition: Int, folderId: String, folderObject: Folder?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag setFolderInformationWhenClicked"))
        // cancel(true) stops the earlier folder load from delivering its result, because a
        // cancelled AsyncTask skips onPostExecute. The newly clicked folder's data therefore wins.
        if (folderTask != null && folderTask?.status == AsyncTask.Status.RUNNING) folderTask?.cancel(true)
        when {
            // Folders already in folderCache are shown without a new fetch. The file list is
            // reloaded only when the documentation tab is current.
            !folderCache.containsKey(folderId) -> retrieveFolderData(folderPosition, folderId, folderObject)
            else -> folderCache[folderId]?.let {
                GlobalState.instance?.items = it
                if (GlobalState.instance!!.isDocumentationTab) {
                    adapter.loadFileList()
                }
            }
        }
    }

    companion object {
        fun cropBitmap(bitmap: Bitmap?, seperator: Int): Bitmap? {
            bitmap?.let { bit ->
                val w1 = bit.width
                val h1 = bit.height
                var x1 = bit.width
                var y1 = bit.height
                var x2 = -1
                var y2 = -1

                if (AppUtils.isBlankBitmap(bit)) return bitmap
                // find x1, x2, y1, y2
                for (y in 0 until bit.height) {
                    for (x in 0 until bit.width) {
                        // getPixel returns a packed ARGB int; shifting by 24 leaves alpha on top,
                        // and the "and 255" drops the sign bits that the arithmetic shift copies
                        // in, giving 0..255.
                        val alpha = bit.getPixel(x, y) shr 24 and 255
                        if (alpha > 0) {
                            if (x < x1) x1 = x
                            if (x > x2) x2 = x

                            if (y < y1) y1 = y
                            if (y > y2) y2 = y
                        }
                    }
                }
                // Example: non-transparent pixels spanning x 3..10 and y 2..5 give w2 = 8 and h2 =
                // 4.
                val w2 = x2 - x1 + 1 // +1s to fix off by one error
                val h2 = y2 - y1 + 1
                // The original bitmap is returned when both sides of the box are smaller than
                // seperator. If no pixel had alpha, x2 and y2 stay -1, so w2 and h2 are negative
                // and the same branch applies for any positive seperator.
                return if (w2 < seperator && h2 < seperator || x1 < 0 || x1 > w1 || y1 < 0 || y1 > h1) bitmap else Bitmap.createBitmap(bit, x1, y1, w2, h2)
            }
            // A null input bitmap yields null.
            return null
        }
    }
}
