/*
 * Drives the meetings screens on Robolectric as a user would: each test gets the tabs activity
 * from the AppHost, clicks or types into its views, lets the host settle, then checks the texts on
 * screen and the requests the test backend recorded. One helper finds a single shown label to
 * click, and the other reads the meeting titles of one list in order. Each test builds its own
 * host with the class instance and closes it afterwards.
 */
package com.alsavio

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The meetings tab, a meeting with its agenda and attendees, its video link, printing, and the calendar. */
@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    /**
     * JUnit creates a new instance for each test method, so this host lives for one test only.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * Depth-first search that returns the first shown TextView whose whole text equals the
     * argument, or null; isShown is false when any ancestor is hidden, so "3" matches only a
     * visible label reading exactly "3", never "13".
     */
    private fun find(root: View, text: String): View? {
        if (root.isShown && root is TextView && root.text.toString() == text) return root
        // Children are searched in order and the first hit returns at once, so an earlier sibling
        // wins over later matches.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The meeting titles the shown list (upcoming or archived) holds, top to bottom. */
    private fun titles(tabs: Activity, list: Int): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // Only labels starting with "Board meeting" or equal to "Strategy seminar" count, so
            // dates and headers are skipped; the walk ignores visibility and collects in view-tree
            // order.
            if (v is TextView && (v.text.startsWith("Board meeting") || v.text == "Strategy seminar")) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Both tabs reuse the inner id list_view_meetings_tab_next, so the search starts from the
        // given tab container to get the right list.
        walk(tabs.findViewById<View>(list).findViewById(R.id.list_view_meetings_tab_next))
        return out
    }

    @Test
    fun browsesUpcomingAndArchivedMeetingsSortsAndSearches() {
        val tabs = host.meetingsTab()
        assertEquals(listOf("Board meeting January", "Strategy seminar"), titles(tabs, R.id.meetings_tab_next))
        tabs.findViewById<View>(R.id.archived_meeting_tab_text_view).performClick()
        host.settle()
        assertEquals(listOf("Board meeting November", "Board meeting October"), titles(tabs, R.id.meetings_tab_archived))
        tabs.findViewById<View>(R.id.sort_meetings).performClick()
        // The popup cannot be clicked on screen here, so its click listener is called directly
        // with the sort_last item, which turns the archived order from November-first to
        // October-first.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.sort_last))
        host.settle()
        assertEquals(listOf("Board meeting October", "Board meeting November"), titles(tabs, R.id.meetings_tab_archived))
        // The query is set without submitting; the list still filters and keeps only the October
        // meeting for "risk".
        tabs.findViewById<SearchView>(R.id.meetings_search_view).setQuery("risk", false)
        host.settle()
        assertEquals(listOf("Board meeting October"), titles(tabs, R.id.meetings_tab_archived))
        assertTrue(host.backend.received().any { it.path.endsWith("meetings/12/loadMeetingsList/0") })
    }

    @Test
    fun aSearchWithoutMatchSaysSoAndKeepsTheSearchBox() {
        val tabs = host.meetingsTab()
        tabs.findViewById<View>(R.id.archived_meeting_tab_text_view).performClick()
        host.settle()
        val search = tabs.findViewById<SearchView>(R.id.meetings_search_view)
        search.setQuery("zebra", false)
        host.settle()
        // With no match the NO_MEETING text replaces the rows while the "Archives" header stays.
        assertTrue(host.texts(tabs).containsAll(listOf(tabs.getString(R.string.NO_MEETING), "Archives")))
        assertTrue(search.isShown)
        search.setQuery("", false)
        // Clearing the query brings both archived titles back; waitUntil is used because the
        // reload is not immediate.
        assertTrue(host.waitUntil { host.texts(tabs).containsAll(listOf("Board meeting November", "Board meeting October")) })
        assertTrue(!host.texts(tabs).contains(tabs.getString(R.string.NO_MEETING)))
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun opensAMeetingWithItsAgendaAndAttendees() {
        val tabs = host.meetingsTab()
        // The tall screen configured on this test lets the ListView lay out both rows, since
        // getChildAt only returns rows that are on screen.
        val list = tabs.findViewById<View>(R.id.meetings_tab_next).findViewById<ListView>(R.id.list_view_meetings_tab_next)
        // Row 1 is the Strategy seminar, which the requests below identify as meeting 502.
        list.performItemClick(list.getChildAt(1), 1, 1)
        host.settle()
        assertTrue(host.texts(tabs).containsAll(listOf("Lakeside hotel", "Five-year plan")))
        // Each request as "METHOD path body"; a GET has an empty body, hence the trailing space in
        // the next check.
        val sent = host.backend.received().map { "${it.method} ${it.path} ${it.body}" }
        assertTrue(sent.contains("GET /api/app_service/meetings/502 "))
        assertTrue(sent.contains("POST /api/app_service/log/node_viewed {\"nid\":\"502\"}"))
        list.performItemClick(list.getChildAt(0), 0, 0)
        host.settle()
        assertTrue(host.texts(tabs).containsAll(listOf("Head office, room 4", "Approval of the minutes", "Minutes March 2026", "Board self-evaluation")))
        // The attendees dialog groups people by status and shows each group's count, e.g. two
        // present and one remote.
        tabs.findViewById<View>(R.id.show_x_attendees_text_view).performClick()
        host.settle()
        assertTrue(host.dialogTexts().containsAll(listOf("Present (2)", "Alice Martin", "Bruno Keller", "Remote (1)", "Chloe Durand", "Absent (1)", "David Roux")))
    }

    @Test
    fun joinsTheVideoConference() {
        val tabs = host.meetingsTab()
        tabs.findViewById<View>(R.id.meeting_vc_link).performClick()
        // Robolectric records the started intent instead of opening a browser.
        val intent = shadowOf(tabs).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://meet.example.org/board-501", intent.dataString)
    }

    @Test
    @Config(shadows = [stub.PrintStandIn::class, stub.WebPageStandIn::class])
    fun printsTheAgenda() {
        val tabs = host.meetingsTab()
        val list = tabs.findViewById<View>(R.id.meetings_tab_next).findViewById<ListView>(R.id.list_view_meetings_tab_next)
        list.performItemClick(list.getChildAt(0), 0, 0)
        host.settle()
        // The configured shadows record print job names and rendered pages; both lists are cleared
        // just before the click so only this print's output is checked.
        stub.PrintStandIn.jobs.clear()
        stub.WebPageStandIn.pages.clear()
        tabs.findViewById<View>(R.id.print_meeting_button).performClick()
        // the job is named after the open meeting's description
        host.waitUntil(5000) { stub.PrintStandIn.jobs.isNotEmpty() }
        assertEquals(listOf("Budget 2027 and audit plan"), stub.PrintStandIn.jobs)
        // each agenda point's row ends with its time
        val page = stub.WebPageStandIn.pages.last()
        assertTrue(page.contains("<td>10 min</td>"))
    }

    @Test
    fun jumpsFromTheCalendarToAMeetingOfAnotherGroup() {
        val tabs = host.signedIn()
        host.waitUntil { host.backend.received().any { it.path.endsWith("calendar/12") } }
        // Clicking day 3 on the tabs' calendar opens the full calendar as a dialog fragment under
        // the tag looked up below.
        find(tabs.window.decorView, "3")!!.performClick()
        host.settle()
        val full = (tabs as FragmentActivity).supportFragmentManager.findFragmentByTag("full_calendar_fragment") as DialogFragment
        val root = full.dialog!!.window!!.decorView
        // "›" moves the full calendar to the next month, where day 20 holds meetings of two
        // groups.
        find(root, "›")!!.performClick()
        host.settle()
        find(root, "20")!!.performClick()
        host.settle()
        assertTrue(host.dialogTexts().containsAll(listOf("Board meeting January", "Audit committee January", "Audit Committee")))
        val day = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.calendar_meeting_list_view)
        day.performItemClick(day.getChildAt(1), 1, 1)
        // A longer settle lets the switch to meeting 601 finish before the screen is read.
        host.settle(3000)
        assertTrue(host.texts(tabs).containsAll(listOf("Audit Committee", "Audit committee January", "External auditor report")))
        assertTrue(host.backend.received().any { it.path.endsWith("app_service/meetings/601") })
    }
}
