/*
 * Coordinates group and note synchronization for one fragment. It runs a background document
 * cleanup followed by a note sync, removes local meetings and documentation for groups missing
 * from the online list, refreshes each online group's feature flags from the web service, and
 * applies remember-me and fingerprint policy transitions. currentGroup and userGroups are public
 * state that this class never assigns: refreshGroupSettings copies a refreshed sync flag into
 * currentGroup and saves userGroups. Network and database work runs in ContextTask subclasses on
 * AsyncTask's thread pool, and UI updates go through the fragment's setCallback with a
 * CountryContacts.UpdateType.
 */
package app.session

import android.app.Activity
import android.os.AsyncTask
import android.os.Handler
import app.belvenor.GroupWebServices
import app.meeting.GroupInfo
import app.meeting.SessionGroups
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Activities.AbstractBaseFragment
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LoadProgressTracker
import org.json.JSONException
import org.json.JSONObject

class OfflineSyncController(private val context: AbstractBaseFragment) {

    var currentGroup: GroupInfo? = null
    var userGroups: SessionGroups? = null

    fun startSyncTask() {
        val task = BackgroundSyncTask(context)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Online mode reads the application's group repository. Offline mode, and also a missing
     * application, fall back to LocalGroupsManager's snapshot.
     */
    val activeUserGroups: SessionGroups?
        get() {
            val application = LBApplication.getApplication(context)
            var result: SessionGroups? = null
            if (application != null && application.isOnlineMode) {
                result = LBApplication.getApplication(context)?.groupRepository
            } else {
                result = LocalGroupsManager.getInstance(context).getGroupsSnapshot()
            }
            return result
        }

    companion object GroupLookup {
        /**
         * Returns a two-element array holding the map key and the group from the first
         * SessionGroups whose findGroup matches. Returns null for a null map or when nothing
         * matches. Because HashMap iteration order is not fixed, the entry picked when several
         * match is not fixed either.
         */
        fun findGroupEntry(id: String, map: HashMap<String, SessionGroups>?): Array<Any?>? {
            var result: Array<Any?>? = null
            var resultMap: Array<Any?>? = null
            if (map == null) {
                resultMap = result
            } else {
                for (entry in map.entries) {
                    val name = entry.key
                    val value = entry.value
                    val groupInfo = value.findGroup(id)
                    if (groupInfo != null) {
                        result = arrayOf(name, groupInfo)
                        resultMap = result
                        return resultMap
                    }
                }
            }
            return resultMap
        }

        /**
         * Flattens the titles of every group in every map entry into one list. Null groups and
         * null titles are skipped, duplicates are kept, and a null map gives an empty list.
         */
        fun listGroupNames(map: HashMap<String, SessionGroups>?): ArrayList<String> {
            val list = ArrayList<String>()
            if (map != null) {
                for (entry in map.entries) {
                    val name = entry.key
                    val value = entry.value
                    for (key in value.groups.keys) {
                        val groupInfo = value.groups.get(key)
                        if (groupInfo != null) {
                            val title = groupInfo.title
                            if (title != null) {
                                list.add(title)
                            }
                        }
                    }
                }
            }
            return list
        }

        /**
         * Uses the same traversal as listGroupNames but collects nid values.
         */
        fun listGroupNids(map: HashMap<String, SessionGroups>?): ArrayList<String> {
            val list = ArrayList<String>()
            if (map != null) {
                for (entry in map.entries) {
                    val name = entry.key
                    val value = entry.value
                    for (key in value.groups.keys) {
                        val groupInfo = value.groups.get(key)
                        if (groupInfo != null) {
                            val str = groupInfo.nid
                            if (str != null) {
                                list.add(str)
                            }
                        }
                    }
                }
            }
            return list
        }
    }

    /**
     * Deletes lone documents off the main thread, then syncs all notes in onPostExecute. Both
     * steps cast the task's context to Activity, so it must be one, or a ClassCastException is
     * thrown.
     */
    class BackgroundSyncTask(context: AbstractBaseFragment) : ContextTask(context) {

        override fun doInBackground(vararg args: Any?): Boolean? {
            super.doInBackground(*args)

            LocalStorageManager.getStorageManager(context as Activity).deleteLoneDocuments()

            return true
        }

        override fun onPostExecute(param: Any?) {
            super.onPostExecute(param)
            NotesManager.syncAllNotes(context as  Activity, true)
        }
    }

    /**
     * Deletes every locally stored meeting that ViewUtils.filterByGroupId matches to groupNid. A
     * meeting without a nodeId is passed on as an empty string.
     */
    fun syncMeetingsForGroup(groupNid: String, meetingsManager: LocalMeetingsManager) {
        val meetingList = meetingsManager.getAllMeetings()
        val groupMeetings = ViewUtils.filterByGroupId(meetingList, groupNid)
        for (meeting in groupMeetings) {
            val meetingNid = meeting.nodeId ?: ""
            meetingsManager.deleteMeeting(meetingNid, false, true, groupNid)
        }
    }

    /**
     * The documentation update callback fires before the group's documentation is removed. A null
     * groupNid does neither.
     */
    fun refreshDocumentation(groupNid: String?, documentationManager: OfflineDocumentationStore) {
        if (groupNid == null) {
            return
        }

        context.setCallback(CountryContacts.UpdateType.UpdateDocumentation)
        documentationManager.removeGroup(groupNid)
    }

    /**
     * Nids are collected first, with a null nid kept as an empty string. Each nid absent from
     * onlineGroupNids then loses its documentation and meetings. For example, offline groups A and
     * B with online [A] purge only B.
     */
    fun syncOfflineGroups(onlineGroupNids: ArrayList<String>, meetingsManager: LocalMeetingsManager, documentationManager: OfflineDocumentationStore) {
        val offlineGroups = LocalGroupsManager.getInstance(context).getAllGroups()
        val groupNids = ArrayList<String>()
        for (group in offlineGroups) {
            if (group != null) {
                val nid = group.nid ?: ""
                groupNids.add(nid)
            }
        }

        for (groupNid in groupNids) {
            if (!onlineGroupNids.contains(groupNid)) {
                refreshDocumentation(groupNid, documentationManager)
                syncMeetingsForGroup(groupNid, meetingsManager)
            }
        }
    }

    /**
     * Fetches each group over the network in turn, so scheduleGroupRefresh runs it off the main
     * thread. The repository's groups are first passed to removeInaccessibleGroups.
     */
    fun refreshGroupSettings() {
        val groupsManager = LocalGroupsManager.getInstance(context)
        val repository = LBApplication.getApplication(context)?.groupRepository
        if (repository != null) {
            groupsManager.removeInaccessibleGroups(repository.groups)
        }

        var shouldNotifyUI: Boolean

        // A null repository yields an empty key list, so the loop is skipped and only the save and
        // the notification step run.
        val groupNids = repository?.groups?.keys ?: ArrayList<String>()
        for (groupNid in groupNids) {
            val group = repository?.groups?.get(groupNid)
            if (group != null) {
                val webServices = GroupWebServices.getInstance(context)
                // A null response leaves that group's flags unchanged.
                val apiResponse = webServices.fetchGroup(groupNid, true)

                if (apiResponse != null) {
                    // JSONObject throws JSONException on a malformed response. That group is
                    // skipped and the remaining groups are still processed.
                    val groupData = try {
                        JSONObject(apiResponse)
                    } catch (e: JSONException) {
                        continue
                    }
                    // A missing disabled_tools object becomes an empty JSONObject, so every group
                    // that was fetched and parsed gets disabledFeatures assigned.
                    var groupDetails = MeetingJsonParser.getJsonObject(groupData, "disabled_tools")
                    if (groupDetails == null) {
                        groupDetails = JSONObject()
                    }

                    group.disabledFeatures = groupDetails

                    // canSync, shareNotes and printFlag are filled only while still null, so
                    // values already set survive later refreshes. canSync defaults to true unless
                    // "offline_syncing" is among the disabled feature names.
                    if (group.canSync == null) {
                        group.canSync = !group.disabledFeatureNames.contains("offline_syncing")
                    }

                    // The current group is matched by nid, ignoring case. It takes the canSync
                    // value decided above, is published to the application, and the UI is told to
                    // update its sync state.
                    val currentGroupNid = currentGroup
                    if (currentGroupNid != null && ViewUtils.equalsIgnoreCase(currentGroupNid.nid, group.nid)) {
                        currentGroup?.canSync = group.canSync
                        val application = LBApplication.getApplication(context)
                        application?.groupModel = currentGroup
                        context.setCallback(CountryContacts.UpdateType.UpdateSync)
                    }

                    if (group.shareNotes == null) {
                        group.shareNotes = group.shareNotesOrDefault
                    }

                    if (group.printFlag == null) {
                        group.printFlag = !group.disabledFeatureNames.contains("print_feature")
                    }

                    // A group that cannot sync has its stored data deleted if it exists. Any other
                    // group gets a fresh LoadProgressTracker, which replaces one already
                    // registered under that nid.
                    if (group.canSync == false) {
                        if (groupsManager.existsGroup(groupNid)) {
                            groupsManager.deleteGroupData(groupNid, false)
                        }
                    } else {
                        val application = LBApplication.getApplication(context)
                        val syncTrackers = application?.syncTrackers
                        syncTrackers?.put(groupNid, LoadProgressTracker())
                    }
                }
            }
        }

        val prefs = LocalGroupsManager.getInstance(context)
        // Saves the userGroups property, not the repository groups modified in the loop.
        prefs.saveGroups(userGroups)

        val application = LBApplication.getApplication(context)
        val syncTrackers = application?.syncTrackers
        // An empty tracker map means nothing is left to sync, so only the status bar is refreshed;
        // otherwise pending groups are synced. For example, one group with canSync false and one
        // with canSync true leaves one tracker, so syncPendingGroups runs. A null application
        // takes the else branch, where the ?. call does nothing.
        if (application != null && syncTrackers != null && syncTrackers.size == 0) {
            shouldNotifyUI = true
        } else {
            shouldNotifyUI = false
        }

        if (shouldNotifyUI) {
            context.setCallback(CountryContacts.UpdateType.UpdateStatusBar)
        } else {
            LBApplication.getApplication(context)?.syncPendingGroups()
        }
    }

    fun scheduleGroupRefresh() {
        val application = LBApplication.getApplication(context)
        // Runs refreshGroupSettings on the thread pool when the application is online or cannot be
        // found. Offline mode skips the refresh.
        if (application == null || application.isOnlineMode) {
            val task = object : ContextTask(context) {
                override fun doInBackground(vararg args: Any?): Boolean? {
                    super.doInBackground(*args)

                    refreshGroupSettings()

                    return true
                }
            }
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun applyBiometricPolicy() {
        val application = LBApplication.getApplication(context)
        // Returns early only when an application exists and is offline. A missing application
        // still applies the policy.
        if (application != null) {
            if (!application.isOnlineMode) {
                return
            }
        }

        val rm = RememberMePolicyManager.getInstance(context)
        val policy = rm.policyTransition

        // All four fingerprint states and the remember-me choice are read before any branch runs.
        // As a result, showDisabledNotice receives the requested flag as it was before
        // markNotRequested.
        val fingerprintRequested = FingerprintAuthenticator.getInstance(context).isRequested()
        val hardwareReady = FingerprintAuthenticator.getInstance(context).isHardwareDetected()
        val fingerprintActive = FingerprintAuthenticator.getInstance(context).isActivated()
        val fingerprintReady = FingerprintAuthenticator.getInstance(context).isFingerprintReady()
        val rememberMeRequested = ViewUtils.isRememberMeChecked(context)

        // Branches that do not return fall through to the disabled notice below
        when (policy) {
            RememberMePolicyManager.PolicyTransition.noPolicyToDisabled -> {
                FingerprintAuthenticator.getInstance(context).markNotRequested()
            }
            // Without detected hardware this case falls through to the disabled notice. With
            // hardware present, the auth dialog shows only when both fingerprint and remember-me
            // were requested.
            RememberMePolicyManager.PolicyTransition.noPolicyToBiometric -> {
                if (hardwareReady) {
                    if (fingerprintRequested && rememberMeRequested) {
                        FingerprintAuthenticator.getInstance(context).showAuthDialog(context, context as LB_Activity_Tabs)
                    }
                    return
                }
            }
            // Reaches the disabled notice only when fingerprint was activated.
            RememberMePolicyManager.PolicyTransition.biometricToDisabled -> {
                FingerprintAuthenticator.getInstance(context).markNotRequested()
                if (!fingerprintActive) {
                    return
                }
            }
            // Stays silent when fingerprint was not requested but is ready, and otherwise offers
            // the remember-me dialog.
            RememberMePolicyManager.PolicyTransition.biometricToNoPolicy -> {
                if (!fingerprintRequested && fingerprintReady) {
                    return
                }
                rm.showRememberMeDialog(context as LB_Activity_Tabs)
                return
            }
            RememberMePolicyManager.PolicyTransition.disabledToNoPolicy -> {
                rm.showRememberMeDialog(context as LB_Activity_Tabs)
                return
            }
            // Shows the auth dialog only when hardware is detected, and never shows the disabled
            // notice.
            RememberMePolicyManager.PolicyTransition.disabledToBiometric -> {
                if (hardwareReady) {
                    FingerprintAuthenticator.getInstance(context).showAuthDialog(context, context as LB_Activity_Tabs)
                }
                return
            }
            else -> {
                return
            }
        }

        rm.showDisabledNotice(context, fingerprintRequested)
    }

    fun dismissDialogDelayed() {
        val application = LBApplication.getApplication(context)
        // In online mode, schedules a note sync, with false as its second argument, to run 1000 ms
        // later. It uses a Handler bound to the calling thread's Looper, so the caller must be on
        // a Looper thread such as the main thread.
        if (application != null && application.isOnlineMode) {
            val handler = Handler()
            handler.postDelayed({
                NotesManager.syncAllNotes(context, false)
            }, 1000L)
        }
    }
}
