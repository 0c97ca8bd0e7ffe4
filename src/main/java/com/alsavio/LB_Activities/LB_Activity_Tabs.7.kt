package com.alsavio.LB_Activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alsavio.IntentServices.ProgressUpdateReceiver
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.TenantButton
import com.alsavio.LB_Custom_Views.VoteView
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Notifications.NotificationTokenManager
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.R
import app.resources.ViewIds
import app.callbacks.DialogActions
import app.callbacks.DialogDismissCallback
import app.callbacks.ItemListener
import app.callbacks.JsonCallback
import app.callbacks.LoadCallback
import app.callbacks.RefreshCallback
import app.callbacks.ResetCallback
import app.callbacks.StateCallback
import app.callbacks.VoteCallback
import core.app.data.DataRecord
import app.dialogs.CustomDialog
import app.belvenor.ConnectivityReceiver
import app.belvenor.GroupWebServices
import app.belvenor.WebServiceClient
import app.pdf.viewer.DiliChatFragment
import app.pdf.viewer.DocumentationFragment
import app.pdf.viewer.MeetingsFragment
import app.pdf.viewer.ToolsFragment
import core.app.fragments.Tools_Details_Fragment
import app.meeting.Attendance
import app.meeting.Meeting2
import app.meeting.SessionInfo
import core.app.meeting.ViewableFile
import app.meeting.Vote
import app.session.LocalGroupsManager
import app.session.LocalStorageManager
import app.session.OfflineDocumentationStore
import app.session.OfflineSyncController
import app.session.ViewerFileManager
import app.util.MeetingJsonParser
import app.util.MeetingViewUtils
import app.util.ViewHelper
import app.util.ViewUtils
import org.json.JSONException

/**
 * Tab host screen that implements the refresh, reset, vote, dialog and state callbacks itself.
 * onCreate registers one system connectivity receiver, one message receiver and three local
 * broadcast receivers.
 */
