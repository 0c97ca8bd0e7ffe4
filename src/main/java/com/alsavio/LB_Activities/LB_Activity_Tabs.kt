package com.alsavio.LB_Activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alsavio.Calendar.CustomCalendarView
import com.alsavio.IntentServices.ProgressUpdateReceiver
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.GlobalSearchView
import com.alsavio.LB_Custom_Views.SupportButton
import com.alsavio.LB_Custom_Views.TenantButton
import com.alsavio.LB_Custom_Views.VoteView
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Notifications.NotificationTokenManager
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.R
import app.resources.ViewIds
import app.adapters.CalendarPopupAdapter
import app.adapters.MyAccountAdapter
import app.adapters.TenantSelectorAdapter
import app.adapters.ToolsTabAdapter
import app.belvenor.ChatSession
import app.belvenor.ConnectivityReceiver
import app.belvenor.DocumentService
import app.belvenor.DocumentSyncManager
import app.belvenor.GroupWebServices
import app.belvenor.SurveyWebService
import app.belvenor.WebServiceClient
import app.callbacks.DialogActions
import app.callbacks.DialogDismissCallback
import app.callbacks.ItemListener
import app.callbacks.JsonCallback
import app.callbacks.LoadCallback
import app.callbacks.ReadyCallback
import app.callbacks.RefreshCallback
import app.callbacks.ResetCallback
import app.callbacks.ResultCallback
import app.callbacks.StateCallback
import app.callbacks.VoteCallback
import app.core.graphics.AvatarRenderer
import app.database.LBSQLiteManager.NidFilter
import app.dialog.CalendarDialog
import app.dialogs.CustomDialog
import app.dialogs.DeleteOfflineDataDialog
import app.dialogs.LogOutConfirmDialog
import app.meeting.ActivityItem
import app.meeting.Attendance
import app.meeting.Folder
import app.meeting.GroupInfo
import app.meeting.KpiItem
import app.meeting.Meeting
import app.meeting.Meeting2
import app.meeting.MeetingFile
import app.meeting.Mission
import app.meeting.SearchResult
import app.meeting.SessionGroups
import app.meeting.SessionInfo
import app.meeting.UserProfile
import app.meeting.Vote
import app.node.ToolReference
import app.pdf.viewer.DiliChatFragment
import app.pdf.viewer.DocumentationFragment
import app.pdf.viewer.HomeTabFragment
import app.pdf.viewer.MeetingsFragment
import app.pdf.viewer.MemberFragment
import app.pdf.viewer.MyAnnotationsFragment
import app.pdf.viewer.PanelCollapseListener
import app.pdf.viewer.ToolsDetailsFragment
import app.pdf.viewer.ToolsFragment
import app.session.CredentialsManager
import app.session.FileType
import app.session.FingerprintAuthenticator
import app.session.LatestActivityCache
import app.session.LocalGroupsManager
import app.session.LocalMeetingsManager
import app.session.LocalStorageManager
import app.session.NotesManager
import app.session.OfflineDocumentationStore
import app.session.OfflineLogsManager
import app.session.OfflineSyncController
import app.session.RememberMePolicyManager
import app.session.SharedPreferencesManager
import app.session.UserRepository
import app.session.ViewerFileManager
import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.MeetingViewUtils
import app.util.ToolListUtils
import app.util.ViewHelper
import app.util.ViewUtils
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tabbed screen that loads meetings and folder documents, reacts to tool selection, and, when
 * automatic log-out is enabled, sends the user back to login after the window loses focus in the
 * background.
 * Tab host screen that implements the refresh, reset, vote, dialog and state callbacks itself.
 * onCreate registers one system connectivity receiver, one message receiver and three local
 * broadcast receivers.
 */
