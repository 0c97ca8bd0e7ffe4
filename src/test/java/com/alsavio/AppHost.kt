package com.alsavio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stub.BackendStub
import stub.DeviceKeyStore
import java.io.File

/**
 * The host's part of a run: the backend stand-ins on the ports of BuildConfig's servers (the second
 * one serves another region's data), and Robolectric driving the activities the app starts, as the
 * system would.
 */
class AppHost(dataFile: File = File("stubs/backend/example-data.json")) : AutoCloseable {
    val backend = stub(dataFile, 0)
    val secondServer = stub(File("stubs/backend/second-server.json"), 1)
    private val controllers = ArrayList<ActivityController<out Activity>>()

    init {
        // Each run starts as a new process would: the server list in its built order (a login may
        // reverse it in place), and none of the singletons, which keep their first context.
        BuildConfig.SERVER_URLS.split(",").toTypedArray().copyInto(app.resources.Constants.SERVER_ARRAY)
        listOf(app.belvenor.WebServiceClient::class.java, app.belvenor.DocumentSyncManager::class.java,
            app.belvenor.ChatSession::class.java, app.belvenor.GroupWebServices::class.java,
            app.database.DatabaseHelper::class.java, app.database.LBSQLiteManager::class.java,
            app.session.FingerprintAuthenticator::class.java, app.session.CredentialsManager::class.java,
            app.session.SharedPreferencesManager::class.java, app.session.LocalStorageManager::class.java,
            app.session.LocalDocumentManager::class.java, app.session.ViewerFileManager::class.java,
            app.session.RememberMePolicyManager::class.java, app.session.CrashReportManager::class.java,
            app.session.ToolsManager::class.java, app.session.LocalGroupsManager::class.java,
            app.session.DeviceInfo::class.java, app.security.AesGcmCipher::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        app.session.LocalMeetingsManager::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
        DeviceKeyStore.install()
        backend.start()
        secondServer.start()
    }

    private fun stub(data: File, server: Int) = BackendStub(data, java.net.URL(BuildConfig.SERVER_URLS.split(",")[server]).port,
        File(System.getProperty("stub.keystore")), "stubpass")

    /** Starts an activity (with the intent the system hands it, if any) and lets the app run until it is idle. */
    fun <T : Activity> launch(cls: Class<T>, intent: android.content.Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        settle()
        return controller.get()
    }

    /** Runs the main looper (and its delayed messages) while background work finishes. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Waits until the condition holds, running the app meanwhile. */
    fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            settle(200)
        }
        return condition()
    }

    /** Follows the activity that [from] started, as the system would, and returns it. */
    fun follow(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        val component = intent.component ?: return follow(from)
        val cls = Class.forName(component.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        settle()
        return controller.get()
    }

    /** Hands [intent] to the running [activity], as the system does for a singleTask activity. */
    fun deliver(activity: Activity, intent: android.content.Intent) {
        controllers.first { it.get() === activity }.newIntent(intent)
        settle()
    }

    /** Turns the device to landscape; [activity], which does not handle the change, is made anew as on a device. Returns the new one. */
    fun rotate(activity: Activity): Activity {
        org.robolectric.RuntimeEnvironment.setQualifiers("+land")
        val controller = controllers.first { it.get() === activity }
        controller.configurationChange(activity.resources.configuration)
        settle()
        return controller.get()
    }

    /** The texts the screen shows, in layout order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The texts of the dialog shown last, if one is showing. */
    fun dialogTexts(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { texts(it) } ?: emptyList()

    /** The texts of every dialog showing now. */
    fun shownDialogTexts(): List<String> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { d -> d.window?.decorView?.let { texts(it) } ?: emptyList() }

    private fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Types the credentials into the login form of [login] and presses its button. */
    fun signIn(login: Activity, username: String, password: String) {
        login.findViewById<TextView>(R.id.login_username_edit_text).text = username
        login.findViewById<TextView>(R.id.login_password_edit_text).text = password
        login.findViewById<View>(R.id.login_button).performClick()
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Launches the app and signs in on its login form; returns the screen the app opened then. */
    fun signedIn(username: String = "alice", password: String = "board-2026"): Activity {
        val login = follow(launch(com.alsavio.LB_Activities.LB_Splash_Activity::class.java))!!
        signIn(login, username, password)
        var next: Activity? = null
        check(waitUntil { next = follow(login); next != null }) { "no screen after the login" }
        settle()
        return next!!
    }

    /** Signs in and opens the Meetings tab once the group's meetings are loaded. */
    fun meetingsTab(): Activity {
        val tabs = signedIn()
        waitUntil { backend.received().any { it.path.endsWith("meetings/12/loadMeetingsList/1") } }
        settle()
        tabs.findViewById<View>(R.id.meetings_tab_relative_layout).performClick()
        settle()
        return tabs
    }

    /** Opens the first documentation document (Minutes March 2026) from [tabs] in the viewer and waits for its pages. */
    fun minutesViewer(tabs: Activity): com.alsavio.LB_Activities.LB_Activity_PDF_Viewer {
        tabs.findViewById<View>(R.id.documentation_tab_relative_layout).performClick()
        check(waitUntil { texts(tabs).contains("Minutes March 2026") }) { "no documentation list" }
        val list = tabs.findViewById<android.widget.ListView>(R.id.documentation_right_list_view)
        list.performItemClick(list.getChildAt(0), 0, 0)
        val viewer = follow(tabs) as com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
        check(waitUntil { viewer.pdfViewerFragment.notesAdapter?.count == 2 }) { "the minutes' pages did not load" }
        return viewer
    }

    override fun close() {
        // The run's background tasks end within it: one finishing in the next run would hand its
        // old application to that run's singletons.
        waitUntil { (android.os.AsyncTask.THREAD_POOL_EXECUTOR as java.util.concurrent.ThreadPoolExecutor).activeCount == 0 }
        settle(300)
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        backend.stop()
        secondServer.stop()
    }
}
