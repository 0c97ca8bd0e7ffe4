package com.alsavio

import android.app.Activity
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RadioButton
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.CountryContacts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The main tabbed screen after a login, its groups, home dashboard and activities feed. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A new host per test instance.
     */
    private val host = AppHost()

    /**
     * Closes the host after every test.
     */
    @After
    fun tearDown() = host.close()

    /**
     * Unlike the other suites, this keeps the full path and drops the body.
     */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path}" }

    /**
     * False when the fragment is missing, not yet added, or hidden.
     */
    private fun shown(tabs: Activity, tag: String) =
        (tabs as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)?.isVisible == true

    /**
     * "Q4 financial report" is a feed entry, so its appearance means the home tab has finished
     * loading.
     */
    private fun home(): Activity {
        val tabs = host.signedIn()
        assertTrue(host.waitUntil { host.texts(tabs).contains("Q4 financial report") })
        return tabs
    }

    /**
     * findViewByPosition only returns rows that are laid out, so a row off screen makes this
     * throw.
     */
    private fun row(tabs: Activity, index: Int): View =
        tabs.findViewById<RecyclerView>(R.id.latest_activities_list_view).layoutManager!!.findViewByPosition(index)!!

    @Test
    fun loginOpensTheHomeTabOfTheFirstGroup() {
        val tabs = home()
        // Group 12, Board of Directors, is the first group, and its details and nodes are loaded.
        assertTrue(host.texts(tabs).contains("Board of Directors"))
        assertTrue(shown(tabs, "home_fragment"))
        assertTrue(sent().containsAll(listOf("GET /api/app_service/group/12", "GET /api/app_service/group/12/nodes")))
    }

    @Test
    fun tabClicksShowTheirFragments() {
        val tabs = home()
        val tabsToFragments = listOf(
            R.id.meetings_tab_relative_layout to "meetings_fragment",
            R.id.documentation_tab_relative_layout to "documentation_fragment",
            R.id.my_annotations_tab_relative_layout to "my_annotations_fragment_tag",
            R.id.home_tab_relative_layout to "home_fragment")
        // Each tab gets 500 ms to swap fragments, and the fragment's tag is the failure message.
        for ((tab, fragment) in tabsToFragments) {
            tabs.findViewById<View>(tab).performClick()
            host.settle(500)
            assertTrue(fragment, shown(tabs, fragment))
        }
        tabs.findViewById<View>(R.id.tools_tab_relative_layout).performClick()
        // The tools tab opens a list popup instead of a fragment.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow!!.isShowing)
        tabs.findViewById<View>(R.id.home_tab_relative_layout).performClick()
        // The members view is reached from the home tab's member area, not from a tab.
        tabs.findViewById<View>(R.id.member_relative_layout).performClick()
        host.settle(500)
        assertTrue(shown(tabs, "members_fragment_tag"))
    }

    /** Picks a group in the tenant chooser of the top bar. */
    private fun pickGroup(tabs: Activity, title: String) {
        // The spinner opens a popup that holds an expandable list of groups.
        tabs.findViewById<View>(R.id.group_spinner).performClick()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView.findViewById<ExpandableListView>(R.id.group_list_view)
        // Flattens every child into a (group, child) pair and takes the first whose text equals
        // the title; the code throws if none matches.
        val (g, c) = (0 until list.expandableListAdapter.groupCount).flatMap { g ->
            (0 until list.expandableListAdapter.getChildrenCount(g)).map { g to it } }
            .first { list.expandableListAdapter.getChild(it.first, it.second).toString() == title }
        // The packed child position is turned into a flat position for performItemClick.
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
    }

    @Test
    fun choosingAnotherGroupReloadsTheTabs() {
        val tabs = home()
        pickGroup(tabs, "Audit Committee")
        // Audit Committee is group 15, and choosing it reloads that group's nodes.
        assertTrue(host.waitUntil { sent().contains("GET /api/app_service/group/15/nodes") })
        assertTrue(host.texts(tabs).contains("Audit Committee"))
    }

    @Test
    fun aGroupOnAnotherServerSwitchesToThatServer() {
        val tabs = host.signedIn("frank")
        // the login applies both servers' sessions; the group of the one applied last is open
        val (title, server) = if ("Ethics Committee" in host.texts(tabs)) "Finance Committee" to host.backend
            else "Ethics Committee" to host.secondServer
        pickGroup(tabs, title)
        assertTrue(host.waitUntil { server.received().any { it.path.endsWith("/api/app_service/group/" + if (server == host.backend) "16" else "30") } })
        assertTrue(host.texts(tabs).contains(title))
    }

    @Test
    fun homeShowsLogoKpisMembersAndCalendar() {
        val tabs = home()
        val members = (0 until host.backend.data().getJSONArray("users").length())
            .count { host.backend.data().getJSONArray("users").getJSONObject(it).getJSONArray("groups").toString().contains("\"12\"") }
        assertTrue(host.waitUntil { host.texts(tabs).contains("$members " + tabs.getString(R.string.MEMBERS)) })
        // The calendar heading is today's month and year in the default locale.
        assertTrue(host.texts(tabs).containsAll(listOf("Members present", "Target: 12", java.text.SimpleDateFormat("MMMM yyyy").format(java.util.Date()))))
        assertNotNull(tabs.findViewById<ImageView>(R.id.logo_image_view).drawable)
        // The logo is fetched from the server and ends up as the image view's drawable.
        assertTrue(sent().contains("GET /files/logos/12.png"))
    }

    @Test
    fun missionOpensItsDialog() {
        val tabs = home()
        tabs.findViewById<View>(R.id.mission_linear_layout).performClick()
        host.settle(500)
        // Dialog texts are trimmed before comparing, so extra whitespace in the layout does not
        // matter.
        assertTrue(host.dialogTexts().map { it.trim() }.containsAll(listOf("Our mission", "Steer the foundation's long-term strategy.")))
    }

    @Test
    fun feedListsActivitiesAndOpensAPoll() {
        val tabs = home()
        assertTrue(host.texts(tabs).contains("Annual strategy poll"))
        assertTrue(host.texts(tabs).any { it.startsWith("Updated by Bruno Keller") && it.contains("December 14, 2026") })
        // Row 1 is the poll; opening it shows the tools details fragment with a poll as its
        // calendar kind.
        row(tabs, 1).performClick()
        host.settle(500)
        assertTrue(shown(tabs, "tools_details_fragment_tag"))
        assertEquals(CountryContacts.VoteKind.poll, (tabs as LB_Activity_Tabs).getCalendarData())
    }

    @Test
    @org.robolectric.annotation.Config(shadows = [stub.PdfRendererStandIn::class, stub.PdfRendererStandIn.Page::class])
    fun aDocumentOfTheFeedOpensInTheViewer() {
        val tabs = home()
        // Row 0 is the Q4 report, document 301.
        row(tabs, 0).performClick()
        var viewer: Activity? = null
        assertTrue(host.waitUntil { viewer = host.follow(tabs); viewer != null })
        assertTrue(viewer is com.alsavio.LB_Activities.LB_Activity_PDF_Viewer)
        assertTrue(host.waitUntil { host.texts(viewer!!).contains("Q4 financial report") && sent().contains("GET /api/app_service/pdf/301/file") })
    }

    @Test
    fun markingAnActivityReadIsSentAndShown() {
        val tabs = home()
        val radio = row(tabs, 0).findViewById<RadioButton>(R.id.radio_read_unread)
        // The radio starts checked for an activity not yet read; tapping it sends status false for
        // entity 301 in group 12.
        assertTrue(radio.isChecked)
        radio.performClick()
        assertTrue(host.waitUntil { !radio.isChecked })
        val post = host.backend.received().last { it.path.endsWith("latest-activities/update_status") }
        assertEquals("{\"group_id\":\"12\",\"entity_id\":\"301\",\"status\":false}", post.body)
        assertTrue(host.backend.data().getJSONArray("activities").getJSONObject(0).getJSONArray("read_by").toString().contains("\"7\""))
    }

    @Test
    fun aRefusedMarkKeepsTheDotAndShowsTheError() {
        val tabs = home()
        host.backend.data().getJSONArray("activities").remove(0)
        val radio = row(tabs, 0).findViewById<RadioButton>(R.id.radio_read_unread)
        radio.performClick()
        assertTrue(host.waitUntil { ShadowToast.getTextOfLatestToast() == tabs.getString(R.string.UNKNOWN_ERROR) })
        // After the refusal an error toast appears and the radio stays checked.
        assertTrue(radio.isChecked)
    }
}
