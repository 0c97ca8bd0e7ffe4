/*
 * Covers background synchronization and offline behaviour: services the app queues are run by
 * hand, the network is switched through shadowed connectivity plus a broadcast, and results are
 * checked in the test backend's requests and data and in the app's local stores. Tests run in name
 * order, and each instance first resets process-wide singletons so an earlier test's receivers,
 * contexts and state cannot leak in. signedInWithAutoSync prepares what most sync tests need: a
 * remembered login, automatic sync on in shared preferences, and a second sign-in whose service
 * starts are the only ones left queued.
 */
package com.alsavio

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.alsavio.LB_Objects.LBApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Background refresh and downloads, offline meetings and documentation, notes sync, the status bar, offline mode, deleting and expiring offline data, view logs and crash reports. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class OfflineSyncTest {
    private val host = AppHost()
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val lb get() = RuntimeEnvironment.getApplication() as LBApplication

    init {
        // A new run starts as a new process: without the singletons earlier tests made (the local
        // broadcast manager would keep their screens' receivers, the others their first context and state).
        androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        listOf(app.belvenor.DocumentSyncManager::class.java, app.session.FingerprintAuthenticator::class.java,
            app.session.CredentialsManager::class.java, app.session.SharedPreferencesManager::class.java).forEach {
            // Each of these classes keeps its singleton in a static field named instance; a rename
            // makes this throw NoSuchFieldException and fails every test.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // ViewerState's instance object is kept, but each of its non-static fields is overwritten
        // with the value from a freshly constructed one, resetting its state in place.
        val fresh = com.alsavio.LB_Objects.ViewerState::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        com.alsavio.LB_Objects.ViewerState::class.java.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(com.alsavio.LB_Objects.ViewerState.instance, it.get(fresh)) }
    }

    @After
    fun tearDown() = host.close()

    /**
     * Each request as "METHOD path body" without the api/app_service/ prefix and trimmed, so a
     * bodyless GET of .../api/app_service/group/15 reads "GET group/15".
     */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path.substringAfter("api/app_service/")} ${it.body}".trim() }

    /** Runs the services the app started, as the system would; returns their class names. */
    private fun runStartedServices(): List<String> {
        val out = ArrayList<String>()
        while (true) {
            // Loops until no start intent is left; services started by a running service join the
            // queue and run in the same call.
            val intent = shadowOf(lb).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            out.add(cls.simpleName)
            // Each service is created and handed its intent with start ids 1, 2, 3 in running
            // order; asSubclass throws if the class is not a Service.
            Robolectric.buildService(cls, intent).create().startCommand(0, out.size)
        }
        return out
    }

    /** The shown views with this id. */
    private fun shown(root: View, id: Int): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            // A hidden view hides its whole subtree, so the walk stops there.
            if (!v.isShown) return
            if (v.id == id) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The device loses or gets back its network; the system tells the app. */
    private fun network(up: Boolean) {
        val cm = shadowOf(lb.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val info = ShadowNetworkInfo.newInstance(if (up) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, if (up) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        // When going down, mobile data gets the same disconnected info so neither network type
        // reports a connection.
        if (!up) cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info)
        cm.setActiveNetworkInfo(info)
        // The connectivity broadcast makes the app's receivers reread the state, and the settle
        // lets them react.
        lb.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        host.settle(500)
    }

    private fun avatarMenu(tabs: Activity, item: Int) {
        tabs.findViewById<View>(R.id.profile_round_image_view).performClick()
        val list = shadowOf(lb).latestListPopupWindow!!.listView!!
        // The row is chosen by equality of the adapter item and the menu string; first() throws if
        // none matches.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == tabs.getString(item) }
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        host.settle(300)
    }

    /** Signs in with "remember me", turns automatic offline sync on in the settings and signs in again. */
    private fun signedInWithAutoSync(): Activity {
        val first = host.follow(host.launch(com.alsavio.LB_Activities.LB_Splash_Activity::class.java))!!
        first.findViewById<android.widget.CompoundButton>(R.id.remember_me_switch).isChecked = true
        host.signIn(first, "alice", "board-2026")
        // Waits until the login screen has led on to the next activity.
        assertTrue(host.waitUntil { host.follow(first) != null })
        // The preference is written directly and committed synchronously instead of going through
        // the settings screen.
        lb.getSharedPreferences("lbSharedPreferencesFileTag", 0).edit().putBoolean("syncOfflineDataAutomaticallyActivated", true).commit()
        host.settle()
        // Drops services queued by the first sign-in, so runStartedServices later sees only those
        // of the second.
        shadowOf(lb).clearStartedServices()
        // Counting requests first lets the wait look only at new ones; group 15's request marks
        // the second sign-in's refresh.
        val before = sent().size
        val tabs = host.signedIn()
        assertTrue(host.waitUntil { sent().drop(before).contains("GET group/15") })
        host.settle(500)
        return tabs
    }

    @Test
    fun refreshesEveryGroupInTheBackgroundThenDownloadsItsDocuments() {
        signedInWithAutoSync()
        val services = runStartedServices()
        // The first wave must hold the four metadata downloaders.
        assertTrue(services.containsAll(listOf("MeetingMetadataDownloader", "DocumentationMetadataDownloader", "GroupMetadataDownloader", "LatestActivityMetadataDownloader")))
        // They fetch both of group 15's meeting lists (ending in 0 and 1), its documentation and
        // its nodes.
        assertTrue(host.waitUntil { sent().containsAll(listOf("GET meetings/15/loadMeetingsList/0", "GET meetings/15/loadMeetingsList/1", "GET documentation/15", "GET group/15/nodes")) })
        var downloads = emptyList<String>()
        // Document downloads are queued later, so services are run on every poll until some
        // appear; the assignment keeps that batch.
        assertTrue(host.waitUntil(40000) { downloads = runStartedServices(); downloads.isNotEmpty() })
        // That batch holds only document downloaders, and one of them must fetch PDF 301.
        assertTrue(downloads.all { it == "DocumentDownloader" })
        assertTrue(host.waitUntil { sent().contains("GET pdf/301/file") })
    }

    @Test
    fun theStatusBarShowsTheSynchronisationAndStopsIt() {
        val tabs = signedInWithAutoSync()
        runStartedServices()
        val downloading = tabs.getString(R.string.STATUS_DOWNLOADING)
        // Waits for a shown status bar with a text starting with the downloading string.
        assertTrue(host.waitUntil { shown(tabs.window.decorView, R.id.statusBar).any { bar -> texts(bar).any { it.startsWith(downloading) } } })
        assertTrue(host.waitUntil { shown(tabs.window.decorView, R.id.stopSynchronizationButton).isNotEmpty() })
        val stop = shown(tabs.window.decorView, R.id.stopSynchronizationButton).first()
        stop.performClick()
        host.settle(300)
        // Stopping hides the button and turns automatic sync off in the application.
        assertFalse(stop.isShown)
        assertFalse(lb.isAutoSyncAllowed)
    }

    @Test
    @Config(qualifiers = "h1600dp", shadows = [stub.PdfRendererStandIn::class, stub.PdfRendererStandIn.Page::class])
    fun notesSyncBothWaysOnceANoteIsDeletedInMyAnnotations() {
        val tabs = host.signedIn()
        // The minutes open in the viewer with PDF rendering done by the shadows configured on this
        // test.
        val viewer = host.minutesViewer(tabs)
        // A long press on the page content adds a note; the test takes the last post-it view as
        // the new one, types its text and confirms with the tick.
        fun note(text: String) = viewer.pdfViewerFragment.run {
            getPageContentLayout()!!.performLongClick()
            postItViews.values.last().apply { post_it_text_edit_text!!.setText(text); findViewById<View>(R.id.tick).performClick() }
        }
        val obsolete = note("Obsolete remark")
        // The note counts as uploaded once it holds a valid server id.
        assertTrue(host.waitUntil { obsolete.isNidValid })
        // Alice is out of the document's group for a moment: the server refuses this note, which stays on the device.
        val alice = host.backend.findUser("alice")
        // With group 12 dropped from Alice's groups, the server refuses the next note.
        alice.put("groups", JSONArray(listOf("15")))
        note("Too late")
        assertTrue(host.waitUntil { host.dialogTexts().contains(viewer.getString(R.string.UNKNOWN_ERROR)) })
        // Membership is restored so the later sync is accepted.
        alice.put("groups", JSONArray(listOf("12", "15")))
        // Meanwhile she wrote a note on another device.
        val notes = host.backend.data().getJSONArray("annotations")
        // A note written straight into the backend data for user 7 on file 401 in group 12, with
        // id 950.
        notes.put(JSONObject().put("nid", "950").put("uid", "7").put("fid", "401").put("group_id", "12").put("text", "From the tablet")
            .put("note_type", "sticky").put("page", "1").put("x", "100").put("y", "300").put("xp", "0.2").put("yp", "0.1").put("changed", "1776000000"))
        viewer.finish()
        tabs.findViewById<View>(R.id.my_annotations_tab_relative_layout).performClick()
        assertTrue(host.waitUntil { host.texts(tabs).contains("Obsolete remark") })
        // Edit mode shows a check box per note; only the obsolete note is ticked before deleting.
        tabs.findViewById<View>(R.id.my_annotations_edit_button).performClick()
        val list = tabs.findViewById<ListView>(R.id.my_annotations_list_view)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.title_of_note_text_view).text == "Obsolete remark" }
            .findViewById<View>(R.id.circularCheckBox).performClick()
        tabs.findViewById<View>(R.id.my_annotations_delete_button).performClick()
        // The server must end with exactly the tablet note and the note it refused before, so the
        // sync both deleted and uploaded.
        assertTrue(host.waitUntil { (0 until notes.length()).map { notes.getJSONObject(it).getString("text") }.sorted() == listOf("From the tablet", "Too late") })
        // The delete used the id the server had given the note.
        assertTrue(sent().contains("DELETE annotations/${obsolete.nid}"))
        val again = host.minutesViewer(tabs)
        // Reopening the viewer shows both remaining notes and not the deleted one.
        assertTrue(host.waitUntil { host.texts(again).containsAll(listOf("From the tablet", "Too late")) })
        assertFalse(host.texts(again).contains("Obsolete remark"))
    }

    @Test
    fun aDocumentationRefreshQueuedBeforeTheNetworkWentDownFetchesNothing() {
        signedInWithAutoSync()
        // The system hands a service's queued intents to one instance, in turn.
        val queued = generateSequence { shadowOf(lb).nextStartedService }.toList()
            .filter { it.component!!.className.endsWith(".DocumentationMetadataDownloader") }
        // Every queued start intent is drained and only the documentation refresh intents are
        // kept, at least two of them; the first runs on a new instance with start id 1 and must
        // send a documentation request.
        val service = Robolectric.buildService(com.alsavio.IntentServices.DocumentationMetadataDownloader::class.java, queued[0]).create().startCommand(0, 1)
        val documentation = Regex("GET documentation/\\d+")
        assertTrue(host.waitUntil { sent().any { it.matches(documentation) } })
        network(false)
        val before = sent().size
        // The second intent goes to the same instance once the network is down; no documentation
        // request may appear within the 6000 limit, so the wait returns false.
        service.withIntent(queued[1]).startCommand(0, 2)
        assertFalse(host.waitUntil(6000) { sent().drop(before).any { it.matches(documentation) } })
    }

    @Test
    fun goesOfflineRecordsViewsAndSendsThemWhenBack() {
        val tabs = host.meetingsTab()
        network(false)
        // Losing the network takes the application out of online mode while the cached meetings
        // stay listed.
        assertFalse(lb.isOnlineMode)
        assertTrue(host.texts(tabs).contains("Board meeting January"))
        val list = shown(tabs.window.decorView, R.id.list_view_meetings_tab_next).first() as ListView
        list.performItemClick(list.getChildAt(1), 1, 1)
        host.settle()
        // Opening meeting 502 offline must not send the view log.
        assertFalse(sent().contains("POST log/node_viewed {\"nid\":\"502\"}"))
        // Reconnecting must make the app call system/connect again; the count tells a new call
        // from earlier ones.
        val connects = sent().count { it == "POST system/connect" }
        network(true)
        assertTrue(host.waitUntil { sent().count { it == "POST system/connect" } > connects })
        host.settle()
        assertTrue(lb.isOnlineMode)
        host.signedIn()
        // The recorded view log is sent after the next signed-in screen appears.
        assertTrue(host.waitUntil { sent().contains("POST log/node_viewed {\"nid\":\"502\"}") })
    }

    @Test
    fun deletesAllOfflineData() {
        val tabs = host.signedIn()
        host.settle()
        network(false)
        // The purge is started offline from the avatar menu and first asks for confirmation with
        // the explanation text.
        avatarMenu(tabs, R.string.UNSYNC_ALL_DATA)
        assertTrue(host.dialogTexts().contains(tabs.getString(R.string.PURGE_LOCAL_DATA_EXPLAINATION)))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button_text).performClick()
        var login: Activity? = null
        // follow is polled until the tabs screen has led to another activity, which must be the
        // login.
        assertTrue(host.waitUntil { login = host.follow(tabs); login != null })
        assertTrue(login is com.alsavio.LB_Activities.LB_Activity_Login)
    }

    @Test
    fun sendsTheCrashReportFromTheLoginScreen() {
        host.signedIn()
        // The crash is recorded while signed in; the report goes out at the next start from the
        // splash screen.
        lb.logCrashDetails(IllegalStateException("viewer crashed"), true)
        host.follow(host.launch(com.alsavio.LB_Activities.LB_Splash_Activity::class.java))
        assertTrue(host.waitUntil { sent().any { it.startsWith("POST lb_crash_report") } })
        // The backend keeps the first report with the platform name and the exception message.
        val report = host.backend.data().getJSONArray("crash_reports").getJSONObject(0)
        assertEquals("Android", report.getString("os_name"))
        assertTrue(report.getString("crash_description").contains("viewer crashed"))
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun keepsAMeetingOfflineSyncsItAgainThenRemovesIt() {
        val tabs = host.meetingsTab()
        val list = shown(tabs.window.decorView, R.id.list_view_meetings_tab_next).first() as ListView
        // Row 0 is meeting 501, whose offline switch lies in the detail pane.
        list.performItemClick(list.getChildAt(0), 0, 0)
        host.settle()
        val switch = shown(tabs.window.decorView, R.id.sync_meeting_switch).first() as android.widget.CompoundButton
        val meetings = app.session.LocalMeetingsManager.getInstance(tabs)
        val done = tabs.getString(R.string.SYNC_MEETING_COMPLETE)
        var before = sent().size
        switch.performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(done) })
        // Turning the switch on downloads both PDFs of the meeting and records its last sync; the
        // completion dialog is then dismissed with yes.
        assertTrue(sent().drop(before).containsAll(listOf("GET pdf/401/file", "GET pdf/301/file")) && meetings.getLastSync("501") != null)
        // The last-sync line shows a date as four, two and two digits joined by hyphens, then a
        // space and more.
        assertTrue(switch.isChecked && host.texts(tabs).any { Regex("\\d{4}-\\d{2}-\\d{2} .*").matches(it) })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button_text).performClick()
        before = sent().size
        // Re-sync repeats the same downloads and shows the same completion dialog.
        shown(tabs.window.decorView, R.id.reSyncMeetingImageView).first().performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(done) })
        assertTrue(sent().drop(before).containsAll(listOf("GET pdf/401/file", "GET pdf/301/file")) && meetings.getLastSync("501") != null)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button_text).performClick()
        // Switching off asks for confirmation; after yes the sync record is gone and the
        // SYNC_OFFLINE label is back.
        switch.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button_text).performClick()
        host.settle()
        assertTrue(meetings.getLastSync("501") == null)
        assertTrue(!switch.isChecked && host.texts(tabs).contains(tabs.getString(R.string.SYNC_OFFLINE)))
    }

    @Test
    fun keepsTheGroupsDocumentationOfflineThenRemovesIt() {
        val tabs = host.signedIn()
        tabs.findViewById<View>(R.id.documentation_tab_relative_layout).performClick()
        // "Board meetings" on screen means the documentation tree has loaded.
        assertTrue(host.waitUntil { host.texts(tabs).contains("Board meetings") })
        val switch = tabs.findViewById<android.widget.CompoundButton>(R.id.sync_documentation_offline_switch)
        // Local store read for group 12, where 0f means never synced.
        val store = app.session.OfflineDocumentationStore(tabs)
        val before = sent().size
        switch.performClick()
        // Syncing fetches term 33's document list and the PDFs 402 and 301.
        assertTrue(host.waitUntil { sent().drop(before).containsAll(listOf("GET documentation/12/getTermDocuments/33", "GET pdf/402/file", "GET pdf/301/file")) })
        assertTrue(host.waitUntil { store.getLastSync("12") != 0f })
        assertTrue(switch.isChecked && host.texts(tabs).any { Regex("\\d{4}-\\d{2}-\\d{2} .*").matches(it) })
        switch.performClick()
        // Switching off first asks with the delete request text.
        assertTrue(host.dialogTexts().contains(tabs.getString(R.string.REQUEST_DELETE_OFFLINE_DOC)))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button_text).performClick()
        assertTrue(host.waitUntil { store.getLastSync("12") == 0f })
        assertTrue(!switch.isChecked && host.texts(tabs).contains(tabs.getString(R.string.SYNC_OFFLINE)))
    }

    @Test
    fun expiresOfflineDataByLifetimeWatermarkAndLostAccess() {
        // Group 15 gets a lifetime of 0, so its offline data is past its lifetime at the next
        // start; document 402 gets a watermark hash.
        host.backend.findGroup("15").put("sync_lifetime", 0)
        val documents = host.backend.data().getJSONArray("documents")
        (0 until documents.length()).map { documents.getJSONObject(it) }.first { it.getString("nid") == "402" }.put("watermark_hash", "w1")
        val tabs = signedInWithAutoSync()
        runStartedServices()
        val meetings = app.session.LocalMeetingsManager.getInstance(tabs)
        val stored = app.session.LocalDocumentManager.obtain(tabs)
        // Meetings 601 and 501 must both be kept offline first.
        assertTrue(host.waitUntil { meetings.getLastSync("601") != null && meetings.getLastSync("501") != null })
        // Services are run on each poll until 402 has its watermark record and its file is stored.
        assertTrue(host.waitUntil(40000) { runStartedServices(); stored.hasWatermark("402") && app.session.LocalStorageManager.fileExistsInFilesDir(tabs, "402") })
        host.settle()
        // At the next start, data past its lifetime goes, and so does the record of a watermarked document.
        host.follow(host.launch(com.alsavio.LB_Activities.LB_Splash_Activity::class.java))
        // The new start expires data: 601 goes while 501 stays, 402's watermark record goes, and
        // 401 remains stored.
        assertTrue(meetings.getLastSync("601") == null && meetings.getLastSync("501") != null)
        assertFalse(stored.hasWatermark("402"))
        assertTrue(stored.getAllDocuments().any { it.fileId == "401" })
        // Once group 12 loses its sync right, the next signed-in screen removes 501 as well.
        host.backend.findGroup("12").put("can_sync", false)
        host.signedIn()
        assertTrue(host.waitUntil { meetings.getLastSync("501") == null })
    }

    /** The texts shown inside [v]. */
    private fun texts(v: View): List<String> = if (v is android.widget.TextView) listOf(v.text.toString())
        else if (v is ViewGroup && v.isShown) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
}
