/*
 * Holds one pending deep-link target in shared singleton state and steers the app to the matching
 * screen once the needed views exist. A launch intent reaches handleSplashIntent. After the splash
 * timeout it either reads notification extras from the bundle or parses a VIEW link's path, then
 * starts the tabs or login activity. Later, screens call prepare or scheduleNavigation to switch
 * to the tab for the content type, and scrollToDocument to open the document whose file id equals
 * notificationId. The pending flag gates all of these steps and is cleared once a document is
 * opened.
 */
package com.alsavio.LB_Notifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ListView
import app.resources.Constants
import app.pdf.viewer.DocumentationFragment
import app.meeting.FileDocument
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Activities.LB_Splash_Activity
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.UserSession
import com.alsavio.R
import java.net.URL

object DeepLinkHandler {

    /**
     * Set true by prepare, by readFromBundle and by parseUrl for a non-empty link; every is* query
     * returns false while it is false.
     */
    var pending         = false
        private set
    var contentType : ContentType? = null
        private set
    var groupId     : String? = null
        private set
    var notificationId: String? = null
        private set
    var targetId    : String? = null
        private set

    /**
     * navigateToTab and openMatchingDocument act on this activity, and both do nothing unless it
     * is an LB_Activity_Tabs instance.
     */
    private var currentActivity: Activity? = null

    // ── Public API ────────────────────────────────────────────────────────────

    fun handleSplashIntent(splashActivity: LB_Splash_Activity, intent: Intent?) {
        if (intent == null) return
        // Routing waits for the integer resource splash_activity_time_out, taken as milliseconds,
        // on a handler for the calling thread's looper.
        Handler().postDelayed({
            openFromIntent(intent, splashActivity)
        }, splashActivity.resources.getInteger(R.integer.splash_activity_time_out).toLong())
    }

    fun scrollToDocument(view: ListView?, documentationFragment: DocumentationFragment) {
        // Needs a list view, a non-empty notificationId and a pending document link; the lookup
        // then runs 800 ms later against whatever items the adapter holds at that moment.
        if (view != null && !ViewUtils.isNullOrEmpty(notificationId)) {
            if (!isPendingDocument()) return
            Handler().postDelayed({
                openMatchingDocument(view, documentationFragment)
            }, 800)
        }
    }

    fun clearPending() {
        pending = false
    }

    fun isMeeting()            = isNavigating() && contentType == ContentType.meeting
    fun isPendingDocument()    = isNavigating() && contentType == ContentType.document
    fun isPendingInteractive() = isNavigating() && isInteractiveType()
    fun isNote()               = isNavigating() && contentType == ContentType.note

    fun setActivity(current: Activity) {
        currentActivity = current
    }

    /**
     * Stores the target and at once tries navigation with its own group id, so the tab switch is
     * scheduled immediately whenever groupId is non-empty.
     */
    fun prepare(activity: Activity, groupId: String, nid: String, type: ContentType) {
        pending = true
        this.groupId = groupId
        notificationId = nid
        currentActivity = activity
        this.contentType = type
        scheduleNavigation(groupId)
    }


    /**
     * Tabs switch only when the caller's selected group matches the stored groupId. For example,
     * selected "12" with stored "12" schedules navigateToTab 800 ms later, while "13" does
     * nothing, and a later call with "12" can still trigger it as long as pending stays true.
     */
    fun scheduleNavigation(selectedGroupIdInSpinner: String) {
        if (!pending) return
        if (!ViewUtils.isNullOrEmpty(selectedGroupIdInSpinner)
            && !ViewUtils.isNullOrEmpty(groupId)
            && selectedGroupIdInSpinner == groupId
        ) {
            android.os.Handler().postDelayed({
                navigateToTab()
            }, 800)
        }
    }

    // ── URL parsing ───────────────────────────────────────────────────────────

    private fun parseUrl(s: String) {
        // The source is fixed to ExternalLink, so the type, group id and other ids all come from
        // path segments.
        val source = LinkSource.ExternalLink
        // A link with no known type name yields "none", which maps to ContentType.none.
        contentType    = resolveType(s, source)
        pending        = !ViewUtils.isNullOrEmpty(s)
        groupId        = when (source) {
            LinkSource.Notification -> extractQueryParam(s, LinkParam.gid)
            LinkSource.ExternalLink -> extractPathParam(s, LinkParam.gid)
        }
        extractIds(s, contentType, source)
    }

