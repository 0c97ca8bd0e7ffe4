package com.alsavio.LB_Activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import app.resources.ViewIds
import app.adapters.ToolsTabAdapter
import app.callbacks.DialogActions
import app.callbacks.DialogDismissCallback
import app.callbacks.ItemListener
import app.callbacks.JsonCallback
import app.callbacks.LoadCallback
import app.callbacks.RefreshCallback
import app.callbacks.ResetCallback
import app.callbacks.StateCallback
import app.callbacks.VoteCallback
import app.dialog.CalendarDialog
import app.belvenor.ChatSession
import app.belvenor.ConnectivityReceiver
import app.belvenor.WebServiceClient
import app.pdf.viewer.DiliChatFragment
import app.pdf.viewer.DocumentationFragment
import app.pdf.viewer.HomeTabFragment
import app.pdf.viewer.MeetingsFragment
import app.pdf.viewer.MyAnnotationsFragment
import app.pdf.viewer.PanelCollapseListener
import app.pdf.viewer.ToolsFragment
import app.core.graphics.AvatarRenderer
import app.core.meeting.Document
import app.meeting.Folder
import app.core.meeting.Group
import app.meeting.Mission
import app.meeting.UserProfile
import app.meeting.Vote
import app.session.FileType
import app.session.LatestActivityCache
import app.session.LocalGroupsManager
import app.session.LocalMeetingsManager
import app.session.OfflineDocumentationStore
import app.session.ViewerFileManager
import app.util.MeetingJsonParser
import app.util.ToolListUtils
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.GlobalSearchView
import com.alsavio.LB_Custom_Views.SupportButton
import com.alsavio.LB_Custom_Views.VoteView
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.R
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LB_Activity_Tabs : AbstractBaseFragment(), RefreshCallback, ResetCallback, ItemListener, DialogDismissCallback, LoadCallback, StateCallback, JsonCallback, VoteCallback, DialogActions {
    private var currentMeetingId: String? = null
    private var globalSearchView: GlobalSearchView? = null
    private var autoLoggedOut: Boolean = false
    private var folderTask: AsyncTask<*, *, *>? = null
    private var accountInfo: ConnectivityReceiver? = null
    private val TAG: String = javaClass.simpleName

    private var currentVote: Vote? = null
    private var currentView: View? = null
    private var activeDialog: CalendarDialog? = null

    private val meetingsTabFragment = MeetingsFragment()
    private var restoredThroughFragmentStateNavigation = false

    private var latestActivityCache: LatestActivityCache? = null
    private var localMeetingsManager: LocalMeetingsManager? = null
    private var panelCollapseListener: PanelCollapseListener? = null
    private var tabsLayout: LinearLayout? = null
    private var avatarBitmap: Bitmap? = null
    private var avatarRenderer: AvatarRenderer? = null
    private var homeTabFragment: HomeTabFragment? = null
    val adapter = DocumentationFragment()
    private val annotationsFragment: MyAnnotationsFragment? = MyAnnotationsFragment()
    private val dilichatFragment = DiliChatFragment()
    private var folderPidList: ArrayList<String>? = null


// ─── Navigation Components ───────────────────────────────────────────────

    private fun onTabClicked(view: View) {
        // The sub-layout is closed on every tab click, before the switch.
        val subLayout = findViewById<LinearLayout>(ViewIds.tabsSubLayout)
        subLayout?.visibility = View.GONE

        // User data is synced and the top toolbar reset for every tab, before the tab-specific
        // branch runs.
        syncUserData()
        updateTopToolbar(false, "", "")

        when (view.id) {
            R.id.documentation_tab_image_view, R.id.documentation_tab_relative_layout -> {
                LBApplication.getInstance(this)?.addLog(LogEvent(TAG + " Go to documentation tab"))
                showDocumentationTab()
            }

            R.id.home_tab_relative_layout -> {
                LBApplication.getInstance(this)?.addLog(LogEvent(TAG + " Go to home tab"))
                showHomeTab()
            }

            R.id.meetings_tab_relative_layout -> {
                LBApplication.getInstance(this)?.addLog(LogEvent(TAG + " Go to meeting tab"))
                showMeetingsTab(true)
            }

            R.id.my_annotations_tab_image_view, R.id.my_annotations_tab_relative_layout -> {
                LBApplication.getInstance(this)?.addLog(LogEvent(TAG + " Go to annotations tab"))
                showAnnotationsTab()
            }

            R.id.tools_tab_relative_layout -> {
                LBApplication.getInstance(this)?.addLog(LogEvent(TAG + " Go to tools tab"))
                showToolsTab(false)

                // Touching the tools tab also opens the tools popup
                showToolsPopup()
            }
        }
    }

    private fun restoreSelectedTab() {
        val state = GlobalState

        // These cases match exact case, unlike the is...Selected checks. A null or unrecognised
        // tab name leaves the current tab untouched.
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
                    showToolsTab()
                }
            }
        }
    }

    private fun isHomeSelected(): Boolean {
        // While restoredThroughFragmentStateNavigation is set, these checks report false.
        // restoreSelectedTab then shows the tab again even when GlobalState already names it. The
        // name comparison ignores case.
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(GlobalState.currentTab, "Home")
    }

    private fun isMeetingsSelected(): Boolean {
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(GlobalState.currentTab, "Meetings")
    }

    private fun isDocumentationSelected(): Boolean {
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(
            GlobalState.currentTab,
            "Documentation"
        )
    }

    private fun isMyAnnotationsSelected(): Boolean {
        return !restoredThroughFragmentStateNavigation
                && ViewUtils.equalsIgnoreCase(GlobalState.currentTab, "MyAnnotations")
    }

    private fun initTabsState() {
        currentView = null
        hideChatLayout()

        // Session setup and the chat button are skipped while the meetings fragment is visible.
        if (!meetingsTabFragment.isVisible) {
            // A session is created only when none is stored yet. An existing one is reused.
            val session = ChatSession.getOrCreate(this)
            val token = session?.getSessionJSON()
            if (token == null) {
                // Create a session when none is stored yet
                ChatSession.getOrCreate(this)?.createSession(this)
            }

            // The chat button is only offered on tablets.
            if (ViewUtils.isTabletFragmentActivity(this)) {
                showDilichatButton()
            }
        }
    }

    // Opens the Dilichat panel, or closes it when it cannot be shown
    private fun onDilichatButtonClicked(layout: FrameLayout?) {
        if (dilichatFragment.isVisible) {
            val icon = findViewById<ImageView>(R.id.dilichat_icon)
            layout?.background = ViewUtils.getDrawableCompat(this, R.drawable.dilichat_circle_fill)
            icon?.setImageDrawable(ViewUtils.getDrawableCompat(this, R.drawable.dilichat_arrow))
            icon?.rotation = -90.0f
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.dilichatFragment, dilichatFragment, "dilichat_fragment_tag")
            transaction.show(dilichatFragment)
            transaction.commit()
        } else {
            dilichatFragment.closeChat()
        }
    }

    private fun onToolsBackClicked() {
        handleBackToTools(GlobalState.currentTab)
    }

    private fun resetSupportButton() {
        val button = findViewById<SupportButton>(ViewIds.supportButton)
        button.resetAppearance()
    }

    private fun openProfileActivity() {
        startActivity(Intent(this, ProfileActivity::class.java))
    }

    private val pendingFolders = ArrayList<String>()


    // ─── Data Fetching: Group Members ────────────────────────────────────────

    private fun fetchGroupMembers(group: Group) {
        // The member array is read here, on the calling thread, and the background work uses this
        // reference.
        val b: JSONArray = group.memberArray
        val task: AsyncTask<Void, Void, ArrayList<UserProfile>> =
            object : AsyncTask<Void, Void, ArrayList<UserProfile>>() {
                override fun doInBackground(vararg params: Void): ArrayList<UserProfile>? {
                    return userRepository.loadUsersFromJson(b)
                }

                override fun onPostExecute(groupMembers: ArrayList<UserProfile>) {
                    homeTabFragment?.showMembersLoading(false)
                    // Results are replaced by the whole member list before the member pictures are
                    // handled.
                    GlobalState.results = (
                        groupMembers
                    )
                    onMembersPictureLoaded(groupMembers)
                }

                // Runs on the UI thread before doInBackground, so the spinner is up before loading
                // starts. onPostExecute hides it again.
                override fun onPreExecute() {
                    homeTabFragment?.showMembersLoading(true)
                }
            }
        // Using the thread pool lets this load run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // ─── Tools Popup ─────────────────────────────────────────────────────────

    private fun showToolsPopup() {
        val popup = ListPopupWindow(this)

        val values = ToolListUtils.getAvailableToolNames(this)
        val adapter = ToolsTabAdapter(this, values, this, popup)
        val anchorView = findViewById<View>(R.id.tools_tab_relative_layout)

        popup.setAnchorView(anchorView)
        popup.setAdapter(adapter)
        // getDimension returns pixels as a float, and toInt drops the fraction.
        popup.width = resources.getDimension(R.dimen.toolTabBarPopUpWidth).toInt()
        popup.show()
    }

    // Looks the home fragment up once and keeps it
    private fun findHomeTabFragment(): HomeTabFragment? {
        // A fragment that was found once is returned from then on, without a new lookup.
        val fragment = homeTabFragment
        if (fragment != null) {
            return fragment
        }
        homeTabFragment = supportFragmentManager.findFragmentByTag("home_fragment") as HomeTabFragment
        return homeTabFragment
    }

    private fun applyTabSelection(group: Group?, nodeType: String?, isOnline: Boolean) {
        // The group nid must be an integer string. Otherwise the method returns before
        // changeGroup, so no group switch and no loading happen.
        if (group == null || !ViewUtils.isInteger(group.nid)) {
            return
        }

        // For example, nid "42" gives groupId 42. It is passed as an Int to the members loader and
        // back as "42" to the meetings loader.
        val groupId = group.nid?.toInt() ?: 0
        changeGroup(group, isOnline)

        // Node types are compared with exact case. A null or unknown type loads no tab data but
        // still reaches the remaining requests below.
        if (nodeType == "Home") {
            loadGroupMembers(groupId, 0, 0, findHomeTabFragment()?.firstLoadProgressBar, isOnline)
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
        if (nodeType == "Tools") {
            attachToolsDetailsFragment()
        }

        // Runs for every node type, after the tab-specific load has been started.
        makeRemainingWebServicesRequests(group, nodeType, isOnline)
    }

    private fun applyFolderSettings(gsonResponse: JSONObject, changeTab: Boolean) {
        val mission = Mission(gsonResponse)
        // The Mission is always built from the response, but it is only applied when changeTab is
        // true.
        if (changeTab) {
            applyStateAndRefresh(mission)
        }
    }

    private fun openViewer(excerptId: String, document: Document) {
        LBApplication.getInstance(this)?.addLog(LogEvent(TAG + " startViewerActivity"))
        var targetActivity: Class<*>? = null
        // Only Document, Audio and Video types open a viewer. Any other type leaves targetActivity
        // null and nothing starts.
        if (ViewerFileManager.obtainInstance().getFileType(document) == FileType.Document) {
            val bundle = HashMap<String?, String?>()
            bundle.put("PostItNidToOpen", excerptId)
            targetActivity = LB_Activity_PDF_Viewer::class.java
        } else if (ViewerFileManager.obtainInstance()
                .getFileType(document) == FileType.Audio || ViewerFileManager.obtainInstance()
                .getFileType(document) == FileType.Video
        ) {
            targetActivity = AudioVideoActivity::class.java
        }
        if (targetActivity != null) {
            val bundle = HashMap<String?, String?>()
            bundle.put("PostItNidToOpen", excerptId)
            // The viewer receives the excerpt id under the extra "PostItNidToOpen".
            ViewUtils.startActivityWithExtras(this, targetActivity, bundle)
        }
    }

    // ─── Data Fetching: Files & Folders ──────────────────────────────────────

    private var folderCache = HashMap<String, ArrayList<Document>>()


    private fun retrieveFolderData(groupId: Int, folderPath: String, folder: Folder?) {
        LBApplication.getInstance(this)?.addLog(LogEvent(TAG + " retrieveFolderData"))
        val application = LBApplication.getInstance(this)
        if (application != null && application.isConnected()) {
            folderTask = object : ContextTask(this) {
                override fun doInBackground(vararg params: Any?): ArrayList<Document>? {
                    super.doInBackground(*params)
                    return try {
                        val response = OfflineDocumentationStore.fetchFolderContent(
                            this@LB_Activity_Tabs,
                            groupId.toString(),
                            folderPath,
                            false
                        )
                        // The folder keeps the raw response. This is set on the background thread
                        // before parsing, so it is stored even if parsing then fails.
                        folder?.setJsonContent(response)
                        MeetingJsonParser.parseDocumentList(
                            response,
                            GlobalState.currentGroup,
                            folderPath,
                            groupId.toString(),
                            true,
                            true
                        )
                    } catch (e: JSONException) {
                        // A parse failure returns null. onPostExecute still hides the loading view
                        // and passes null on to applyListFilter.
                        e.printStackTrace()
                        null
                    }
                }

                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    ViewUtils.setLoadingVisible(adapter.loadingView, false)
                    try {
                        // The safe cast turns any result that is not a list, including null, into
                        // null rather than throwing.
                        applyListFilter(result as? ArrayList<Document>, folderPath)
                    } catch (e: Exception) {
                        ViewUtils.logException(e)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    ViewUtils.setLoadingVisible(adapter.loadingView, true)
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // Offline, the list is read locally and goes straight into the cache, bypassing
            // applyListFilter.
            cacheFolderData(loadMeetingList(folderPath, groupId.toString()), folderPath)
        }
    }

    /**
     * A null result leaves the cache and GlobalState unchanged. A non-null list replaces any
     * earlier entry for the same path.
     */
    private fun cacheFolderData(result: ArrayList<Document>?, path: String) {
        if (result != null) {
            folderCache.put(path, result)
            val state = GlobalState
            state.items = result
            // The visible list is reloaded only on the documentation tab. Otherwise the items just
            // wait in GlobalState.
            if (state.isDocumentationTab) {
                adapter.loadFileList()
            }
        }
    }

    private val tabClickListener: View.OnClickListener =
        View.OnClickListener { view -> onTabClicked(view) }
    /**
     * registerForActivityResult must be called before the screen is started. A property
     * initializer runs at construction, which meets that rule.
     */
    private val activityResultLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onNotificationPermissionResult(isGranted)
        }

    private fun onNotificationPermissionResult(isGranted: Boolean) {
        // A denial writes nothing, so an earlier true value stays as it was.
        if (isGranted) {
            val pref = getSharedPreferences("lbSharedPreferencesFileTag", MODE_PRIVATE).edit()
            pref.putBoolean("enableNotifications", true)
            pref.apply()
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, nothing is
        // requested and the preference is not written.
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

    private fun applyDisabledTools(gsonResponse: JSONObject, currentGroup: Group, changeTab: Boolean) {
        // The disabled tools are saved locally even when absent. The in-memory group is only
        // updated when the object exists.
        val disabledTools: JSONObject? = MeetingJsonParser.getJsonObject(gsonResponse, "disabled_tools")
        LocalGroupsManager.getInstance(this).saveDisabledFeatures(
            currentGroup.nid ?: "",
            disabledTools
        )
        if (disabledTools != null) {
            currentGroup.setDisabledFeatures(disabledTools)
        }
        // The tools screen is refreshed only when the tab is changing and the tools tab is
        // current.
        if (changeTab && GlobalState.isToolsTab) {
            val toolsFragment =
                supportFragmentManager.findFragmentByTag("tools_fragment") as ToolsFragment
            toolsFragment.updateFeatureVisibility()
        }
    }

    private fun attachOrDetachFragments(arrayToHide: Array<String?>, arrayToShow: Array<String?>?) {
        val fragmentTransaction2: FragmentTransaction =
            supportFragmentManager.beginTransaction()

        val application = LBApplication.getInstance(this)
        application?.addLog(LogEvent(TAG + " attachOrDetachFragment"))

        for (fragmentToHide: String? in arrayToHide) {
            // Only visible fragments are hidden. A tag with no matching fragment is skipped, so an
            // unknown tag in either array is harmless.
            if (supportFragmentManager.findFragmentByTag(fragmentToHide)?.isVisible == true) {
                supportFragmentManager.findFragmentByTag(fragmentToHide)?.let { fragmentTransaction2.hide(it) }
            }
        }

        if (arrayToShow != null) {
            for (fragmentToShow: String? in arrayToShow) {
                // A missing fragment yields null, which is not false, so it is skipped. Only
                // fragments that are already added and hidden get shown; this method never adds a
                // fragment.
                if (supportFragmentManager.findFragmentByTag(fragmentToShow)?.isVisible == false) {
                    supportFragmentManager.findFragmentByTag(fragmentToShow)
                        ?.let { fragmentTransaction2.show(it) }
                }
            }
        }

        fragmentTransaction2.commit()

        // Commit alone is asynchronous. Running pending transactions here applies the hide and
        // show before returning, so callers that check fragment visibility right afterwards see
        // the new state.
        supportFragmentManager.executePendingTransactions()
    }

    private fun setSearchVisible(visible: Boolean) {
        // The keyboard is hidden in both branches, before visibility changes.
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
            globalSearchView?.setExpanded(false)
        }
    }

    private fun postUserVote(voteView: VoteView, vote: Vote, choice: Int) {
        val informationNid = vote.nid
        val meetingId = vote.meetingNid
        // Without a meeting id, the updated meeting could not be reloaded afterwards, so an error
        // is shown before any request is made.
        if (meetingId == null) {
            ViewUtils.showGenericError(this)
            return
        }
        // A vote needs a non-empty node id and a positive choice. For example, choice 0 shows the
        // generic error and sends nothing.
        if (!ViewUtils.isNullOrEmpty(informationNid) && choice > 0) {
            val application = LBApplication.getInstance(this)
            application?.addLog(LogEvent(TAG + " postUserVoteWebService"))
            object : ContextTask(this) {
                override fun doInBackground(vararg params: Any?): String? {
                    try {
                        // The body looks like {"node_id": "<nid>", "choice": 2}.
                        val jsonObject = JSONObject()
                        jsonObject.put("node_id", informationNid)
                        jsonObject.put("choice", choice)

                        val response = WebServiceClient.getInstance()
                            .callApi(WebServiceClient.RequestMethod.Post, "api/app_service/vote/", jsonObject, false, false)
                        // A non-success response falls through to null, just like an exception.
                        // onPostExecute then shows the vote error dialog.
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

                override fun onPostExecute(response: Any?) {
                    super.onPostExecute(response)
                    ViewUtils.dismissDialog(currentVoteView)
                    if (response == null) {
                        val context = this@LB_Activity_Tabs.context
                        if (context != null) {
                            ViewUtils.showInfoDialog(
                                context,
                                resources.getString(R.string.ERROR),
                                resources.getString(R.string.VOTE_POST_ERROR)
                            )
                        }
                    } else if (response is String) {
                        updateVoteView(voteView, response, choice.toString())
                        // After a successful vote, the meeting is reloaded so it reflects the new
                        // vote.
                        updateMeetingInBackground(meetingId)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    // Created on the UI thread and kept in currentVoteView, so onPostExecute can
                    // dismiss it whether the vote succeeds or fails.
                    currentVoteView = CustomProgressDialog(this@LB_Activity_Tabs)
                    currentVoteView?.let { ViewHelper.showMessageDialog(it, resources.getString(R.string.LOADING)) }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            ViewUtils.showGenericError(this)
        }
    }


}
