package com.alsavio.LB_Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ListView
import androidx.activity.result.ActivityResultLauncher
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alsavio.R
import com.alsavio.LB_Adapters.CalendarPopupAdapter
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.GlobalSearchView
import com.alsavio.LB_Custom_Views.VoteView
import com.alsavio.LB_Database.LBSQLiteManager.NidFilter
import com.alsavio.LB_Dialogs.PageItem
import com.alsavio.LB_Fragments.DocumentationFragment
import com.alsavio.LB_Fragments.HomeFragment
import com.alsavio.LB_Fragments.MeetingsFragment
import com.alsavio.LB_Fragments.MembersFragment
import com.alsavio.LB_Fragments.MyAnnotationsFragment
import com.alsavio.LB_Fragments.ToolsDetailsFragment
import com.alsavio.LB_Fragments.ToolsFragment
import com.alsavio.LB_Interfaces.DialogActions
import com.alsavio.LB_Interfaces.DialogDismissCallback
import com.alsavio.LB_Interfaces.ItemListener
import com.alsavio.LB_Interfaces.JsonCallback
import com.alsavio.LB_Interfaces.LoadCallback
import com.alsavio.LB_Interfaces.RefreshCallback
import com.alsavio.LB_Interfaces.ResetCallback
import com.alsavio.LB_Interfaces.StateCallback
import com.alsavio.LB_Interfaces.VoteCallback
import com.alsavio.LB_Managers.LatestActivityCache
import com.alsavio.LB_Managers.LocalGroupsManager
import com.alsavio.LB_Managers.LocalMeetingsManager
import com.alsavio.LB_Managers.LocalStorageManager
import com.alsavio.LB_Managers.NotesManager
import com.alsavio.LB_Managers.OfflineDocumentationStore
import com.alsavio.LB_Managers.OfflineLogsManager
import com.alsavio.LB_Managers.OfflineSyncController
import com.alsavio.LB_Managers.ViewUtilsSyncControls
import com.alsavio.LB_Models.Document
import com.alsavio.LB_Models.Group
import com.alsavio.LB_Models.KpiItem
import com.alsavio.LB_Models.Meeting
import com.alsavio.LB_Models.Meeting2
import com.alsavio.LB_Models.Mission
import com.alsavio.LB_Models.ProxyVoteUser
import com.alsavio.LB_Models.Vote
import com.alsavio.LB_Network.ConnectivityReceiver
import com.alsavio.LB_Network.WebServiceClient
import com.alsavio.LB_Network.WebServiceClient.HttpVerb
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.CountryContacts.UpdateType
import com.alsavio.LB_Objects.CountryContacts.VoteKind
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.LB_Tools.ToolReference
import com.alsavio.LB_Utils.AppUtils
import com.alsavio.LB_Utils.MeetingJsonParser
import com.alsavio.LB_Utils.MeetingViewUtils
import com.alsavio.LB_Utils.ViewHelper

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class LB_Activity_Tabs : AbstractBaseFragment(), RefreshCallback, ResetCallback, ItemListener, DialogDismissCallback, LoadCallback, StateCallback, JsonCallback, VoteCallback, DialogActions {

    private var dataRepository: LocalMeetingsManager? = null
    private var documentationManager: OfflineDocumentationStore? = null
    private var folderStore: LatestActivityCache? = null
    private var globalSearchView: GlobalSearchView? = null
    private var groupManager: OfflineSyncController? = null
    private var customPanel: CustomProgressDialog? = null
    private var appContext: Context? = null
    private var shouldRefreshGroups: Boolean = false
    private var currentVote: Vote? = null
    private var accountInfo: ConnectivityReceiver? = null
    private var currentPage: Int = 0
    private var avatarView: Circular_Image_View? = null
    private var avatarBitmap: Bitmap? = null
    private var calendarData: VoteKind? = null
    private var clickedTools: ToolReference? = null
    private var activeDialog: PageItem? = null
    private val logTag: String = ""

    // Fragment helpers
    private var homeFragment: HomeFragment = HomeFragment()
    private val meetingsFragment = MeetingsFragment()
    private val adapter = DocumentationFragment()
    private val messageHandler = ToolsFragment()
    private val annotationsFragment = MyAnnotationsFragment()
    private val agendaFragment = MembersFragment()
    private val attendeesFragment = ToolsDetailsFragment()

    private var folderCache: HashMap<String?, ArrayList<Document?>?>? = null
    private val fragmentTagList: ArrayList<String> = ArrayList()

    private lateinit var runningTasks: ArrayList<AsyncTask<*, *, *>>

    private var currentMeetingId: String? = null
    private var pendingFolders: ArrayList<String>? = null

    private val groupItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
    }

    private val tabClickListener = View.OnClickListener { v ->
    }

    private val activityResultLauncher: ActivityResultLauncher<String>? = null

    /**
     * Cancels the user's vote for the vote's meeting on the server, then clears the local choice
     * and refreshes the vote view. The end date is checked before the meeting nid, so a vote
     * without an end date only dismisses the dialog, even if its nid is set.
     */
    private fun cancelVote(d: VoteView, z1: Vote) {
        val c = z1.getMeetingNid()
        val e = z1.getEndDate()

        if (e == null) {
            AppUtils.instance.dismissDialog(this)
            return
        }
        // A blank meeting nid stops here silently, with no request and no error dialog.
        if (AppUtils.instance.isNullOrEmpty(c)) return

        LBApplication.getApplication(this)?.log(LogEvent("$logTag deleteUserVoteWebService"))

        object : ContextTask(this) {
            override fun doInBackground(vararg params: Any?): String? {
                super.doInBackground(*params)

                try {
                    val meetingUrl = "api/app_service/vote/${c}"
                    val b1 = WebServiceClient.getInstance().callApi(HttpVerb.Delete, meetingUrl, null, false, false)

                    // Only a successful response yields a body string. A failed call or an
                    // exception returns null, which onPostExecute reports as a cancel error.
                    if (WebServiceClient.isSuccessful(b1)) {
                        return AppUtils.instance.responseToBodyString(b1)
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

                return null
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // The new progress dialog is stored first and then read back from the field, so
                // the loading message is shown only if that field ends up non-null.
                setCustomPanel(this@LB_Activity_Tabs, CustomProgressDialog(this@LB_Activity_Tabs))
                val q1: CustomProgressDialog? = customPanel
                if (q1 != null) {
                    ViewHelper.instance.showMessageDialog(q1, resources.getString(R.string.LOADING))
                }
            }

            override fun onPostExecute(o: Any?) {
                super.onPostExecute(o)
                AppUtils.instance.hideSyncDialog(customPanel)

                if (o == null) {
                    appContext?.also { context ->
                        AppUtils.instance.showInfoDialog(context, resources.getString(R.string.ERROR), resources.getString(R.string.VOTE_CANCEL_ERROR))
                    }
                    return
                }

                // Any non-null result that is not a String is dropped without touching the vote.
                if (o !is String) return

                // The choice is cleared before the view is rebuilt from the response, so the view
                // never shows the cancelled choice. The end date passed on is the non-null one
                // checked at the start.
                getVote()?.setUserChoice("")
                updateVoteResult(this@LB_Activity_Tabs, d, o, "")
                handleFolderSelection(this@LB_Activity_Tabs, e)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun stopSyncHandling() {
        when {
            ViewerState.instance.getStatusBar() != null -> ViewerState.instance.getStatusBar()?.updateStatus()
            else -> return
        }
    }

    private fun cancelRunningTasks2() {
        val refList = LBApplication.getApplication(this)?.getDataUsage()?.getRunningTasks() ?: return
        AppUtils.instance.log("AsyncTaskToAbort", LBApplication.getApplication(this)?.getDataUsage()?.getRunningTasks()?.size.toString())

        // The number of passes is fixed by the first snapshot of the list, but each pass fetches
        // the list again. Null tasks and finished tasks are skipped, and cancel(true) lets a
        // running task be interrupted.
        for (ref in refList.indices) {
            val task = LBApplication.getApplication(this)?.getDataUsage()?.getRunningTasks()?.get(ref) as AsyncTask<*, *, *>?

            if (task == null || task.status == AsyncTask.Status.FINISHED) continue
            task.cancel(true)

            AppUtils.instance.log("AsyncTaskToAbort", "Canceling number : $ref")
        }
    }

    private fun updateFromJson(object_: JSONObject, z1: Boolean) {
        // KPIs are always parsed, but they are shown only when z1 is true and the home tab is
        // active.
        val kpiItems = KpiItem.fromJson(object_)
        if (z1 && GlobalState.instance.isHomeTab()) {
            getHomeFragment()?.showKpis(kpiItems)
        }
    }

    private fun updateSyncTabs(this_: LB_Activity_Tabs) {
        this_.updateSyncStatus(ViewerState.SyncState.allDocumentsDownloaded)
    }

    private fun runActionOnUiThread(updateType: UpdateType, c: LB_Activity_Tabs) {
        val runnable = when (updateType) {
            UpdateType.UpdateSync -> Runnable { reloadMeetingsOf(c) }
            UpdateType.UpdateStatusBar -> Runnable { updateSyncTabs(c) }
            UpdateType.UpdateDocumentation -> Runnable { updateDocumentationOf(c) }
            else -> return
        }
        c.runOnUiThread(runnable)
    }

    private fun reloadMeetingsOf(this_: LB_Activity_Tabs) {
        this_.reloadMeetingsList()
        this_.refreshMeetingsIfNeeded()
    }

    private fun updateNotifications(n1: Group) {
        if (GlobalState.instance.isHomeTab()) {
            getHomeFragment()?.showKpis(n1.getKpis())
        }
    }

    private fun applyStateAndRefresh(f1: Mission?) {
        val a1 = GlobalState.instance
        // The mission is stored even when null. The dialog controller is updated only with a
        // non-null mission.
        a1.setMission(f1)
        if (a1.isHomeTab()) {
            getHomeFragment()?.showMission(a1.getMembers(), this)
            if (f1 != null) getHomeFragment()?.getMissionDialogController()?.setMission(f1)
        }
    }

    private fun updateDocumentationOf(this_: LB_Activity_Tabs) {
        AppUtils.instance.setEnabledWithAlpha(this_.getAdapter().getProgressBar(), false)
    }

    private fun deleteAllLocalNotes() {
        LBApplication.getApplication(this)?.log(LogEvent("$logTag deleteAllLocalNotes"))
        val w1 = NotesManager(this)
        for (noteDb in w1.findNotes(NidFilter.AllNids)) {
            val nid = noteDb.getNid()
            // Empty nids and the literal text "null" are skipped as well as real nulls, so no file
            // lookup is made with them. Files are removed before the note rows, while their nids
            // can still be read.
            if (nid != null && nid != "" && nid != "null") {
                LocalStorageManager.deleteFileIfExists(getApplicationContext(), nid)
            }
        }
        w1.deleteAllNotes()
    }

    private fun showMessage(s1: String) {
        ViewUtilsSyncControls.instance(this).showMessage(this, s1)
    }

    private fun updateVoteView(view: VoteView?, vote: String?, str2: String?) {
        if (view == null) return
        // Nothing changes without a current vote. The tab icon is updated only when both the tabs
        // image and the tabs layout exist.
        val k1 = currentVote ?: return

        // at 1st, we've to setup required input.
        Vote.applyCanVote(k1, vote, str2)
        view.updateVote(k1)

        val image = getTabsImageView() ?: return
        val tabsLayout = getTabsLayout() ?: return
        MeetingViewUtils.instance.updateVoteIcon(this, k1, image, tabsLayout)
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

    private fun loadSelectedItems() {
        // Try from cache 1st
        val a1 = GlobalState.instance
        // Cached results are preferred. Members are fetched only when the current group has a
        // valid nid.
        if (a1.getResults() == null) {
            if (!AppUtils.instance.isValidString(groupManager?.getCurrentGroup()?.getNid())) return
            groupManager?.getCurrentGroup()?.also {
                fetchGroupMembers(it)
            }
        } else {
            updateList(a1.getResults())
        }
    }

    private fun updateList(list: ArrayList<ProxyVoteUser>?) {
        // The loading-more flag is cleared even when the home tab is not shown. A null list is
        // shown as an empty one.
        getHomeFragment()?.setLoadingMore(false)
        if (GlobalState.instance.isHomeTab()) {
            getHomeFragment()?.showMembers(list ?: ArrayList())
        }
    }

    private fun updateUserPicture(list: ArrayList<ProxyVoteUser>?) {
        val currentNid = LBApplication.getApplication(this)?.getUserSession()?.getCurrentUser()?.getNid()
        // Only the first entry matching the signed-in user's nid is used, and only if it has a
        // picture. That picture then updates the session, the avatar and the member store.
        val matching = list?.filter { it.getNid() == currentNid }

        if (matching != null && matching.isNotEmpty()) {
            val user = matching[0]
            val bitmap = user.getPicture()
            if (bitmap != null) {
                avatarBitmap = bitmap
                LBApplication.getApplication(this)?.getUserSession()?.getCurrentUser()?.setPicture(this, bitmap)
                avatarView?.setImageBitmap(avatarBitmap)
                getMembersManager().savePicture(user.getNid(), bitmap)
            }
        }
    }

    private fun getToolsTabs(): LatestActivityCache {
        // Unlike the documentation manager, this cache is created once and kept for later calls.
        if (folderStore == null) {
            folderStore = LatestActivityCache(getApplicationContext())
        }
        return folderStore as LatestActivityCache
    }

    private fun showDialogOfMeetings(list: ArrayList<Meeting>, i2: Int, i1: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(R.layout.calendar_meeting_dialog_layout)
        val view = dialog.findViewById<View>(R.id.calendar_meeting_list_view) as ListView
        // The list view carries its dialog as a tag, so code that only has the view can reach the
        // dialog.
        view.tag = dialog
        CalendarPopupAdapter.attach(this, view, list)
        view.setOnItemClickListener(groupItemClickListener)
        val window = dialog.getWindow()
        val layoutParams: WindowManager.LayoutParams? = window?.getAttributes()
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.TOP or Gravity.START
        }
        if (layoutParams != null) {
            // With TOP or START gravity, x and y are offsets from the top-left corner. For
            // example, a touch at x 500 with a width of 300 gives x = 500 - 150 = 350, centring
            // the popup horizontally on the touch.
            layoutParams.x = (i2 - (resources.getDimension(
                R.dimen.calendar_meeting_width
            ) / 2)).toInt()
        }
        if (layoutParams != null) {
            // The popup is raised one and a half of its heights above the touch point. For
            // example, y 800 with a height of 200 gives 800 - 300 = 500.
            layoutParams.y = (i1 - resources.getDimension(
                R.dimen.calendar_meeting_height
            ) * 1.5).toInt()
        }
        dialog.show()
    }

    private fun initGlobalSearch(c: LB_Activity_Tabs, view: View) {
        c.globalSearchView = c.findViewById<GlobalSearchView>(R.id.globalSearchView)
        // Setup and open run only when the layout contains the search view.
        if (c.globalSearchView != null) {
            c.globalSearchView?.setup(c, c)
            c.globalSearchView?.open()
        }
    }

    private fun refreshSearchIfVisible() {
        // Nothing happens unless the search view is currently visible.
        if (globalSearchView?.visibility != View.VISIBLE) return
        setSearchVisible(true)
        restoreSelectedTab()
    }

    private fun setupFragments() {
        LBApplication.getApplication(this)?.log(LogEvent("$logTag fragmentSetting"))

        val x1 = supportFragmentManager.beginTransaction()
        // Only the home fragment uses its own container and starts shown. All other tabs share one
        // container and start hidden, and their tags let them be found again later. Everything is
        // added in a single commit.
        x1.add(R.id.home_fragment, homeFragment, "home_fragment")
        x1.show(homeFragment)

        ViewerState.instance.setStatusBar(homeFragment.statusBar)

        x1.add(R.id.other_tab_fragment, meetingsFragment, "meetings_fragment")
        x1.hide(meetingsFragment)
        x1.add(R.id.other_tab_fragment, adapter, "documentation_fragment")
        x1.hide(adapter)
        x1.add(R.id.other_tab_fragment, messageHandler, "tools_fragment")
        x1.hide(messageHandler)
        x1.add(R.id.other_tab_fragment, attendeesFragment, "tools_details_fragment_tag")
        x1.hide(attendeesFragment)
        x1.add(R.id.other_tab_fragment, annotationsFragment, "my_annotations_fragment_tag")
        x1.hide(annotationsFragment)
        x1.add(R.id.other_tab_fragment, agendaFragment, "members_fragment_tag")
        x1.hide(agendaFragment)
        x1.commit()
    }

    private fun sendOfflineLogs() {
        val application = LBApplication.getApplication(this)
        // Only a known offline state skips sending. If the application object is null, sending
        // goes ahead.
        if (application != null && !application.isOnline()) return

        val logsManager = OfflineLogsManager(this)
        val list = logsManager.getLogs()
        if (list.isEmpty()) return

        OfflineLogsSyncTask(list, logsManager, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun loadFirstMeeting(list: ArrayList<Meeting2>?) {
        LBApplication.getApplication(this)?.log(LogEvent("$logTag loadFirstMeetingOfList"))
        // A pending interactive deep link takes priority, so no meeting is auto-selected.
        if (DeepLinkHandler.instance.isPendingInteractive()) return

        // Load only if required.
        if (list != null) {
            if (list.size > 0 ) {
                // if MEETID... is set, then we've to select the passed meeting
                // else, select the first one from the list.
                val a_4 = AppUtils.instance
                val q1: Meeting2? = when {
                    // With no requested meeting id, the first meeting is used. If the requested id
                    // is not in the list, nothing is selected.
                    a_4.isNullOrEmpty(currentMeetingId) -> list.get(0)
                    else -> a_4.findMeetingByNid(list, currentMeetingId)
                }

                if (q1 == null) return
                LBApplication.getApplication(this)?.setActivity(q1)
                retrieveMeetingInformation(q1)
            }
        }
    }

    private fun broadcastNoConnection() {
        val intent = Intent("BroadcastStatusBarReceiverName")
        // Receivers registered for this action read the sync state from this extra.
        intent.putExtra("StatusBarStatus", ViewerState.SyncState.noConnection)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Used to parse the group members response
     */
    private fun saveGroupMembers(object_: JSONObject, key: String?, update: Boolean) {
        val jSONArray = MeetingJsonParser.instance.getJsonArray(object_, "members")

        // A null key is stored under an empty key. The same member array is then used to fetch
        // pictures.
        LocalGroupsManager.instance(this).setGroupMembers(key ?: "", jSONArray)
        fetchMembersPictures(jSONArray, update)
    }
}
