/*
 * Robolectric tests that drive the PDF viewer on the two-page minutes: they click its views, type
 * into its fields and dispatch built touch events, then check the viewer fragment's state and the
 * requests the host's backend recorded. Every test gets its own AppHost, which tearDown closes.
 * viewer() signs in and waits for the pages. newNote makes a sticky note through a long press, and
 * the share tests build on it through shareDialog, find and tick. sent() flattens the recorded
 * requests into "METHOD path body" strings, which the tests match by prefix or by equality.
 */
package com.alsavio

import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.dialog.NotesListDialog
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Custom_Views.PostItView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.PdfRendererStandIn

/** Reading, search, bookmarks, notes, drawing, the annotation list and sharing in the PDF viewer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class PdfViewerTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test starts with its own host
     * and backend data.
     */
    private val host = AppHost()

    /**
     * Runs after every test, whether it passes or fails, so each host is closed.
     */
    @After
    fun tearDown() = host.close()

    /**
     * Example: a POST to ".../api/app_service/annotations/" with body {"text":"x"} becomes "POST
     * annotations/ {"text":"x"}". A DELETE with an empty body loses its trailing space to trim(),
     * giving "DELETE annotations/<nid>". If a path lacks the prefix, substringAfter keeps the
     * whole path.
     */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path.substringAfter("api/app_service/")} ${it.body}".trim() }

    /** The notes the stand-in keeps. */
    private fun notes() = host.backend.data().optJSONArray("annotations") ?: JSONArray()

    /** Signs in, opens the first favourite (the two-page minutes) and waits for its pages. */
    private fun viewer(): LB_Activity_PDF_Viewer {
        val viewer = host.minutesViewer(host.signedIn())
        // Lets the asynchronous page loading finish before tests read the page count, page sizes
        // or the notes layout.
        host.settle(300)
        return viewer
    }

    /**
     * performClick runs the view's click listener synchronously, so its effects can be asserted on
     * the next line.
     */
    private fun LB_Activity_PDF_Viewer.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Sets the text, then fires the Go editor action the way the keyboard key would. The field's
     * own editor-action handling does the search or page jump.
     */
    private fun LB_Activity_PDF_Viewer.go(id: Int, text: String) =
        findViewById<EditText>(id).run { setText(text); onEditorAction(EditorInfo.IME_ACTION_GO) }

    /**
     * The event is built with downTime 0 and no meta state, then dispatched straight to the view,
     * so the view's touch handling sees it like a finger event.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /** A long press on the page at [y] opens a note; the text is typed and the tick saves it. */
    private fun newNote(viewer: LB_Activity_PDF_Viewer, text: String, y: Float = 200f): PostItView {
        // The DOWN event records the press point at (100, y) before the long click, so the note is
        // placed there; CANCEL then ends the gesture without a tap.
        val notesLayout = viewer.pdfViewerFragment.getPageContentLayout()!!
        touch(notesLayout, MotionEvent.ACTION_DOWN, 100f, y)
        notesLayout.performLongClick()
        touch(notesLayout, MotionEvent.ACTION_CANCEL, 100f, y)
        // Takes the last value of postItViews as the note just created, which holds only while the
        // map keeps insertion order.
        val note = viewer.pdfViewerFragment.postItViews.values.last()
        note.post_it_text_edit_text!!.setText(text)
        note.findViewById<View>(R.id.tick).performClick()
        // The note counts as saved only once the server has answered with an id, so later PUT and
        // DELETE checks can use note.nid.
        assertTrue(host.waitUntil { note.isNidValid })
        return note
    }

    private fun clickDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun pagesAreReadAndNavigated() {
        val viewer = viewer()
        val fragment = viewer.pdfViewerFragment
        viewer.click(R.id.search_image_view)
        // The page counter shows the total of two pages once the navigation bar is open.
        assertTrue(host.texts(viewer).contains("of 2"))
        viewer.click(R.id.page_next_image_view)
        // getPageNumber is zero-based while the index field is one-based, so page index 1 shows as
        // "2".
        assertEquals(1, fragment.getPageNumber())
        assertEquals("2", viewer.pageIndexEditText!!.text.toString())
        viewer.click(R.id.page_previous_image_view)
        assertEquals(0, fragment.getPageNumber())
        // A page number beyond the two pages lands on the last page (index 1) and not on an error.
        viewer.go(R.id.pdf_navigation_index_of_page, "9")
        assertEquals(1, fragment.getPageNumber())
        assertEquals("2", viewer.pageIndexEditText!!.text.toString())
        // Zoom: a pinch enlarges the pages and shows the bar that ends it.
        val scroll = fragment.getZoomImageView()!!
        // One downTime shared by every event of the pinch, so the view treats them as one gesture.
        val t = SystemClock.uptimeMillis()
        // Pointer ids 0 and 1; pinch copies the first n of them for the one-finger and two-finger
        // events.
        val ids = Array(2) { i -> MotionEvent.PointerProperties().also { it.id = i } }
        // Both fingers stay at y = 1300 and only their x positions change, so the spread is the
        // horizontal distance between them.
        fun pinch(action: Int, a: Float, b: Float, n: Int = 2) {
            val coords = arrayOf(a, b).map { x -> MotionEvent.PointerCoords().also { it.x = x; it.y = 1300f } }
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n, ids.copyOf(n).requireNoNulls(),
                coords.take(n).toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        pinch(MotionEvent.ACTION_DOWN, 100f, 0f, 1)
        // The pointer index 1 is shifted into the action, marking the second finger, at x = 200,
        // as the one going down.
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f)
        // The fingers move apart step by step: at i = 5 they sit at 50 and 350, so the gap grows
        // from 100 to 300 and the scale must rise above 1.
        for (i in 1..5) pinch(MotionEvent.ACTION_MOVE, 100f - 10 * i, 200f + 30 * i)
        // The second finger lifts at the final spread, which ends the scale gesture.
        pinch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 350f)
        assertTrue(fragment.pageScale > 1f)
        assertTrue(viewer.findViewById<View>(R.id.terminate_zoom_document_bar).isShown)
        viewer.click(R.id.terminate_zoom_button)
        // Ending the zoom puts the scale back to exactly 1, not just closer to it.
        assertEquals(1f, fragment.pageScale)
        assertFalse(viewer.findViewById<View>(R.id.terminate_zoom_document_bar).isShown)
        // Thumbnails: the pages as small images; a tap goes back to the viewer at that page.
        viewer.click(R.id.thumbnail_image_view)
        assertTrue(host.texts(viewer).contains("2 pages"))
        val thumbnails = viewer.findViewById<ListView>(R.id.thumbnail_documentation_list_view)
        // Thumbnails render asynchronously; the wait holds until the image view with id 1 has a
        // bitmap. Tapping it lands on page index 0.
        assertTrue(host.waitUntil { (thumbnails.findViewById<ImageView>(1)?.drawable as? BitmapDrawable)?.bitmap != null })
        thumbnails.findViewById<ImageView>(1).performClick()
        assertEquals(0, fragment.getPageNumber())
        assertTrue(fragment.isVisible)
        // Full screen (phones): the toolbar gives way to a bar that ends it.
        viewer.click(R.id.full_screen_image_view)
        // In full screen the toolbar is no longer shown; terminateFullScreen brings it back.
        assertFalse(viewer.findViewById<View>(R.id.toolbar).isShown)
        viewer.click(R.id.terminateFullScreen)
        assertTrue(viewer.findViewById<View>(R.id.toolbar).isShown)
    }

    @Test
    fun searchHighlightsTheMatchesOfAWord() {
        val viewer = viewer()
        val fragment = viewer.pdfViewerFragment
        viewer.click(R.id.search_image_view)
        viewer.go(R.id.pdf_navigation_search_word_edit_text, "minutes")
        // "minutes" occurs once on each page, so the highlight rectangles fall on page indices 0
        // and 1, in page order.
        assertEquals(listOf(0, 1), fragment.getHighlightRects().map { it.getPageIndex() })
        // The next button moves the current highlight from index 0 to 1.
        viewer.click(R.id.next_highlight_text_view)
        assertEquals(1, fragment.getHighlightIndex())
        viewer.go(R.id.pdf_navigation_search_word_edit_text, "quorum")
        // A word with no match leaves no highlight rectangles from the previous search.
        assertEquals(0, fragment.getHighlightRects().size)
    }

    @Test
    fun searchForADigitFindsEachMatchOnce() {
        val viewer = viewer()
        viewer.click(R.id.search_image_view)
        viewer.go(R.id.pdf_navigation_search_word_edit_text, "2")
        // The digit matches a single spot on the second page, so it must produce one rectangle and
        // no duplicates.
        assertEquals(listOf(1), viewer.pdfViewerFragment.getHighlightRects().map { it.getPageIndex() })
    }

    @Test
    fun nextOnTheLastMatchStaysOnIt() {
        val viewer = viewer()
        viewer.click(R.id.search_image_view)
        viewer.go(R.id.pdf_navigation_search_word_edit_text, "minutes")
        viewer.click(R.id.next_highlight_text_view)
        viewer.click(R.id.next_highlight_text_view)
        // Two nexts from the first of two matches stay on index 1, so the list does not wrap round
        // to the start.
        assertEquals(1, viewer.pdfViewerFragment.getHighlightIndex())
    }

    @Test
    fun bookmarkIsAddedFollowedAndDeleted() {
        val viewer = viewer()
        val fragment = viewer.pdfViewerFragment
        viewer.click(R.id.search_image_view)
        // The bookmark is added on the second page, which the panel then lists as "Go to page 2".
        viewer.click(R.id.page_next_image_view)
        viewer.click(R.id.bookmark_image_view)
        viewer.click(R.id.addBookmark)
        viewer.click(R.id.bookmark_image_view)
        assertTrue(host.texts(viewer).contains("Go to page 2"))
        // The bookmark icon toggles its panel, so each action here reopens it first.
        viewer.click(R.id.bookmark_image_view)
        viewer.click(R.id.page_previous_image_view)
        viewer.click(R.id.bookmark_image_view)
        // From the first page, following the bookmark jumps to page index 1.
        viewer.click(R.id.goToBookmark)
        assertEquals(1, fragment.getPageNumber())
        viewer.click(R.id.bookmark_image_view)
        viewer.click(R.id.deleteBookmark)
        viewer.click(R.id.bookmark_image_view)
        assertFalse(host.texts(viewer).contains("Go to page 2"))
        // Deleting must also remove the bookmark from the fragment's meetingNotes, not only from
        // the panel.
        assertTrue(fragment.meetingNotes.none { it.isBookmark() })
    }

    @Test
    fun bookmarkNeverSentIsDeletedWithoutARequest() {
        val tabs = host.signedIn()
        // The viewer is not settled here, so the bookmark is added and deleted right after
        // opening, before the host settles.
        var viewer = host.minutesViewer(tabs)
        viewer.click(R.id.search_image_view)
        viewer.click(R.id.bookmark_image_view)
        viewer.click(R.id.addBookmark)
        viewer.click(R.id.bookmark_image_view)
        viewer.click(R.id.deleteBookmark)
        host.settle()
        // Deleting a bookmark that has no server id must not send a DELETE.
        assertFalse(sent().any { it.startsWith("DELETE annotations") })
        viewer.finish()
        // Reopening the same document shows whether the bookmark survived; it must not be listed
        // on page 1.
        viewer = host.minutesViewer(tabs)
        viewer.click(R.id.search_image_view)
        viewer.click(R.id.bookmark_image_view)
        assertFalse(host.texts(viewer).contains("Go to page 1"))
    }

    @Test
    fun stickyNoteIsSavedAndEdited() {
        val viewer = viewer()
        val note = newNote(viewer, "Check the budget")
        val saved = notes().getJSONObject(0)
        assertEquals("Check the budget", saved.getString("text"))
        // The saved note carries the opened document's fid and its group id as the backend holds
        // them.
        assertEquals("401", saved.getString("fid"))
        assertEquals("12", saved.getString("group_id"))
        // A first save is a POST to the collection path, so the flattened string has
        // "annotations/" followed by a space and the body.
        assertTrue(sent().any { it.startsWith("POST annotations/ ") })
        note.post_it_text_edit_text!!.setText("Check the 2027 budget")
        note.findViewById<View>(R.id.tick).performClick()
        assertTrue(host.waitUntil { notes().getJSONObject(0).getString("text") == "Check the 2027 budget" })
        // Saving again is a PUT on the id the server gave at the first save.
        assertTrue(sent().any { it.startsWith("PUT annotations/${note.nid} ") })
        assertTrue(host.texts(viewer).contains("Check the 2027 budget"))
    }

    @Test
    fun noteTheServerRefusesShowsTheError() {
        val viewer = viewer()
        // Alice has left the document's group meanwhile.
        host.backend.findUser("alice").put("groups", JSONArray(listOf("15")))
        val notesLayout = viewer.pdfViewerFragment.getPageContentLayout()!!
        // Long click without a preceding touch: the note opens at whatever point the layout last
        // recorded.
        notesLayout.performLongClick()
        val note = viewer.pdfViewerFragment.postItViews.values.last()
        note.post_it_text_edit_text!!.setText("Too late")
        note.findViewById<View>(R.id.tick).performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(viewer.getString(R.string.UNKNOWN_ERROR)) })
        assertTrue(sent().any { it.startsWith("POST annotations/ ") })
        assertEquals(0, notes().length())
        // A refused save leaves the note without a valid id and stores nothing in the backend.
        assertFalse(note.isNidValid)
    }

    @Test
    fun stickyNoteIsDeleted() {
        val viewer = viewer()
        val note = newNote(viewer, "Obsolete remark")
        note.findViewById<View>(R.id.post_it_delete).performClick()
        assertTrue(host.dialogTexts().contains("Do you want to delete this note?"))
        // Deletion happens only after the confirm dialog's yes button.
        clickDialog(R.id.yes_button_text)
        assertTrue(host.waitUntil { notes().length() == 0 })
        // The DELETE has no body, so the flattened string ends at the note's id.
        assertTrue(sent().contains("DELETE annotations/${note.nid}"))
        assertFalse(host.texts(viewer).contains("Obsolete remark"))
    }

    /**
     * A larger screen and native graphics make the drawing land on a real bitmap, so the blank
     * check after undo is meaningful.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawingIsSavedAsAnAnnotation() {
        val viewer = viewer()
        val draw = viewer.pdfViewerFragment.getDrawView()!!
        // One stroke from (50, 50) to (250, 150) in ten moves.
        fun stroke() {
            touch(draw, MotionEvent.ACTION_DOWN, 50f, 50f)
            for (i in 1..10) touch(draw, MotionEvent.ACTION_MOVE, 50f + 20 * i, 50f + 10 * i)
            touch(draw, MotionEvent.ACTION_UP, 250f, 150f)
        }
        viewer.click(R.id.pen_linear_layout)
        assertTrue(viewer.findViewById<View>(R.id.drawing_frame_layout).isShown)
        // While drawing, the search icon is disabled.
        assertFalse(viewer.findViewById<View>(R.id.search_image_view).isEnabled)
        viewer.click(R.id.pen_color_image_view)
        // The colour choices sit in the popup window the colour icon opened last.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.pen_green_color).performClick()
        assertEquals(0xFF37B815.toInt(), draw.getDraw_paint().color)
        stroke()
        viewer.click(R.id.undo_linear_layout)
        // Undo removes the only stroke, leaving the canvas bitmap blank.
        assertTrue(app.util.ViewUtils.isBlankBitmap(draw.getCanvasBitmap()))
        viewer.click(R.id.marker_linear_layout)
        stroke()
        viewer.click(R.id.eraser_linear_layout)
        touch(draw, MotionEvent.ACTION_DOWN, 60f, 60f)
        touch(draw, MotionEvent.ACTION_UP, 60f, 60f)
        // Ending drawing mode saves the canvas as one annotation with note_type "drawing" and a
        // non-empty image.
        viewer.click(R.id.terminate_drawing_button)
        assertTrue(host.waitUntil { notes().length() == 1 })
        val saved = notes().getJSONObject(0)
        assertEquals("drawing", saved.getString("note_type"))
        assertTrue(saved.getString("image").isNotEmpty())
        assertTrue(viewer.findViewById<View>(R.id.search_image_view).isEnabled)
    }

    @Test
    fun annotationListJumpsToANoteAndDeletesIt() {
        val viewer = viewer()
        val fragment = viewer.pdfViewerFragment
        // The first page's height is used so that a press at height + 100 falls on the second
        // page.
        val pageHeight = fragment.pdfPageManager!!.getPageSizes()!![0]!!["height"]!!
        val note = newNote(viewer, "Second page remark", pageHeight + 100f)
        viewer.click(R.id.annotations_image_view)
        host.settle(300)
        // The dialog's title counts the notes, here one.
        assertTrue(host.dialogTexts().containsAll(listOf("All my annotations (1)", "Second page remark")))
        // Found again on each call, because the dialog fragment is created anew each time the list
        // opens.
        fun list() = (viewer.supportFragmentManager.findFragmentByTag("annotation_dialog_fragment") as NotesListDialog)
            .requireView().findViewById<ListView>(R.id.annotations_list_view)
        list().performItemClick(list().getChildAt(0), 0, 0)
        // Tapping the note's row jumps to its page, index 1.
        assertEquals(1, fragment.getPageNumber())
        viewer.click(R.id.annotations_image_view)
        host.settle(300)
        list().getChildAt(0).findViewById<View>(R.id.deleteNoteImageView).performClick()
        clickDialog(R.id.yes_button_text)
        assertTrue(host.waitUntil { notes().length() == 0 })
        assertTrue(sent().contains("DELETE annotations/${note.nid}"))
        viewer.click(R.id.annotations_image_view)
        // With the last note deleted, the list shows its empty message.
        assertTrue(host.dialogTexts().contains("No note yet"))
    }

    /** The shown view of the dialog shown last that reads [text]. */
    private fun find(text: String): View {
        // Depth-first search over the view tree. It returns the first shown TextView whose text
        // equals [text] exactly, so hidden views with the same text are skipped.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The !! fails the test when no shown view with that text exists.
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    /** Ticks the row that reads [text] in the share dialog. */
    private fun tick(text: String) {
        var row = find(text)
        // Walks up from the label to the first ancestor row that holds a check box. If none
        // exists, the cast of a non-view parent throws.
        while (row.findViewById<View>(R.id.circularCheckBox) == null) row = row.parent as View
        row.findViewById<View>(R.id.circularCheckBox).performClick()
    }

    /** Makes a note and opens its share dialog once the members are listed. */
    private fun shareDialog(viewer: LB_Activity_PDF_Viewer, text: String): PostItView {
        val note = newNote(viewer, text)
        // The share icon must be shown once the note is saved.
        assertTrue(note.share_post_it_image_view!!.isShown)
        note.share_post_it_image_view!!.performClick()
        // Waits until the member list has been loaded and shown.
        assertTrue(host.waitUntil { host.dialogTexts().contains("Bruno Keller") })
        return note
    }

    @Test
    fun turningTheDeviceWithTheShareDialogOpenLeadsToTheLogin() {
        val viewer = viewer()
        shareDialog(viewer, "For the finance team")
        // Rotating recreates the activity, and with the share dialog open the next started
        // activity is the login screen.
        assertTrue(host.follow(host.rotate(viewer)) is LB_Activity_Login)
    }

    @Test
    fun noteIsSharedWithMembersOrTeams() {
        val viewer = viewer()
        val note = shareDialog(viewer, "For the finance team")
        // The member list is requested for the note's id and the document's group 12.
        assertTrue(sent().contains("GET notes/${note.nid}/loadUsersNote/12"))
        val texts = host.dialogTexts()
        assertTrue(texts.containsAll(listOf("Chloe Durand", "David Roux")))
        // A member who is not offered for this note must not be listed.
        assertFalse(texts.contains("Emma Petit"))
        // Kept before the ticks so that its dismissal can be checked after sharing.
        val dialog = ShadowDialog.getLatestDialog()
        tick("Bruno Keller")
        // The counter reads ticked/total, so one of three members is ticked.
        assertTrue(host.dialogTexts().contains("Members (1/3)"))
        (find("Teams (0/1)").parent as View).performClick()
        host.settle(300)
        // A team row joins its member count and label with no space between them.
        assertTrue(host.dialogTexts().contains("2Members"))
        tick("Finance team")
        clickDialog(R.id.share_button_text_view)
        assertTrue(host.waitUntil { !dialog.isShowing })
        // The PUT body lists exactly the ticked member and the ticked team, as one-element arrays
        // of string ids.
        assertTrue(sent().contains("PUT annotations/${note.nid} {\"share_users\":[\"8\"],\"share_teams\":[\"61\"]}"))
        // The backend stores the shared users on the note.
        assertEquals("[\"8\"]", notes().getJSONObject(0).getJSONArray("share_users").toString())
    }

    @Test
    fun shareTheServerRefusesShowsTheError() {
        val viewer = viewer()
        shareDialog(viewer, "For Bruno")
        tick("Bruno Keller")
        // The note has been deleted on the server meanwhile.
        notes().remove(0)
        clickDialog(R.id.share_button_text_view)
        assertTrue(host.waitUntil { host.dialogTexts().contains(viewer.getString(R.string.UNKNOWN_ERROR)) })
    }
}
