package com.alsavio.LB_Objects

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.belvenor.DocumentSyncManager
import app.meeting.GroupInfo
import app.meeting.Meeting2
import app.meeting.SessionGroups
import app.meeting.SessionInfo
import app.meeting.UserProfile
import app.security.AesGcmCipher
import app.session.CrashReportManager
import app.session.CrashReporter
import app.util.NetworkUtils
import com.alsavio.IntentServices.DocumentationMetadataDownloader
import com.alsavio.IntentServices.GroupMetadataDownloader
import com.alsavio.IntentServices.IntentExtraKeys
import com.alsavio.IntentServices.LatestActivityMetadataDownloader
import com.alsavio.IntentServices.MeetingMetadataDownloader
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * The application object: process-wide state of the app, and what starts with it.
 */
class LBApplication : Application() {

    /** The signed-in user. The login screen starts a new one. */
    var userSession = UserSession()

    /**
     * True once a login has opened the session, online or offline as loginStatus says at that
     * moment. Clearing the session logs it out.
     */
    var isLoggedIn: Boolean
        get() = userSession.loginStatus != UserSession.LoginStatus.LoggedOut
        set(value) {
            userSession.loginStatus = when {
                !value -> UserSession.LoginStatus.LoggedOut
                isOnlineMode -> UserSession.LoginStatus.LoggedOnline
                else -> UserSession.LoginStatus.LoggedOffline
            }
        }

    /** Online or offline. A login puts it online; the connectivity checks switch it. */
    var loginStatus = CountryContacts.ConnectionMode.ModeOffline

    val isOnlineMode: Boolean
        get() = loginStatus == CountryContacts.ConnectionMode.ModeOnline

    /** The session (id, name, token) of the server in use. */
    var userModel: SessionInfo? = null

    /** The user of each server signed in to, by server URL. */
    val userModels = HashMap<String, UserProfile>()

    /** The groups of the server in use. */
    var groupRepository: SessionGroups? = null

    /** The groups of each server signed in to, by server URL. */
    var groupRepositories: HashMap<String, SessionGroups> = LinkedHashMap()

    /** Every group of every server signed in to: the tenants, with their logos. */
    val allMeetings: List<GroupInfo>
        get() = (groupRepositories.values + listOfNotNull(groupRepository)).distinct()
            .flatMap { it.groups?.values.orEmpty() }

    /** The group on screen. */
    var groupModel: GroupInfo? = null

    /** The meeting on screen. */
    var documentRepository: Meeting2? = null

    /** The activity that opened the last screen. */
    var currentActivity: Activity? = null

    /** Activities started and not yet stopped, so above 0 while the app is in front. */
    var activityCount = 0
        private set

    /** The push registration id, kept here while the preferences are cleared. */
    var lastMessage: String? = null

    /** The intent of the document download service started last. The logout stops that service. */
    var syncServiceIntent: Intent? = null

    /** Cleared when the running sync tasks are cancelled. */
    var isSyncInProgress = false

    /** Set when the user stops offline sync from the status bar, until the app restarts. */
    var isOfflineSyncDisabled = false
        private set

    /** Sync progress of each group whose data is synced for offline use, by group id. */
    val syncTrackers = ConcurrentHashMap<String, LoadProgressTracker>()

    /** The latest events, oldest first. A crash report carries them. */
    private val logs = ArrayList<LogEvent>()

    /** The key of the local encrypted files; null until the login screen has made it. */
    val keyBytes: ByteArray?
        get() = AesGcmCipher.getInstance(this)?.keySpec?.encoded

    /** Downloads the documents of the synced groups and meetings. */
    val userTracker: DocumentSyncManager
        get() = DocumentSyncManager.getInstance(this)