    fun getPathSegments(payload: String): List<String> {
        if (ViewUtils.isNullOrEmpty(payload)) return mutableListOf()
        val path = stripToType(payload)
        if (ViewUtils.isNullOrEmpty(path)) return mutableListOf()
        return path.split("/").dropLastWhile { it.isEmpty() }.toMutableList()
    }

    // Returns the part of the link that starts at the first known content type name, or "" if none is found.
    private fun stripToType(s: String): String {
        // Types are tried in this list order, not by their position in the link, so in
        // ".../note/document/..." document wins because it is checked first.
        for (type in listOf(
            ContentType.document, ContentType.meeting, ContentType.poll,
            ContentType.announcement, ContentType.note, ContentType.reset,
            ContentType.survey, ContentType.none
        )) {
            val parts = s.split("/")
            val idx = parts.indexOf(type.name)
            if (idx >= 0) return parts.drop(idx).joinToString("/")
        }
        return ""
    }

    /**
     * Positions after the type segment are 0 type, 1 nid, 2 gid and 3 tid; with "document/5/12/9"
     * the gid is "12". A missing segment, or a link without a type name, yields the string "none".
     */
    private fun extractPathParam(s: String, param: LinkParam): String {
        if (ViewUtils.isNullOrEmpty(s)) return "none"
        val path     = stripToType(s)
        if (ViewUtils.isNullOrEmpty(path)) return "none"
        val segments = path.split("/").dropLastWhile { it.isEmpty() }
        return when (param) {
            LinkParam.type -> segments.getOrNull(0)
            LinkParam.nid  -> segments.getOrNull(1)
            LinkParam.gid  -> segments.getOrNull(2)
            LinkParam.tid  -> segments.getOrNull(3)
        } ?: "none"
    }

    // Reads "name=value" segments from the part of the link after "//".
    private fun extractQueryParam(s: String, param: LinkParam): String {
        if (ViewUtils.isNullOrEmpty(s)) return "none"
        val segments = s.split("//").dropLastWhile { it.isEmpty() }[1]
            .split("/").dropLastWhile { it.isEmpty() }
        for (segment in segments) {
            // Matching uses contains, so the first segment holding the name anywhere is taken, and
            // its value is everything after its last "="; for "nid=5" that is "5".
            if (segment.contains(param.name)) {
                val from = segment.lastIndexOf("=") + 1
                return segment.substring(from)
            }
        }
        return "none"
    }

    private fun resolveType(s: String, source: LinkSource): ContentType {
        val raw: String = when (source) {
            LinkSource.ExternalLink -> extractPathParam(s, LinkParam.type)
            else                    -> extractQueryParam(s, LinkParam.type)

        }
        // valueOf needs an exact, case-sensitive constant name.
        return ContentType.valueOf(raw)
    }

