package com.alsavio.LB_Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.alsavio.IntentServices.ProgressUpdateReceiver
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.GlobalSearchView
import com.alsavio.LB_Custom_Views.TenantButton
import com.alsavio.LB_Objects.AppState
import com.alsavio.LB_Objects.BaseAsyncTask
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEntry
import com.alsavio.LB_Objects.StatusBarData
import app.resources.ViewIds
import app.dialog.CalendarDialog
import app.pdf.viewer.DiliChatFragment
import app.pdf.viewer.DocumentationFragment
import app.pdf.viewer.HomeTabFragment
import app.pdf.viewer.MeetingsFragment
import app.pdf.viewer.MemberFragment
import app.pdf.viewer.MyAnnotationsFragment
import app.pdf.viewer.PanelCollapseListener
import app.pdf.viewer.ToolsDetailsFragment
import app.pdf.viewer.ToolsFragment
import app.callbacks.DialogActions
import app.callbacks.ItemListener
import app.callbacks.LoadCallback
import app.callbacks.ReadyCallback
import app.callbacks.RefreshCallback
import app.callbacks.ResetCallback
import app.callbacks.ResultCallback
import app.callbacks.StateCallback
import app.callbacks.VoteCallback
import app.session.LatestActivityCache
import app.session.LocalMeetingsManager
import app.session.OfflineDocumentationStore
import app.session.OfflineSyncController
import app.meeting.SessionGroups
import app.session.UserRepository
import app.meeting.FolderItem
import app.meeting.GlobalSearch_Item
import app.meeting.Group
import app.meeting.LatestActivity
import app.meeting.SessionInfo
import app.meeting.Vote
import app.node.ToolReference
import app.belvenor.ConnectivityReceiver
import app.belvenor.GroupWebServices
import app.belvenor.LB_Content_Downloader
import app.util.AppUtils
import org.json.JSONArray