    /**
     * Offline sync runs when the settings switch it on, the network is not cellular or the
     * settings allow cellular data, and the status bar has not stopped it.
     */
    val isAutoSyncAllowed: Boolean
        get() {
            val prefs = getSharedPreferences("lbSharedPreferencesFileTag", MODE_PRIVATE)
            return !isOfflineSyncDisabled &&
                prefs.getBoolean("syncOfflineDataAutomaticallyActivated", false) &&
                (prefs.getBoolean("syncDataOverCellularActivated", true) || !NetworkUtils.isMobileConnected(this))
        }

    override fun onCreate() {
        super.onCreate()
        // pdfbox-android reads its fonts and glyph lists from the app's assets
        PDFBoxResourceLoader.init(applicationContext)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { activityCount++ }
            override fun onActivityStopped(activity: Activity) { activityCount-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Keeps the event in the in-memory log, which holds the last MAX_LOGS events. */
    fun addLog(event: LogEvent) {
        synchronized(logs) {
            logs.add(event)
            if (logs.size > MAX_LOGS) logs.removeAt(0)
        }
    }

    /**
     * Moves the in-memory log, ending with the error, into the local crash report store. With
     * report set, the error also becomes the crash info and the next login sends the report.
     */
    fun logCrashDetails(e: Throwable, report: Boolean) {
        addLog(LogEvent(e.toString()))
        val store = CrashReportManager.getInstance(this)
        synchronized(logs) {
            for (event in logs) store.insertCrashReport(event)
            logs.clear()
        }
        if (report) {
            store.saveCrashInfo(e)
            CrashReporter.instance.setCrashReportFlag(this, true)
        }
    }

    fun logCrashWithLocation(e: Throwable, report: Boolean, location: String) {
        addLog(LogEvent(location))
        logCrashDetails(e, report)
    }

    fun disableOfflineSync() {
        isOfflineSyncDisabled = true
    }

    /** Starts the metadata downloads of every group whose sync is not done. */
    fun syncPendingGroups() {
        for ((groupId, tracker) in syncTrackers) {
            if (tracker.isAllDone) continue
            for (service in METADATA_SERVICES) {
                startService(Intent(this, service).putExtra(IntentExtraKeys.INSTANCE.groupIdKey, groupId))
            }
        }
    }

    /**
     * Marks one section of a group's sync as done. The group's last section moves the status bar
     * on by one group, and once every group is done the document downloads start.
     */
    @Synchronized
    fun syncGroupData(groupId: String, section: LoadProgressTracker.SectionType) {
        val tracker = syncTrackers[groupId] ?: return
        if (tracker.isAllDone) return
        when (section) {
            LoadProgressTracker.SectionType.Members -> tracker.setMembersDone()
            LoadProgressTracker.SectionType.GroupData -> tracker.setGroupDataDone()
            LoadProgressTracker.SectionType.LatestActivities -> tracker.setActivitiesDone()
            LoadProgressTracker.SectionType.Meetings -> tracker.setMeetingsDone()
            LoadProgressTracker.SectionType.Documentation -> tracker.setDocumentationDone()
            LoadProgressTracker.SectionType.Tools -> tracker.setToolsDone()
        }
        if (!tracker.isAllDone) return
        ViewerState.instance.incrementLoaded()
        val intent = Intent("BroadcastStatusBarReceiverName")
        intent.putExtra("StatusBarStatus", ViewerState.SyncState.groupSyncedIncrement)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        if (syncTrackers.values.all { it.isAllDone }) userTracker.startDownloads()
    }

    companion object {
        private const val MAX_LOGS = 50

        /** Each fills some sections of a group's sync tracker (tools come with the group data). */
        private val METADATA_SERVICES = listOf(
            GroupMetadataDownloader::class.java,
            MeetingMetadataDownloader::class.java,
            LatestActivityMetadataDownloader::class.java,
            DocumentationMetadataDownloader::class.java
        )

        /** Null for a null context, or when the application is not an LBApplication. */
        fun getApplication(context: Context?): LBApplication? =
            context?.applicationContext as? LBApplication
    }
}
