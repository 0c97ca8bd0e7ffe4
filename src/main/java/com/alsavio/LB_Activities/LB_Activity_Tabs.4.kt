package com.alsavio.LB_Activities

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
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
import app.dialog.CalendarDialog
import app.belvenor.DocumentService
import app.belvenor.GroupWebServices
import app.belvenor.WebServiceClient
import app.meeting.GroupInfo
import app.meeting.Meeting
import app.meeting.Meeting2
import app.meeting.MeetingFile
import app.meeting.Vote
import app.session.LocalGroupsManager
import app.session.LocalMeetingsManager
import app.session.OfflineSyncController
import app.util.MeetingJsonParser
import app.util.ViewUtils
import app.pdf.viewer.DocumentationFragment
import app.pdf.viewer.HomeTabFragment
import app.pdf.viewer.MeetingsFragment
import app.pdf.viewer.MyAnnotationsFragment
import app.pdf.viewer.PanelCollapseListener
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.TenantButton
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class LB_Activity_Tabs : AbstractBaseFragment(), RefreshCallback, ResetCallback, ItemListener,
    DialogDismissCallback, LoadCallback, StateCallback, JsonCallback, VoteCallback, DialogActions {
    private var dataRepository: LocalMeetingsManager? = null
    private var autoLoggedOut = false
    private var runningTask: AsyncTask<*, *, *>? = null
    private var dataHelper: PanelCollapseListener? = null
    private var groupManager: OfflineSyncController? = null
    private var appContext: Context? = null
    private var refreshPending = false
    private var selectedVote: Vote? = null
    private lateinit var tabs_layout: LinearLayout
    private lateinit var avatar_view: Circular_Image_View
    private var activeDialog: CalendarDialog? = null
    private var backgroundTask: AsyncTask<*, *, *>? = null
    private val logTag: String = javaClass.simpleName
    private val meetingsFragment = MeetingsFragment()
    private val adapter = DocumentationFragment()
    private val annotationsFragment = MyAnnotationsFragment()
    private var documentsList: ArrayList<Meeting2>? = null
    private var folderCache: HashMap<String, ArrayList<MeetingFile>>? = null
    private val fragmentTagList = ArrayList<String>()
    private lateinit var currentMeetingId: String
    private lateinit var avatarClickListener: View.OnClickListener

    /**
     * Reads the saved folder content of a group and stores the parsed files as current items.
     */
    private fun loadMeetingList(groupNid: String, tid: String): ArrayList<MeetingFile> {
        val dataString = getDocumentationManager().getSavedFolderJson(groupNid, tid)
        var itemsFolder: ArrayList<MeetingFile> = ArrayList()
        try {
            itemsFolder = MeetingJsonParser.parseFiles(
                dataString, GlobalState.folderTreeJson, groupNid, tid, true, false
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // GlobalState.items is always overwritten. A parse failure stores an empty list rather
        // than keeping the old items.
        GlobalState.items = itemsFolder
        return itemsFolder
    }

    /**
     * Switches to the given group and resets the cached meeting and folder data.
     */
    private fun selectCalendar(nid: String, groupInfo: GroupInfo?) {
        DeepLinkHandler.scheduleNavigation(nid)
        showMessage(nid)
        GlobalState.enabled = true
        initTabsState()
        LBApplication.getApplication(this)?.groupModel = groupInfo
        // Fresh empty collections drop the meetings and folders cached for the previous group.
        documentsList = ArrayList()
        folderCache = HashMap()
        // applyTabSelection runs only if GlobalState.enabled is still true after initTabsState.
        // The flag is cleared right afterwards.
        if (GlobalState.enabled == true) {
            applyTabSelection(
                LBApplication.getApplication(this)?.groupModel,
                GlobalState.currentTab,
                true
            )
            GlobalState.enabled = false
        }
        val tenant_button = findViewById<TenantButton>(R.id.group_spinner)
        setupTenantButton(
            tenant_button,
            OfflineSyncController.listGroupNames(LBApplication.getApplication(this)?.groupRepositories)
        )
    }

    private fun onBackToolsClicked(section: String?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag backToolsOnClickListenerMethod"))
        updateTopToolbar(false, "", "")
        // Only the exact section "Home" opens the home tab. Any other value, including null, opens
        // the meetings tab.
        if (ViewUtils.isSameText(section, "Home")) {
            showHomeTab()
        } else {
            showMeetingsTab()
        }
    }

    private fun loadDocumentation(group: GroupInfo, showProgress: Boolean) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag retrieveFolderTreeForGroup"))
        // The icon stays unclickable until applyGroupTree runs, which keeps a second tree load
        // from starting while one is in progress.
        findViewById<ImageView>(ViewIds.refresh_imageView).isClickable = false
        val groupNid = group.nid
        if (LBApplication.getApplication(this)?.isOnlineMode == true) {
            GroupDetailsLoadTask(showProgress, this, groupNid, group).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // Offline, the saved tree is used directly. A null nid is looked up as an empty
            // string.
            applyGroupTree(group, getDocumentationManager().getSavedTree(group.nid ?: ""), showProgress)
        }
    }

    /**
     * Picks the page to open: the pending document notification target, or the tid from the folder tree.
     */
    private fun refreshSelectedNid() {
        if (DeepLinkHandler.pending &&
            DeepLinkHandler.contentType == DeepLinkHandler.ContentType.document
        ) {
            // With no target id, the page label falls back to "0".
            GlobalState.pageLabel = DeepLinkHandler.targetId ?: "0"
        } else {
            GlobalState.pageLabel = MeetingJsonParser.getTidFromTree(GlobalState.folderTreeJson ?: "")
        }
    }

    private fun onCalendarItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        onCalendarSelected(parent, view)
    }

    private fun applyGroupTree(group: GroupInfo, json: String?, showProgress: Boolean) {
        if (GlobalState.isDocumentationTab) {
            ViewUtils.setVisibleOrGone(adapter.treeProgressBar, false)
        }
        findViewById<ImageView>(ViewIds.refresh_imageView).isClickable = true
        // The refresh icon and the tree progress bar are restored before this check, so a null
        // tree still leaves the screen usable. The previously stored folder tree is then kept
        // unchanged.
        if (json == null) {
            return
        }
        GlobalState.folderTreeJson = json
        if (showProgress) {
            GlobalState.folderTreeJson = json
            refreshSelectedNid()
            // Integer.valueOf needs a numeric group nid. A null nid becomes an empty string, which
            // throws NumberFormatException here.
            onFolderClicked(Integer.valueOf(group.nid ?: ""), GlobalState.pageLabel, null)
            if (GlobalState.isDocumentationTab) {
                try {
                    // If the stored tree is not a valid JSON array, the documentation tab shows
                    // its empty message instead of a partial tree.
                    adapter.loadFolderTree(JSONArray(GlobalState.folderTreeJson))
                } catch (e: JSONException) {
                    e.printStackTrace()
                    adapter.showEmptyMessage()
                    adapter.updateSyncState()
                }
            }
        }
    }

    private fun onCalendarSelected(sender: AdapterView<*>, chipView: View) {
        // Taps on anything whose tag is not a Meeting are ignored before any dialog is closed.
        if (chipView.tag !is Meeting) {
            return
        }
        dismissTagDialog(sender)

        val meeting = chipView.tag as Meeting
        val targetGroupNid = meeting.groupId
        // A meeting without a group id is dropped here, after the dialogs are already dismissed.
        if (ViewUtils.isNullOrEmpty(targetGroupNid)) {
            return
        }

        val currentGroupNid: String? = groupManager?.currentGroup?.nid

        currentMeetingId = meeting.nid
        ViewUtils.logEvent("DebugMeetingLink", "MeetingNid = $currentMeetingId")

        showMeetingsTab(false)

        // When the meeting belongs to another group, the app switches tenant and reloads
        // everything. For the same group, only the meeting lists are refreshed from local storage.
        if (currentGroupNid != targetGroupNid) {
            val title = groupManager?.userGroups?.groups?.get(targetGroupNid)?.title
            findViewById<TenantButton>(R.id.group_spinner).setTenant(title ?: "")

            showMeetingsTab(false)

            // Fall back to the last known group when the meeting's group is not found
            groupManager?.currentGroup = groupManager?.userGroups?.findGroup(targetGroupNid ?: "")
                ?: groupManager?.userGroups?.groups?.values?.last()

            selectCalendar(targetGroupNid ?: "", groupManager?.currentGroup)
        } else {
            val fragment = supportFragmentManager.findFragmentByTag("meetings_fragment") as MeetingsFragment
            fragment.refreshLists(
                getLocalMeetingsManager().getNextMeetings(currentGroupNid ?: ""),
                getLocalMeetingsManager().getPastMeetings(currentGroupNid ?: "")
            )
        }
    }

    private fun updateDocumentationSyncState() {
        if (isDocumentationSelected()) {
            adapter.updateSyncState()
        }
    }

    private fun cancelTasksAndRelease() {
        cancelRunningTasks()
        DocumentService.release(this)
    }

    private fun requestGroupLogoFromJson(groupId: String?, json: JSONObject, showProgress: Boolean) {
        requestGroupLogo(groupId, MeetingJsonParser.getLogo(json), showProgress)
    }

    private fun updateHomeFragmentWhenChangingTab(homeFragment: HomeTabFragment?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag updateHomeFragmentWhenChangingTab"))
        homeFragment?.setGroupDetails(GlobalState.groupDetails)
        homeFragment?.setDocuments(GlobalState.homeDocuments, this)
        updateMembersList()
        loadSelectedItems()
        updateSyncStatus(ViewerState.pendingSyncState)
    }

    /**
     * Shows the cached members, or loads them for the current group when none are cached.
     */
    private fun updateMembersList() {
        if (GlobalState.members == null) {
            // A non-numeric or missing group nid means no members are loaded and no list is shown.
            if (!ViewUtils.isInteger(groupManager?.currentGroup?.nid)) {
                return
            }
            loadGroupMembers(
                Integer.valueOf(groupManager?.currentGroup?.nid ?: ""), 0, 0,
                getHomeFragment()?.firstLoadProgressBar, true
            )
        } else {
            setMembersList(GlobalState.members, GlobalState.membersPosition, GlobalState.membersProgression)
        }
    }

    private fun changeGroupRetrieveData(group: GroupInfo, showProgress: Boolean) {
        // Global state is cleared before both the online and offline paths, so nothing from the
        // previous group survives either one.
        GlobalState.reset()
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag changeGroupRetrieveData"))
        if (LBApplication.getApplication(this)?.isOnlineMode == true) {
            object : ContextTask(this@LB_Activity_Tabs) {
                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    // The progress bar is hidden before the result is checked, so it also
                    // disappears when the fetch returns null, a non-String or an empty body.
                    if (getToolsTab() != null && showProgress) {
                        ViewUtils.setViewVisibility(getToolsTab().progressBar, View.GONE)
                    }
                    if (result == null) {
                        return
                    }
                    if (result !is String) {
                        return
                    }
                    if (!ViewUtils.isNullOrEmpty(result)) {
                        try {
                            val groupJson = JSONObject(result)
                            loadTenantGroups(groupJson, group, showProgress)
                            handleJsonResponse(groupJson, showProgress)
                            requestGroupLogoFromJson(group.nid, groupJson, showProgress)
                            parseGroupInfo(groupJson, group.nid, showProgress)
                            loadGroupMembers(
                                group.nid?.toInt() ?: 0, 0, 0,
                                getHomeFragment()?.firstLoadProgressBar, showProgress
                            )
                            applyObjectUpdate(groupJson, showProgress)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun doInBackground(vararg params: Any?): String? {
                    super.doInBackground(*params)
                    // This runs on a pool thread. Its String result is parsed in onPostExecute on
                    // the UI thread.
                    return GroupWebServices.getInstance(this@LB_Activity_Tabs).fetchGroup(group.nid ?: "", false)
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    if (getToolsTab() != null && showProgress) {
                        ViewUtils.setViewVisibility(getToolsTab().progressBar, View.VISIBLE)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // Offline, the group comes from local storage. If it is not found there, nothing
            // further is applied.
            groupManager?.currentGroup = LocalGroupsManager.getInstance(this).getGroup(group.nid ?: "")
            LBApplication.getApplication(this)?.groupModel = groupManager?.currentGroup
            if (groupManager?.currentGroup != null) {
                applyStateAndRefresh(groupManager?.currentGroup?.mission)
                val bitmap = appContext?.let { getGroupState()?.currentGroup?.getLogoBitmap(it) }
                setPictureBitmap(bitmap)
                groupManager?.currentGroup?.let { currentGroup ->
                    applyToolsResponse(currentGroup.toolsJson)
                    fetchGroupMembers(currentGroup)
                    updateNotifications(currentGroup)
                }
            }
        }
    }

    private fun updateMeetingInBackground(meetingId: String) {
        object : ContextTask(this@LB_Activity_Tabs) {
            override fun doInBackground(vararg params: Any?): String? {
                super.doInBackground(*params)
                this@LB_Activity_Tabs.updateKnownMeetingsForCall(meetingId)
                // The empty string is not used, because this task has no onPostExecute.
                return ""
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun findMeetingInList(meetingId: String?, list: ArrayList<Meeting2>?): Meeting2? {
        LBApplication.getApplication(this)?.addLog(
            LogEvent("$logTag checkIfClickedMeetingsDataIsAlreadyKnownAndReturnMeetingTreeString")
        )
        if (ViewUtils.isNullOrEmpty(meetingId)) {
            return null
        }
        // A null list loops over nothing, so the result is null.
        for (index in list?.indices ?: ArrayList<Int>()) {
            val meeting = list?.get(index)
            if (meeting?.nid == meetingId) {
                return meeting
            }
        }
        return null
    }

    private fun retrieveMeetingInformationOnline(meetingId: String?): String {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag retrieveMeetingInformationOnlineDoInBackground"))
        // For example, meetingId "42" requests "api/app_service/meetings/42".
        val path = "api/app_service/meetings/" + meetingId
        try {
            val response = WebServiceClient.getInstance().request(WebServiceClient.Method.Get, path, null, false, false)
            if (WebServiceClient.isSuccessful(response)) {
                return ViewUtils.readBody(response)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // An unsuccessful response and an IOException both give an empty string, so callers cannot
        // tell them apart.
        return ""
    }

    private fun refreshMeetingsIfSelected() {
        if (isMeetingsSelected()) {
            meetingsFragment.reloadMeetings()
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

    private fun applyMeetingLists(
        nextMeetings: ArrayList<Meeting2>,
        pastMeetings: ArrayList<Meeting2>,
        groupNid: String,
        refreshFragment: Boolean
    ) {
        // Upcoming meetings are prepared with false and past meetings with true, then each list is
        // stored under groupNid.
        appContext?.let { Meeting2.prepareList(it, nextMeetings, false) }
        getLocalMeetingsManager().setNextMeetings(groupNid, nextMeetings)
        loadFirstMeeting(nextMeetings)
        appContext?.let { Meeting2.prepareList(it, pastMeetings, true) }
        getLocalMeetingsManager().setPastMeetings(groupNid, pastMeetings)
        // Only past meetings are persisted, and only when the network is available and online mode
        // is on.
        if (ViewUtils.isNetworkAvailable(this)) {
            if (LBApplication.getApplication(this)?.isOnlineMode == true) {
                getLocalMeetingsManager().storeMeetings(pastMeetings, groupNid, false)
            }
        }
        if (refreshFragment && GlobalState.isMeetingsTab) {
            val fragment = supportFragmentManager.findFragmentByTag("meetings_fragment") as MeetingsFragment
            fragment.refreshLists(
                getLocalMeetingsManager().getNextMeetings(groupManager?.currentGroup?.nid ?: ""),
                getLocalMeetingsManager().getPastMeetings(groupManager?.currentGroup?.nid ?: "")
            )
        }
    }

    private fun updateMeetingsTabOnPostExecute(meeting: Meeting2, json: String?) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag updateMeetingsTabOnPostExecute"))
        meeting.setCompleteJson(this, json)
        LBApplication.getApplication(this)?.currentMeeting = meeting
        // The nid check keeps documentsList free of duplicates. When documentsList is null,
        // nothing is added.
        if (!Meeting2.containsMeeting(documentsList ?: ArrayList(), meeting.nid ?: "")) {
            documentsList?.add(meeting)
        }
        if (GlobalState.isMeetingsTab) {
            (supportFragmentManager.findFragmentByTag("meetings_fragment") as MeetingsFragment).updateMeeting(meeting)
        }
    }
}
