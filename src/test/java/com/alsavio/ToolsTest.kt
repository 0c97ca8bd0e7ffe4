/*
 * Exercises the tools tab under Robolectric. It covers the popup of tool lists filtered by the
 * group's disabled tools, announcements and their comments, server web forms opened in a WebView
 * with the session cookie, PDF links and file uploads from those pages, and a survey reached from
 * a meeting agenda. pick() opens the tools popup, builds its rows through the adapter and taps the
 * wanted one. The lists and details then live in the fragment tagged tools_details_fragment_tag.
 * details() searches only that fragment, so same-id views in the meetings tab's own panel are not
 * found. Requests are checked as strings from sent().
 */
package com.alsavio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.session.ToolsManager
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Activities.LB_Activity_WebView
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.SurveyAnswerStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The tools tab and its lists, announcements and comments, the server's web forms, and a survey from an agenda. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * Paths are cut after "app_service/". A path without that part is kept whole, so a file
     * download reads "GET /tool_files/...".
     */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path.substringAfter("app_service/")} ${it.body}".trim() }

    /** A view of the tools details fragment (the meetings tab holds a details panel of its own). */
    private fun <T : View> details(tabs: Activity, id: Int): T? =
        (tabs as FragmentActivity).supportFragmentManager.findFragmentByTag("tools_details_fragment_tag")?.view?.findViewById(id)

    /**
     * Gives null while the tools details fragment or its view does not exist yet, which the waits
     * below allow for.
     */
    private fun list(tabs: Activity) = details<ListView>(tabs, R.id.tools_details_list_view)

    /** Touches the tools tab and picks [label] in its popup; returns the labels the popup offered. */
    private fun pick(tabs: Activity, label: Int): List<String> {
        tabs.findViewById<View>(R.id.tools_tab_relative_layout).performClick()
        // The tools tab opens a ListPopupWindow. Its adapter holds one row per offered tool.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow!!.listView!!
        // Rows are built from the adapter with getView, and the tap goes to each row's container
        // rather than through the list's item click.
        val rows = (0 until popup.adapter.count).map { popup.adapter.getView(it, null, popup) }
        val labels = rows.map { it.findViewById<TextView>(R.id.tools_item_text).text.toString() }
        // indexOf gives -1 for a label that is not offered, and rows[-1] then throws.
        rows[labels.indexOf(tabs.getString(label))].findViewById<View>(R.id.tools_item_container).performClick()
        host.settle(500)
        return labels
    }

    /** Signs in, opens the announcements and selects the first one. */
    private fun announcement(): Activity {
        val tabs = host.signedIn()
        pick(tabs, R.string.ANNOUNCEMENTS)
        // Both the adapter count and the laid-out children are awaited, because getChildAt(0)
        // needs the row to exist as a view.
        assertTrue(host.waitUntil { list(tabs)?.adapter?.count == 2 && list(tabs)?.childCount == 2 })
        list(tabs)!!.performItemClick(list(tabs)!!.getChildAt(0), 0, 0)
        assertTrue(host.waitUntil { host.texts(tabs).contains("The financial statements are approved on 12 March 2027.") })
        return tabs
    }

    private fun webView(web: Activity) = web.findViewById<WebView>(R.id.web_view)

    @Test
    fun theToolsTabOffersTheListsTheGroupKeeps() {
        // Disabling announcements_feature for group 12 removes Announcements from the popup,
        // leaving Polls then Surveys.
        host.backend.findGroup("12").put("disabled_tools", JSONObject().put("announcements_feature", "announcements_feature"))
        val tabs = host.signedIn()
        val labels = pick(tabs, R.string.SURVEYS)
        assertEquals(listOf(tabs.getString(R.string.POLLS), tabs.getString(R.string.SURVEYS)), labels)
        assertTrue(host.waitUntil { host.texts(tabs).contains("Board self-evaluation 2026") })
        // After Surveys is picked, the tabs activity reports VoteKind.survey.
        assertEquals(CountryContacts.VoteKind.survey, (tabs as LB_Activity_Tabs).getCalendarData())
        // The announcement list must not show, so its first title must be absent.
        assertFalse(host.texts(tabs).contains("Financial calendar 2027"))
    }

    @Test
    fun twoPicksInARowBothShowTheirLists() {
        val tabs = host.signedIn()
        pick(tabs, R.string.POLLS)
        assertTrue(host.waitUntil { list(tabs)?.isShown == true && host.texts(tabs).contains("Date of the 2027 seminar") })
        // A second pick while the polls list is shown must replace it with the surveys list.
        pick(tabs, R.string.SURVEYS)
        assertTrue(host.waitUntil { list(tabs)?.isShown == true && host.texts(tabs).contains("Board self-evaluation 2026") })
    }

    @Test
    fun anAnswerTypedIntoASurveyIsKeptOnTheDevice() {
        val tabs = host.signedIn()
        pick(tabs, R.string.SURVEYS)
        assertTrue(host.waitUntil { list(tabs)?.childCount == 1 })
        list(tabs)!!.performItemClick(list(tabs)!!.getChildAt(0), 0, 0)
        assertTrue(host.waitUntil { host.texts(tabs).contains("Main strength*") })
        val field = details<EditText>(tabs, R.id.surveyTextFieldEditText)!!
        assertTrue(field.isShown)
        // Only the text is set; no save button is pressed.
        field.setText("Preparation")
        // read back from the device's store, as a new process would
        SurveyAnswerStore.clear()
        // Clearing and then reloading survey 701 reads the answers back from the device.
        SurveyAnswerStore.loadSurvey(tabs, "701")
        // Answers are keyed by survey nid 701, then by question index. This text field is index 2.
        assertEquals("Preparation", SurveyAnswerStore.getSingleAnswers()["701"]?.get(2))
    }

    @Test
    fun readsAnAnnouncementWithItsCommentsAndFiles() {
        val tabs = announcement()
        assertTrue(host.texts(tabs).containsAll(listOf("Financial calendar 2027", "Office closed in August")))
        // Comments show as "author - text". The middle part is not checked.
        assertTrue(host.waitUntil { host.texts(tabs).any { it.startsWith("Bruno Keller - ") && it.endsWith("Added to my agenda.") } })
        // Selecting the announcement fetches the group's nodes, node 811 and its comments.
        assertTrue(sent().containsAll(listOf("GET group/12/nodes", "GET node/811", "GET node/811/comments")))
    }

    @Test
    fun commentsOnAnAnnouncement() {
        val tabs = announcement()
        details<View>(tabs, R.id.tool_details_add_comment_button)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Yes_button_text acts as the send button of this dialog.
        dialog.findViewById<TextView>(R.id.send_comments_edit_text).text = "I will attend."
        dialog.findViewById<View>(R.id.yes_button_text).performClick()
        assertTrue(host.waitUntil { host.texts(tabs).any { it.startsWith("Alice Martin - ") && it.endsWith("I will attend.") } })
        // The dialog closes once the comment is sent.
        assertFalse(dialog.isShowing)
        // The comment body uses the nested und/value shape.
        assertTrue(sent().contains("POST comment {\"nid\":\"811\",\"comment_body\":{\"und\":[{\"value\":\"I will attend.\"}]}}"))
    }

    @Test
    fun aBlankCommentCannotBeSent() {
        val tabs = announcement()
        details<View>(tabs, R.id.tool_details_add_comment_button)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.send_comments_edit_text).text = "   "
        // Text of spaces only keeps send disabled, and the dialog stays open.
        assertFalse(dialog.findViewById<View>(R.id.yes_button_text).isEnabled)
        assertTrue(dialog.isShowing)
        assertFalse(sent().any { it.startsWith("POST comment") })
        // The first tool still has only its one existing comment.
        assertEquals(1, host.backend.data().getJSONArray("tools").getJSONObject(0).getJSONArray("comments").length())
    }

    @Test
    fun createsAnAnnouncementInTheServersFormWithTheSession() {
        val tabs = announcement()
        details<View>(tabs, R.id.add_tool_image_view)!!.performClick()
        val web = host.follow(tabs) as LB_Activity_WebView
        // The create form's URL joins the backend base URL, group 12 and the tool type.
        val url = host.backend.baseUrl() + "node/12/announcement/create"
        assertEquals(url, shadowOf(webView(web)).lastLoadedUrl)
        // The cookie for that URL must hold the session as SSESS4f1c followed by 36 characters of
        // hex digits and dashes.
        assertTrue(CookieManager.getInstance().getCookie(url).matches(Regex("SSESS4f1c=[0-9a-f-]{36}")))
    }

    @Test
    fun editsAToolInTheServersForm() {
        val tabs = announcement()
        details<View>(tabs, R.id.tool_details_edit_button)!!.performClick()
        val web = host.follow(tabs) as LB_Activity_WebView
        // Editing opens the form of node 811, the selected announcement.
        assertEquals(host.backend.baseUrl() + "node/811/announcement/edit", shadowOf(webView(web)).lastLoadedUrl)
    }

    @Test
    fun aPdfLinkOfTheWebPageOpensInThePdfViewer() {
        val tabs = announcement()
        details<View>(tabs, R.id.add_tool_image_view)!!.performClick()
        val web = host.follow(tabs) as LB_Activity_WebView
        val link = host.backend.baseUrl() + "tool_files/811/minutes-2026-03.pdf"
        val view = webView(web)
        // The WebViewClient is called directly with a .pdf link under the backend, as a tap in the
        // page would call it.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        var next: android.content.Intent? = null
        // Started activities are drained until one with a component appears, since the viewer
        // starts only after the file is fetched.
        assertTrue(host.waitUntil { next = generateSequence { shadowOf(web).nextStartedActivity }.firstOrNull { it.component != null }; next != null })
        assertEquals(LB_Activity_PDF_Viewer::class.java.name, next!!.component!!.className)
        // The viewer must be started with basic_pdf_viewer set to true.
        assertTrue(next!!.getBooleanExtra("basic_pdf_viewer", false))
        // The PDF is fetched from the backend by its full path before it is viewed.
        assertTrue(sent().contains("GET /tool_files/811/minutes-2026-03.pdf"))
    }

    @Test
    fun aFileChosenForAnUploadReachesThePage() {
        val tabs = host.signedIn()
        pick(tabs, R.string.ANNOUNCEMENTS)
        details<View>(tabs, R.id.add_tool_image_view)!!.performClick()
        val web = host.follow(tabs) as LB_Activity_WebView
        val view = webView(web)
        // the page's <input type=file> asks the browser's chrome client for a file
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        var given: Array<Uri>? = null
        // Returning true from onShowFileChooser means the client has taken the request and will
        // answer the callback.
        assertTrue(shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { given = it }, params))
        val chooser = shadowOf(web).nextStartedActivityForResult
        // The app wraps the GET_CONTENT intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // the system answers with the file the user picked
        val file = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        // The picked URI reaches the page's callback as a one-element array.
        assertArrayEquals(arrayOf(file), given)
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun aSurveyOnAnAgendaItemOpensInTheToolsTab() {
        val tabs = host.meetingsTab()
        assertTrue(host.waitUntil { host.texts(tabs).contains("Board self-evaluation 2026") })
        // Depth-first search for the first shown TextView whose text is the survey title.
        fun find(v: View): View? {
            if (v.isShown && v is TextView && v.text.toString() == "Board self-evaluation 2026") return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        var row = find(tabs.window.decorView)!!
        // Climbs from the text view to the list's direct child, the row view that performItemClick
        // expects.
        while (row.parent !is ListView) row = row.parent as View
        val tree = row.parent as ListView
        tree.performItemClick(row, tree.getPositionForView(row), 0)
        assertTrue(host.waitUntil { sent().contains("GET node/701") && list(tabs)?.isShown == true })
        // The title appears twice once the survey opens: once in the agenda and once in the tools
        // list.
        assertTrue(host.waitUntil { host.texts(tabs).count { it == "Board self-evaluation 2026" } == 2 })
        // Opening the survey from the agenda also sets the tools tab to VoteKind.survey.
        assertEquals(CountryContacts.VoteKind.survey, (tabs as LB_Activity_Tabs).getCalendarData())
    }
}