    /**
     * targetId is set only for documents; for other types it keeps whatever an earlier link
     * stored.
     */
    private fun extractIds(s: String, type: ContentType?, source: LinkSource) {
        when (source) {
            LinkSource.Notification -> {
                notificationId = extractQueryParam(s, LinkParam.nid)
                if (type === ContentType.document)
                    targetId = extractQueryParam(s, LinkParam.tid)
            }

            LinkSource.ExternalLink -> {
                notificationId = extractPathParam(s, LinkParam.nid)
                if (type === ContentType.document)
                    targetId = extractPathParam(s, LinkParam.tid)
            }
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private fun navigateToTab() {
        // Each branch switches only when GlobalState reports that its tab is not already shown.
        if (currentActivity is LB_Activity_Tabs) {
            when (contentType) {
                ContentType.document -> if (!GlobalState.instance.isDocumentationTab) (currentActivity as LB_Activity_Tabs).showDocumentationTab()
                ContentType.note -> if (!GlobalState.instance.isMyAnnotationsTab) (currentActivity as LB_Activity_Tabs).showAnnotationsTab()
                ContentType.announcement, ContentType.survey, ContentType.poll -> if (!GlobalState.instance.isToolsTab) (currentActivity as LB_Activity_Tabs).showToolsTab(true)
                ContentType.meeting -> if (!GlobalState.instance.isMeetingsTab) (currentActivity as LB_Activity_Tabs).showMeetingsTab(
                    true
                )

                else -> Unit
            }
        }
    }
    private fun openFromIntent(intent: Intent, splashActivity: LB_Splash_Activity) {
        // Without link data the intent counts as a notification tap. Extras with a non-empty nid
        // go through the session check, and anything else opens login.
        if (intent.data == null) {
            if (hasNotificationId(intent)) startTabsOrLogin(splashActivity, intent)
            else splashActivity.startActivity(Intent(splashActivity, LB_Activity_Login::class.java))
            return
        }
        // Links are routed only for ACTION_VIEW; other actions carrying data start nothing.
        if (intent.action == Intent.ACTION_VIEW)
            routeToScreen(splashActivity, intent)
    }

    private fun routeToScreen(activity: LB_Splash_Activity, intent: Intent?) {
        // The segments are read from the raw URL before parseUrl overwrites the shared fields.
        val app      = LBApplication.getApplication(activity)
        val status   = app?.userSession?.loginStatus
        val loggedIn = status === UserSession.LoginStatus.LoggedOnline
        val url      = intent?.data?.toString() ?: return
        val segments = getPathSegments(url)
        parseUrl(url)
        val base = buildBaseUrl(url)
        val target: Intent
        // A reset link always goes to login with the path segments and the link's base URL. Other
        // types open tabs, with the task cleared, only when the session is LoggedOnline, and the
        // splash then finishes.
        if (contentType === ContentType.reset) {
            target = Intent(activity, LB_Activity_Login::class.java)
            target.putExtra("resetPassword",    segments.toTypedArray())
            target.putExtra("resetPasswordURL", base)
        } else {
            if (loggedIn) {
                target = Intent(activity, LB_Activity_Tabs::class.java)
                target.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            } else {
                target = Intent(activity, LB_Activity_Login::class.java)
            }
        }
        activity.startActivity(target)
        activity.finish()
    }
    private fun startTabsOrLogin(activity: LB_Splash_Activity, intent: Intent?) {
        val app = LBApplication.getApplication(activity)
        // The bundle values are stored before the next activity starts, so the is* queries can see
        // them from there on.
        readFromBundle(intent?.extras)
        val target = if (app?.userSession?.loginStatus === UserSession.LoginStatus.LoggedOnline) {
            Intent(activity, LB_Activity_Tabs::class.java)
        } else {
            val i = Intent(activity, LB_Activity_Login::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            i
        }
        activity.startActivity(target)
    }

    private fun readFromBundle(bundle: Bundle?) {
        // A missing type extra yields none, and missing gid, nid or tid give empty strings;
        // pending is set even then.
        contentType = bundle?.getString(LinkParam.type.name, ContentType.none.name)
            ?.let { ContentType.valueOf(it) }
        groupId = bundle?.getString(LinkParam.gid.name, "")
        notificationId = bundle?.getString(LinkParam.nid.name, "")
        pending = true
        if (contentType == ContentType.document)
            targetId = bundle?.getString(LinkParam.tid.name, "")
    }

    fun buildBaseUrl(notificationURL: String): String? {
        return try {
            val url = URL(notificationURL)
            // "dev" selects the first configured base URL instead of the link's host
            if ("release" == "dev") Constants.SERVER_ARRAY[0]
            else url.protocol + "://" + url.authority + "/"
        } catch (ex: Exception) {
            null
        }
    }

    private fun isInteractiveType() =
        contentType == ContentType.poll ||
                contentType == ContentType.survey ||
                contentType == ContentType.announcement


    // ── Private helpers ──────────────────────────────────────────────────────
    private fun isNavigating()              = pending
    /**
     * True only when the extras hold a non-empty nid string.
     */
    private fun hasNotificationId(i: Intent?): Boolean {
        val b = i?.extras ?: return false
        return !ViewUtils.isNullOrEmpty(b.getString(LinkParam.nid.name))
    }


    private fun openMatchingDocument(
        listView: ListView,
        docFragment: DocumentationFragment
    ) {
        if (currentActivity is LB_Activity_Tabs) {
            // Rows that are not FileDocument are skipped. The first row whose fileId equals
            // notificationId, ignoring case, is opened and pending is cleared; with no match,
            // pending stays set.
            for (i in 0 until listView.count) {
                if (listView.adapter.getItem(i) !is FileDocument) continue
                val item = listView.adapter.getItem(i) as FileDocument
                if (ViewUtils.equalsIgnoreCase(item.fileId, notificationId)) {
                    clearPending()
                    docFragment.onFileSelected(item)
                    return
                }
            }
        }
    }

    // ── Nested types ─────────────────────────────────────────────────────────

    enum class ContentType { meeting, document, poll, note, announcement, reset, survey, none }
    /**
     * The constant names are the literal keys read from links and bundle extras.
     */
    enum class LinkParam { gid, type, nid, tid }
    enum class LinkSource { Notification, ExternalLink }

}