class LB_Activity_Tabs : AbstractBaseFragment(), ItemListener,
    ResultCallback, RefreshCallback, ResetCallback, ReadyCallback, LoadCallback, StateCallback, VoteCallback,
    DialogActions, DialogDismissCallback, JsonCallback {

    /**
     * Session read from the application's userModel in onCreate; setSessionCookie takes the cookie
     * name and value from its sessionName and sessionId, so it has to be set before that call.
     */
    private var groupsData: SessionInfo? = null
    /**
     * Created in onCreate and read by many loaders for userGroups and currentGroup. The public
     * groupState getter below returns this same object, so a write through either name is seen
     * through both.
     */
    var groupManager: OfflineSyncController? = null
    val groupState: OfflineSyncController?
        get() = groupManager
    private var popupWindow: PopupWindow? = null
    private var customPanel: CustomProgressDialog? = null
    /**
     * Tags of the seven tab fragments, filled in onCreate right after setupFragments.
     * attachOrDetachFragments hides each visible fragment named here, so a tab switch made while
     * the array is still empty hides nothing.
     */
    private var fragmentTags: Array<String?> = arrayOf()
    private var appContext: Context? = null
    private var isLogoutConfirmed: Boolean = false
    /**
     * Raised before leaving for a viewer or the web view and cleared in onResume.
     * onWindowFocusChanged starts the automatic log-out only while it is false, so a focus loss
     * that follows opening one of those screens does not trigger it.
     */
    private var autoLoggedOut: Boolean = false
    var documentationViewLayout: View? = null
    private var tabsFragmentPager: View? = null
    var dividerView: View? = null
    private var currentVote: Vote? = null
    private var pictureImage: ImageView? = null
    private var tabsLayout: LinearLayout? = null
    private var accountInfo: ConnectivityReceiver? = null
    private var globalSearchViewPosition: Int = 0
    private var avatarView: Circular_Image_View? = null
    private var avatarBitmap: Bitmap? = null
    private var viewerState: ViewerState? = null
    var clickedTools: ToolReference? = null
    private var activeDialog: CalendarDialog? = null
    private var isFragmentsCreated: Boolean = false
    private var isMeetingFragmentCreated: Boolean = false
    /**
     * The one meeting-detail download in flight. retrieveMeetingInformationOnline cancels an
     * unfinished one before starting the next, and a cancelled AsyncTask skips onPostExecute, so
     * the right pane is filled by the meeting requested last.
     */
    private var asyncTask: AsyncTask<*, *, *>? = null
    private var latestActivityCache: LatestActivityCache? = null
    private var documentationManager: OfflineDocumentationStore? = null
    private var progressUpdateReceiver: ProgressUpdateReceiver? = null
    private var sessionGroups: SessionGroups? = null
    private var meetingsManager: LocalMeetingsManager? = null
    private var isDocumentationManagerReceiverRegistered: Boolean = false
    private var globalSearchView: GlobalSearchView? = null
    /**
     * Folder content download. onFolderClicked cancels it while it is still running, so an earlier
     * folder's result is not delivered after a newer click.
     */
    private var folderTask: AsyncTask<*, *, *>? = null
    private var isConfirmAlertDisplayed: Boolean = false
    var pendingTabs: PanelCollapseListener? = null
    private var canSyncDocumentation: UserRepository? = null
    /**
     * Read and set only by the notificationToken getter, which returns the stored tenant name on
     * its first read and raises this flag; later reads without a pending deep link return an empty
     * string.
     */
    private var initialLoadDone: Boolean = false
    private var calendarData: CountryContacts.VoteKind? = null
    private var isLoading: Boolean = false
    /**
     * Gate for loadCalendarMonth while online. A call made before it is raised re-posts itself
     * after 500 ms through onCalendarDateSelected, which raises it first, so the retry goes on to
     * load.
     */
    private var calendarDataReady: Boolean = false
    /**
     * Nid of the meeting to select. loadFirstMeeting takes the first upcoming meeting when this is
     * empty and searches for this nid otherwise. Calendar picks and setSelectedSection set it.
     */
    private var currentMeetingId = ""
    private var currentView: View? = null
    /**
     * The four is*Selected checks return false whenever this is true, so the receivers then treat
     * no tab as current.
     */
    private var restoredThroughFragmentStateNavigation = false
    private var avatarRenderer: AvatarRenderer? = null
    private var folderPidList: ArrayList<String>? = null
    /**
     * Group ids whose online meeting lists are being fetched: loadMeetings adds the id in
     * onPreExecute and removes it in onPostExecute. The offline path does not touch this list.
     */
    private val pendingFolders = ArrayList<String>()
    private var refreshPending = false
    private var backgroundTask: AsyncTask<*, *, *>? = null
    private var runningTask: AsyncTask<*, *, *>? = null
    /**
     * Meetings whose complete JSON is already known. retrieveMeetingInformation serves a meeting
     * from here without a download, updateKnownMeetingsForCall refreshes matching entries, and
     * selectCalendar empties it on each group change.
     */
    private var documentsList: ArrayList<Meeting2>? = null
    /**
     * File ids opened through openViewableFile, each kept once.
     */
    val fragmentTagList: ArrayList<String> = ArrayList()
    private var shouldRefreshGroups: Boolean = false
    private var currentPage: Int = 0
    private var isReceiverRegistered = false
    private var isMeetingsLoaded = false
    private var loadingDialog: CustomProgressDialog? = null
    private var toolsContainer: LinearLayout? = null
    private var meetingViewLayout: View? = null
    private var newDesignHomeLayout: View? = null

    private val logTag: String = javaClass.simpleName
    /**
     * Created eagerly and added in setupFragments. findHomeTabFragment returns it while it is
     * non-null and looks the tag up only when it is null.
     */
    private var homeFragment: HomeTabFragment? = HomeTabFragment()
    /**
     * This fragment and the five below are added once in setupFragments, each into the
     * other_tab_fragment container and hidden, under the tag that fragmentTags lists for it.
     */
    val meetingsFragment = MeetingsFragment()
    /**
     * Registered under documentation_fragment; folder trees, folder file lists and the
     * documentation status bar are driven through it.
     */
    val adapter: DocumentationFragment = DocumentationFragment()
    /**
     * Registered under tools_fragment; its progress bar is shown while the group details download
     * runs with the progress flag set.
     */
    private val messageHandler = ToolsFragment()
    private val annotationsFragment = MyAnnotationsFragment()
    private val agendaFragment = MemberFragment()
    /**
     * Registered under tools_details_fragment_tag. attachToolsDetailsFragment detaches and
     * re-attaches it to reload it, and going offline disables its actions.
     */
    private val attendeesFragment: ToolsDetailsFragment = ToolsDetailsFragment()
    /**
     * Not part of fragmentTags: onDilichatButtonClicked adds it to the dilichatFragment container
     * and hideChatLayout removes it.
     */
    private val chatFragment: DiliChatFragment = DiliChatFragment()
    private var searchItems: ArrayList<SearchResult> = ArrayList()
    /**
     * Parsed file lists keyed by the folder id given to onFolderClicked. A hit is shown without a
     * download, and selectCalendar replaces the map, so folders of the previous group are not
     * served.
     */
    private var folderCache: HashMap<String, ArrayList<MeetingFile>> = HashMap()
    private val itemsToRemove: ArrayList<String> = ArrayList()
    /**
     * cancelRunningTasks cancels what is held here and replaces the list with an empty one.
     */
    private var runningTasks: ArrayList<AsyncTask<*, *, *>> = ArrayList()
    private var lastSearchContent: String = ""
    private var filteredAcronyms: ArrayList<String> = ArrayList()
    /**
     * The three local-broadcast receivers here are registered with LocalBroadcastManager in
     * onCreate and unregistered in onDestroy.
     */
    private val connectivityBroadcastReceiver = ConnectivityBroadcastReceiver()
    private val syncDoneReceiver = SyncDoneReceiver()
    private val statusBarReceiver = StatusBarReceiver()

    /**
     * Shared by the tab views wired in setUpViews; onTabClicked dispatches on the id of the
     * clicked view.
     */
    private val clickListener = View.OnClickListener { view -> onTabClicked(view) }

    private val avatarClickListener = View.OnClickListener { view -> onAccountButtonClick(view) }

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onCalendarItemClick(parent, view, position, id)
    }

    private val accountRowClickListener = View.OnClickListener {
        onAccountButtonClick(it)
    }

    /**
     * Reacts to the EVENT_CHANGE_NETWORK local broadcast by switching the screen between its
     * online and offline behaviour.
     */
    inner class ConnectivityBroadcastReceiver : BroadcastReceiver() {
        /**
         * A broadcast without the isNetworkAvailable extra reads as false and is handled as a loss
         * of connection.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false)
            // Nothing to do when the connection state already matches the current mode
            if (isNetworkAvailable && LBApplication.getApplication(this@LB_Activity_Tabs)?.isOnlineMode == true) {
                return
            }
            if (!isNetworkAvailable && LBApplication.getApplication(this@LB_Activity_Tabs)?.isOnlineMode == false) {
                return
            }

            // Going offline: the login status becomes offline, the group list falls back to
            // activeUserGroups and a group is selected again, the noConnection state goes out to
            // StatusBarReceiver, and the controls that call the server are dimmed and disabled.
            if (!isNetworkAvailable) {
                LBApplication.getApplication(this@LB_Activity_Tabs)?.loginStatus = CountryContacts.ConnectionMode.ModeOffline
                groupManager?.userGroups = groupManager?.activeUserGroups
                manageTenants()
                broadcastNoConnection()
                ViewUtils.setEnabledWithAlpha(meetingsFragment.getReSyncImage(), false)
                if (attendeesFragment.getDetailsView() != null) {
                    attendeesFragment.getDetailsView()?.setActionsEnabled(false)
                }
                ViewUtils.setEnabledWithAlpha(attendeesFragment.getAddToolImage(), false)
                ViewUtils.setEnabledWithAlpha(attendeesFragment.view?.findViewById<View>(ViewIds.toolsDetailsPrimaryAction), false)
                ViewUtils.setEnabledWithAlpha(attendeesFragment.view?.findViewById<View>(ViewIds.toolsDetailsSecondaryAction), false)
                ViewUtils.setEnabledWithAlpha(adapter.statusBar, false)
                ViewUtils.setEnabledWithAlpha(meetingsFragment.getStatusBar(), false)
                if (findViewById<ImageView>(ViewIds.pictureId) != null) {
                    ViewUtils.setVisibleOrGone(findViewById<ImageView>(ViewIds.pictureId), false)
                }
                // Cancels the tasks registered with the user tracker, which include the member
                // picture download, before the tenant button is rebuilt from the groups stored on
                // the device.
                cancelTrackedTasks()
                updateDocumentationSyncState()
                setActiveTenant(LBApplication.getApplication(this@LB_Activity_Tabs)?.groupModel,
                    groupManager?.currentGroup?.title, true)
            } else {
                // Coming back online re-checks the connection before anything reloads. The thread
                // pool executor lets it run alongside other AsyncTasks instead of queuing behind them.
                OnlineCheckTask(this@LB_Activity_Tabs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    inner class SyncDoneReceiver : BroadcastReceiver() {
        /**
         * The sender must put a DocumentSyncManager.SyncType under syncDoneTypeIntentName, because
         * the extra is cast to a non-null type. Only the tab that is current redraws, and other
         * sync types are ignored.
         */
        override fun onReceive(context: Context, intent: Intent) {
            // Extract the sync type from the intent
            val syncType = intent.getSerializableExtra("syncDoneTypeIntentName") as DocumentSyncManager.SyncType

            // Handle different sync types
            when (syncType) {
                // The current group's nid tells the documentation fragment which sync finished.
                DocumentSyncManager.SyncType.Documentation -> {
                    // Only perform UI updates if the Documentation tab is selected
                    if (isDocumentationSelected()) {
                        adapter.removeCompletedSync(groupManager?.currentGroup?.nid)
                    }
                }
                DocumentSyncManager.SyncType.Meeting -> {
                    // Only perform UI updates if the Meeting tab is selected
                    if (isMeetingsSelected()) {
                        // The meetings fragment checks against the nid of the meeting last stored
                        // in documentRepository.
                        meetingsFragment.showSyncCompleteIfNeeded(LBApplication.getApplication(this@LB_Activity_Tabs)?.documentRepository?.nodeId)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Carries status-bar states broadcast under BroadcastStatusBarReceiverName, such as the
     * noConnection state sent by broadcastNoConnection.
     */
    inner class StatusBarReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Same precondition: the extra must be a ViewerState.SyncState.
            val status = intent.getSerializableExtra("StatusBarStatus") as ViewerState.SyncState
            updateSyncStatus(status)
        }
    }

    private val statusBarClickListener = View.OnClickListener { stopSyncHandling() }

    /**
     * Name of the group stored in shared preferences; notificationToken returns it on the screen's
     * first group selection.
     */
    private fun getTenantName(): String {
        return SharedPreferencesManager.getInstance(this).getCurrentGroup()
    }

    // Downloads the pictures of the group's members and hands them to the home tab.
    private fun makeOGMembersPictureRetrieveWebServiceCall(members: JSONArray, refreshPictures: Boolean) {
        LBApplication.getApplication(this@LB_Activity_Tabs)?.addLog(LogEvent(logTag + " makeOGMembersPictureRetrieveWebServiceCall"))
        // Offline, nothing is fetched and the home tab keeps the members it already shows.
        if (LBApplication.getApplication(this@LB_Activity_Tabs)?.isOnlineMode == true) {
            object : ContextTask(this@LB_Activity_Tabs) {
                override fun doInBackground(vararg params: Any?): Any? {
                    super.doInBackground(*params)
                    return GroupWebServices.getInstance(this@LB_Activity_Tabs).loadMembers(
                        this@LB_Activity_Tabs,
                        members,
                        false,
                        false
                    )
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    // Display a progress bar while the task is executing.
                    findHomeTabFragment()?.showMembersLoading(refreshPictures)
                    // Register the task so it can be cancelled with the other sync tasks.
                    LBApplication.getApplication(this@LB_Activity_Tabs)?.userTracker?.asyncTasks
                        ?.add(this)
                    ViewUtils.logEvent("AddingAsyncTask", "makeOGMembersPictureRetrieveWebServiceCall")
                }

                /**
                 * A null result leaves the home tab unchanged. Otherwise the list is stored in
                 * GlobalState.results, where loadSelectedItems finds it when home is shown again,
                 * and drawn; refreshPictures also updates the logged user's own avatar.
                 */
                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    if (result == null) {
                        return
                    }
                    try {
                        // The result must be an ArrayList<UserProfile>; another type fails this
                        // cast, and the catch below only logs it.
                        GlobalState.instance.setResults(result as ArrayList<UserProfile>)
                        this@LB_Activity_Tabs.updateList(result)
                        if (refreshPictures) {
                            this@LB_Activity_Tabs.updateUserPicture(result)
                        }
                    } catch (e: Exception) {
                        ViewUtils.logException(e)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * The bitmap goes into GlobalState before it is drawn, so updateHomeFragmentWhenChangingTab
     * can set the logo again when the home tab is shown later. The logo image view is hidden in
     * both cases.
     */
    private fun setPictureBitmap(bitmap: Bitmap?) {
        ViewUtils.setVisibleOrGone(findHomeTabFragment()?.getLogoImageView(), false)
        GlobalState.instance.setBitmap(bitmap)
        if (GlobalState.instance.isHomeTab()) {
            findHomeTabFragment()?.setLogo(GlobalState.instance.getBitmap())
        }
    }

    // Requests the data of every tab except the one named by pagerName.
    private fun makeRemainingWebServicesRequests(group: GroupInfo, pagerName: String?, refresh: Boolean) {
        LBApplication.getApplication(this@LB_Activity_Tabs)?.addLog(LogEvent(logTag + " makeRemainingWebServicesRequests"))
        // A group without nid loads nothing more.
        if (ViewUtils.isNullOrEmpty(group.getNid())) {
            return
        }
        // The check above rejects only a null or empty nid, so the nid must also be numeric here;
        // applyTabSelection checks that with isInteger before it calls.
        val groupId = Integer.valueOf(group.getNid() ?: "0")
        // pagerName names the tab the caller already loaded, which is skipped. Example: from
        // applyTabSelection with Meetings, activities and documentation load here but meetings do
        // not; with MyAnnotations or Tools all three load.
        if (pagerName != "Home") {
            loadGroupMembers(groupId, 0, 0, findHomeTabFragment()?.getFirstLoadProgressBar(), refresh)
        }
        if (pagerName != "Meetings") {
            ViewUtils.logEvent("RetrievingMeetings", "Meetings list for group : " + groupId)
            loadMeetings(groupId.toString(), refresh)
        }
        if (pagerName != "Documentation") {
            loadDocumentation(group, refresh)
        }
    }

    /**
     * Stores the activities with their list position and page in GlobalState, so updateMembersList
     * can show them again without a reload when home comes back; drawing happens now only if home
     * is current.
     */
    private fun setLatestActivities(list: ArrayList<ActivityItem>?, position: Int, pageIndex: Int) {
        GlobalState.instance.setEntries(list)
        GlobalState.instance.setPosition(position)
        GlobalState.instance.setPageIndex(pageIndex)
        if (GlobalState.instance.isHomeTab()) {
            findHomeTabFragment()?.showLatestActivities(list ?: ArrayList(), position, pageIndex)
        }
    }

    private fun onCloseClick(view: View) {
        pendingTabs?.onCollapseRequested()
    }

    // Selects the user's group, falling back to the first known group.
    private fun manageTenants() {
        // The group is picked through notificationToken: the group id of a pending deep link, else
        // the stored tenant name on the first selection, else an empty string. When findGroup
        // finds nothing, the first group in the map's value order is used.
        LBApplication.getApplication(this@LB_Activity_Tabs)?.addLog(LogEvent(logTag + " manageTenants"))

        groupManager?.apply {
            var group: GroupInfo? = null
            val userGroups = userGroups
            if (userGroups != null) {
                group = userGroups.findGroup(notificationToken ?: "")
            }
            if (group == null) {
                group = userGroups?.groups?.values?.let { it.firstOrNull() }
            }
            currentGroup = group
        }
        // With no groups at all nothing is selected and nothing loads.
        if (groupManager?.currentGroup == null) {
            return
        }
        // notificationToken is read a second time here; its getter raised initialLoadDone on the
        // first read, so this read gives the deep-link group id when one is pending and an empty
        // string otherwise.
        selectCalendar(notificationToken ?: "", groupManager?.currentGroup)
    }

    /**
     * The click listener captures the list of names, so the popup offers the list given at the
     * last setup call.
     */
    private fun setupTenantButton(button: TenantButton?, groupNamesArrayList: ArrayList<String>) {
        button?.setTenant(groupManager?.currentGroup?.getTitle() ?: "")
        button?.setOnClickListener { view ->
            onTenantClicked(groupNamesArrayList, button, view)
        }
    }

    private fun resetPicture() {
        if (GlobalState.instance.isHomeTab()) {
            ViewUtils.setVisibleOrGone(findHomeTabFragment()?.getLogoImageView(), false)
            findHomeTabFragment()?.setLogo(null)
        }
    }

    /**
     * A null state is resolved from the mode: online gives metadataAreSynchronizing, offline
     * noConnection. The resolved state is stored in ViewerState before the bar is touched.
     * groupSyncedIncrement and documentDownloadCount post their bar update through runOnUiThread;
     * the other states update the bar directly and return. No bar update happens while no status
     * bar is attached.
     */
    private fun updateSyncStatus(state: ViewerState.SyncState?) {
        var resolvedState = state
        if (resolvedState == null) {
            val app = LBApplication.getApplication(this)
            resolvedState = if (app != null && app.isOnlineMode) {
                ViewerState.SyncState.metadataAreSynchronizing
            } else {
                ViewerState.SyncState.noConnection
            }
        }
        ViewerState.instance.setSyncState(resolvedState)
        var action: Runnable? = null
        when (resolvedState) {
            ViewerState.SyncState.metadataAreSynchronizing -> {
                if (ViewerState.instance.currentStatusBar != null) {
                    ViewerState.instance.currentStatusBar?.showSyncing()
                }
                return
            }
            ViewerState.SyncState.groupSyncedIncrement -> if (ViewerState.instance.currentStatusBar != null) {
                action = Runnable { ViewerState.instance.currentStatusBar?.showGroupSyncProgress() }
            } else {
                return
            }
            // Downloads in progress pause ViewerState and clear its loading flag;
            // allDocumentsDownloaded below undoes both and starts the group sync task again, even
            // with no bar attached.
            ViewerState.SyncState.documentDownloadCount -> {
                ViewerState.instance.setPaused(true)
                ViewerState.instance.setLoading(false)
                if (ViewerState.instance.currentStatusBar != null) {
                    action = Runnable { ViewerState.instance.currentStatusBar?.updateDownloadPercentage() }
                } else {
                    return
                }
            }
            ViewerState.SyncState.allDocumentsDownloaded -> {
                groupManager?.startSyncTask()
                ViewerState.instance.setPaused(false)
                ViewerState.instance.setLoading(true)
                if (ViewerState.instance.currentStatusBar != null) {
                    ViewerState.instance.currentStatusBar?.showSyncComplete()
                }
                return
            }
            ViewerState.SyncState.noConnection -> {
                if (ViewerState.instance.currentStatusBar != null) {
                    ViewerState.instance.currentStatusBar?.showOffline()
                }
                return
            }
            else -> return
        }
        // Only the two branches that set action reach this line; runOnUiThread runs it at once
        // when already on the UI thread and posts it otherwise.
        runOnUiThread(action)
    }

    /**
     * Without a logged-in user the screen calls onRefresh, which ends in resetTabs and a log-out,
     * instead of showing a name.
     */
    private fun bindProfileName(profileName: TextView) {
        val app = LBApplication.getApplication(this)
        val loggedUser = app?.userSession?.loggedUser
        if (loggedUser == null) {
            onRefresh()
            return
        }
        ViewUtils.setTextSafe(profileName, loggedUser.getDisplayName())
    }

    /**
     * Loads the logged user's saved picture through UserRepository into the round avatar;
     * updateUserPicture saves the pictures this reads.
     */
    private fun loadProfileImage() {
        if (isLoading) return
        val loggedUser = LBApplication.getApplication(this)?.userSession?.loggedUser
        if (loggedUser != null) {
            avatarBitmap = membersManager.loadPicture(loggedUser)
            avatarView?.setImageBitmap(avatarBitmap)
        }
    }

    /**
     * Builds the tenant popup: an expandable list of the given names grouped by
     * TenantSelectorAdapter.groupItems, filtered as the user types in the search field, with every
     * group expanded when it opens.
     */
    private fun onTenantClicked(groupNames: ArrayList<String>, button: TenantButton, titleImagePanel: View) {
        popupWindow = PopupWindow(this)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.group_select_layout, null, false)
        val searchInput = popupView.findViewById<EditText>(R.id.search_group)
        val listView = popupView.findViewById<ExpandableListView>(R.id.group_list_view)
        val adapter = TenantSelectorAdapter(applicationContext, TenantSelectorAdapter.groupItems(this, groupNames))
        listView.setAdapter(adapter)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val expandableListAdapter = listView.expandableListAdapter as TenantSelectorAdapter
                expandableListAdapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        val groupCount = listView.expandableListAdapter.groupCount
        if (groupCount > 0) {
            for (i in 0 until groupCount) {
                listView.expandGroup(i)
            }
        }
        listView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            val selectedTenant = listView.expandableListAdapter.getChild(groupPosition, childPosition).toString()
            // The tapped title is matched back to a group key by scanning the groups map of each
            // repository for that title. When several repositories hold the same title the last
            // one scanned wins, and no match leaves an empty key.
            button.setTenant(selectedTenant)
            var targetGroupName = ""
            val app = appContext?.let { LBApplication.getApplication(it) }
            val repositories = app?.groupRepositories ?: emptyMap()
            for (entry in repositories.entries) {
                val candidate = entry.value
                val matching = ViewUtils.findKeyByValue(candidate.groups, selectedTenant)
                if (matching != null) {
                    targetGroupName = matching
                }
            }
            val ctx = appContext
            if (ctx != null) {
                // findGroupEntry gives a two-element result: element 0 is compared with the
                // current session's baseUrl and with repository keys, and element 1 is the
                // GroupInfo to select.
                val repositoryInfo = OfflineSyncController
                    .findGroupEntry(targetGroupName, LBApplication.getApplication(ctx)?.groupRepositories)
                // The chosen group lives on another server: switch session, base URL and user to it
                if (repositoryInfo?.get(0) != groupState?.userGroups?.session?.baseUrl) {
                    // The repository whose key equals element 0 becomes current: the chat session
                    // is cleared, WebServiceClient gets its session and base URL, the
                    // application's user model, logged user (taken from userModels by that URL)
                    // and group repository are replaced, and userGroups points at it, so later
                    // requests go to that server.
                    for ((key, value) in (LBApplication.getApplication(ctx)?.groupRepositories ?: emptyMap())) {
                        if (key == repositoryInfo?.get(0)) {
                            val resolvedBaseUrl = repositoryInfo!![0].toString()
                            ChatSession.clear()
                            WebServiceClient.getInstance().setSession(appContext, value.session)
                            WebServiceClient.getInstance().setBaseUrl(appContext, resolvedBaseUrl)
                            LBApplication.getApplication(ctx)?.userModel = value.session
                            LBApplication.getApplication(ctx)?.userSession?.loggedUser = LBApplication.getApplication(ctx)?.userModels?.get(resolvedBaseUrl)
                            LBApplication.getApplication(ctx)?.groupRepository = value
                            groupState?.userGroups = value
                        }
                    }
                }
                // Without a GroupInfo in element 1 the current group stays as it was, but
                // selectCalendar still runs for the chosen key.
                groupState?.currentGroup =
                    if (repositoryInfo?.get(1) != null) repositoryInfo[1] as GroupInfo else groupState?.currentGroup
                popupWindow?.dismiss()
                selectCalendar(targetGroupName, groupState?.currentGroup)
                listView.setAdapter(TenantSelectorAdapter(applicationContext, TenantSelectorAdapter.groupItems(this, groupNames)))
            }
            // Returning false reports the child click to ExpandableListView as not consumed.
            false
        }
        popupWindow?.contentView = popupView
        popupWindow?.width = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow?.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow?.isFocusable = true
        popupWindow?.setBackgroundDrawable(null)
        // The popup's top sits 10 sp below the toolbar height and its left edge at the button's x
        // on screen. Example: if 10 sp is 30 px and the toolbar is 168 px high, the popup opens at
        // y = 198 px.
        val verticalOffset = (ViewUtils.spToPx(10, this) +
                applicationContext.resources.getDimension(R.dimen.activity_toolbar_height)).toInt()
        val anchor = IntArray(2)
        button.getLocationOnScreen(anchor)
        val xOffset = anchor[0]
        popupWindow?.showAtLocation(popupView, Gravity.NO_GRAVITY, xOffset, verticalOffset)
    }

    /**
     * Created on first use and kept in canSyncDocumentation, so the picture loads and saves of
     * this screen share one UserRepository.
     */
    private val membersManager: UserRepository
        get() {
            if (canSyncDocumentation == null) {
                canSyncDocumentation = UserRepository(this)
            }
            return canSyncDocumentation!!
        }

    /**
     * Raises calendarDataReady before loading, which is how the delayed retry in loadCalendarMonth
     * gets past its gate.
     */
    private fun onCalendarDateSelected(calendarView: CustomCalendarView, selectedDate: String, compareDate: Boolean, monthNumber: Int, year: Int) {
        calendarDataReady = true
        loadCalendarMonth(calendarView, selectedDate, compareDate, monthNumber, year)
    }

    private fun onAccountButtonClick(accountButton: View) {
        showAccountMenu()
    }

    /**
     * The rows are plain strings and the click handler matches a row by its text,
     * case-insensitively, against the same string resources, so a row's label and its action have
     * to stay in step.
     */
    private fun showAccountMenu() {
        val listPopupWindow = ListPopupWindow(this)
        val items = ArrayList<String>()
        items.add(resources.getString(R.string.MY_ACCOUNT_TITLE))
        val app = LBApplication.getApplication(this)
        // Unsync all data is offered only while offline.
        if (app != null && !app.isOnlineMode) {
            items.add(resources.getString(R.string.UNSYNC_ALL_DATA))
        }
        items.add(resources.getString(R.string.DISCONNECT))
        val adapter = MyAccountAdapter(this, items)
        listPopupWindow.setAnchorView(findViewById(ViewIds.profileLayout))
        listPopupWindow.setAdapter(adapter)
        listPopupWindow.width = resources.getDimension(R.dimen.my_account_layout_width).toInt()
        listPopupWindow.setOnItemClickListener { _, view, _, _ ->
            listPopupWindow.dismiss()
            // A row is expected to be a RelativeLayout holding my_account_row_text_view; any other
            // row view is ignored once the popup is closed.
            if (view is RelativeLayout) {
                val textView = view.findViewById<View>(R.id.my_account_row_text_view) as TextView
                val text = textView.text.toString()
                when {
                    ViewUtils.equalsIgnoreCase(text, resources.getString(R.string.MY_ACCOUNT_TITLE)) -> openProfileActivity()
                    ViewUtils.equalsIgnoreCase(text, resources.getString(R.string.DISCONNECT)) -> {
                        val current = LBApplication.getApplication(this)
                        val syncManager = current?.userTracker
                        // While the user tracker reports active syncs, disconnecting first asks
                        // for confirmation; otherwise resetTabs logs out at once.
                        if (current != null && syncManager != null && syncManager.activeSyncCount > 0) {
                            showDisconnectConfirm()
                        } else {
                            resetTabs()
                        }
                    }
                    ViewUtils.equalsIgnoreCase(text, resources.getString(R.string.UNSYNC_ALL_DATA)) -> showUnsyncDialog()
                }
            }
        }
        listPopupWindow.show()
    }

    private fun showDisconnectConfirm() {
        if (isFinishing) return
        LogOutConfirmDialog(this, this).show()
    }

    private fun showUnsyncDialog() {
        if (isFinishing) return
        DeleteOfflineDataDialog(this, this).show()
    }

    /**
     * Wires the tab bar, account and search controls. bindProfileName runs here, so a missing
     * logged user already ends in a log-out during onCreate.
     */
    private fun setUpViews() {
        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag setViewElements"))
        findViewById<RelativeLayout>(ViewIds.documentsTabLayout).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(ViewIds.meetingsTabLayout).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(ViewIds.toolsTabLayout).setOnClickListener(clickListener)
        findViewById<LinearLayout>(ViewIds.nextTabLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.nextTabLayout).setOnClickListener(accountRowClickListener)
        val avatar = findViewById<ImageView>(ViewIds.avatarImageView)
        avatar?.let {
            it.setOnClickListener(avatarClickListener)
            // The avatar button is enabled and visible only in online mode, as it stands when this
            // runs.
            ViewUtils.setEnabledWithAlpha(it, app != null && app.isOnlineMode)
            ViewUtils.setVisibleOrGone(it, app != null && app.isOnlineMode)
        }
        ViewHelper.selectTab(R.id.home_tab_image_view, this)
        findViewById<RelativeLayout>(ViewIds.annotationsTabLayout).setOnClickListener(clickListener)
        findViewById<ImageView>(ViewIds.annotationsTabIcon).setOnClickListener(clickListener)
        findViewById<ImageView>(ViewIds.homeTabIcon).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(ViewIds.homeTabLayout).setOnClickListener(clickListener)
        val profileLayout = findViewById<View>(ViewIds.profileLayout)
        avatarView = profileLayout.findViewById<View>(R.id.profile_round_image_view) as Circular_Image_View
        val profileNameView = profileLayout.findViewById<View>(R.id.profile_name_text_view) as? TextView
        // With a name view the whole profile layout is the click target; without one only the
        // round image is.
        if (profileNameView != null) {
            profileLayout.setOnClickListener(tabClickListener)
            bindProfileName(profileNameView)
        } else {
            avatarView?.setOnClickListener(tabClickListener)
        }
        resetSupportButton()
        // The search view is looked up on each click, then opened with this screen as both of its
        // callbacks.
        findViewById<RelativeLayout>(ViewIds.searchLayout).setOnClickListener { initGlobalSearch(this, it) }
    }

// ─── Navigation Components ───────────────────────────────────────────────

    private fun onTabClicked(view: View) {
        // Every tab click first hides the sub-layout, checks the server session in the background
        // and resets the top toolbar, whichever tab is chosen.
        val subLayout = findViewById<LinearLayout>(ViewIds.tabsSubLayout)
        subLayout?.visibility = View.GONE

        syncUserData()
        updateTopToolbar(false, "", "")

        // An id that matches no branch gets only those common steps.
        when (view.id) {
            R.id.documentation_tab_image_view, R.id.documentation_tab_relative_layout -> {
                LBApplication.getApplication(this)?.addLog(LogEvent(logTag + " Go to documentation tab"))
                showDocumentationTab()
            }

            R.id.home_tab_relative_layout -> {
                LBApplication.getApplication(this)?.addLog(LogEvent(logTag + " Go to home tab"))
                showHomeTab()
            }

            R.id.meetings_tab_relative_layout -> {
                LBApplication.getApplication(this)?.addLog(LogEvent(logTag + " Go to meeting tab"))
                showMeetingsTab(true)
            }

            R.id.my_annotations_tab_image_view, R.id.my_annotations_tab_relative_layout -> {
                LBApplication.getApplication(this)?.addLog(LogEvent(logTag + " Go to annotations tab"))
                showAnnotationsTab()
            }

            R.id.tools_tab_relative_layout -> {
                LBApplication.getApplication(this)?.addLog(LogEvent(logTag + " Go to tools tab"))
                showToolsTab(false)

                // Touching the tools tab also opens the tools popup
                showToolsPopup()
            }
        }
    }

    /**
     * Shows the tab recorded in GlobalState.currentTab again when it is not already current. A
     * recorded Documentation matches no branch and leaves the fragments as they are.
     */
    private fun restoreSelectedTab() {
        val state = GlobalState.instance

        when (state.currentTab) {
            "MyAnnotations" -> {
                if (!isMyAnnotationsSelected()) {
                    showAnnotationsTab()
                }
            }

            "Meetings" -> {
                if (!isMeetingsSelected()) {
                    showMeetingsTab(true)
                }
            }

            "Home" -> {
                if (!isHomeSelected()) {
                    showHomeTab()
                }
            }

            "Tools" -> {
                if (!isToolsSectionVisible()) {
                    showToolsTab(true)
                }
            }
        }
    }

    /**
     * The four checks compare the recorded tab name case-insensitively.
     */
    private fun isHomeSelected(): Boolean {
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(GlobalState.instance.currentTab, "Home")
    }

    private fun isMeetingsSelected(): Boolean {
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(GlobalState.instance.currentTab, "Meetings")
    }

    private fun isDocumentationSelected(): Boolean {
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(
            GlobalState.instance.currentTab,
            "Documentation"
        )
    }

    private fun isMyAnnotationsSelected(): Boolean {
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(GlobalState.instance.currentTab, "MyAnnotations")
    }

    /**
     * Runs on each group selection: the overlay view is forgotten, the chat panel is removed, and
     * a chat session is created and signed when none holds session JSON yet. The chat button
     * appears only on tablets and only when that session is connected.
     */
    private fun initTabsState() {
        currentView = null
        hideChatLayout()

        // While the meetings fragment is visible none of this runs.
        if (!meetingsFragment.isVisible) {
            val session = ChatSession.getOrCreate(this)
            val token = session?.sessionJson
            if (token == null) {
                // Create a session when none is stored yet
                ChatSession.getOrCreate(this)?.signContext(this)
            }

            if (ViewUtils.isTabletFragmentActivity(this)) {
                showDilichatButton()
            }
        }
    }

    // Opens the Dilichat panel, or closes it when it is open
    private fun onDilichatButtonClicked(layout: FrameLayout?) {
        // Opening restyles the button as a filled circle with an arrow turned by -90 degrees and
        // adds the chat fragment; hideChatLayout is what removes it again.
        if (!chatFragment.isVisible) {
            val icon = findViewById<ImageView>(R.id.dilichat_icon)
            layout?.background = ViewUtils.getDrawableCompat(this, R.drawable.dilichat_circle_fill)
            icon?.setImageDrawable(ViewUtils.getDrawableCompat(this, R.drawable.dilichat_arrow))
            icon?.rotation = -90.0f
            // The fragment goes into the dilichatFragment container under dilichat_fragment_tag.
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.dilichatFragment, chatFragment, "dilichat_fragment_tag")
            transaction.show(chatFragment)
            transaction.commit()
        } else {
            chatFragment.clearChat()
        }
    }

    private fun onToolsBackClicked() {
        onBackToolsClicked(GlobalState.instance.currentTab)
    }

    private fun resetSupportButton() {
        val button = findViewById<SupportButton>(ViewIds.supportButton)
        button.resetAppearance()
    }

    private fun openProfileActivity() {
        startActivity(Intent(this, ProfileActivity::class.java))
    }

    // ─── Data Fetching: Group Members ────────────────────────────────────────

    private fun fetchGroupMembers(group: GroupInfo) {
        // The member array comes from the stored group, so this path needs no network; the parsed
        // members replace GlobalState.results and the logged user's avatar is refreshed from them.
        val memberArray: JSONArray = group.memberArray
        val task: AsyncTask<Void, Void, ArrayList<UserProfile>> =
            object : AsyncTask<Void, Void, ArrayList<UserProfile>>() {
                override fun doInBackground(vararg params: Void): ArrayList<UserProfile>? {
                    return membersManager.loadUsersFromJson(memberArray)
                }

                // The homeFragment field is used directly here; the spinner shown in onPreExecute
                // is hidden before the members are stored.
                override fun onPostExecute(groupMembers: ArrayList<UserProfile>) {
                    homeFragment?.showMembersLoading(false)
                    GlobalState.instance.results = (
                        groupMembers
                    )
                    updateUserPicture(groupMembers)
                }

                override fun onPreExecute() {
                    homeFragment?.showMembersLoading(true)
                }
            }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // ─── Tools Popup ─────────────────────────────────────────────────────────

    private fun showToolsPopup() {
        // The popup lists the tool names returned for this screen, anchored under the tools tab,
        // with the popup width from toolTabBarPopUpWidth.
        val popup = ListPopupWindow(this)

        val values = ToolListUtils.getAvailableToolNames(this)
        val adapter = ToolsTabAdapter(this, values, this, popup)
        val anchorView = findViewById<View>(R.id.tools_tab_relative_layout)

        popup.setAnchorView(anchorView)
        popup.setAdapter(adapter)
        popup.width = resources.getDimension(R.dimen.toolTabBarPopUpWidth).toInt()
        popup.show()
    }

    // Looks the home fragment up once and keeps it
    private fun findHomeTabFragment(): HomeTabFragment? {
        val fragment = homeFragment
        if (fragment != null) {
            return fragment
        }
        // When homeFragment is null a fragment must be registered under home_fragment, because the
        // cast here is non-nullable.
        homeFragment = supportFragmentManager.findFragmentByTag("home_fragment") as HomeTabFragment
        return homeFragment
    }

    /**
     * Loads a group for a tab: the group details first through changeGroupRetrieveData, which
     * resets GlobalState, then the data of nodeType, then the other tabs through
     * makeRemainingWebServicesRequests. isOnline is passed on as each loader's progress or refresh
     * flag, not as the network mode.
     */
    private fun applyTabSelection(group: GroupInfo?, nodeType: String?, isOnline: Boolean) {
        // A null group or a nid that is not an integer loads nothing, which keeps the toInt below
        // from failing.
        if (group == null || !ViewUtils.isInteger(group.nid)) {
            return
        }

        val groupId = group.nid?.toInt() ?: 0
        changeGroupRetrieveData(group, isOnline)

        // Example: nodeType Home loads the latest activities here, and
        // makeRemainingWebServicesRequests then skips Home and loads meetings and documentation.
        // Online, changeGroupRetrieveData loads the activities once more when its download ends.
        if (nodeType == "Home") {
            loadGroupMembers(groupId, 0, 0, findHomeTabFragment()?.getFirstLoadProgressBar(), isOnline)
        }
        if (nodeType == "Documentation") {
            loadDocumentation(group, isOnline)
        }
        if (nodeType == "Meetings") {
            loadMeetings(groupId.toString(), isOnline)
        }
        if (nodeType == "MyAnnotations") {
            if (annotationsFragment != null) {
                annotationsFragment.retrieveAnnotatedFiles()
                annotationsFragment.updateAllAnnotationsHeader(isOnline)
            }
        }
        // Tools re-attaches the details fragment so that it reloads for the new group.
        if (nodeType == "Tools") {
            attachToolsDetailsFragment()
        }

        makeRemainingWebServicesRequests(group, nodeType, isOnline)
    }

    /**
     * The mission is built from the group JSON in every case, but stored and shown only when
     * changeTab is true.
     */
    private fun applyFolderSettings(groupJson: JSONObject, changeTab: Boolean) {
        val mission = Mission(groupJson)
        if (changeTab) {
            applyStateAndRefresh(mission)
        }
    }

    /**
     * Chooses the viewer by file type: Document opens LB_Activity_PDF_Viewer, Audio and Video open
     * AudioVideoActivity, and any other type opens nothing. The excerpt id travels as the
     * PostItNidToOpen extra.
     */
    private fun openViewer(excerptId: String, document: MeetingFile) {
        LBApplication.getApplication(this)?.addLog(LogEvent(logTag + " startViewerActivity"))
        var targetActivity: Class<*>? = null
        if (ViewerFileManager.obtainInstance().getFileType(document) == FileType.Document) {
            val bundle = HashMap<String, String>()
            bundle.put("PostItNidToOpen", excerptId)
            targetActivity = LB_Activity_PDF_Viewer::class.java
        } else if (ViewerFileManager.obtainInstance()
                .getFileType(document) == FileType.Audio || ViewerFileManager.obtainInstance()
                .getFileType(document) == FileType.Video
        ) {
            targetActivity = AudioVideoActivity::class.java
        }
        if (targetActivity != null) {
            val bundle = HashMap<String, String>()
            bundle.put("PostItNidToOpen", excerptId)
            ViewUtils.startActivityWithExtras(this, targetActivity, bundle)
        }
    }

    // ─── Data Fetching: Files & Folders ──────────────────────────────────────

    private fun retrieveFolderData(groupId: Int, folderPath: String, folder: Folder?) {
        // Online, the folder content is downloaded on the thread pool; offline it is read from the
        // saved folder JSON. Both paths end in cacheFolderData.
        LBApplication.getApplication(this)?.addLog(LogEvent(logTag + " retrieveFolderData"))
        val application = LBApplication.getApplication(this)
        if (application != null && application.isOnlineMode) {
            folderTask = object : ContextTask(this) {
                override fun doInBackground(vararg params: Any?): ArrayList<MeetingFile>? {
                    super.doInBackground(*params)
                    return try {
                        val response = OfflineDocumentationStore.fetchFolderDocuments(
                            this@LB_Activity_Tabs,
                            groupId.toString(),
                            folderPath,
                            false
                        )
                        // The raw response is also kept on the Folder object when one was passed.
                        folder?.setJsonContent(response)
                        // The folder tree JSON in GlobalState should already be set, as
                        // applyGroupTree does before it calls onFolderClicked; without it the
                        // files are parsed against an empty tree string.
                        MeetingJsonParser.parseFiles(
                            response,
                            GlobalState.instance.folderTreeJson ?: "",
                            folderPath,
                            groupId.toString(),
                            true,
                            true
                        )
                    } catch (e: JSONException) {
                        // A parse failure returns null. onPostExecute still hides the loading view
                        // and passes null on to cacheFolderData, which leaves the cache unchanged.
                        e.printStackTrace()
                        null
                    }
                }

                // The documentation spinner is hidden first, so it disappears even when parsing
                // failed.
                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    ViewUtils.setVisibleOrGone(adapter.progressBar, false)
                    try {
                        // A result of another type becomes null through as? and is then ignored by
                        // cacheFolderData.
                        cacheFolderData(result as? ArrayList<MeetingFile>, folderPath)
                    } catch (e: Exception) {
                        ViewUtils.logException(e)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    ViewUtils.setVisibleOrGone(adapter.progressBar, true)
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // Offline, the list is read locally and goes straight into the cache, without a
            // background task.
            cacheFolderData(loadMeetingList(folderPath, groupId.toString()), folderPath)
        }
    }

    /**
     * A non-null list is cached under the folder id and becomes GlobalState.items; the
     * documentation list redraws only while that tab is current.
     */
    private fun cacheFolderData(result: ArrayList<MeetingFile>?, path: String) {
        if (result != null) {
            folderCache.put(path, result)
            val state = GlobalState.instance
            state.items = result
            if (state.isDocumentationTab) {
                adapter.setFolderDocumentsListView()
            }
        }
    }

    private val tabClickListener: View.OnClickListener =
        View.OnClickListener { view -> onTabClicked(view) }
    /**
     * Registered as a property initializer, which runs before onCreate, since
     * registerForActivityResult has to be called before the activity is started.
     */
    private val activityResultLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onNotificationPermissionResult(isGranted)
        }

    /**
     * A grant stores enableNotifications in the shared preferences file; a refusal stores nothing.
     */
    private fun onNotificationPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            val pref = getSharedPreferences("lbSharedPreferencesFileTag", MODE_PRIVATE).edit()
            pref.putBoolean("enableNotifications", true)
            pref.apply()
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API level TIRAMISU, so below that
        // nothing is asked; above it the request is made only while the permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activityResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * The disabled_tools object is saved locally even when it is absent, so the stored value
     * follows the latest server answer; only a present object is applied to the GroupInfo.
     */
    private fun applyDisabledTools(groupJson: JSONObject, currentGroup: GroupInfo, changeTab: Boolean) {
        val disabledTools: JSONObject? = MeetingJsonParser.getJsonObject(groupJson, "disabled_tools")
        LocalGroupsManager.getInstance(this).saveDisabledFeatures(
            currentGroup.nid ?: "",
            disabledTools
        )
        if (disabledTools != null) {
            currentGroup.setDisabledFeatures(disabledTools)
        }
        // The tools fragment redraws its feature visibility only when changeTab is true and the
        // tools tab is current; the non-null cast needs it registered under tools_fragment.
        if (changeTab && GlobalState.instance.isToolsTab) {
            val toolsFragment =
                supportFragmentManager.findFragmentByTag("tools_fragment") as ToolsFragment
            toolsFragment.updateFeatureVisibility()
        }
    }

    /**
     * Switches tabs in one transaction: each fragment in arrayToHide that is visible is hidden and
     * each in arrayToShow that is not visible is shown. Example: showing meetings while home is
     * current hides home and shows meetings; the meetings tag is in arrayToHide too but is
     * skipped, as it is not visible yet.
     */
    private fun attachOrDetachFragments(arrayToHide: Array<String?>, arrayToShow: Array<String?>?) {
        val fragmentTransaction2: FragmentTransaction =
            supportFragmentManager.beginTransaction()

        val application = LBApplication.getApplication(this)
        application?.addLog(LogEvent(logTag + " attachOrDetachFragment"))

        for (fragmentToHide: String? in arrayToHide) {
            if (supportFragmentManager.findFragmentByTag(fragmentToHide)?.isVisible == true) {
                supportFragmentManager.findFragmentByTag(fragmentToHide)?.let { fragmentTransaction2.hide(it) }
            }
        }

        if (arrayToShow != null) {
            for (fragmentToShow: String? in arrayToShow) {
                if (supportFragmentManager.findFragmentByTag(fragmentToShow)?.isVisible == false) {
                    supportFragmentManager.findFragmentByTag(fragmentToShow)
                        ?.let { fragmentTransaction2.show(it) }
                }
            }
        }

        fragmentTransaction2.commit()

        // Running the committed transaction at once applies the new visibility before the caller
        // goes on to refresh the fragment it just showed.
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Hides the keyboard in both cases. true hides globalSearchView and shows the search bar;
     * false keeps the search bar visible and collapses the lower part of the search view.
     */
    private fun setSearchVisible(visible: Boolean) {
        ViewUtils.hideKeyboard(this, findViewById<RelativeLayout>(ViewIds.searchLayout))
        if (visible) {
            ViewUtils.setViewVisibility(globalSearchView, View.GONE)
            ViewUtils.setViewVisibility(
                findViewById<RelativeLayout>(ViewIds.searchLayout),
                View.VISIBLE
            )
        } else {
            ViewUtils.setViewVisibility(
                findViewById<RelativeLayout>(ViewIds.searchLayout),
                View.VISIBLE
            )
            globalSearchView?.setDownPartVisible(false)
        }
    }

    /**
     * Sends a choice for a vote. It needs the vote's meeting nid, a non-empty vote nid and a
     * choice above 0; otherwise only the unknown-error dialog appears. The body, with node_id and
     * choice, is posted to api/app_service/vote/.
     */
    private fun postUserVote(voteView: VoteView, vote: Vote, choice: Int) {
        val informationNid = vote.getNid()
        val meetingId = vote.getMeetingNid()
        if (meetingId == null) {
            ViewUtils.showUnknownErrorDialog(this)
            return
        }
        if (!ViewUtils.isNullOrEmpty(informationNid) && choice > 0) {
            val application = LBApplication.getApplication(this)
            application?.addLog(LogEvent(logTag + " postUserVoteWebService"))
            object : ContextTask(this) {
                override fun doInBackground(vararg params: Any?): String? {
                    try {
                        val jsonObject = JSONObject()
                        jsonObject.put("node_id", informationNid)
                        jsonObject.put("choice", choice)

                        val response = WebServiceClient.getInstance()
                            .callApi(WebServiceClient.HttpVerb.Post, "api/app_service/vote/", jsonObject, false, false)
                        if (WebServiceClient.isSuccessful(response)) {
                            return ViewUtils.responseToBodyString(response)
                        }
                    } catch (e: IOException) {
                        ViewUtils.logException(e)
                    } catch (e: JSONException) {
                        ViewUtils.logException(e)
                    }
                    return null
                }

                // A null response, from a failed status or an exception, shows the vote error; a
                // String body redraws the vote view with the choice as text and reloads the
                // meeting in the background so its stored JSON matches.
                override fun onPostExecute(response: Any?) {
                    super.onPostExecute(response)
                    ViewUtils.dismissDialog(customPanel)
                    if (response == null) {
                        val context = appContext
                        if (context != null) {
                            ViewUtils.showInfoDialog(
                                context,
                                resources.getString(R.string.ERROR),
                                resources.getString(R.string.VOTE_POST_ERROR)
                            )
                        }
                    } else if (response is String) {
                        updateVoteView(voteView, response, choice.toString())
                        updateMeetingInBackground(meetingId)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    // Created on the UI thread and kept in customPanel, so onPostExecute can
                    // dismiss it whether the vote succeeds or fails.
                    customPanel = CustomProgressDialog(this@LB_Activity_Tabs)
                    customPanel?.let { ViewHelper.showMessageDialog(it, resources.getString(R.string.LOADING)) }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            ViewUtils.showUnknownErrorDialog(this)
        }
    }

    /**
     * Reads the saved folder content of a group and stores the parsed files as current items.
     */
    private fun loadMeetingList(groupNid: String, tid: String): ArrayList<MeetingFile> {
        // The saved folder JSON for the two keys is parsed against the folder tree in GlobalState;
        // a parse failure leaves an empty list, which still replaces GlobalState.items.
        val dataString = getDocumentationManager().getSavedFolderJson(groupNid, tid)
        var itemsFolder: ArrayList<MeetingFile> = ArrayList()
        try {
            itemsFolder = MeetingJsonParser.parseFiles(
                dataString, GlobalState.instance.folderTreeJson ?: "", groupNid, tid, true, false
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        GlobalState.instance.items = itemsFolder
        return itemsFolder
    }

    /**
     * Switches to the given group and resets the cached meeting and folder data.
     */
    private fun selectCalendar(nid: String, groupInfo: GroupInfo?) {
        DeepLinkHandler.scheduleNavigation(nid)
        logMessage(nid)
        // The enabled flag is raised here and checked just below, then lowered after
        // applyTabSelection, so each call runs the load once.
        GlobalState.instance.enabled = true
        initTabsState()
        // groupModel is set before applyTabSelection, which reads the group back from it.
        LBApplication.getApplication(this)?.groupModel = groupInfo
        // Meeting details and folder lists of the previous group are dropped so that none of them
        // is shown for the new group.
        documentsList = ArrayList()
        folderCache = HashMap()
        if (GlobalState.instance.enabled == true) {
            applyTabSelection(
                LBApplication.getApplication(this)?.groupModel,
                GlobalState.instance.currentTab,
                true
            )
            GlobalState.instance.enabled = false
        }
        // The tenant button is set up again with the group names listed from the application's
        // repositories.
        val tenant_button = findViewById<TenantButton>(R.id.group_spinner)
        setupTenantButton(
            tenant_button,
            OfflineSyncController.listGroupNames(LBApplication.getApplication(this)?.groupRepositories)
        )
    }

    /**
     * Any section other than Home returns to the meetings tab.
     */
    private fun onBackToolsClicked(section: String?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag backToolsOnClickListenerMethod"))
        updateTopToolbar(false, "", "")
        if (section == "Home") {
            showHomeTab()
        } else {
            showMeetingsTab(true)
        }
    }

    /**
     * The refresh button stays unclickable until applyGroupTree runs for this load. Online,
     * GroupDetailsLoadTask fetches the tree; offline, the saved tree is applied straight away.
     */
    private fun loadDocumentation(group: GroupInfo, showProgress: Boolean) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag retrieveFolderTreeForGroup"))
        findViewById<ImageView>(ViewIds.refresh_imageView).isClickable = false
        val groupNid = group.nid
        if (LBApplication.getApplication(this)?.isOnlineMode == true) {
            GroupDetailsLoadTask(showProgress, this, groupNid, group).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            applyGroupTree(group, getDocumentationManager().getSavedTree(group.nid ?: ""), showProgress)
        }
    }

    /**
     * Picks the page to open: the pending document notification target, or the tid from the folder tree.
     */
    private fun refreshSelectedNid() {
        // Example: a pending document deep link with target id 42 makes 42 the page label that
        // applyGroupTree opens; a pending link without a target id gives 0.
        if (DeepLinkHandler.pending &&
            DeepLinkHandler.contentType == DeepLinkHandler.ContentType.document
        ) {
            GlobalState.instance.pageLabel = DeepLinkHandler.targetId ?: "0"
        } else {
            GlobalState.instance.pageLabel = MeetingJsonParser.getTidFromTree(GlobalState.instance.folderTreeJson ?: "")
        }
    }

    private fun onCalendarItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        onCalendarSelected(parent, view)
    }

    /**
     * Applies a folder tree. The spinner goes and the refresh button comes back even when json is
     * null, and a null tree leaves the previous one in GlobalState.
     */
    private fun applyGroupTree(group: GroupInfo, json: String?, showProgress: Boolean) {
        if (GlobalState.instance.isDocumentationTab) {
            ViewUtils.setVisibleOrGone(adapter.treeProgressBar, false)
        }
        findViewById<ImageView>(ViewIds.refresh_imageView).isClickable = true
        if (json == null) {
            return
        }
        GlobalState.instance.folderTreeJson = json
        // Only with showProgress is the selected folder opened and the tree view rebuilt; a tree
        // that is not a JSON array shows the empty message and sync state instead.
        if (showProgress) {
            GlobalState.instance.folderTreeJson = json
            refreshSelectedNid()
            onFolderClicked(Integer.valueOf(group.nid ?: ""), GlobalState.instance.pageLabel, null)
            if (GlobalState.instance.isDocumentationTab) {
                try {
                    adapter.loadFolderTree(JSONArray(GlobalState.instance.folderTreeJson))
                } catch (e: JSONException) {
                    e.printStackTrace()
                    adapter.showEmptyMessage()
                    adapter.updateSyncState()
                }
            }
        }
    }

    /**
     * Handles a tap on a meeting in the calendar dialog. The row's tag must be a Meeting; the
     * list's own tag holds its Dialog, set in showDialogOfMeetings, so both dialogs close before
     * the meeting is shown.
     */
    private fun onCalendarSelected(sender: AdapterView<*>, chipView: View) {
        if (chipView.tag !is Meeting) {
            return
        }
        dismissTagDialog(sender)

        val meeting = chipView.tag as Meeting
        val targetGroupNid = meeting.groupId
        if (ViewUtils.isNullOrEmpty(targetGroupNid)) {
            return
        }

        val currentGroupNid: String? = groupManager?.currentGroup?.nid

        // Recording the nid lets loadFirstMeeting pick this meeting once the lists arrive, instead
        // of the first one.
        currentMeetingId = meeting.nid
        ViewUtils.logEvent("DebugMeetingLink", "MeetingNid = $currentMeetingId")

        showMeetingsTab(false)

        // Another group: the tenant button shows its title, the group is selected and
        // selectCalendar reloads everything for it. Same group: both lists are redrawn from local
        // storage without a download.
        if (currentGroupNid != targetGroupNid) {
            val title = groupManager?.userGroups?.groups?.get(targetGroupNid)?.title
            findViewById<TenantButton>(R.id.group_spinner).setTenant(title ?: "")

            showMeetingsTab(false)

            // Fall back to the last known group when the meeting's group is not found
            groupManager?.currentGroup = groupManager?.userGroups?.findGroup(targetGroupNid ?: "")
                ?: groupManager?.userGroups?.groups?.values?.last()

            selectCalendar(targetGroupNid ?: "", groupManager?.currentGroup)
        } else {
            // The meetings fragment must be registered under meetings_fragment for this cast.
            val fragment = supportFragmentManager.findFragmentByTag("meetings_fragment") as MeetingsFragment
            fragment.refreshLists(
                localMeetingsManager.getNextMeetings(currentGroupNid ?: ""),
                localMeetingsManager.getArchivedMeetings(currentGroupNid ?: "")
            )
        }
    }

    /**
     * Only the documentation tab, and only while it is current, redraws its sync state.
     */
    private fun updateDocumentationSyncState() {
        if (isDocumentationSelected()) {
            adapter.updateSyncState()
        }
    }

    /**
     * Cancels this screen's own task list, then the tasks held by the user tracker.
     */
    private fun cancelTasksAndRelease() {
        cancelRunningTasks()
        LBApplication.getApplication(this)?.userTracker?.cancelRunningTasks()
    }

    /**
     * The logo value is read from the group JSON; a missing one becomes an empty string.
     */
    private fun requestGroupLogoFromJson(groupId: String?, json: JSONObject, showProgress: Boolean) {
        requestGroupLogo(groupId ?: "", MeetingJsonParser.getLogo(json) ?: "", showProgress)
    }

    /**
     * The home fragment draws only while home is current, so on return it is handed the mission,
     * logo, activities, members and sync state that were cached in GlobalState and ViewerState
     * meanwhile.
     */
    private fun updateHomeFragmentWhenChangingTab(homeFragment: HomeTabFragment?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag updateHomeFragmentWhenChangingTab"))
        homeFragment?.showMission(GlobalState.instance.mission, this)
        homeFragment?.setLogo(GlobalState.instance.bitmap)
        updateMembersList()
        loadSelectedItems()
        updateSyncStatus(ViewerState.instance.pendingSyncState)
    }

    /**
     * Shows the cached members, or loads them for the current group when none are cached.
     */
    private fun updateMembersList() {
        // A current group whose nid is not an integer loads nothing.
        if (GlobalState.instance.entries == null) {
            if (!ViewUtils.isInteger(groupManager?.currentGroup?.nid)) {
                return
            }
            loadGroupMembers(
                Integer.valueOf(groupManager?.currentGroup?.nid ?: ""), 0, 0,
                findHomeTabFragment()?.getFirstLoadProgressBar(), true
            )
        } else {
            setLatestActivities(GlobalState.instance.entries, GlobalState.instance.position, GlobalState.instance.pageIndex)
        }
    }

    /**
     * Loads a group's details. GlobalState is reset first, so the previous group's data is gone
     * before anything new arrives. Online, the group JSON is fetched and fanned out in order:
     * disabled tools, mission, logo, members with their pictures, latest activities, KPIs.
     * Offline, the stored group supplies mission, thumbnail, disabled features, members and KPIs.
     */
    private fun changeGroupRetrieveData(group: GroupInfo, showProgress: Boolean) {
        GlobalState.instance.reset()
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag changeGroupRetrieveData"))
        if (LBApplication.getApplication(this)?.isOnlineMode == true) {
            object : ContextTask(this@LB_Activity_Tabs) {
                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    if (messageHandler != null && showProgress) {
                        ViewUtils.setViewVisibility(messageHandler.getProgressBar(), View.GONE)
                    }
                    // A null, non-String or empty response changes nothing further, and a body
                    // that is not JSON stops before the first step.
                    if (result == null) {
                        return
                    }
                    if (result !is String) {
                        return
                    }
                    if (!ViewUtils.isNullOrEmpty(result)) {
                        try {
                            val groupJson = JSONObject(result)
                            applyDisabledTools(groupJson, group, showProgress)
                            applyFolderSettings(groupJson, showProgress)
                            requestGroupLogoFromJson(group.nid, groupJson, showProgress)
                            saveGroupMembers(groupJson, group.nid, showProgress)
                            loadGroupMembers(
                                group.nid?.toInt() ?: 0, 0, 0,
                                findHomeTabFragment()?.getFirstLoadProgressBar(), showProgress
                            )
                            updateFromJson(groupJson, showProgress)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun doInBackground(vararg params: Any?): String? {
                    super.doInBackground(*params)
                    return GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchGroup(group.nid ?: "", false)
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    if (messageHandler != null && showProgress) {
                        ViewUtils.setViewVisibility(messageHandler.getProgressBar(), View.VISIBLE)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // Offline, the stored copy replaces currentGroup and groupModel, so later loads read
            // the stored group; a group missing from storage stops here.
            groupManager?.currentGroup = LocalGroupsManager.getInstance(this).getGroup(group.nid ?: "")
            LBApplication.getApplication(this)?.groupModel = groupManager?.currentGroup
            if (groupManager?.currentGroup != null) {
                applyStateAndRefresh(groupManager?.currentGroup?.mission)
                val bitmap = appContext?.let { groupState?.currentGroup?.loadThumbnail(it) }
                setPictureBitmap(bitmap)
                groupManager?.currentGroup?.let { currentGroup ->
                    applyToolsResponse(currentGroup.disabledFeatures)
                    fetchGroupMembers(currentGroup)
                    showGroupKpis(currentGroup)
                }
            }
        }
    }

    /**
     * The network call runs in doInBackground because updateKnownMeetingsForCall downloads; the
     * returned empty string is not read.
     */
    private fun updateMeetingInBackground(meetingId: String) {
        object : ContextTask(this@LB_Activity_Tabs) {
            override fun doInBackground(vararg params: Any?): String? {
                super.doInBackground(*params)
                this@LB_Activity_Tabs.updateKnownMeetingsForCall(meetingId)
                return ""
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Linear search by nodeId; a null or empty nid, or a null list, gives null.
     */
    private fun findMeetingInList(meetingId: String?, list: ArrayList<Meeting2>?): Meeting2? {
        LBApplication.getApplication(this)?.addLog(
            LogEvent("$logTag checkIfClickedMeetingsDataIsAlreadyKnownAndReturnMeetingTreeString")
        )
        if (ViewUtils.isNullOrEmpty(meetingId)) {
            return null
        }
        for (index in list?.indices ?: ArrayList<Int>()) {
            val meeting = list?.get(index)
            if (meeting?.nodeId == meetingId) {
                return meeting
            }
        }
        return null
    }

    /**
     * Downloads a meeting's JSON and must run off the UI thread. A failed request or a status that
     * is not a success gives an empty string.
     */
    private fun retrieveMeetingInformationOnline(meetingId: String?): String {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag retrieveMeetingInformationOnlineDoInBackground"))
        val path = "api/app_service/meetings/" + meetingId
        try {
            val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, path, null, false, false)
            if (WebServiceClient.isSuccessful(response)) {
                return ViewUtils.responseToBodyString(response)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Redraws both meeting lists of the current group from local storage, and only while the
     * meetings tab is current.
     */
    private fun refreshMeetingsIfSelected() {
        if (isMeetingsSelected()) {
            meetingsFragment.refreshLists(
                localMeetingsManager.getNextMeetings(groupManager?.currentGroup?.nid ?: ""),
                localMeetingsManager.getArchivedMeetings(groupManager?.currentGroup?.nid ?: "")
            )
        }
    }

    /**
     * Closes the open calendar dialog and any dialog attached to the list.
     */
    private fun dismissTagDialog(sender: AdapterView<*>) {
        activeDialog?.dismiss()
        if (sender.tag is Dialog) {
            (sender.tag as Dialog).dismiss()
        }
    }

    /**
     * Stores the sorted lists of a group and selects a meeting. Archived meetings missing from the
     * new list are removed locally only when the device is connected and the app is in online
     * mode; the fragment redraws only when refreshFragment is true and the meetings tab is
     * current.
     */
    private fun applyMeetingLists(
        nextMeetings: ArrayList<Meeting2>,
        pastMeetings: ArrayList<Meeting2>,
        groupNid: String,
        refreshFragment: Boolean
    ) {
        appContext?.let { Meeting2.companion.sortMeetings(it, nextMeetings, false) }
        localMeetingsManager.setNextMeetings(groupNid, nextMeetings)
        // Selecting comes after the upcoming list is sorted, so loadFirstMeeting sees the sorted
        // order.
        loadFirstMeeting(nextMeetings)
        appContext?.let { Meeting2.companion.sortMeetings(it, pastMeetings, true) }
        localMeetingsManager.setArchivedMeetings(groupNid, pastMeetings)
        if (ViewUtils.isNetworkConnected(this)) {
            if (LBApplication.getApplication(this)?.isOnlineMode == true) {
                localMeetingsManager.removeMissingMeetings(pastMeetings, groupNid, true)
            }
        }
        if (refreshFragment && GlobalState.instance.isMeetingsTab) {
            val fragment = supportFragmentManager.findFragmentByTag("meetings_fragment") as MeetingsFragment
            fragment.refreshLists(
                localMeetingsManager.getNextMeetings(groupManager?.currentGroup?.nid ?: ""),
                localMeetingsManager.getArchivedMeetings(groupManager?.currentGroup?.nid ?: "")
            )
        }
    }

    /**
     * The complete JSON is attached to the meeting and it becomes the current documentRepository;
     * it joins documentsList once, so retrieveMeetingInformation can show it later without a
     * download.
     */
    private fun updateMeetingsTabOnPostExecute(meeting: Meeting2, json: String?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag updateMeetingsTabOnPostExecute"))
        meeting.setCompleteJson(this, json)
        LBApplication.getApplication(this)?.documentRepository = meeting
        if (!Meeting2.companion.containsNid(documentsList ?: ArrayList(), meeting.nodeId ?: "")) {
            documentsList?.add(meeting)
        }
        if (GlobalState.instance.isMeetingsTab) {
            (supportFragmentManager.findFragmentByTag("meetings_fragment") as MeetingsFragment).updateMeetingsFragmentRightView(meeting)
        }
    }

    /**
     * Cancels the user's vote (vote/<vote nid>) on the server, then clears the local choice
     * and refreshes the vote view. The end date is checked before the meeting nid, so a vote
     * without an end date only dismisses the dialog, even if its nid is set.
     */
    private fun cancelVote(voteView: VoteView, vote: Vote) {
        val meetingNid = vote.getMeetingNid()
        val endDate = vote.getEndDate()

        if (endDate == null) {
            ViewUtils.dismissDialog(customPanel)
            return
        }
        if (ViewUtils.isNullOrEmpty(meetingNid)) return

        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag deleteUserVoteWebService"))

        object : ContextTask(this) {
            override fun doInBackground(vararg params: Any?): String? {
                super.doInBackground(*params)

                try {
                    val meetingUrl = "api/app_service/vote/${vote.getNid()}"
                    val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Delete, meetingUrl, null, false, false)

                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToBodyString(response)
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

                return null
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // The dialog is kept through the companion setter, so onPostExecute dismisses the
                // same one.
                setCustomPanel(this@LB_Activity_Tabs, CustomProgressDialog(this@LB_Activity_Tabs))
                val progressDialog: CustomProgressDialog? = customPanel
                if (progressDialog != null) {
                    ViewHelper.showMessageDialog(progressDialog, resources.getString(R.string.LOADING))
                }
            }

            override fun onPostExecute(o: Any?) {
                super.onPostExecute(o)
                ViewUtils.dismissDialog(customPanel)

                if (o == null) {
                    appContext?.also { context ->
                        ViewUtils.showInfoDialog(context, resources.getString(R.string.ERROR), resources.getString(R.string.VOTE_CANCEL_ERROR))
                    }
                    return
                }

                if (o !is String) return

                // The choice is cleared before the view is rebuilt from the response, so the view
                // never shows the cancelled choice. The meeting is then reloaded, as after a vote.
                currentVote?.setUserChoice("")
                updateVoteView(voteView, o, "")
                updateMeetingInBackground(meetingNid)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Asks the attached status bar to update its status; with no bar attached nothing happens.
     */
    private fun stopSyncHandling() {
        when {
            ViewerState.instance.currentStatusBar != null -> ViewerState.instance.currentStatusBar?.updateStatus()
            else -> return
        }
    }

    /**
     * Cancels each unfinished task in the user tracker's list, which includes the member picture
     * download; null or finished entries are skipped and the list keeps its entries.
     */
    private fun cancelTrackedTasks() {
        val refList = LBApplication.getApplication(this)?.userTracker?.asyncTasks ?: return
        ViewUtils.logEvent("AsyncTaskToAbort", LBApplication.getApplication(this)?.userTracker?.asyncTasks?.size.toString())

        for (ref in refList.indices) {
            val task = LBApplication.getApplication(this)?.userTracker?.asyncTasks?.get(ref) as AsyncTask<*, *, *>?

            if (task == null || task.status == AsyncTask.Status.FINISHED) continue
            task.cancel(true)

            ViewUtils.logEvent("AsyncTaskToAbort", "Canceling number : $ref")
        }
    }

    private fun updateFromJson(json: JSONObject, showKpis: Boolean) {
        // KPIs are always parsed, but they are shown only when showKpis is true and the home tab is
        // active.
        val kpiItems = KpiItem.parser.parseKpis(json)
        if (showKpis && GlobalState.instance.isHomeTab()) {
            findHomeTabFragment()?.showKpis(kpiItems)
        }
    }

    private fun updateSyncTabs(this_: LB_Activity_Tabs) {
        this_.updateSyncStatus(ViewerState.SyncState.allDocumentsDownloaded)
    }

    /**
     * Maps an update type from setCallback to its UI action: UpdateSync reloads meetings,
     * UpdateStatusBar marks all documents downloaded, UpdateDocumentation dims the documentation
     * spinner, and any other type does nothing.
     */
    private fun runActionOnUiThread(updateType: CountryContacts.UpdateType, c: LB_Activity_Tabs) {
        val runnable = when (updateType) {
            CountryContacts.UpdateType.UpdateSync -> Runnable { reloadMeetingsOf(c) }
            CountryContacts.UpdateType.UpdateStatusBar -> Runnable { updateSyncTabs(c) }
            CountryContacts.UpdateType.UpdateDocumentation -> Runnable { updateDocumentationOf(c) }
            else -> return
        }
        c.runOnUiThread(runnable)
    }

    /**
     * loadMeetings finishes later, so the refresh here first shows the lists already stored;
     * applyMeetingLists redraws again when the new lists arrive.
     */
    private fun reloadMeetingsOf(this_: LB_Activity_Tabs) {
        this_.loadMeetings(this_.groupManager?.currentGroup?.nid ?: "", true)
        this_.refreshMeetingsIfSelected()
    }

    private fun showGroupKpis(group: GroupInfo) {
        if (GlobalState.instance.isHomeTab()) {
            findHomeTabFragment()?.showKpis(group.getKpis())
        }
    }

    /**
     * The mission goes into GlobalState for later tab changes. The home tab shows it now, and its
     * mission dialog controller is updated only for a non-null mission.
     */
    private fun applyStateAndRefresh(mission: Mission?) {
        val state = GlobalState.instance
        state.setMission(mission)
        if (state.isHomeTab()) {
            findHomeTabFragment()?.showMission(state.getMission(), this)
            if (mission != null) findHomeTabFragment()?.getMissionDialogController()?.mission = mission
        }
    }

    private fun updateDocumentationOf(this_: LB_Activity_Tabs) {
        ViewUtils.setEnabledWithAlpha(this_.adapter.progressBar, false)
    }

    /**
     * Each stored note whose nid is not null, empty or the text null has its local file deleted;
     * then every note row is removed, whatever its nid.
     */
    private fun deleteAllLocalNotes() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag deleteAllLocalNotes"))
        val notesManager = NotesManager(this)
        for (noteDb in notesManager.getNotesByFilter(NidFilter.AllNids)) {
            val nid = noteDb.getNid()
            if (nid != null && nid != "" && nid != "null") {
                LocalStorageManager.deleteFileIfExists(getApplicationContext(), nid)
            }
        }
        notesManager.deleteAllNotes()
    }

    private fun logMessage(message: String) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag $message"))
    }

    /**
     * Applies a server vote response to currentVote and redraws the view. Without a view or
     * currentVote nothing happens, and the tab icon updates only when both the image view and the
     * layout were given through their setters.
     */
    private fun updateVoteView(view: VoteView?, response: String?, choiceNid: String?) {
        if (view == null) return
        val vote = currentVote ?: return

        // at 1st, we've to setup required input.
        Vote.applyVoteResponse(vote, response ?: "", choiceNid ?: "")
        view.updateVote(vote)

        val image = getTabsImageView() ?: return
        val tabsLayout = getTabsLayout() ?: return
        MeetingViewUtils.updateVoteIcon(this, vote, image, tabsLayout)
    }

    // A new manager is returned without being kept when none is set.
    private fun getDocumentationManager(): OfflineDocumentationStore {
        var manager = documentationManager
        if (manager == null) {
            manager = OfflineDocumentationStore(getApplicationContext())
            return manager
        }
        return manager
    }

    /**
     * Uses the members cached in GlobalState.results when present; otherwise they are parsed from
     * the current group, provided it has a nid.
     */
    private fun loadSelectedItems() {
        // Try from cache 1st
        val state = GlobalState.instance
        if (state.getResults() == null) {
            if (ViewUtils.isNullOrEmpty(groupManager?.currentGroup?.nid)) return
            groupManager?.currentGroup?.also {
                fetchGroupMembers(it)
            }
        } else {
            updateList(state.getResults())
        }
    }

    /**
     * The members spinner hides whether or not home is current; the list is copied into a list of
     * nullable elements for showMembers.
     */
    private fun updateList(list: ArrayList<UserProfile>?) {
        findHomeTabFragment()?.showMembersLoading(false)
        if (GlobalState.instance.isHomeTab()) {
            findHomeTabFragment()?.showMembers(ArrayList<UserProfile?>(list ?: ArrayList()))
        }
    }

    /**
     * Finds the logged user in a member list by uid. The first match, if it has an avatar, updates
     * the cached bitmap, the session user, the round image and the saved picture that
     * loadProfileImage and onResume read.
     */
    private fun updateUserPicture(list: ArrayList<UserProfile>?) {
        val currentNid = LBApplication.getApplication(this)?.userSession?.loggedUser?.getUid()
        val matching = list?.filter { it.getUid() == currentNid }

        if (matching != null && matching.isNotEmpty()) {
            val user = matching[0]
            val bitmap = user.getAvatar()
            if (bitmap != null) {
                avatarBitmap = bitmap
                LBApplication.getApplication(this)?.userSession?.loggedUser?.applyAvatar(this, bitmap)
                avatarView?.setImageBitmap(avatarBitmap)
                membersManager.savePicture(user.getUid(), bitmap)
            }
        }
    }

    /**
     * Created on first use and kept.
     */
    private fun getLatestActivityCache(): LatestActivityCache {
        if (latestActivityCache == null) {
            latestActivityCache = LatestActivityCache(getApplicationContext())
        }
        return latestActivityCache as LatestActivityCache
    }

    /**
     * Shows a borderless, undimmed dialog of meetings placed from a point. Example: with x = 400
     * and a meeting width of 200, and y = 600 and a meeting height of 100, the dialog is placed at
     * x = 300 and y = 450: half a width to the left and one and a half heights above.
     */
    private fun showDialogOfMeetings(list: ArrayList<Meeting>, x: Int, y: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(R.layout.calendar_meeting_dialog_layout)
        val view = dialog.findViewById<View>(R.id.calendar_meeting_list_view) as ListView
        // The dialog is stored as the list's tag so that onCalendarSelected can close it through
        // dismissTagDialog.
        view.tag = dialog
        CalendarPopupAdapter.attachTo(this, view, list)
        view.setOnItemClickListener(itemClickListener)
        val window = dialog.getWindow()
        val layoutParams: WindowManager.LayoutParams? = window?.getAttributes()
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.TOP or Gravity.START
        }
        if (layoutParams != null) {
            layoutParams.x = (x - (resources.getDimension(
                R.dimen.calendar_meeting_width
            ) / 2)).toInt()
        }
        if (layoutParams != null) {
            layoutParams.y = (y - resources.getDimension(
                R.dimen.calendar_meeting_height
            ) * 1.5).toInt()
        }
        dialog.show()
    }

    private fun initGlobalSearch(c: LB_Activity_Tabs, view: View) {
        c.globalSearchView = c.findViewById<GlobalSearchView>(R.id.globalSearchView)
        if (c.globalSearchView != null) {
            c.globalSearchView?.setCallbacks(c, c)
            c.globalSearchView?.openSearch()
        }
    }

    /**
     * Acts only while the search view is visible: the search bar is reset and the recorded tab
     * shown again.
     */
    private fun refreshSearchIfVisible() {
        if (globalSearchView?.visibility != View.VISIBLE) return
        setSearchVisible(true)
        restoreSelectedTab()
    }

    /**
     * Adds every tab fragment in one transaction: home in its own container and shown, the others
     * in other_tab_fragment and hidden. The tags here must match fragmentTags and the
     * findFragmentByTag lookups elsewhere.
     */
    private fun setupFragments() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag fragmentSetting"))

        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.home_fragment, homeFragment!!, "home_fragment")
        transaction.show(homeFragment!!)

        // Hooked up once the tabs are built, after the other tabs attached their own bars.
        transaction.runOnCommit { ViewerState.instance.attachStatusBar(homeFragment?.getStatusBar()) }

        transaction.add(R.id.other_tab_fragment, meetingsFragment, "meetings_fragment")
        transaction.hide(meetingsFragment)
        transaction.add(R.id.other_tab_fragment, adapter, "documentation_fragment")
        transaction.hide(adapter)
        transaction.add(R.id.other_tab_fragment, messageHandler, "tools_fragment")
        transaction.hide(messageHandler)
        transaction.add(R.id.other_tab_fragment, attendeesFragment, "tools_details_fragment_tag")
        transaction.hide(attendeesFragment)
        transaction.add(R.id.other_tab_fragment, annotationsFragment, "my_annotations_fragment_tag")
        transaction.hide(annotationsFragment)
        transaction.add(R.id.other_tab_fragment, agendaFragment, "members_fragment_tag")
        transaction.hide(agendaFragment)
        transaction.commit()
    }

    /**
     * Uploads stored offline logs in a LocalLogSyncTask. Offline mode or an empty list sends
     * nothing; a null application does not stop it.
     */
    private fun sendOfflineLogs() {
        val application = LBApplication.getApplication(this)
        if (application != null && !application.isOnlineMode) return

        val logsManager = OfflineLogsManager(this)
        val list = logsManager.getOfflineLogs()
        if (list.isEmpty()) return

        LocalLogSyncTask(list, logsManager, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Picks the meeting for the right pane; a pending interactive deep link leaves that to the
     * link. Example: with currentMeetingId empty the first upcoming meeting is chosen; set to a
     * nid that is not in the list, nothing is chosen.
     */
    private fun loadFirstMeeting(list: ArrayList<Meeting2>?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag loadFirstMeetingOfList"))
        if (DeepLinkHandler.isPendingInteractive()) return

        // Load only if required.
        if (list != null) {
            if (list.size > 0 ) {
                // if MEETID... is set, then we've to select the passed meeting
                // else, select the first one from the list.
                val meeting: Meeting2? = when {
                    ViewUtils.isNullOrEmpty(currentMeetingId) -> list.get(0)
                    else -> ViewUtils.findMeetingByNid(list, currentMeetingId)
                }

                if (meeting == null) return
                LBApplication.getApplication(this)?.documentRepository = meeting
                retrieveMeetingInformation(meeting)
            }
        }
    }

    /**
     * The noConnection state travels through StatusBarReceiver, which hands it to
     * updateSyncStatus.
     */
    private fun broadcastNoConnection() {
        val intent = Intent("BroadcastStatusBarReceiverName")
        intent.putExtra("StatusBarStatus", ViewerState.SyncState.noConnection)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Used to parse the group members response
     */
    private fun saveGroupMembers(object_: JSONObject, key: String?, update: Boolean) {
        // Stores the members array of the group JSON under the group key, then downloads the
        // members' pictures; update also refreshes the user's own avatar.
        val jSONArray = MeetingJsonParser.getJsonArray(object_, "members")

        LocalGroupsManager.getInstance(this).setGroupMembers(key ?: "", jSONArray)
        makeOGMembersPictureRetrieveWebServiceCall(jSONArray, update)
    }

    /**
     * Copies the server session into the WebView cookie store for the base URL's host. Example:
     * with host h, session name n and id v, the cookie n=v; domain=h is set for h. A malformed
     * base URL sets nothing.
     */
    private fun setSessionCookie() {
        try {
            val url = URL(WebServiceClient.getInstance().baseUrl)
            val host = url.host

            val cookieManager = CookieManager.getInstance()
            val cookieName = groupsData?.sessionName
            val cookieValue = groupsData?.sessionId
            val cookieString = "$cookieName=$cookieValue; domain=$host"
            cookieManager.setCookie(host, cookieString)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }

    /**
     * Takes a 1-based month. Example: month 3 sets Calendar.MONTH to 2, giving the start of the
     * first day of March of that year. The millisecond field is left as Calendar.getInstance set
     * it.
     */
    private fun getMonthStartMillis(enumerated_month: Int, year: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MONTH, enumerated_month - 1)
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return ViewUtils.parseLongOrZero(DateUtils.dateToUnixString(calendar.getTime()))
    }

    /**
     * Takes a 0-based Calendar.MONTH, so the same number as above gives the start of the next
     * month: 3 means the first of April. For 12 the lenient calendar rolls over to January of the
     * following year.
     */
    private fun getMonthStartMillisZeroIndexed(month: Int, year: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE))
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return ViewUtils.parseLongOrZero(DateUtils.dateToUnixString(calendar.getTime()))
    }

    /**
     * Checks the server session off the UI thread. execute() uses the serial executor, unlike the
     * other tasks here, so these checks queue behind one another.
     */
    private fun syncUserData() {
        try {
            object : ContextTask(this) {

                override fun doInBackground(vararg params: Any?): Boolean? {
                    super.doInBackground(*params)
                    DocumentService.INSTANCE.checkSession(this@LB_Activity_Tabs)
                    return true
                }
            }.execute()
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }
    }

    /**
     * Offline counterpart of applyDisabledTools: the stored features go onto the application's
     * groupModel, and the tools fragment redraws when it is current.
     */
    private fun applyToolsResponse(response: JSONObject?) {
        val app = LBApplication.getApplication(this@LB_Activity_Tabs)
        app?.groupModel?.setDisabledFeatures(response)

        if (GlobalState.instance.isToolsTab) {
            val fragment = supportFragmentManager.findFragmentByTag("tools_fragment")
            (fragment as ToolsFragment).updateFeatureVisibility()
        }
    }

    /**
     * Group key for the next selection: a pending deep link's group id, else the stored tenant
     * name on the first read only, else empty. Reading it changes initialLoadDone.
     */
    private val notificationToken: String
        get() {
            if (DeepLinkHandler.pending)
                return DeepLinkHandler.groupId ?: ""

            if (!initialLoadDone) {
                initialLoadDone = true
                return getTenantName()
            }
            return ""
        }

    private fun requestGroupLogo(url: String, groupId: String, makeAnnotateButtonVisible: Boolean) {
        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent(logTag + " makeGroupLogoWebServiceCall"))

        GroupLogoTask(makeAnnotateButtonVisible, this, groupId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Calls markRequested on the fingerprint authenticator when the fingerprint dialog is
     * cancelled.
     */
    override fun onCancel() {
        val fingerprintAuthenticator = FingerprintAuthenticator.getInstance(this@LB_Activity_Tabs)
        fingerprintAuthenticator.markRequested()
    }

    fun getOverlayView(): View? {
        return currentView
    }

    /**
     * true shows the tenant button in place of the top toolbar and, with meetingsEventTappable,
     * hides the calendar event view. false shows the toolbar, hides the tenant button, shows the
     * event view only when tappable, and makes a toolbar click go back from the tools.
     */
    fun setTabLayoutVisibility(tenantButtonVisible: Boolean, meetingsEventTappable: Boolean) {
        if (tenantButtonVisible) {
            val topToolBar = findViewById<LinearLayout?>(ViewIds.topToolbar)

            topToolBar?.setVisibility(View.GONE)
            val tenantButton = findViewById<TenantButton?>(ViewIds.tenantButton)
            if (tenantButton != null) {
                tenantButton.setVisibility(View.VISIBLE)
            }

            if (meetingsEventTappable) {
                val currentDialogCalendarEventView = findViewById<TextView>(ViewIds.calendarEventView)
                if (currentDialogCalendarEventView != null) {
                    currentDialogCalendarEventView.setVisibility(View.GONE)
                }
            }
        } else {
            val topToolbar = findViewById<LinearLayout>(ViewIds.topToolbar)
            if (topToolbar != null) {
                topToolbar.setVisibility(View.VISIBLE)
            }
            val titleOnlyButton = findViewById<TenantButton?>(ViewIds.tenantButton)
            if (titleOnlyButton != null) {
                titleOnlyButton.setVisibility(View.GONE)
            }

            val currentDialogCalendarEventView = findViewById<TextView>(ViewIds.calendarEventView)
            if (currentDialogCalendarEventView != null) {
                currentDialogCalendarEventView.setVisibility(if (meetingsEventTappable) View.VISIBLE else View.GONE)
            }

            val closeButton = findViewById<LinearLayout?>(ViewIds.topToolbar)
            if (closeButton != null) {
                closeButton.setOnClickListener { onToolsBackClicked() }
            }
        }
    }

    fun getTabsLayout(): LinearLayout? = tabsLayout

    fun setTabsLayout(tabsLayout: LinearLayout?) {
            this.tabsLayout = tabsLayout
        }

    fun getTabsImageView(): ImageView? = pictureImage

    fun setTabsImageView(pictureImage: ImageView?) {
            this.pictureImage = pictureImage
        }

    fun setTabIndex(index: Int) {
        currentPage = index
    }

    fun getMeetingsTab(): MeetingsFragment {
        return meetingsFragment
    }

    /**
     * Opens the search results screen with the query and, when given, the filter array as a JSON
     * string.
     */
    override fun onJsonLoaded(search_query: String, filter: JSONArray?) {
        val searchIntent = Intent(this@LB_Activity_Tabs, SearchResultsActivity::class.java)
            .putExtra("SearchQuery", search_query)
        if (filter != null) searchIntent.putExtra("Filter", filter.toString())
        startActivity(searchIntent)
    }

    fun loadCalendarMonth(
        customCalendarView: CustomCalendarView,
        date: String,
        useServerFetch: Boolean,
        displayMonth: Int,
        displayYear: Int
    ) {
        val app = LBApplication.getApplication(this@LB_Activity_Tabs)
        val isOnline = app != null && app.isOnlineMode

        if (isOnline) {
            // Retry shortly until the calendar data is ready
            if (!calendarDataReady) {
                Handler().postDelayed({
                    onCalendarDateSelected(customCalendarView, date, useServerFetch, displayMonth, displayYear)
                }, 500)
                return
            }

            val state = GlobalState.instance
            // The server sends the whole calendar of a group, so CalendarLoadTask caches it under
            // the group nid and every month of that group is served from the cache.
            val groupNid = groupManager?.currentGroup?.nid ?: ""
            if (state.calendarMeetingsByGroup != null && state.calendarMeetingsByGroup!!.containsKey(groupNid)) {
                customCalendarView.setEvents(state.calendarMeetingsByGroup?.get(groupNid))
            } else {
                app?.addLog(LogEvent(logTag + " getMonthDataForCalendar"))
                CalendarLoadTask(useServerFetch, this@LB_Activity_Tabs, groupNid, customCalendarView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            // Offline range: start of the shown month to start of the next. Example: displayMonth
            // 5 gives the first of May to the first of June of displayYear.
            val start = getMonthStartMillis(displayMonth, displayYear)
            val end = getMonthStartMillisZeroIndexed(displayMonth, displayYear)
            val meetings = groupState?.userGroups?.let {
                localMeetingsManager.getMeetingsInRange(start, end, it)
            } ?: ArrayList()

            // Stored meetings in the range are expanded into calendar events before the view
            // receives them.
            MeetingJsonParser.expandCalendarEvents(meetings).let {
                customCalendarView.setEvents(it)
            }
        }
    }

    fun setSelectedSection(meetingId: String) {
        currentMeetingId = meetingId
    }

    fun getDividerViewProperty(): View? {
        return dividerView
    }

    /**
     * Created on first use from the LocalMeetingsManager instance and kept.
     */
    val localMeetingsManager: LocalMeetingsManager
        get() {
            if (meetingsManager == null) {
                meetingsManager = LocalMeetingsManager.getInstance(this)
            }
            return meetingsManager as LocalMeetingsManager
        }

    /**
     * Search state callback: the search bar follows authorized, and on true the recorded tab is
     * shown again.
     */
    override fun onStateChanged(authorized: Boolean) {
        setSearchVisible(authorized)

        if (authorized) {
            restoreSelectedTab()
            isReceiverRegistered = false
        }
    }

    /**
     * The up action of the vote view cancels the user's vote.
     */
    override fun onVoteUp(vote: Vote, lb_vote_dialog_fragment: VoteView) {
        cancelVote(lb_vote_dialog_fragment, vote)
    }

    fun getSelectedSection(): String {
        return currentMeetingId
    }

    /**
     * Closing this dialog also logs the user out through DocumentService.
     */
    override fun onDialogDismissed(dialog: Dialog) {
        val tools = ViewUtils

        tools.dismissDialog(dialog)
        DocumentService.INSTANCE.logout(this@LB_Activity_Tabs)
    }

    fun getCalendarData(): CountryContacts.VoteKind? = calendarData

    fun setCalendarData(data: CountryContacts.VoteKind?) {
            calendarData = data
        }

    /**
     * Selects the documentation tab. Only when its fragment was hidden is the tree reloaded from
     * GlobalState and the current page folder opened; a missing or broken tree, or a group nid
     * that is not a number, shows the empty message. The status bar is attached in every case.
     */
    fun showDocumentationTab() {
        ViewHelper.selectTab(R.id.documentation_tab_image_view, this)
        GlobalState.instance.setCurrentTab("Documentation")

        if (adapter.isHidden) {
            attachOrDetachFragments(fragmentTags, arrayOf("documentation_fragment"))

            try {
                val state = GlobalState.instance
                val currentSection = JSONArray(state.folderTreeJson)
                adapter.loadFolderTree(currentSection)

                val app = LBApplication.getApplication(this@LB_Activity_Tabs)
                val selectedTab = app?.groupModel?.nid ?: ""

                onFolderClicked(selectedTab.toInt(), state.pageLabel ?: "", null)
            } catch (e: Exception) {
                ViewUtils.logException(e)
                adapter.showEmptyMessage()
            }
        }
        updateTopToolbar(false, "", "")
        ViewerState.instance.attachStatusBar(adapter.statusBar)
    }

    fun showHomeTab() {
        ViewHelper.selectTab(R.id.home_tab_image_view, this)
        GlobalState.instance.setCurrentTab("Home")

        // LocalStorageManager.deleteFileEverywhere runs on each switch to home; the home fragment
        // is refreshed from cached state only when it was hidden.
        LocalStorageManager.deleteFileEverywhere(applicationContext)

        val homeFragment: Fragment? = findHomeTabFragment()
        if (homeFragment != null && homeFragment.isHidden) {
            attachOrDetachFragments(fragmentTags, arrayOf("home_fragment"))
            updateHomeFragmentWhenChangingTab(findHomeTabFragment())
        }
        updateTopToolbar(false, "", "")

        ViewerState.instance.attachStatusBar(findHomeTabFragment()?.getStatusBar())
    }

    /**
     * Selecting meetings: when the fragment was hidden it is shown, the lists are redrawn from
     * local storage if updateContent is true, the chat is connected when it is not, and the tablet
     * chat button is set up.
     */
    fun showMeetingsTab(updateContent: Boolean) {
        ViewHelper.selectTab(R.id.meetings_tab_image_view, this)
        GlobalState.instance.setCurrentTab("Meetings")

        if (meetingsFragment.isHidden) {
            attachOrDetachFragments(fragmentTags, arrayOf("meetings_fragment"))

            if (updateContent) {
                meetingsFragment.refreshLists(localMeetingsManager.getNextMeetings(groupState?.currentGroup?.nid ?: ""),
                    localMeetingsManager.getArchivedMeetings(groupState?.currentGroup?.nid ?: ""))
            }

            // Connect the chat once if no connection exists yet
            if (ChatSession.getOrCreate(this@LB_Activity_Tabs)?.connected != true) {
                ChatSession.getOrCreate(this@LB_Activity_Tabs)?.signContext(this@LB_Activity_Tabs)
            }
            if (ViewUtils.isTabletFragmentActivity(this@LB_Activity_Tabs)) showDilichatButton()
        }

        ViewerState.instance.attachStatusBar(meetingsFragment.getStatusBar())
    }

    /**
     * Opens the full calendar dialog under full_calendar_fragment.
     */
    fun showFullCalendar() {
        CalendarDialog().show(supportFragmentManager, "full_calendar_fragment")
    }

    fun setRefreshPending(pending: Boolean) {
        refreshPending = pending
    }

    fun showAnnotationsTab() {
        ViewHelper.selectTab(R.id.my_annotations_tab_image_view, this)
        GlobalState.instance.setCurrentTab("MyAnnotations")

        if (annotationsFragment.isHidden) {
            attachOrDetachFragments(fragmentTags, arrayOf("my_annotations_fragment_tag"))
            // The tab loads its notes each time it is shown, as the other tabs load theirs.
            annotationsFragment.retrieveAnnotatedFiles()
        }
        updateTopToolbar(false, "", "")

        ViewerState.instance.attachStatusBar(annotationsFragment.getStatusBar())
    }

    fun showCalendarEvents(year: Int, month: Int, lbCalendarArrayList: ArrayList<Meeting>, fullCalendarFragment: CalendarDialog?) {
        val app = LBApplication.getApplication(this@LB_Activity_Tabs)
        app?.addLog(LogEvent(logTag + " popCalendarInfoDateDialog"))

        // Remembers the calendar dialog so a meeting pick can close it, then shows the meetings
        // dialog with the two ints as its position.
        activeDialog = fullCalendarFragment
        showDialogOfMeetings(lbCalendarArrayList, year, month)
    }

    /**
     * The chat button is shown and wired only while the chat session is connected; otherwise it is
     * hidden.
     */
    fun showDilichatButton() {
        val chatButton = findViewById<FrameLayout>(R.id.dilichat)
        val fragment = ChatSession.getOrCreate(this@LB_Activity_Tabs)

        if (fragment != null && fragment.connected) {
            chatButton.visibility = View.VISIBLE
            chatButton.setOnClickListener { onDilichatButtonClicked(chatButton) }
        } else {
            chatButton.visibility = View.GONE
        }
    }

    /**
     * Clears local storage off the UI thread behind a loading dialog, then opens the login screen.
     */
    fun logout() {
        object : AsyncTask<Void?, Void?, Boolean?>() {
            override fun onPreExecute() {
                loadingDialog = CustomProgressDialog(this@LB_Activity_Tabs)
                val state = loadingDialog
                if (state != null)
                    ViewHelper.showMessageDialog(state, resources.getString(R.string.LOADING))
            }

            override fun doInBackground(vararg params: Void?): Boolean {
                LocalStorageManager.clearAllStorage(applicationContext, false)
                return true
            }

            override fun onPostExecute(result: Boolean?) {
                val tools = ViewUtils
                tools.dismissDialog(loadingDialog)
                tools.startActivityWithAnim(this@LB_Activity_Tabs, LB_Activity_Login::class.java)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * purgeData false, as from a tab click, only marks the tools tab and runs
     * deleteFileEverywhere, leaving fragments and toolbar as they are while the tools popup does
     * the choosing; true also shows the tools fragment and attaches its status bar.
     */
    fun showToolsTab(purgeData: Boolean) {
        ViewHelper.selectTab(R.id.tools_tab_image_view, this)
        GlobalState.instance.setCurrentTab("Tools")

        LocalStorageManager.deleteFileEverywhere(applicationContext)
        if (purgeData){
            if (messageHandler.isHidden) attachOrDetachFragments(fragmentTags, arrayOf("tools_fragment"))
            updateTopToolbar(false, "", "")

            ViewerState.instance.attachStatusBar(messageHandler.getStatusBar())
        }
    }

    /**
     * Purges annotations on the server. Both dialogs close whatever the outcome; a null response
     * shows the error dialog, and a body that isPurgeResponse accepts deletes local notes, reloads
     * the annotations tab and redraws the documentation sync state.
     */
    fun purgeNotes(dialog: Dialog) {
        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent(logTag + " purgeNotes"))

        object : ContextTask(this@LB_Activity_Tabs) {
            override fun onPreExecute() {
                super.onPreExecute()
                ViewUtils.logEvent("AddingAsyncTask", "purgeNotes")

                loadingDialog = CustomProgressDialog(this@LB_Activity_Tabs)
                val state = loadingDialog

                if (state != null)
                    ViewHelper.showMessageDialog(state, resources.getString(R.string.LOADING))
            }

            override fun doInBackground(vararg params: Any?): String? {
                super.doInBackground(*params)
                try {
                    val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Delete, "api/app_service/annotations/purge", null, false, false)

                    if (WebServiceClient.isSuccessful(response))
                        return ViewUtils.responseToBodyString(response)
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                }
                return null
            }

            override fun onPostExecute(responseObject: Any?) {
                super.onPostExecute(responseObject)

                val tools = ViewUtils
                tools.dismissDialog(loadingDialog)
                tools.dismissDialog(dialog)

                if (responseObject == null) {
                    tools.showErrorDialog(this@LB_Activity_Tabs);
                } else if (responseObject is String && MeetingJsonParser.isPurgeResponse(responseObject)) {
                    deleteAllLocalNotes()
                    annotationsFragment.reload()
                    updateDocumentationSyncState()
                }
            }
        } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Sets the members toolbar and shows the members fragment if hidden; unlike the main tabs it
     * records no tab name and attaches no status bar.
     */
    fun showMembersTab() {
        updateTopToolbar(true, resources.getString(R.string.MEMBERS), resources.getString(R.string.BACK));

        if (agendaFragment.isHidden) {
            attachOrDetachFragments(fragmentTags, arrayOf("members_fragment_tag"))
        }
    }

    /**
     * Clears the user session and closes the dialog.
     */
    override fun onItemAdded(dialog: CustomDialog) {
        val app = LBApplication.getApplication(this)
        app?.userSession?.clearSession()
        ViewUtils.dismissDialog(dialog)
    }

    /**
     * Removes the chat fragment when it is added and hides its button container.
     */
    fun hideChatLayout() {

        val layout = findViewById<FrameLayout>(R.id.dilichat)

        if (this.chatFragment.isAdded) {

            val transaction = this.supportFragmentManager.beginTransaction()
            transaction.remove(chatFragment)
            transaction.commit()
        }

        layout.visibility = View.GONE
    }

    /**
     * Resets the top bar: tenant button and toolbar view shown, toolbar layout and title hidden.
     */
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
        // Set before leaving for another screen, in the same way openViewableFile does before
        // opening a viewer.
        autoLoggedOut = true

        val intent = Intent(start_activity, LB_Activity_WebView::class.java)
        // A relative url is appended to the base URL, so node/5 becomes the base URL followed by
        // node/5; an absolute one is used as it is.
        intent.putExtra("url", if (!isAbsoluteUrl) WebServiceClient.getInstance().baseUrl + url else url)
        intent.putExtra("back_button_text", backTextToDisplay)

        if (printWebPage) {
            intent.putExtra("print_web_page", true)
        }

        LBApplication.getApplication(this)?.currentActivity = this
        startActivity(intent)
    }

    /**
     * Saves the current tree and group for offline use, then starts the group's document sync and
     * the downloads; the documentation list redraws when that tab is current.
     */
    fun refreshCurrentMeeting() {

        if (groupManager?.currentGroup == null) {
            return
        }

        val folderTreeJson = GlobalState.instance.folderTreeJson ?: ""
        val groupNid = groupManager?.currentGroup?.nid ?: ""
        getDocumentationManager().saveOfflineTree(folderTreeJson, groupNid, null)

        LocalGroupsManager.getInstance(this).saveGroup(groupManager?.currentGroup)
        LBApplication.getApplication(this)?.userTracker?.startGroupDocumentSync(
            groupManager?.currentGroup?.nid ?: "",
            adapter.folderTree,
            true,
            false
        )
        LBApplication.getApplication(this)?.userTracker?.startDownloads()

        if (GlobalState.instance.isDocumentationTab && adapter.fileAdapter != null) {
            adapter.fileAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Opens a file. The two mini-viewer types select the file in the meetings tree and open it
     * inside the meetings fragment without a new screen; the other types open a full viewer
     * through openViewer.
     */
    fun openViewableFile(viewableFile: MeetingFile, displayType: CountryContacts.ViewerType,
        intentPostItNidToOpen: String
    ) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveDocument"))
        autoLoggedOut = true

        val fileNid = viewableFile.fileId
        if (!fragmentTagList.contains(fileNid) && fileNid != null) {
            fragmentTagList.add(fileNid)
        }

        ViewerFileManager.obtainInstance().setDocument(viewableFile)

        when (displayType) {
            CountryContacts.ViewerType.SearchResultMiniViewer, CountryContacts.ViewerType.MeetingMiniViewer -> {
                meetingsFragment.showDocumentInTree(fileNid ?: "")
                MeetingViewUtils.openMiniViewer(this, meetingsFragment, false, null, viewableFile)
                return
            }
            CountryContacts.ViewerType.FullViewer -> LBApplication.getApplication(this)?.currentActivity = this
            else -> LBApplication.getApplication(this)?.currentActivity = this
        }

        openViewer(intentPostItNidToOpen, viewableFile)
    }

    fun attachToolsDetailsFragment() {

        // The cast needs a fragment under tools_details_fragment_tag, as setupFragments adds it.
        val fragment = supportFragmentManager.findFragmentByTag("tools_details_fragment_tag") as ToolsDetailsFragment
        val tags = arrayOf<String?>("tools_details_fragment_tag")

        // When the fragment is already added, the others among fragmentTags are hidden and it
        // stays shown, then it is re-attached below so that it loads the tool kind chosen last.
        if (fragment.isAdded) {
            attachOrDetachFragments(fragmentTags.filter { it !in tags }.toTypedArray(), tags)
        }
        run {

            val app = LBApplication.getApplication(this)
            app?.addLog(LogEvent("$logTag attachToolsDetailsFragment"))

            val toolsDetailsFragment = supportFragmentManager.findFragmentByTag("tools_details_fragment_tag")

            if (toolsDetailsFragment != null) {

                if (toolsDetailsFragment.isAdded) {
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

    fun isToolsSectionVisible(): Boolean {
        return !isReceiverRegistered && GlobalState.instance.currentTab == "Tools"
    }

    /**
     * Runs on a background thread, as it downloads. The fresh meeting JSON is saved locally,
     * copied into matching documentsList entries and parsed into the invitations of the current
     * documentRepository; a parse failure leaves the invitations as they were.
     */
    fun updateKnownMeetingsForCall(meetingId: String) {
        val application = LBApplication.getApplication(this)
        application?.addLog(LogEvent("$logTag updateAlreadyKnownMeetingsWhenAbsentPresentCall"))
        val meetingInformation = retrieveMeetingInformationOnline(meetingId)
        localMeetingsManager.saveCompleteJson(meetingId, meetingInformation)

        if (this.documentsList != null) {
            for (i in documentsList!!.indices) {

                val getItem: Meeting2? = this.documentsList?.get(i)
                val currentNid: String? = getItem?.nodeId

                if (currentNid == meetingId) {

                    this.documentsList?.get(i)?.setCompleteJson(
                        this, meetingInformation
                    )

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

    /**
     * Loads the home tab's latest activities. Online, LatestActivitiesTask gets the arguments;
     * offline, the cached activities of the current group are shown from position 0 and page 0,
     * and with no current group nothing happens.
     */
    fun loadGroupMembers(page: Int, pageSize: Int, filterType: Int,
        progressBar: ProgressBar?, isLoading: Boolean
    ) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveLatestActivities"))

        val application = LBApplication.getApplication(this)

        if (application != null && application.isOnlineMode) {

            LatestActivitiesTask(isLoading, progressBar, this, page, pageSize, filterType)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        } else {

            if (groupManager?.currentGroup == null) { return }
            ViewUtils.setViewVisibility(progressBar, View.GONE)

            val currentGroupNid = groupManager?.currentGroup?.nid ?: ""

            setLatestActivities(
                getLatestActivityCache().getActivities(currentGroupNid), 0, 0
            )
        }
    }

    /**
     * Each task that is pending, running or not yet cancelled gets cancel(true); the list is then
     * replaced with a new empty one, dropping the references.
     */
    fun cancelRunningTasks() {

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

        this.runningTasks = ArrayList<AsyncTask<*, *, *>>()
    }

    /**
     * Shows a meeting's details from the first source available: documentsList, then a download
     * when online, else the local store; a meeting missing from the store offline shows nothing.
     */
    fun retrieveMeetingInformation(meetings: Meeting2) {

        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveMeetingInformation"))

        val knownMeeting = findMeetingInList(meetings.nodeId ?: "", documentsList)

        if (knownMeeting != null) {
            LBApplication.getApplication(this)?.documentRepository = knownMeeting
            updateMeetingsTabOnPostExecute(knownMeeting, knownMeeting.completeJsonText)
        } else {

            val application = LBApplication.getApplication(this)

            if (application != null && application.isOnlineMode) {
                retrieveMeetingInformationOnline(meetings)
            } else {
                val meeting = localMeetingsManager.getMeetingByNid(meetings.nodeId ?: "")
                if (meeting != null) {
                    LBApplication.getApplication(this)?.documentRepository = meeting
                    updateMeetingsTabOnPostExecute(meeting, meeting.completeJsonText)
                }
            }
        }
    }

    /**
     * Fetches the meeting on the thread pool. The meetings loading view is toggled in onPreExecute
     * and onPostExecute only while that tab is current, and a String result is shown through
     * updateMeetingsTabOnPostExecute.
     */
    fun retrieveMeetingInformationOnline(meetings: Meeting2) {
        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag retrieveMeetingInformationOnline"))

        if (asyncTask != null && asyncTask?.status != AsyncTask.Status.FINISHED) {
            asyncTask?.cancel(true)
        }

        asyncTask = object : ContextTask(this) {

            override fun doInBackground(vararg params: Any?): Any? {
                super.doInBackground(*params)
                return GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchMeeting(meetings.nodeId ?: "", false)
            }

            override fun onPostExecute(result: Any?) {

                if (GlobalState.instance.isMeetingsTab) {
                    meetingsFragment.setLoadingVisible(true)
                }

                if (result == null) { return }

                if (result is String) {
                    updateMeetingsTabOnPostExecute(meetings, result)
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (GlobalState.instance.isMeetingsTab) {
                    meetingsFragment.setLoadingVisible(false)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Refreshes the current group's documentation in the background behind a loading dialog;
     * offline, the documentation tab then shows its empty message.
     */
    override fun onReset() {

        object : AsyncTask<Void?, Void?, Void?>() {

            override fun doInBackground(vararg params: Void?): Void? {

                groupState?.refreshDocumentation(
                    groupState?.currentGroup?.nid,
                    getDocumentationManager()
                )

                return null
            }

            override fun onPostExecute(result: Void?) {
                ViewUtils.dismissDialog(customPanel)
                val application = LBApplication.getApplication(this@LB_Activity_Tabs)
                if (application != null && !application.isOnlineMode) {
                    adapter.showEmptyMessage()
                }
            }

            override fun onPreExecute() {
                customPanel = CustomProgressDialog(this@LB_Activity_Tabs)
                val progressDialog = customPanel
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
     * Sync code may call this from any thread, so the update is moved to the UI thread first.
     */
    override fun setCallback(action: CountryContacts.UpdateType) {
        runOnUiThread({ runActionOnUiThread(action, this@LB_Activity_Tabs) })
    }

    override fun onVoteChanged(vote: Vote, lbVoteDialogFragment: VoteView, position: Int) {
        postUserVote(lbVoteDialogFragment, vote, position)
    }

    /**
     * Empty and without a super call, so the back button does not close this screen.
     */
    override fun onBackPressed() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs_layout)

        // Without a logged-in user the method returns before any receiver is registered or group
        // loaded.
        if (ViewUtils.redirectIfNotLoggedIn(this, savedInstanceState)) {
            return
        }

        LocalStorageManager.deleteFileEverywhere(getApplicationContext())

        val listBullet = ViewUtils.getDrawableCompat(this@LB_Activity_Tabs, R.drawable.chevrons)

        if (listBullet != null) {
            listBullet.isAutoMirrored = true
        }

        groupManager = OfflineSyncController(this)
        // The active groups become the working list, as when going offline.
        groupManager?.userGroups = groupManager?.activeUserGroups

        groupsData = LBApplication.getApplication(this)?.userModel
        appContext  = this@LB_Activity_Tabs
        documentationManager = OfflineDocumentationStore(this)
        DeepLinkHandler.setActivity(this)
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag onCreate"))
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        accountInfo = ConnectivityReceiver(this)
        // System connectivity broadcasts go to ConnectivityReceiver; the local broadcasts
        // registered below come from inside the app.
        ViewUtils.registerReceiverSafely(this, accountInfo, intentFilter)
        setUpViews()
        // The groups are saved locally for offline sessions.
        LocalGroupsManager.getInstance(this).saveGroups(groupManager?.userGroups)

        var groupNids: ArrayList<String>? = null
        val context = appContext
        if (context != null) {
            val application = LBApplication.getApplication(context)
            groupNids = OfflineSyncController.GroupLookup.listGroupNids(application?.groupRepositories)
        }

        // Stored meetings and documentation are synced for the group nids listed from the
        // repositories.
        if (groupNids != null) {
            groupState?.syncOfflineGroups(
                groupNids,
                localMeetingsManager,
                getDocumentationManager()
            )
        }

        // Home is recorded as current before the fragments are added with home shown.
        GlobalState.instance.currentTab = "Home"
        GlobalState.instance.setSignUpInProgress(false)
        setupFragments()
        fragmentTags = arrayOf(
            "home_fragment", "documentation_fragment", "meetings_fragment", "tools_fragment",
            "tools_details_fragment_tag", "my_annotations_fragment_tag", "members_fragment_tag"
        )
        setSessionCookie()
        groupManager?.dismissDialogDelayed()

        LocalStorageManager.createFolder(this, "/temp_thumbnail_files", false)
        LocalStorageManager.createFolder(this, "/temp_print_files", false)
        loadProfileImage()
        // ProgressUpdateReceiver takes MESSAGE_TO_PROCESS intents in the default category.
        val intentFilter2 = IntentFilter("intent.action.MESSAGE_TO_PROCESS")
        intentFilter2.addCategory("android.intent.category.DEFAULT")
        progressUpdateReceiver = ProgressUpdateReceiver()
        ViewUtils.registerReceiverSafely(this, progressUpdateReceiver, intentFilter2)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            connectivityBroadcastReceiver, IntentFilter(ConnectivityReceiver.EVENT_CHANGE_NETWORK)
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
        // Selecting the group here is what starts the first data load, after all receivers are in
        // place.
        this.manageTenants()
        sendOfflineLogs()
        requestNotificationPermission()
        hideChatLayout()
    }

    /**
     * Undoes the registrations made in onCreate and closes the logout loading dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        ViewUtils.unregisterFromManager(connectivityBroadcastReceiver, LocalBroadcastManager.getInstance(this))
        ViewUtils.unregisterFromManager(statusBarReceiver, LocalBroadcastManager.getInstance(this))
        ViewUtils.unregisterFromManager(syncDoneReceiver, LocalBroadcastManager.getInstance(this))

        ViewUtils.unregisterReceiverSafely(this, accountInfo)
        ViewUtils.unregisterReceiverSafely(this, progressUpdateReceiver)
        ViewUtils.dismissDialog(loadingDialog)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ViewUtils.unregisterReceiverSafely(this, accountInfo)
        ViewUtils.unregisterReceiverSafely(this, progressUpdateReceiver)
        ViewUtils.unregisterReceiverSafely(this, connectivityBroadcastReceiver)
        ViewUtils.unregisterFromManager(syncDoneReceiver, LocalBroadcastManager.getInstance(this))
        // A new intent rebuilds the screen: receivers are released and recreate runs onDestroy and
        // onCreate again, which registers them anew.
        recreate()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag Instance is restored"))
    }

    override fun onResume() {
        super.onResume()
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag onResume"))
        // Clearing autoLoggedOut lets the next focus loss in the background log out again; the
        // saved avatar is reloaded below.
        autoLoggedOut = false
        LocalStorageManager.createFolder(this, "/temp_thumbnail_files", false)
        ViewUtils.logEvent("ACTIVITY_NAME", "onResume")

        avatarView?.let { avatar ->
            LBApplication.getApplication(this)?.userSession?.loggedUser?.let {
                avatar.setImageBitmap(membersManager.loadPicture(it))
            }
        }
    }

    /**
     * Focus lost in the background with the automatic log-out preference set and autoLoggedOut
     * false logs out and raises isMeetingsLoaded; the next focus gain sees that flag and opens the
     * login screen.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag onWindowFocusChanged has focus = $hasFocus"))
        when {
            hasFocus -> {
                when {
                    isMeetingsLoaded -> {
                        ViewUtils.startActivityWithAnim(this, LB_Activity_Login::class.java)
                        autoLoggedOut = true
                        isMeetingsLoaded = false
                    }
                    // Second case on focus gain: when the dec_pdf file exists, the meetings tab is
                    // current, its fragment is not loaded and no loading dialog shows,
                    // deleteFileEverywhere runs, the meeting tabs close and the chat context is
                    // reset.
                    LocalStorageManager.fileExists(this, false, "", "dec_pdf") && !meetingsFragment.hasLoaded() && GlobalState.instance.isMeetingsTab == true && !ViewUtils.isDialogShowing(loadingDialog) -> {
                        meetingsFragment.setLoaded(false)
                        LocalStorageManager.deleteFileEverywhere(applicationContext)
                        MeetingViewUtils.closeMeetingTabs(this, meetingsFragment)
                        ChatSession.getOrCreate(this)?.documentId = null
                        ChatSession.getOrCreate(this)?.signContext(this)
                    }
                }
            }
            else -> {
                val SP = applicationContext.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
                val isAutoLogOut = SP.getBoolean("userChoiceAutomaticLogOut", false)
                when {
                    // While the app stays in the foreground, the focus loss goes to the superclass
                    // and nothing else happens.
                    ViewUtils.isAppInForeground(this) -> super.onWindowFocusChanged(false)
                    !autoLoggedOut && isAutoLogOut -> {
                        autoLoggedOut = false
                        resetTabs()
                        isMeetingsLoaded = true
                    }
                }
            }
        }
    }

    fun setDocumentation_view_inflated_layout(inf: View?) {
        documentationViewLayout = inf
    }

    fun setMeeting_view_inflated_layout(view: View?) {
        meetingViewLayout = view
    }

    fun setNew_design_home_inflated_layout(view: View?) {
        newDesignHomeLayout = view
    }

    fun getPendingFolders(): ArrayList<String> = pendingFolders

    fun getDocumentationTab(): DocumentationFragment = adapter

    fun onToolClicked(tool: ToolReference) {
        // clickedTools is set even when the type is unrecognised, but then calendarData and the
        // toolbar are left unchanged.
        clickedTools = tool
        val title = when (tool.toolsType) {
            "poll" -> {
                calendarData = CountryContacts.VoteKind.poll
                resources.getString(R.string.POLLS)
            }
            "survey" -> {
                calendarData = CountryContacts.VoteKind.survey
                resources.getString(R.string.SURVEYS)
            }
            "announcement" -> {
                calendarData = CountryContacts.VoteKind.announcement
                resources.getString(R.string.ANNOUNCEMENTS)
            }
            else -> return
        }
        updateTopToolbar(true, title, resources.getString(R.string.TOOLS))
    }

    /**
     * Remembers the user: credentials and stored user are saved, remember-me is switched on, the
     * fingerprint dialog appears when fingerprint is ready, and the session is cleared.
     */
    override fun onItemRemoved(dialog: CustomDialog) {
        ViewUtils.dismissDialog(dialog)
        val session = LBApplication.getApplication(this)?.userSession
        val userMail = session?.userEmail ?: ""
        val username = session?.username ?: ""
        val password = session?.password ?: ""
        val uid = session?.loggedUser?.getUid() ?: ""

        CredentialsManager.getOrCreate(this).updateStoredUser(true, username, password,
                uid,  userMail)
        CredentialsManager.getOrCreate(this).storeCredentials(username, password, userMail)
        RememberMePolicyManager.setSwitchChecked(this, true)
        if (FingerprintAuthenticator.getInstance(this).isFingerprintReady()) {
            FingerprintAuthenticator.getInstance(this).showAuthDialog(this, this)
        }
        LBApplication.getApplication(this)?.userSession?.clearSession()
    }

    /**
     * Loads upcoming and archived meetings of a group, from the server online or local storage
     * offline, into a map with next and archived keys; both paths end in applyMeetingLists with
     * forceReload as its redraw flag. Spinners show only on the meetings tab.
     */
    @SuppressLint("StaticFieldLeak")
    fun loadMeetings(groupId: String, forceReload: Boolean) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag loadMeetingsList"))
        if (LBApplication.getApplication(this)?.isOnlineMode == true) {
            object : ContextTask(this) {
                override fun doInBackground(vararg params: Any): Any {
                    super.doInBackground(*params)
                    val dataMap = hashMapOf<String, Any?>()
                    dataMap["next"] = GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchUpcomingMeetings(groupId, false)
                    dataMap["archived"] = GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchArchivedMeetings(groupId, false)
                    return dataMap
                }

                override fun onPostExecute(obj: Any?) {
                    super.onPostExecute(obj)
                    getPendingFolders().remove(groupId)
                    if (GlobalState.instance.isMeetingsTab) {
                        meetingsFragment.getArchivedProgressBar()?.visibility = View.GONE
                        meetingsFragment.getNextProgressBar()?.visibility = View.GONE
                    }
                    // A null map stops here, but by then the spinners are hidden and the group has
                    // left pendingFolders.
                    if (obj == null) return
                    try {
                        @Suppress("UNCHECKED_CAST") val dataMap = obj as HashMap<String, Any?>
                        @Suppress("UNCHECKED_CAST") val next = dataMap["next"] as ArrayList<Meeting2>?
                        @Suppress("UNCHECKED_CAST") val archived = dataMap["archived"] as ArrayList<Meeting2>?
                        applyMeetingLists(next ?: arrayListOf(), archived ?: arrayListOf(), groupId, forceReload)
                    } catch (e: Exception) {
                        ViewUtils.reportError(appContext, e)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    ViewUtils.logEvent("AddingAsyncTask", "loadMeetingsList")
                    getPendingFolders().add(groupId)
                    if (GlobalState.instance.isMeetingsTab) {
                        meetingsFragment.getArchivedProgressBar()?.visibility = View.VISIBLE
                        meetingsFragment.getNextProgressBar()?.visibility = View.VISIBLE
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
                    if (GlobalState.instance.isMeetingsTab) {
                        meetingsFragment.getArchivedProgressBar()?.visibility = View.GONE
                        meetingsFragment.getNextProgressBar()?.visibility = View.GONE
                    }
                    if (obj == null) return
                    try {
                        @Suppress("UNCHECKED_CAST") val dataMap = obj as HashMap<String, Any?>
                        @Suppress("UNCHECKED_CAST") val next = dataMap["next"] as ArrayList<Meeting2>?
                        @Suppress("UNCHECKED_CAST") val archived = dataMap["archived"] as ArrayList<Meeting2>?
                        applyMeetingLists(next ?: arrayListOf(), archived ?: arrayListOf(), groupId, forceReload)
                    } catch (e: Exception) {
                        ViewUtils.reportError(this@LB_Activity_Tabs, e)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    if (GlobalState.instance.isMeetingsTab) {
                        meetingsFragment.getArchivedProgressBar()?.visibility = View.VISIBLE
                        meetingsFragment.getNextProgressBar()?.visibility = View.VISIBLE
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * A refresh request ends the session.
     */
    override fun onRefresh() {
        resetTabs()
    }

    /**
     * Confirming marks fingerprint as activated.
     */
    override fun onConfirm() {
        FingerprintAuthenticator.getInstance(this).markActivated()
    }

    /**
     * Opens a folder by id. A running folder download is cancelled first; a cached id is shown at
     * once, otherwise retrieveFolderData fetches it with folderPosition as the group id. Example:
     * a second tap on the same folder is served from folderCache.
     */
    fun onFolderClicked(folderPosition: Int, folderId: String, folderObject: Folder?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag setFolderInformationWhenClicked"))
        if (folderTask != null && folderTask?.status == AsyncTask.Status.RUNNING) folderTask?.cancel(true)
        when {
            !folderCache.containsKey(folderId) -> retrieveFolderData(folderPosition, folderId, folderObject)
            else -> folderCache[folderId]?.let {
                GlobalState.instance.items = it
                if (GlobalState.instance.isDocumentationTab) {
                    adapter.setFolderDocumentsListView()
                }
            }
        }
    }

    val vote: Vote?
        get() = currentVote

    /**
     * currentVote is what updateVoteView and cancelVote change, so it has to be set before a vote
     * view reports a change.
     */
    fun setVote(vote: Vote?) {
        currentVote = vote
    }

    /**
     * Posts the comment typed in the CommentDialog of a tool: passcode carries the node nid and
     * signature the text. On success the dialog closes and the tools details are attached again,
     * which reloads them; otherwise an error dialog is shown and the dialog stays open.
     */
    override fun onResult(dialog: CustomDialog, passcode: String, signature: String) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag postToolComment"))
        object : ContextTask(this) {
            override fun doInBackground(vararg params: Any?): Any? {
                return SurveyWebService.instance.postComment(passcode, signature)
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                // Only a Boolean true counts as success; any other result, null included, shows
                // the error dialog.
                if (result == true) {
                    ViewUtils.dismissDialog(dialog)
                    attachToolsDetailsFragment()
                } else {
                    ViewUtils.showUnknownErrorDialog(this@LB_Activity_Tabs)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // The meetings tab reopens the current meeting.
    override fun onReady() {
        // Passes the ready signal on to the meetings fragment.
        meetingsFragment.onReady()
    }

    /**
     * Disconnect, automatic log-out and a confirmed log-out all end here: DocumentService logs
     * out on the server, clears the session and brings back the login screen.
     */
    private fun resetTabs() {
        // Logs the event, then hands off to DocumentService.
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag resetTabs"))
        DocumentService.INSTANCE.logout(this)
    }

    /**
     * Confirmed "unsync all data": the local notes and their files go first, then logout clears
     * the rest of the storage and opens the login screen.
     */
    override fun onLoad() {
        // The notes go before logout, whose storage clear runs later in a background task.
        deleteAllLocalNotes()
        logout()
    }

    /**
     * Shows the group as the active tenant. Offline, the tenant list offers only the groups stored
     * on the device.
     */
    private fun setActiveTenant(group: GroupInfo?, groupName: String?, isOffline: Boolean) {
        // A given group name wins over the group's own title.
        val tenantButton = findViewById<TenantButton>(R.id.group_spinner)
        tenantButton?.setTenant(groupName ?: group?.title ?: "")
        if (isOffline) {
            val groupNames = ArrayList<String>()
            for (storedGroup in LocalGroupsManager.getInstance(this).getAllGroups()) {
                storedGroup.title?.let { groupNames.add(it) }
            }
            setupTenantButton(tenantButton, groupNames)
        }
    }

    /**
     * Static helpers; the one-line functions further down forward to private members of the screen
     * they are given.
     */
    companion object {
        /**
         * Crops a bitmap to the box around its non-transparent pixels. Example: a 100x100 bitmap
         * whose opaque pixels span x 10..59 and y 20..39 gives a 50x20 box; with seperator 40 it
         * is cropped, with seperator 64 both sides are under it and the original is returned. A
         * blank bitmap comes back unchanged and null gives null.
         */
        fun cropBitmap(bitmap: Bitmap?, seperator: Int): Bitmap? {
            bitmap?.let { bit ->
                val w1 = bit.width
                val h1 = bit.height
                var x1 = bit.width
                var y1 = bit.height
                var x2 = -1
                var y2 = -1

                if (ViewUtils.isBlankBitmap(bit)) return bitmap
                // find x1, x2, y1, y2
                for (y in 0 until bit.height) {
                    for (x in 0 until bit.width) {
                        // The alpha channel is the top byte of the ARGB pixel int.
                        val alpha = bit.getPixel(x, y) shr 24 and 255
                        if (alpha > 0) {
                            if (x < x1) x1 = x
                            if (x > x2) x2 = x

                            if (y < y1) y1 = y
                            if (y > y2) y2 = y
                        }
                    }
                }
                val w2 = x2 - x1 + 1 // +1s to fix off by one error
                val h2 = y2 - y1 + 1
                // Bounds outside the bitmap also keep the original.
                return if (w2 < seperator && h2 < seperator || x1 < 0 || x1 > w1 || y1 < 0 || y1 > h1) bitmap else Bitmap.createBitmap(bit, x1, y1, w2, h2)
            }
            return null
        }

        /**
         * Scales the bitmap to the given height, keeping its aspect ratio. A null or empty bitmap
         * is returned as it is.
         */
        fun scaleToHeight(bitmap: Bitmap?, height: Int): Bitmap? {
            if (bitmap == null || bitmap.height == 0) return bitmap
            // Integer math: 300x200 scaled to height 100 gives width 300 * 100 / 200 = 150;
            // fractions are truncated.
            val width = bitmap.width * height / bitmap.height
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }

        // Entry points of the tasks that run for this screen (LatestActivitiesTask,
        // GroupDetailsLoadTask, GroupLogoTask, CalendarLoadTask, OnlineCheckTask).

        fun showGroupLogo(tabs: LB_Activity_Tabs, logo: Bitmap?) = tabs.setPictureBitmap(logo)

        /**
         * The cast only changes the element type to non-null; null elements are not removed.
         */
        @Suppress("UNCHECKED_CAST")
        fun showLatestActivities(tabs: LB_Activity_Tabs, activities: ArrayList<ActivityItem?>?, position: Int, pageIndex: Int) =
            tabs.setLatestActivities(activities as ArrayList<ActivityItem>?, position, pageIndex)

        /**
         * A null group does nothing.
         */
        fun showGroupTree(tabs: LB_Activity_Tabs, group: GroupInfo?, folderTreeJson: String?, showProgress: Boolean) {
            group?.let { tabs.applyGroupTree(it, folderTreeJson, showProgress) }
        }

        fun resetGroupLogo(tabs: LB_Activity_Tabs) = tabs.resetPicture()

        fun getHomeFragment(tabs: LB_Activity_Tabs): HomeTabFragment? = tabs.findHomeTabFragment()

        fun getCustomPanel(tabs: LB_Activity_Tabs): CustomProgressDialog? = tabs.customPanel

        /**
         * Lets a task share the progress dialog that cancelVote and onReset dismiss.
         */
        fun setCustomPanel(tabs: LB_Activity_Tabs, panel: CustomProgressDialog?) {
            tabs.customPanel = panel
        }

        fun getAttendeesFragment(tabs: LB_Activity_Tabs): ToolsDetailsFragment = tabs.attendeesFragment

        /**
         * Forwards to applyTabSelection, where isOnline serves as the loaders' progress flag.
         */
        fun loadGroupContent(tabs: LB_Activity_Tabs, group: GroupInfo?, nodeType: String?, isOnline: Boolean) =
            tabs.applyTabSelection(group, nodeType, isOnline)

        // After a connection check, the status bar shows the state of the mode now in force.
        fun refreshTabs(tabs: LB_Activity_Tabs) = tabs.updateSyncStatus(null)
    }
}