class LB_Activity_Tabs  : AbstractBaseFragment(), RefreshCallback,
    ResetCallback, ItemListener, DialogDismissCallback, LoadCallback, StateCallback, JsonCallback,
    VoteCallback, DialogActions {

    /**
     * The user session is cleared before the dialog is dismissed, so nothing reachable from the
     * dialog still sees the old session.
     */
    override fun onItemAdded(dialog: CustomDialog) {
        val app = LBApplication.getApplication(this)
        app?.userSession?.clearSession()
        ViewUtils.dismissDialog(dialog)
    }

    private var canSyncMeetings: ProgressUpdateReceiver? = null
    private var documentationManager: OfflineDocumentationStore? = null
    private var isReceiverRegistered = false
    private var asyncTask: AsyncTask<*, *, *>? = null
    private var groupsData: SessionInfo? = null
    private var groupManager: OfflineSyncController? = null
    private var fragmentTags: Array<String> = arrayOf()
    private var appContext: Context? = null
    private var autoLoggedOut = false
    private var currentVote: Vote? = null
    private var tabsLayout: LinearLayout? = null
    private var accountInfo: ConnectivityReceiver? = null
    private var calendarData: CountryContacts.VoteKind? = null
    private var dataRecord: DataRecord? = null
    private val logTag: String = LB_Activity_Tabs::class.java.simpleName
    val meetingsTab = MeetingsFragment()
    val adapter = DocumentationFragment()
    private val messageHandler = ToolsFragment()
    private val chatFragment = DiliChatFragment()
    private var documentsList: ArrayList<Meeting2>? = null
    val fragmentTagList: ArrayList<String> = ArrayList()
    private var runningTasks: ArrayList<AsyncTask<*, *, *>>? = null
    private var pendingFolders: ArrayList<String>? = null
    private var tabClickListener: View.OnClickListener? = null
    private val connectivityBroadcastReceiver = ConnectivityBroadcastReceiver()
    private val syncDoneReceiver = SyncDoneReceiver()
    private val statusBarReceiver = StatusBarReceiver()

    fun hideChatLayout() {

        val layout = findViewById<FrameLayout>(R.id.dilichat)

        if (!this.chatFragment.isAdded) {

            val transaction = this.supportFragmentManager.beginTransaction()
            transaction.detach(chatFragment)
            transaction.commit()
        }

        layout.visibility = View.GONE
    }

    fun updateTopToolbar(showItems: Boolean, toolsSection: String, backString: String) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag hideOrShowTopToolbarItems"))

        ViewUtils.setVisibleOrGone(findViewById<TenantButton>(ViewIds.tenantButton), true)
        ViewUtils.setVisibleOrGone(findViewById<View>(ViewIds.toolbarView), true)
        ViewUtils.setVisibleOrGone(findViewById<LinearLayout>(ViewIds.toolbarLayout), false)

        if (findViewById<TextView?>(ViewIds.toolbarTitle) != null) {
            ViewUtils.setVisibleOrGone(findViewById<TextView>(ViewIds.toolbarTitle), false)
        }
    }

    fun startWebViewActivity(start_activity: Context, backTextToDisplay: String, url: String, isAbsoluteUrl: Boolean,
        printWebPage: Boolean
    ) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag startWebViewActivity"))
        // Set before leaving for another screen, in the same way retrieveDocument does before
        // opening a viewer.
        autoLoggedOut = true

        val intent = Intent(start_activity, LB_Activity_WebView::class.java)
        // A relative path is joined to the client's base URL by plain string concatenation, so
        // exactly one side must supply the separating slash.
        intent.putExtra("url", if (!isAbsoluteUrl) WebServiceClient.getInstance().baseUrl + url else url)
        intent.putExtra("back_button_text", backTextToDisplay)

        if (printWebPage) {
            intent.putExtra("print_web_page", true)
        }

        // The current activity is recorded immediately before the new screen starts.
        LBApplication.getApplication(this)?.currentActivity = this
        startActivity(intent)
    }

    fun refreshCurrentMeeting() {

        // Without a current group there is nothing to save or sync, so the offline tree and the
        // group are left untouched.
        if (groupManager?.currentGroup == null) {
            return
        }

        // A missing tree JSON or group nid is passed on as an empty string instead of null.
        val folderTreeJson = GlobalState.folderTreeJson ?: ""
        val groupNid = groupManager?.currentGroup?.nid ?: ""
        requireDocumentationManager().saveOfflineTree(folderTreeJson, groupNid, null)

        LocalGroupsManager.getInstance(this).saveGroup(groupManager?.currentGroup)
        LBApplication.getApplication(this)?.userTracker?.syncGroup(
            groupManager?.currentGroup?.nid ?: "",
            adapter.folderTree,
            true,
            false
        )
        LBApplication.getApplication(this)?.userTracker?.refreshSync()

        // The file list is only redrawn while the documentation tab is the active one.
        if (GlobalState.isDocumentationTab && adapter.fileAdapter != null) {
            adapter.fileAdapter?.notifyDataSetChanged()
        }
    }

    fun retrieveDocument(viewableFile: ViewableFile, displayType: CountryContacts.DisplayType,
        intentPostItNidToOpen: String
    ) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveDocument"))
        autoLoggedOut = true

        val fileNid = viewableFile.nid
        // Each nid is recorded once, in first-seen order. A file with a null nid is never added.
        if (!fragmentTagList.contains(fileNid) && fileNid != null) {
            fragmentTagList.add(fileNid)
        }

        ViewerFileManager.getInstance().currentFile = viewableFile

        // The mini viewer variants open inside the meetings tab and return early. They neither
        // update the current activity nor reach openDocumentViewer.
        when (displayType) {
            CountryContacts.DisplayType.SearchResultMiniViewer, CountryContacts.DisplayType.MeetingMiniViewer -> {
                meetingsTab.currentFileNid = viewableFile.nid ?: ""
                MeetingViewUtils.openMiniViewer(this, meetingsTab, meetingsTab.currentFileNid, null, viewableFile)
                return
            }
            CountryContacts.DisplayType.FullViewer -> LBApplication.getApplication(this)?.currentActivity = this
            else -> LBApplication.getApplication(this)?.currentActivity = this
        }

        openDocumentViewer(intentPostItNidToOpen, viewableFile)
    }

    fun attachToolsDetailsFragment() {

        val fragment = supportFragmentManager.findFragmentByTag("tools_details_fragment_tag") as Tools_Details_Fragment
        val tags = arrayOf("tools_details_fragment_tag")

        // When the fragment is already added, only the visibility among fragmentTags changes and
        // no transaction is run.
        if (fragment.isAdded) {
            showOnlyFragments(tags, fragmentTags)
        } else {

            val app = LBApplication.getApplication(this)
            app?.logMessage("$logTag attachToolsDetailsFragment")

            val toolsDetailsFragment = supportFragmentManager.findFragmentByTag("tools_details_fragment_tag")

            if (toolsDetailsFragment != null) {

                if (!toolsDetailsFragment.isAdded) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.detach(toolsDetailsFragment)
                    transaction.commit()
                }

                // Re-attaching after the pending detach has run refreshes the fragment
                supportFragmentManager.executePendingTransactions()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.attach(toolsDetailsFragment)
                transaction.commit()
            }
        }
    }

    fun isToolsTabShown(): Boolean {
        // True only when the receiver flag is false and the current tab's text equals "Tools".
        return !isReceiverRegistered && ViewUtils.textEquals(GlobalState.currentTab, "Tools")
    }

    fun updateKnownMeetingsForCall(meetingId: String) {
        val application = LBApplication.getApplication(this)
        application?.addLog(LogEvent("$logTag updateAlreadyKnownMeetingsWhenAbsentPresentCall"))
        val meetingInformation = fetchMeetingInformation(meetingId)
        // The complete JSON is stored locally first, so the local copy is updated even when the
        // meeting is not in documentsList.
        localMeetingsManager.saveCompleteJson(meetingId, meetingInformation)

        if (this.documentsList != null) {
            for (i in documentsList!!.indices) {

                val getItem: Meeting2? = this.documentsList?.get(i)
                val currentNid: String? = getItem?.nid

                // The loop does not stop at the first match, so every entry with this nid receives
                // the new JSON.
                if (currentNid == meetingId) {

                    this.documentsList?.get(i)?.setCompleteJson(
                        this, meetingInformation
                    )

                    // If parsing fails, the meeting already holds the new JSON but the
                    // repository's invitations keep their previous value.
                    try {
                        val parseMeetingDetails: Attendance = MeetingJsonParser.parseMeetingDetails(meetingInformation)
                        LBApplication.getApplication(this)?.documentRepository?.invitations =
                            parseMeetingDetails
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun loadGroupMembers(page: Int, pageSize: Int, filterType: Int,
        progressBar: ProgressBar, isLoading: Boolean
    ) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveLatestActivities"))

        val application = LBApplication.getApplication(this)

        // Online mode pages through the server on the thread pool. Offline mode ignores page,
        // pageSize and filterType and shows every stored activity for the current group.
        if (application != null && application.isOnlineMode) {

            LatestActivitiesTask(isLoading, progressBar, this, page, pageSize, filterType)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        } else {

            // Offline with no current group, this returns without touching the progress bar.
            if (groupManager?.currentGroup == null) { return }
            ViewUtils.setViewVisibility(progressBar, View.GONE)

            val currentGroupNid = groupManager?.currentGroup?.nid ?: ""

            setMembersList(
                latestActivityManager.getActivities(currentGroupNid), 0, 0
            )
        }
    }

    fun cancelRunningTasks() {

        // A null list means no task was ever tracked, and the list stays null in that case.
        if (this.runningTasks == null) {
            return
        }

        for (myAsyncTask: AsyncTask<*, *, *> in this.runningTasks ?: ArrayList<AsyncTask<*, *, *>>()) {

            if (myAsyncTask.status === AsyncTask.Status.PENDING ||
                myAsyncTask.status === AsyncTask.Status.RUNNING || !myAsyncTask.isCancelled
            ) {

                myAsyncTask.cancel(true)
            }
        }

        // The cancelled tasks are dropped by replacing the list with a new empty one.
        this.runningTasks = ArrayList<AsyncTask<*, *, *>>()
    }

    fun retrieveMeetingInformation(meetings: Meeting2) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveMeetingInformation"))

        // A meeting already held in memory is reused without any network call. The network or
        // local store is only consulted on a miss.
        val knownMeeting = findMeetingInList(meetings.nid ?: "", documentsList)

        if (knownMeeting != null) {
            LBApplication.getApplication(this)?.documentRepository = knownMeeting
            addMeetingToTab(knownMeeting, knownMeeting.completeJson2)
        } else {

            val application = LBApplication.getApplication(this)

            if (application != null && application.isOnlineMode) {
                retrieveMeetingInformationOnline(meetings)
            } else {
                // Offline, a meeting missing from local storage leaves both the repository and the
                // tab unchanged.
                val meeting = localMeetingsManager.getMeetingByNid(meetings.nid ?: "")
                if (meeting != null) {
                    LBApplication.getApplication(this)?.documentRepository = meeting
                    addMeetingToTab(meeting, meeting.completeJson2)
                }
            }
        }
    }

    fun retrieveMeetingInformationOnline(meetings: Meeting2) {
        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveMeetingInformationOnline"))

        // Only one meeting fetch is kept in flight. A pending or running fetch is cancelled with
        // interruption before the new one starts.
        if (asyncTask != null && asyncTask?.status != AsyncTask.Status.FINISHED) {
            asyncTask?.cancel(true)
        }

        asyncTask = object : ContextTask(this) {

            override fun doInBackground(vararg params: Any?): Any? {
                super.doInBackground(*params)
                return GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchMeeting(meetings.nid ?: "", false)
            }

            override fun onPostExecute(result: Any?) {

                if (GlobalState.isMeetingsTab) {
                    meetingsTab.setLoadingVisible(true)
                }

                // A null result leaves the tab as it was. Any result that is not a String is
                // ignored as well.
                if (result == null) { return }

                if (result is String) {
                    addMeetingToTab(meetings, result)
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (GlobalState.isMeetingsTab) {
                    meetingsTab.setLoadingVisible(false)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onReset() {

        // The progress dialog is created and shown on the UI thread before the documentation
        // refresh runs in the background. It is dismissed once the refresh returns.
        object : AsyncTask<Void?, Void?, Void?>() {

            override fun doInBackground(vararg params: Void?): Void? {

                getGroupState()?.refreshDocumentation(
                    getGroupState()?.currentGroup?.nid,
                    documentationManager
                )

                return null
            }

            override fun onPostExecute(result: Void?) {
                ViewUtils.dismissDialog(activeDialog)
                val application = LBApplication.getApplication(this@LB_Activity_Tabs)
                // Offline, the refresh cannot bring new content, so the documentation tab shows
                // its empty message.
                if (application != null && !application.isOnlineMode) {
                    adapter.showEmptyMessage()
                }
            }

            override fun onPreExecute() {
                activeDialog = CustomProgressDialog(this@LB_Activity_Tabs)
                val progressDialog = activeDialog
                if (progressDialog != null) {
                    ViewHelper.showMessageDialog(
                        progressDialog,
                        resources.getString(R.string.LOADING)
                    )
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The callback may arrive off the main thread, so the action is posted to the UI thread.
     */
    override fun setCallback(action: CountryContacts.UpdateType) {
        runOnUiThread({ runActionOnUiThread(action, this@LB_Activity_Tabs) })
    }

    override fun onVoteChanged(vote: Vote, lbVoteDialogFragment: VoteView, position: Int) {
        postUserVote(lbVoteDialogFragment, vote, position)
    }

    /**
     * Back presses are consumed without calling super, so the system back action never closes this
     * screen.
     */
    override fun onBackPressed() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs_layout)

        // After a redirect, the rest of setup is skipped, so no receivers are registered and the
        // managers stay null.
        if (ViewUtils.redirectIfNotLoggedIn(this, savedInstanceState)) {
            return
        }

        // Runs on every creation that passes the login check.
        LocalStorageManager.FileStore.deleteFileWithDefault(getApplicationContext())

        val listBullet = ViewUtils.getDrawableCompat(this@LB_Activity_Tabs, R.drawable.chevrons)

        if (listBullet != null) {
            // Auto-mirroring makes the chevron flip in right-to-left layouts.
            listBullet.isAutoMirrored = true
        }

        groupManager = OfflineSyncController(this)
        // The active groups are set here because saveGroups below persists groupManager's
        // userGroups.
        groupManager?.setUserGroups(groupManager?.activeUserGroups)

        groupsData = LBApplication.getApplication(this)?.userModel
        appContext  = this@LB_Activity_Tabs
        documentationManager = OfflineDocumentationStore(this)
        DeepLinkHandler.currentActivity = this
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag onCreate"))
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        accountInfo = ConnectivityReceiver(this)
        ViewUtils.registerReceiverSafely(this, accountInfo, intentFilter)
        setUpViews()
        LocalGroupsManager.getInstance(this).saveGroups(groupManager?.userGroups)

        // appContext was set to this just above, so the lookup always runs here. Offline sync is
        // skipped only if the lookup returns null.
        var groupNids: ArrayList<String>? = null
        val context = appContext
        if (context != null) {
            val application = LBApplication.getApplication(context)
            groupNids = OfflineSyncController.GroupLookup.listGroupNids(application?.groupRepositories)
        }

        if (groupNids != null) {
            getGroupState()?.syncOfflineGroups(
                groupNids,
                localMeetingsManager,
                requireDocumentationManager()
            )
        }

        // Tab state is reset to Home before the fragments are set up.
        GlobalState.currentTab = "Home"
        GlobalState.setSignUpInProgress(false)
        setupFragments()
        // The full set of fragment tags that showOnlyFragments chooses among, including the tools
        // details tag used by attachToolsDetailsFragment.
        fragmentTags = arrayOf(
            "home_fragment", "documentation_fragment", "meetings_fragment", "tools_fragment",
            "tools_details_fragment_tag", "my_annotations_fragment_tag", "members_fragment_tag"
        )
        setSessionCookie()
        groupManager?.dismissDialogDelayed()

        LocalStorageManager.FileStore.createFolder(this, "/temp_thumbnail_files", false)
        LocalStorageManager.FileStore.createFolder(this, "/temp_print_files", false)
        loadProfileImage()
        val intentFilter2 = IntentFilter("intent.action.MESSAGE_TO_PROCESS")
        intentFilter2.addCategory("android.intent.category.DEFAULT")
        canSyncMeetings = ProgressUpdateReceiver()
        ViewUtils.registerReceiverSafely(this, canSyncMeetings, intentFilter2)
        // These actions are matched as exact strings, so the senders must broadcast the same names
        // through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            connectivityBroadcastReceiver, IntentFilter("BroadcastEventChangeConnectivity")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            statusBarReceiver, IntentFilter("BroadcastStatusBarReceiverName")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            syncDoneReceiver, IntentFilter("syncDoneBroadCastTypeIntentName")
        )

        groupManager?.applyBiometricPolicy()
        groupManager?.scheduleGroupRefresh()
        NotificationTokenManager.getOrCreate(this).manageNotificationToken()
        this.manageTenants()
        fetchPendingItems()
        requestNotificationPermission()
        // The chat container is hidden as the last step of setup.
        hideChatLayout()
    }

}
