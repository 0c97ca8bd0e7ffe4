package com.alsavio

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import stub.PdfRendererStandIn

/** The documentation tree, a folder's documents, the signature count, the PDF viewer and the media player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class DocumentsTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /** What the stand-in received, as "VERB endpoint body". */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path.substringAfter("api/app_service/")} ${it.body}".trim() }

    /** Signs in and opens the Documentation tab; waits for the tree. */
    private fun documentation(): Activity {
        // Signing in lands on the tabs activity; the Documentation tab is then tapped.
        val tabs = host.signedIn()
        tabs.findViewById<View>(R.id.documentation_tab_relative_layout).performClick()
        assertTrue(host.waitUntil { host.texts(tabs).contains("Board meetings") })
        return tabs
    }

    /**
     * Finds the first shown TextView with exactly this text. It then climbs to the nearest
     * ancestor that has a click listener, or stops at the root, and clicks it. Rows often take the
     * click on a container rather than on the label. A missing text throws.
     */
    private fun click(activity: Activity, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text && view.isShown -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var row = find(activity.window.decorView)!!
        // The loop stops at the root, whose parent is not a View.
        while (!row.hasOnClickListeners() && row.parent is View) row = row.parent as View
        row.performClick()
    }

    @Test
    fun treeShowsFoldersAndSmartFolders() {
        val tabs = documentation()
        assertTrue(host.texts(tabs).containsAll(listOf("Favorites", "To sign", "Unread", "Recent", "Board meetings", "Statutes and policies")))
        // Group 12, the signed-in user's first group, is the one whose tree is loaded.
        assertTrue(sent().contains("GET documentation/12"))
    }

    @Test
    fun signatureFolderShowsTheCountAwaitingMe() {
        // One document of group 12 still awaits alice's signature; the other one she signed.
        val tabs = documentation()
        // The badge is polled because the pending-signature count arrives separately from the
        // tree.
        assertTrue(host.waitUntil { badge(tabs) == "1" })
        assertTrue(sent().contains("GET signature_pending_document"))
    }

    /** The text after the signature folder's title: its badge. */
    private fun badge(tabs: Activity) = host.texts(tabs).let { it.getOrNull(it.indexOf("To sign") + 1) }

    @Test
    fun filterKeepsTheMatchingFolders() {
        val tabs = documentation()
        // The search field sits inside the documentation search container. A query set without
        // submitting filters the tree as the user types.
        tabs.findViewById<View>(R.id.search_documentation_view).findViewById<SearchView>(R.id.meetings_search_view).setQuery("Statutes", false)
        assertTrue(host.waitUntil { !host.texts(tabs).contains("Board meetings") })
        assertTrue(host.texts(tabs).contains("Statutes and policies"))
    }

    @Test
    fun folderListsItsDocuments() {
        val tabs = documentation()
        click(tabs, "Statutes and policies")
        assertTrue(host.waitUntil { host.texts(tabs).contains("Code of conduct") })
        // Opening a folder asks for its documents by group and term id, here 12 and 33.
        assertTrue(sent().contains("GET documentation/12/getTermDocuments/33"))
    }

    @Test
    fun anEmptyFolderSaysSo() {
        // Added before signing in, so the tree loads a folder (term 34 in group 12) that has no
        // documents.
        host.backend.data().getJSONArray("folders").put(org.json.JSONObject().put("tid", "34").put("gid", "12").put("title", "Archive 2020"))
        val tabs = documentation()
        click(tabs, "Archive 2020")
        assertTrue(host.waitUntil { host.texts(tabs).contains(tabs.getString(R.string.NO_FILE_PLACEHOLDER)) })
        assertTrue(sent().contains("GET documentation/12/getTermDocuments/34"))
    }

    @Test
    fun documentOpensInTheViewerOnItsFirstPage() {
        // The first folder, Favorites, is opened with the tree.
        val tabs = documentation()
        // The Favorites folder is opened with the tree, so its documents list on the right without
        // a tap.
        assertTrue(host.waitUntil { host.texts(tabs).contains("Minutes March 2026") })
        val list = tabs.findViewById<ListView>(R.id.documentation_right_list_view)
        // Row 0 is the minutes, document 401.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val viewer = host.follow(tabs) as LB_Activity_PDF_Viewer
        assertTrue(host.waitUntil { viewer.pdfViewerFragment.pdfPageManager?.getRenderer()?.pageCount == 2 })
        assertEquals(0, viewer.pdfViewerFragment.getPageNumber())
        assertTrue(host.texts(viewer).contains("Minutes March 2026"))
        // Opening the viewer fetches the document's details and its file, and logs it as viewed.
        val sent = sent()
        assertTrue(sent.contains("GET pdf/401"))
        assertTrue(sent.contains("GET pdf/401/file"))
        assertTrue(sent.contains("POST log/node_viewed {\"nid\":\"401\"}"))
        // An empty dialog list shows that no error appeared along the way.
        assertTrue(host.dialogTexts().isEmpty())
    }

    @Test
    fun audioDocumentPlaysTheDownloadedFile() {
        val tabs = documentation()
        assertTrue(host.waitUntil { host.texts(tabs).contains("Welcome message") })
        val list = tabs.findViewById<ListView>(R.id.documentation_right_list_view)
        // Row 1 is the audio document, 403.
        list.performItemClick(list.getChildAt(1), 1, 1)
        val player = host.follow(tabs)!!.findViewById<PlayerView>(R.id.videoView)
        assertTrue(host.waitUntil { player.player?.currentMediaItem != null })
        assertTrue(player.player!!.playWhenReady)
        val played = File(player.player!!.currentMediaItem!!.playbackProperties!!.uri.path!!)
        assertArrayEquals(File("stubs/backend/welcome-message.wav").readBytes(), played.readBytes())
        assertTrue(sent().contains("GET pdf/403/file"))
    }

    @Test
    fun documentTheServerCannotDeliverShowsTheError() {
        host.backend.data().getJSONArray("documents").getJSONObject(0).put("file", "removed.pdf")
        val tabs = documentation()
        assertTrue(host.waitUntil { host.texts(tabs).contains("Minutes March 2026") })
        val list = tabs.findViewById<ListView>(R.id.documentation_right_list_view)
        list.performItemClick(list.getChildAt(0), 0, 0)
        val viewer = host.follow(tabs)!!
        // The failure reaches the user as the generic unknown-error dialog in the viewer.
        assertTrue(host.waitUntil { host.dialogTexts().contains(viewer.getString(R.string.UNKNOWN_ERROR)) })
        assertTrue(sent().contains("GET pdf/401/file"))
    }
}
