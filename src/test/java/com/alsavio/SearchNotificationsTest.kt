/*
 * Robolectric tests for the global search, push token registration, the notification permission,
 * push messages, content links opened through the splash, and the support mail. Each test gets its
 * own AppHost and finds screens through host.follow, which returns the activity started by the
 * given one. NotificationTokenManager.instance and DeepLinkHandler's pending link outlive an
 * activity, so newProcess clears them before and after every test. Search results are checked
 * through shown texts, list adapters and the "METHOD path body" strings built by sent().
 */
package com.alsavio

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Activities.LB_Splash_Activity
import com.alsavio.LB_Activities.SearchResultsActivity
import com.alsavio.LB_Custom_Views.GlobalSearchView
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Notifications.NotificationTokenManager
import com.alsavio.LB_Notifications.NotificationsService
import com.alsavio.LB_Objects.GlobalState
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import stub.PdfRendererStandIn

/** Search, push notifications and links, and support. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class SearchNotificationsTest {
    private val host = AppHost()

    /** The token manager and the link handler live as long as the process; a run starts without them. */
    @Before
    fun newProcess() {
        // Without this, a manager from an earlier test would still be set when this test signs in.
        NotificationTokenManager.instance = null
        // A link left pending by an earlier test would otherwise be opened after this test's
        // sign-in.
        DeepLinkHandler.clearPending()
    }

    @After
    fun tearDown() {
        // Also cleared after the test, so a later test class does not inherit them.
        newProcess()
        host.close()
    }

    /**
     * Same flattening as in the viewer tests: for example, a GET on
     * ".../api/app_service/solr/search" with an empty body becomes "GET solr/search".
     */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path.substringAfter("api/app_service/")} ${it.body}".trim() }

    /** Types the query into the screen's search field and presses its search button. */
    private fun search(activity: Activity, query: String) {
        val view = activity.findViewById<GlobalSearchView>(R.id.globalSearchView)
        view.searchEditText!!.setText(query)
        // The search runs on the button, not on typing.
        view.findViewById<View>(R.id.search_button).performClick()
    }

    /** Signs in, opens the search from the top bar and searches; returns the results screen. */
    private fun results(query: String): SearchResultsActivity {
        val tabs = host.signedIn()
        tabs.findViewById<View>(R.id.search_relative_layout).performClick()
        search(tabs, query)
        // The results screen is the activity the main screen started.
        return host.follow(tabs) as SearchResultsActivity
    }

    /**
     * Collects the text of every TextView under [view], depth first, whether shown or not.
     */
    private fun text(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { text(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun searchListsTheHitsOfMyGroupsAndKeepsTheQueryInTheHistory() {
        val results = results("financial")
        // The hits come from more than one committee, and each hit names its committee.
        assertTrue(host.waitUntil { host.texts(results).containsAll(listOf("Q4 financial report", "Financial calendar 2027", "Choice of the financial auditor")) })
        assertTrue(host.texts(results).containsAll(listOf("Board of Directors", "Audit Committee")))
        assertTrue(sent().contains("GET solr/search"))
        // The search view of the results screen offers the query again.
        assertEquals("financial", results.findViewById<TextView>(R.id.first_search_history).text.toString())
        // Tapping the history entry runs the query again, which makes a second search request.
        results.findViewById<View>(R.id.first_search_history_layout).performClick()
        assertTrue(host.waitUntil { sent().count { it == "GET solr/search" } == 2 })
    }

    @Test
    fun committeeFilterKeepsTheHitsOfTheChosenCommittees() {
        val results = results("financial")
        assertTrue(host.waitUntil { host.texts(results).contains("Q4 financial report") })
        results.findViewById<View>(R.id.advanced_search_button).performClick()
        val committees = results.findViewById<ViewGroup>(R.id.choose_ca_linear_layout)
        // The committee row whose texts include the board's name.
        val board = (0 until committees.childCount).map { committees.getChildAt(it) }.first { text(it).contains("Board of Directors") }
        board.findViewById<View>(R.id.select_ca_frame_layout).performClick()
        results.findViewById<View>(R.id.launch_advanced_search_button).performClick()
        // With only the board selected, the report drops out, the auditor hit stays and the
        // calendar drops out too.
        assertTrue(host.waitUntil { !host.texts(results).contains("Q4 financial report") })
        assertTrue(host.texts(results).contains("Choice of the financial auditor"))
        assertTrue(!host.texts(results).contains("Financial calendar 2027"))
    }

    @Test
    fun theNextPageLoadsAtTheEndOfTheList() {
        val docs = host.backend.data().getJSONArray("documents")
        // Twelve extra matching documents, more than the first page of results holds.
        for (i in 1..12) docs.put(JSONObject().put("nid", "${900 + i}").put("gid", "12").put("title", "Budget note $i")
            .put("mime_type", "application/pdf").put("file", "minutes-2026-03.pdf").put("changed", "1765000000"))
        val results = results("budget")
        val list = results.findViewById<ListView>(R.id.search_results_list_view)
        // The first page brings at least ten hits.
        assertTrue(host.waitUntil { (list.adapter?.count ?: 0) >= 10 })
        // Selecting the last row reaches the end of the list, which loads the next page, for
        // twelve in all.
        list.setSelection(list.adapter.count - 1)
        assertTrue(host.waitUntil { list.adapter.count == 12 })
        // Exactly two requests: one per page, with none repeated.
        assertEquals(2, sent().count { it == "GET solr/search" })
    }

    @Test
    fun searchWithoutMatchShowsNoResults() {
        val results = results("zebra")
        // A query with no hits shows the placeholder and an empty adapter.
        assertTrue(host.waitUntil { host.texts(results).contains(results.getString(R.string.NO_FILE_PLACEHOLDER)) })
        assertEquals(0, results.findViewById<ListView>(R.id.search_results_list_view).adapter.count)
    }

    @Test
    fun documentHitOpensInTheMiniViewerThenInTheFullViewer() {
        val results = results("Q4 financial")
        val list = results.findViewById<ListView>(R.id.search_results_list_view)
        assertTrue(host.waitUntil { list.adapter?.count == 1 })
        list.performItemClick(list.getChildAt(0), 0, 0)
        // Tapping a document hit downloads its file for the mini viewer on the same screen.
        assertTrue(host.waitUntil { sent().contains("GET pdf/301/file") })
        assertTrue(results.findViewById<View>(R.id.mini_viewer_linear_layout).isShown)
        results.findViewById<View>(R.id.open_viewer_button).performClick()
        // The open button starts the full viewer, which shows the document's title.
        val viewer = host.follow(results) as LB_Activity_PDF_Viewer
        assertTrue(host.waitUntil { host.texts(viewer).contains("Q4 financial report") })
    }

    @Test
    fun announcementHitShowsItsDetailsAndTakesAComment() {
        val results = results("calendar 2027")
        val list = results.findViewById<ListView>(R.id.search_results_list_view)
        assertTrue(host.waitUntil { list.adapter?.count == 1 })
        list.performItemClick(list.getChildAt(0), 0, 0)
        val details = results.findViewById<View>(R.id.tool_details_linear_layout)
        assertTrue(host.waitUntil { text(details).contains("Financial calendar 2027") })
        details.findViewById<View>(R.id.tool_details_add_comment_button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.send_comments_edit_text).text = "Noted, thank you."
        dialog.findViewById<View>(R.id.yes_button_text).performClick()
        // The comment is POSTed with its text and the hit's id "811".
        assertTrue(host.waitUntil { sent().any { it.startsWith("POST comment") && it.contains("Noted, thank you.") && it.contains("\"811\"") } })
        assertTrue(host.waitUntil { !dialog.isShowing })
        // A successful post must not leave an error dialog shown.
        assertTrue(!host.shownDialogTexts().contains(results.getString(R.string.UNKNOWN_ERROR)))
    }

    @Test
    fun theDeviceTokenIsRegisteredAfterTheLogin() {
        host.signedIn()
        // The token the messaging library reports, which must be sent to the backend after
        // sign-in.
        val token = FirebaseMessaging.getInstance().token.result
        assertTrue(host.waitUntil { sent().any { it.startsWith("POST push_notifications/") && it.contains(token) } })
        val registered = host.backend.data().getJSONArray("push_tokens").getJSONObject(0)
        // The backend stores the token with the user id "7" and the type "android".
        assertEquals(listOf("7", token, "android"), listOf(registered.getString("uid"), registered.getString("token"), registered.getString("type")))
    }

    /** Answers the permission request the main screen made, as the user does in the system dialog. */
    private fun answerNotificationPermission(tabs: Activity, grant: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // The permission state is set before the result is delivered, so a later check sees the
        // same answer.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val request = shadowOf(tabs).lastRequestedPermission
        // The main screen must have asked for the notification permission alone.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun allowingNotificationsIsRemembered() {
        val tabs = host.signedIn()
        answerNotificationPermission(tabs, true)
        // Granting stores the choice in the app's shared preferences.
        assertTrue(tabs.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE).getBoolean("enableNotifications", false))
    }

    @Test
    fun pushShowsANotificationThatOpensItsMeeting() {
        val tabs = host.signedIn()
        answerNotificationPermission(tabs, true)
        val service = Robolectric.setupService(NotificationsService::class.java)
        // The push data names meeting 502 of group 12; its text becomes the notification's
        // content.
        service.onMessageReceived(RemoteMessage(mapOf("nid" to "502", "gid" to "12", "type" to "meeting", "tid" to "0"), "New meeting: Strategy seminar"))
        val manager = tabs.getSystemService(NotificationManager::class.java)
        // Exactly one notification must be posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("New meeting: Strategy seminar", shadowOf(notification).contentText)
        // A tap starts the splash with the notification's intent.
        val splash = host.launch(LB_Splash_Activity::class.java, shadowOf(notification.contentIntent).savedIntent)
        val opened = host.follow(splash) as LB_Activity_Tabs
        // The main screen opens on the meetings tab with meeting 502 selected.
        assertTrue(host.waitUntil { GlobalState.instance.isMeetingsTab && opened.getSelectedSection() == "502" })
    }

    @Test
    fun contentLinkOpensItsTargetAfterTheLogin() {
        // The link path carries the same meeting, group and third value as the push data.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(host.backend.baseUrl() + "meeting/502/12/0"))
        // Without a session the splash leads to the login, and the link has to wait for the
        // sign-in.
        val login = host.follow(host.launch(LB_Splash_Activity::class.java, link)) as LB_Activity_Login
        host.signIn(login, "alice", "board-2026")
        var tabs: Activity? = null
        // follow returns null until the login has started the next screen, so the wait retries
        // until it has.
        assertTrue(host.waitUntil { tabs = host.follow(login); tabs != null })
        // After the sign-in, the pending link selects meeting 502 on the meetings tab.
        assertTrue(host.waitUntil { GlobalState.instance.isMeetingsTab && (tabs as LB_Activity_Tabs).getSelectedSection() == "502" })
    }

    @Test
    fun linkToAnArchivedMeetingOpensTheArchivesAndTheMeeting() {
        host.signedIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(host.backend.baseUrl() + "meeting/480/12/0"))
        val tabs = host.follow(host.launch(LB_Splash_Activity::class.java, link)) as LB_Activity_Tabs
        // An archived meeting switches to the archived tab and loads that meeting's details.
        assertTrue(host.waitUntil { tabs.findViewById<View>(R.id.meetings_tab_archived).isShown && host.texts(tabs).contains("Head office, room 2") })
        assertTrue(sent().contains("GET meetings/480"))
    }

    @Test
    fun documentLinkOpensTheDocumentWhenSignedIn() {
        host.signedIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(host.backend.baseUrl() + "document/401/12/32"))
        val tabs = host.follow(host.launch(LB_Splash_Activity::class.java, link)) as LB_Activity_Tabs
        var viewer: Activity? = null
        assertTrue(host.waitUntil { viewer = host.follow(tabs); viewer != null })
        assertTrue(GlobalState.instance.isDocumentationTab && viewer is LB_Activity_PDF_Viewer)
        // The document link starts the viewer on the documentation tab, which then downloads file
        // 401.
        assertTrue(host.waitUntil { host.texts(viewer!!).contains("Minutes March 2026") && sent().contains("GET pdf/401/file") })
    }

    @Test
    fun supportMailCarriesTheAppDeviceAndUser() {
        val tabs = host.signedIn()
        tabs.findViewById<View>(R.id.supportButton).findViewById<View>(R.id.login_button_support).performClick()
        val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
        // The popup lists several entries; the test picks the row whose item is the support
        // address.
        val mail = (0 until list.adapter.count).first { list.adapter.getItem(it) == "support@examplecorp.example" }
        val row = list.adapter.getView(mail, null, list)
        assertEquals("support@examplecorp.example", row.findViewById<TextView>(R.id.first_text_view).text.toString())
        list.performItemClick(row, mail, 0)
        // The app starts a chooser, and the mail intent is in its EXTRA_INTENT.
        val chooser = shadowOf(tabs).nextStartedActivity
        val intent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // For a mailto URI, the scheme-specific part is the recipient address.
        assertEquals("support@examplecorp.example", intent.data!!.schemeSpecificPart)
        // The mail body names the signed-in user.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("UserID : Alice Martin"))
    }
}
