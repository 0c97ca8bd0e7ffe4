/*
 * Robolectric tests that drive the app's meetings and tools tabs against the backend held by an
 * AppHost. Each test may first edit the backend's JSON state, then signs in, clicks through the
 * views and waits for the expected texts. It then checks both the requests the backend received
 * and how its state changed. The helpers find views by id among those on screen, read a dialog
 * fragment's texts by its tag, and write each received request as one "METHOD endpoint body" line
 * that assertions can match exactly.
 */
package com.alsavio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** My attendance for a meeting, a vote on a resolution of its agenda, my voting proxy, and a survey's answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class VotesTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own host and its
     * own backend state, and tearDown closes it afterwards.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * Returns the live meeting object from the backend's "meetings" array, so edits made before
     * sign-in change what the backend serves. first throws NoSuchElementException when no meeting
     * has that nid.
     */
    private fun meeting(nid: String): JSONObject {
        val all = host.backend.data().getJSONArray("meetings")
        return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("nid") == nid }
    }

    /**
     * The first vote of the backend state. Its "ballots" object is keyed by uid, and "7" is the
     * uid these tests treat as the signed-in member, as the proxy giver "7" at the end of
     * givesMyVotingProxy shows.
     */
    private val vote: JSONObject get() = host.backend.data().getJSONArray("votes").getJSONObject(0)

    /** Signs in; the meetings tab opens the first upcoming meeting, "Board meeting January" (501). */
    private fun meetingsTab(): Activity {
        val tabs = host.signedIn()
        // Waits until meeting 501's details have been requested before switching to the meetings
        // tab, so the tab has the meeting to show.
        host.waitUntil { host.backend.received().any { it.path.endsWith("app_service/meetings/501") } }
        host.settle()
        tabs.findViewById<View>(R.id.meetings_tab_relative_layout).performClick()
        host.settle()
        return tabs
    }

    /**
     * Depth-first search that skips any subtree not on screen and returns the first match in child
     * order. findViewById would return the first view with the id even when it is hidden, and a
     * layout may hold several views with one id.
     */
    private fun shown(root: View, id: Int): View? {
        if (!root.isShown) return null
        if (root.id == id) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) shown(root.getChildAt(i), id)?.let { return it }
        return null
    }

    /**
     * Throws when no fragment has that tag (the cast of null fails) or when the fragment has no
     * dialog yet.
     */
    private fun dialog(tabs: Activity, tag: String): View =
        ((tabs as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView

    /** The texts the dialog fragment with this tag shows. */
    private fun texts(tabs: Activity, tag: String): List<String> {
        // Collects, depth first, every shown TextView with non-blank text. Buttons and EditTexts
        // are TextViews, so their labels and contents are included.
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(dialog(tabs, tag))
        return out
    }

    /**
     * substringAfter drops the host and language prefix. A request with an empty body still ends
     * in a space, which is why expectations such as "DELETE vote/801 " have a trailing blank.
     */
    private fun sent(): List<String> = host.backend.received().map { "${it.method} ${it.path.substringAfter("app_service/")} ${it.body}" }

    @Test
    fun setsMyAttendanceWhenAskedAndTheQuorumShownChanges() {
        // With no stored answer for uid 7, the meeting starts as "Unconfirmed" with 2
        // participants. Answering "present" should raise the count to 3.
        meeting("501").getJSONObject("attendance").remove("7")
        val tabs = meetingsTab()
        assertTrue(host.texts(tabs).containsAll(listOf("Unconfirmed", "See 2 participants")))
        // With no stored answer, the attendance dialog is expected to be open already when the tab
        // appears.
        val asked = dialog(tabs, "meeting_attendance_dialog_fragment")
        asked.findViewById<View>(R.id.present).performClick()
        asked.findViewById<View>(R.id.yes_button_text).performClick()
        assertTrue(host.waitUntil { host.texts(tabs).contains("See 3 participants") })
        assertTrue(host.texts(tabs).contains("Present"))
        // Checks both what the app posted and that the backend stored the new status under uid 7.
        assertTrue(sent().contains("POST meetings/quorum {\"nid\":\"501\",\"quorum\":\"present\"}"))
        assertEquals("present", meeting("501").getJSONObject("attendance").getString("7"))
    }

    @Test
    fun anAttendanceChangeTheServerNeverGotSaysSoAndKeepsTheStoredStatus() {
        val tabs = meetingsTab()
        assertTrue(host.texts(tabs).contains("Present"))
        // Stopping the backend before the change makes the request fail. The shown status must
        // then stay "Present" rather than change before the server confirms it.
        host.backend.stop()
        shown(tabs.window.decorView, R.id.presence_linear_layout)!!.performClick()
        // The presence choices appear in a ListPopupWindow, reached through Robolectric's shadow
        // of the application.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow!!.listView!!
        // Finds the row by its string resource rather than by position, so the test does not
        // depend on row order.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == tabs.getString(R.string.QUORUM_SET_ABSENT) }
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        assertTrue(host.waitUntil { host.dialogTexts().contains(tabs.getString(R.string.UNKNOWN_ERROR)) })
        assertEquals("Present", tabs.findViewById<TextView>(R.id.presenceStatusTextView).text.toString())
    }

    @Test
    fun castsAVoteAndSeesTheResults() {
        val tabs = meetingsTab()
        shown(tabs.window.decorView, R.id.vote_icon_linear_layout)!!.performClick()
        host.settle()
        val view = dialog(tabs, "vote_fragment")
        assertTrue(texts(tabs, "vote_fragment").containsAll(listOf("Do you approve the 2027 budget?", "For", "Against", "Abstain")))
        val choices = view.findViewById<ListView>(R.id.vote_choices_list_view)
        // The first row, "For", goes out as choice 1 and is stored as ballot "1".
        choices.performItemClick(choices.getChildAt(0), 0, 0)
        view.findViewById<View>(R.id.post_vote_button).performClick()
        // The expected "66.0% (2/3)" shows two of three ballots as 66.0 rather than 66.7, so the
        // percentage is truncated, not rounded.
        assertTrue(host.waitUntil { texts(tabs, "vote_fragment").containsAll(listOf("Participation rate: 75%", "66.0% (2/3)")) })
        assertTrue(sent().contains("POST vote/ {\"node_id\":\"801\",\"choice\":1}"))
        assertEquals("1", vote.getJSONObject("ballots").getString("7"))
    }

    @Test
    fun cancelsMyVote() {
        // A stored ballot "3" makes the fragment open on the results: one of three ballots, shown
        // as "33.0% (1/3)".
        vote.getJSONObject("ballots").put("7", "3")
        val tabs = meetingsTab()
        shown(tabs.window.decorView, R.id.vote_icon_linear_layout)!!.performClick()
        host.settle()
        assertTrue(texts(tabs, "vote_fragment").containsAll(listOf("Participation rate: 75%", "33.0% (1/3)")))
        shown(dialog(tabs, "vote_fragment"), R.id.cancel_vote_button)!!.performClick()
        // After the DELETE, the choices list must come back on screen, and the uid 7 ballot must
        // be gone from the state.
        assertTrue(host.waitUntil { shown(dialog(tabs, "vote_fragment"), R.id.vote_choices_list_view) != null })
        assertTrue(texts(tabs, "vote_fragment").containsAll(listOf("For", "Against", "Abstain")))
        assertTrue(sent().contains("DELETE vote/801 "))
        assertTrue(!vote.getJSONObject("ballots").has("7"))
    }

    @Test
    fun aVoteOnAnAgendaPointWithoutADocumentShowsItsIcon() {
        // Gives the third agenda point (index 2) an empty doc_id and no node_document. Its vote
        // icon must still open the vote.
        meeting("501").getJSONArray("agenda").getJSONObject(2).put("doc_id", "").remove("node_document")
        val tabs = meetingsTab()
        shown(tabs.window.decorView, R.id.vote_icon_linear_layout)!!.performClick()
        host.settle()
        assertTrue(texts(tabs, "vote_fragment").containsAll(listOf("Do you approve the 2027 budget?", "For", "Against", "Abstain")))
    }

    @Test
    fun givesMyVotingProxyToAnotherMember() {
        val tabs = meetingsTab()
        tabs.findViewById<View>(R.id.give_proxies_meeting_button).performClick()
        host.settle()
        assertTrue(host.dialogTexts().containsAll(listOf("Proxy voting", "Bruno Keller", "Chloe Durand", "David Roux")))
        val list = dialog(tabs, "proxy_vote_dialog_fragment").findViewById<ListView>(R.id.proxy_vote_list_view)
        // Row 0, "Bruno Keller", is uid 8. The app posts receiver_id as a number, while the
        // backend stores the proxy's fields as strings.
        list.performItemClick(list.getChildAt(0), 0, 0)
        dialog(tabs, "proxy_vote_dialog_fragment").findViewById<View>(R.id.yes_button_text).performClick()
        // Reads the stored proxy only after the POST has arrived, since the request is sent
        // asynchronously.
        assertTrue(host.waitUntil { sent().any { it.startsWith("POST vote/501/grant_proxy/") } })
        val proxy = host.backend.data().getJSONArray("proxies").getJSONObject(0)
        assertEquals(listOf("501", "7", "8"), listOf(proxy["meeting"], proxy["giver"], proxy["receiver"]))
        assertTrue(sent().contains("POST vote/501/grant_proxy/ {\"receiver_id\":8}"))
    }

    @Test
    fun revokesMyVotingProxy() {
        // Seeds a proxy that uid 7 gave to uid 9 for meeting 501, so the revoke button applies.
        host.backend.data().put("proxies", JSONArray().put(JSONObject().put("meeting", "501").put("giver", "7").put("receiver", "9").put("date", "1765000000")))
        val tabs = meetingsTab()
        tabs.findViewById<View>(R.id.revoke_proxies_meeting_button).performClick()
        host.settle()
        assertTrue(host.dialogTexts().contains("Do you want to revoke your proxy for Board meeting January?"))
        dialog(tabs, "proxy_vote_dialog_fragment").findViewById<View>(R.id.yes_button_text).performClick()
        // The revoke is a POST with an empty body, hence the trailing space. Afterwards the
        // "proxies" array must be empty.
        assertTrue(host.waitUntil { sent().contains("POST vote/501/revoke_proxy/ ") })
        assertEquals(0, host.backend.data().getJSONArray("proxies").length())
    }

    /**
     * optJSONArray gives null while no submission exists, so this falls back to an empty array and
     * length() reads 0.
     */
    private val submissions: JSONArray get() = host.backend.data().optJSONArray("submissions") ?: JSONArray()

    /** Signs in, picks [label] on the tools tab and opens the first tool of the list; returns the tools details panel. */
    private fun tool(label: Int): Pair<Activity, View> {
        val tabs = host.signedIn()
        tabs.findViewById<View>(R.id.tools_tab_relative_layout).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow!!.listView!!
        // Builds the rows through the adapter's getView instead of reading the popup's children,
        // then clicks the matching row's tools_item_container.
        val rows = (0 until popup.adapter.count).map { popup.adapter.getView(it, null, popup) }
        rows.first { it.findViewById<TextView>(R.id.tools_item_text).text == tabs.getString(label) }
            .findViewById<View>(R.id.tools_item_container).performClick()
        // These lambdas look up the fragment and its list again on each call, so later calls see
        // the views as they are at that moment.
        val panel = { (tabs as FragmentActivity).supportFragmentManager.findFragmentByTag("tools_details_fragment_tag")?.view }
        val list = { panel()?.findViewById<ListView>(R.id.tools_details_list_view) }
        // Waits for at least one tool in the list before clicking the first one.
        assertTrue(host.waitUntil { (list()?.childCount ?: 0) >= 1 })
        list()!!.performItemClick(list()!!.getChildAt(0), 0, 0)
        return tabs to panel()!!
    }

    /** Opens the survey "Board self-evaluation 2026" and waits for its form. */
    private fun survey(): Pair<Activity, View> {
        val (tabs, panel) = tool(R.string.SURVEYS)
        // Waits for the form's labels. "Main strength*" carries the asterisk of the field that
        // aRequiredFieldLeftEmptyShowsTheGenericError leaves empty.
        assertTrue(host.waitUntil { host.texts(tabs).containsAll(listOf("Your assessment", "Main strength*", "Comments")) })
        return tabs to panel
    }

    @Test
    fun browsesPollsAndSeesTheirResults() {
        val (tabs, _) = tool(R.string.POLLS)
        // The expected texts keep the app's exact spacing: two spaces before the percentage and
        // one before "%".
        assertTrue(host.waitUntil { host.texts(tabs).containsAll(listOf("Date of the 2027 seminar", "June  33 %", "September  66 %")) })
        // The poll list comes from group 12's nodes, and the opened poll from node 814.
        assertTrue(sent().containsAll(listOf("GET group/12/nodes ", "GET node/814 ")))
    }

    @Test
    fun answersASurveySavesADraftAndSubmits() {
        val (tabs, panel) = survey()
        panel.findViewById<EditText>(R.id.textAreaEditText).setText("Clear agendas")
        panel.findViewById<View>(R.id.tool_details_save_draft_button).performClick()
        // Saving a draft sends only field "3" with is_draft true and must store exactly one
        // submission flagged as a draft.
        assertTrue(host.waitUntil { submissions.length() == 1 })
        assertTrue(sent().contains("POST webform_submission/701 {\"3\":\"Clear agendas\",\"is_draft\":true}"))
        assertTrue(submissions.getJSONObject(0).getBoolean("draft"))
        panel.findViewById<EditText>(R.id.surveyTextFieldEditText).setText("Preparation")
        host.settle(500)
        panel.findViewById<View>(R.id.tool_details_submit_button).performClick()
        // Submitting after the draft must turn that same submission (index 0) into a final one
        // rather than add a second, and it must carry field "2".
        assertTrue(host.waitUntil { !submissions.getJSONObject(0).getBoolean("draft") })
        assertEquals("Preparation", submissions.getJSONObject(0).getJSONObject("data").getString("2"))
        assertTrue(host.waitUntil { shown(tabs.window.decorView, R.id.tool_details_cancel_submission_button) != null })
    }

    @Test
    fun aRequiredFieldLeftEmptyShowsTheGenericError() {
        val (tabs, panel) = survey()
        panel.findViewById<EditText>(R.id.textAreaEditText).setText("Clear agendas")
        // Submits with field "2" (Main strength) empty. The POST goes out with is_draft false, the
        // backend stores nothing, and the app shows the generic error instead of a field-specific
        // message.
        panel.findViewById<View>(R.id.tool_details_submit_button).performClick()
        assertTrue(host.waitUntil { host.dialogTexts().containsAll(listOf(tabs.getString(R.string.ERROR), tabs.getString(R.string.UNKNOWN_ERROR))) })
        assertTrue(sent().contains("POST webform_submission/701 {\"3\":\"Clear agendas\",\"is_draft\":false}"))
        assertEquals(0, submissions.length())
    }

    @Test
    fun withdrawsMySubmission() {
        // Seeds a finished submission (sid 950) by uid 7 for survey 701, so the form opens with
        // its cancel button.
        host.backend.data().put("submissions", JSONArray().put(JSONObject().put("sid", "950").put("nid", "701").put("uid", "7")
            .put("draft", false).put("submitted", "1765400000").put("data", JSONObject().put("2", "Preparation"))))
        val (tabs, _) = survey()
        assertTrue(host.waitUntil { shown(tabs.window.decorView, R.id.tool_details_cancel_submission_button) != null })
        shown(tabs.window.decorView, R.id.tool_details_cancel_submission_button)!!.performClick()
        assertTrue(host.dialogTexts().contains(tabs.getString(R.string.SURVEY_CANCEL_EXPLAIN)))
        // The confirmation is reached as Robolectric's latest dialog rather than by a fragment
        // tag.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button_text).performClick()
        // Withdrawing sends DELETE webform_submission/<survey nid>/<sid>, and the backend must
        // drop the submission.
        assertTrue(host.waitUntil { sent().contains("DELETE webform_submission/701/950 ") })
        assertEquals(0, submissions.length())
    }
}