class LB_Activity_Tabs : AbstractBaseFragment(), ItemListener,
    ResultCallback, RefreshCallback, ResetCallback, ReadyCallback, LoadCallback, StateCallback, VoteCallback,
    DialogActions {

    private var groupsData: SessionInfo? = null
    var groupManager: OfflineSyncController? = null
    private var popupWindow: PopupWindow? = null
    private var customProgressDialog: CustomProgressDialog? = null
    private var fragmentTitles: Array<String>? = null
    private var context: Context? = null
    private var isLogoutConfirmed: Boolean = false
    private var autoLoggedOut: Boolean = false
    private var documentationViewLayout: View? = null
    private var tabsFragmentPager: View? = null
    private var dividerView: View? = null
    private var currentVote: Vote? = null
    private var pictureImage: ImageView? = null
    private var tabsLayout: LinearLayout? = null
    private var userInfos: ConnectivityReceiver? = null
    private var globalSearchViewPosition: Int = 0
    private var avatarImageView: Circular_Image_View? = null
    private var avatarBitmap: Bitmap? = null
    private var viewerState: AppState.ViewerState? = null
    private var toolReference: ToolReference? = null
    private var calendarDialog: CalendarDialog? = null
    private var isFragmentsCreated: Boolean = false
    private var isMeetingFragmentCreated: Boolean = false
    private var asyncTask: AsyncTask<*, *, *>? = null
    private var folderStore: LatestActivityCache? = null
    private var agendaFolderManager: OfflineDocumentationStore? = null
    private var documentationProgressReceiver: ProgressUpdateReceiver? = null
    private var sessionGroups: SessionGroups? = null
    private var meetingRepository: LocalMeetingsManager? = null
    private var isDocumentationManagerReceiverRegistered: Boolean = false
    private var globalSearchView: GlobalSearchView? = null
    private var folderTask: AsyncTask<*, *, *>? = null
    private var isConfirmAlertDisplayed: Boolean = false
    var pendingTabs: PanelCollapseListener? = null

    private val log_tag: String = "LB_Activity_Tabs"
    private var homeFragment: HomeTabFragment? = HomeTabFragment()
    val meetingsFragment = MeetingsFragment()
    val adapter: DocumentationFragment = DocumentationFragment()
    private val messageHandler = ToolsFragment()
    private val annotationsFragment = MyAnnotationsFragment()
    private val memberFragment = MemberFragment()
    private val attendeesFragment: ToolsDetailsFragment = ToolsDetailsFragment()
    private val chatFragment: DiliChatFragment = DiliChatFragment()
    private var searchItems: ArrayList<GlobalSearch_Item> = ArrayList()
    private var folderCache: HashMap<String, ArrayList<FolderItem>> = HashMap()
    private val itemsToRemove: ArrayList<String> = ArrayList()
    private var runningTasks: ArrayList<AsyncTask<*, *, *>> = ArrayList()
    private var lastSearchContent: String = ""
    private var filteredAcronyms: ArrayList<String> = ArrayList()

    private val clickListener = View.OnClickListener { view -> onTitleLogoClick(view) }

    private val avatarClickListener = View.OnClickListener { view -> onAccountButtonClick(view) }

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onListItemClick(parent, view, position, id)
    }

    private val accountRowClickListener = View.OnClickListener {
        onInfoClicked(it)
    }

    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as false, so such a broadcast is treated as a loss of
            // connection.
            val isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false)
            // Nothing to do when the connection state already matches the current mode
            if (isNetworkAvailable && LBApplication.getApplication(this@LB_Activity_Tabs)?.isOnlineMode() == true) {
                return
            }
            // If the application lookup returns null, neither check matches and the broadcast is
            // handled as a change of state.
            if (!isNetworkAvailable && LBApplication.getApplication(this@LB_Activity_Tabs)?.isOnlineMode() == false) {
                return
            }

            // Going offline switches the app mode before the group, tenant and view updates below
            // run, then disables every control that needs the network.
            if (!isNetworkAvailable) {
                LBApplication.getApplication(this@LB_Activity_Tabs)?.setOnlineMode(AppState.NetworkMode.ModeOffline)
                groupManager?.setGroupIdentity(groupManager?.getSession())
                manageTenants()
                applyOfflineMode()
                AppUtils.setEnabledWithAlpha(meetingsFragment.getTabsView(), false)
                // The details view may not exist yet; the check keeps its actions untouched until
                // it does.
                if (attendeesFragment.getDetailsView() != null) {
                    attendeesFragment.getDetailsView()?.setActionsEnabled(false)
                }
                AppUtils.setEnabledWithAlpha(attendeesFragment.getAddToolImage(), false)
                AppUtils.setEnabledWithAlpha(attendeesFragment.view?.findViewById<View>(ViewIds.toolsDetailsPrimaryAction), false)
                AppUtils.setEnabledWithAlpha(attendeesFragment.view?.findViewById<View>(ViewIds.toolsDetailsSecondaryAction), false)
                AppUtils.setEnabledWithAlpha(adapter.getStatusBar(), false)
                AppUtils.setEnabledWithAlpha(meetingsFragment.getStatusBar(), false)
                // The picture view is hidden only when the current layout contains it.
                if (findViewById<ImageView>(ViewIds.pictureId) != null) {
                    AppUtils.setVisibleOrGone(findViewById<ImageView>(ViewIds.pictureId), false)
                }
                // Running tasks are cancelled before the documents view is refreshed for offline
                // use.
                cancelTasks()
                refreshDocumentsView()
                setActiveTenant(LBApplication.getApplication(this@LB_Activity_Tabs)?.getGroup(),
                    GlobalState.getCurrentGroupName(), true)
            } else {
                // Coming back online only reloads the latest activities. The thread pool executor
                // lets it run alongside other AsyncTasks instead of queuing behind them.
                LastActivities(this@LB_Activity_Tabs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    private val syncDoneReceiver = object : BroadcastReceiver() {
        // The intent must carry a syncDoneType under this key; the non-null cast has no fallback
        // for a missing or different extra.
        override fun onReceive(context: Context, intent: Intent) {
            // Extract the sync type from the intent
            val syncType = intent.getSerializableExtra("syncDoneTypeIntentName") as LB_Content_Downloader.syncDoneType

            // Handle different sync types
            when (syncType) {
                // Sync results for a tab that is not selected are ignored here.
                LB_Content_Downloader.syncDoneType.Documentation -> {
                    // Only perform UI updates if the Documentation tab is selected
                    if (isDocumentationSelected()) {
                        adapter.removeCompletedSync(groupManager?.getCurrentGroup()?.getNid())
                    }
                }
                LB_Content_Downloader.syncDoneType.Meeting -> {
                    // Only perform UI updates if the Meeting tab is selected
                    if (isMeetingsSelected()) {
                        meetingsFragment.removeCachedMeeting(LBApplication.getApplication(this@LB_Activity_Tabs)?.getMeetingInfo()?.getNid())
                    }
                }
                else -> {
                }
            }
        }
    }

    private val statusBarReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Same precondition: the extra must be a StatusBarStatus.
            val status = intent.getSerializableExtra("StatusBarStatus") as StatusBarData.StatusBarStatus
            onStatusBarUpdate(status)
        }
    }

    private val statusBarClickListener = View.OnClickListener { view -> onStatusBarClick(view) }

    /**
     * Activity result launcher for requesting notification permission.
     */
    private val activityResultLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        handleNotificationPermissionResult(isGranted)
    }

    private fun getTenantName(): String {
        return UserRepository.getInstance(this).getTenantName()
    }

    // Downloads the pictures of the group's members and hands them to the home tab.
    private fun makeOGMembersPictureRetrieveWebServiceCall(members: JSONArray, refreshPictures: Boolean) {
        LBApplication.getApplication(this@LB_Activity_Tabs)?.addLog(LogEntry(log_tag + " makeOGMembersPictureRetrieveWebServiceCall"))
        // Offline, no task is started and the members and pictures stay as they are.
        if (LBApplication.getApplication(this@LB_Activity_Tabs)?.isOnlineMode() == true) {
            // Runs on the thread pool executor, so it does not wait behind serially queued
            // AsyncTasks.
            object : BaseAsyncTask(this@LB_Activity_Tabs) {
                override fun doInBackground(vararg params: Any?): Any? {
                    super.doInBackground(*params)
                    return GroupWebServices.getInstance(this@LB_Activity_Tabs).downloadImage(
                        this@LB_Activity_Tabs,
                        members,
                        false,
                        false
                    )
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    // Display a progress bar while the task is executing.
                    getHomeFragment()?.showMembersLoading(refreshPictures)
                    // Register the task so it can be cancelled with the other sync tasks.
                    LBApplication.getApplication(this@LB_Activity_Tabs)?.getSyncManager()?.getTasks()
                        ?.add(this)
                    AppUtils.logEvent("AddingAsyncTask", "makeOGMembersPictureRetrieveWebServiceCall")
                }

                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    // A null download result leaves GlobalState members and the home tab
                    // unchanged.
                    if (result == null) {
                        return
                    }
                    // A result that is not an ArrayList, or a failure in the callbacks, is logged
                    // rather than thrown on the UI thread.
                    try {
                        GlobalState.setMembers(result as ArrayList<*>)
                        this@LB_Activity_Tabs.onMembersLoaded(result)
                        // Pictures are handed on only when the caller asked for a refresh,
                        // matching the flag passed to showMembersLoading.
                        if (refreshPictures) {
                            this@LB_Activity_Tabs.onMembersPictureLoaded(result)
                        }
                    } catch (e: Exception) {
                        AppUtils.logException(this@LB_Activity_Tabs, e)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun setPictureBitmap(bitmap: Bitmap?) {
        // The logo view is hidden even when the home tab is not ready.
        AppUtils.setVisibleOrGone(getHomeFragment()?.getLogoImageView(), false)
        // The bitmap is stored before the readiness check, so a home tab that is not ready leaves
        // it in GlobalState without showing it.
        GlobalState.setBitmap(bitmap)
        if (GlobalState.isReady()) {
            getHomeFragment()?.setLogo(GlobalState.getBitmap())
        }
    }

    // Requests the data of every tab except the one named by pagerName.
    private fun makeRemainingWebServicesRequests(group: Group, pagerName: String?, refresh: Boolean) {
        LBApplication.getApplication(this@LB_Activity_Tabs)?.addLog(LogEntry(log_tag + " makeRemainingWebServicesRequests"))
        // A group without a nid requests nothing.
        if (!AppUtils.isNotNullOrEmpty(group.getNid())) {
            return
        }
        // The nid must parse as an integer; a non-numeric value makes Integer.valueOf throw.
        val groupId = Integer.valueOf(group.getNid() ?: "0")
        // A null pagerName matches none of the names, so all three requests run. For example,
        // "Meetings" requests latest activities and documents but skips the meetings.
        if (pagerName != "Home") {
            // Starts from the first page (both offsets 0) and reuses the home tab's first-load
            // progress bar.
            loadLatestActivities(groupId, 0, 0, getHomeFragment()?.getFirstLoadProgressBar(), refresh)
        }
        if (pagerName != "Meetings") {
            AppUtils.logEvent("RetrievingMeetings", "Meetings list for group : " + groupId)
            getMeetingsCache(groupId.toString(), refresh)
        }
        if (pagerName != "Documentation") {
            getDocuments(group, refresh)
        }
    }

    private fun setMembersList(list: ArrayList<LatestActivity>?, position: Int, pageIndex: Int) {
        // Entries, position and page index are stored before the readiness check. A null list is
        // shown as empty.
        GlobalState.setEntries(list)
        GlobalState.setPosition(position)
        GlobalState.setPageIndex(pageIndex)
        if (GlobalState.isReady()) {
            getHomeFragment()?.showLatestActivities(list ?: ArrayList(), position, pageIndex)
        }
    }

    private fun onCloseClick(view: View) {
        pendingTabs?.onCollapseRequested()
    }

    // Selects the user's group, falling back to the first known group.
    private fun manageTenants() {
        LBApplication.getApplication(this@LB_Activity_Tabs)?.addLog(LogEntry(log_tag + " manageTenants"))

        groupManager?.apply {
            var group: Group? = null
            val userGroups = getUserGroups()
            // Without user groups, the lookup by notification token is skipped and the fallback
            // below is tried directly.
            if (userGroups != null) {
                // A missing notification token is looked up as an empty string.
                group = userGroups.findGroup(getNotificationToken() ?: "")
            }
            if (group == null) {
                group = getUserGroups()?.getGroups()?.values?.let { it.firstOrNull() }
            }
            setCurrentGroup(group)
        }
        // With no group found, no calendar is selected.
        if (groupManager?.getCurrentGroup() == null) {
            return
        }
        selectCalendar(getNotificationToken() ?: "", groupManager?.getCurrentGroup())
    }

    private fun setupTenantButton(button: TenantButton?, groupNamesArrayList: ArrayList<String>) {
        // A group without a title shows an empty tenant label.
        button?.setTenant(groupManager?.getCurrentGroup()?.getTitle() ?: "")
        // The same name list captured here is passed to every later click.
        button?.getButton()?.setOnClickListener { view ->
            onTenantClicked(groupNamesArrayList, button, view)
        }
    }

    private fun resetPicture() {
        // Nothing is reset while the home tab is not ready.
        if (GlobalState.isReady()) {
            AppUtils.setVisibleOrGone(getHomeFragment()?.getLogoImageView(), false)
            getHomeFragment()?.setLogo(null)
        }
    }

    companion object
}
