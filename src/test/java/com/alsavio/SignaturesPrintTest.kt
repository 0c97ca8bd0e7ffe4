/*
 * Drives the app through Robolectric to check several features: signing and sealing a document,
 * adding signatures by import or by drawing, deleting signatures, printing a page range, a feed
 * document's summary, notes shown in My annotations, and the purge of notes. Each test signs in
 * through the shared host and navigates by clicking views. It then checks three things: what is on
 * screen, the requests the backend received (read back through sent() as "METHOD path body"
 * strings), and the backend's stored data. viewer() is the common entry point: it opens the first
 * document of the Documentation tab and waits until the renderer reports two pages. newSignature
 * builds on signatures(), which opens the popup and waits for every image to load.
 */
package com.alsavio

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.CustomDialog
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stub.PdfRendererStandIn

/** Signatures, print, summary, my annotations and the purge of my notes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class SignaturesPrintTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own host, and
     * tearDown closes it after the test.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /** The storage manager is made once per process and keeps its first context: a new run starts without it. */
    @Before
    fun newProcess() = app.session.LocalStorageManager::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /**
     * Turns each received request into one string of method, path after "api/app_service/", and
     * body. trim removes the trailing space left by an empty body, so a listing reads e.g. "GET
     * annotations".
     */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path.substringAfter("api/app_service/")} ${it.body}".trim() }

    /** Signs in, opens the Documentation tab and its first document (Minutes March 2026) in the viewer. */
    private fun viewer(tabs: Activity = host.signedIn()): LB_Activity_PDF_Viewer {
        tabs.findViewById<View>(R.id.documentation_tab_relative_layout).performClick()
        // The documentation list fills asynchronously, so the title must appear before its first
        // row is clicked.
        assertTrue(host.waitUntil { host.texts(tabs).contains("Minutes March 2026") })
        val list = tabs.findViewById<ListView>(R.id.documentation_right_list_view)
        // getChildAt(0) is the view at position 0 only while the list is unscrolled, as it is
        // right after loading.
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The row click starts the viewer. It is cast because the tests reach into its PDF
        // fragment.
        val viewer = host.follow(tabs) as LB_Activity_PDF_Viewer
        // A page count of 2 from the renderer shows that the file is loaded, so page, print and
        // signature steps act on a rendered document.
        assertTrue(host.waitUntil { viewer.pdfViewerFragment.pdfPageManager?.getRenderer()?.pageCount == 2 })
        return viewer
    }

    /** The signature popup's list, once its signatures and their images are loaded. */
    private fun signatures(viewer: LB_Activity_PDF_Viewer, count: Int): ListView {
        viewer.findViewById<View>(R.id.signature_image_view).performClick()
        // Tapping the signature icon opens a PopupWindow, which the application shadow exposes as
        // its latest popup.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView.findViewById<ListView>(R.id.signatures_list_view)
        // Rows can arrive before their images, so the wait covers both the count and every item's
        // bitmap. For example, count 1 matches the one seeded signature.
        assertTrue(host.waitUntil { list.adapter?.count == count && (0 until count).all { (list.adapter.getItem(it) as app.meeting.SignatureImage).hasBitmap() } })
        return list
    }

    /** Opens the signatures popup's "new signature" menu and picks [item]; returns the popup. */
    private fun newSignature(viewer: LB_Activity_PDF_Viewer, item: Int): android.widget.PopupWindow {
        // The seeded data holds one signature, so the popup is opened and loaded with count 1
        // before its menu is used.
        signatures(viewer, 1)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        popup.contentView.findViewById<View>(R.id.new_signature_image_view).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu listener is called directly with the chosen item, as a tap on the shown menu
        // would call it.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        return popup
    }

    /**
     * Presses yes on the newest dialog. The cast fails if that dialog is not a CustomDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as CustomDialog).yesButton.performClick()

    @Test
    fun placedSignatureSealsTheDocument() {
        val viewer = viewer()
        val list = signatures(viewer, 1)
        // Choosing the one signature places it on the page, which brings up the bar to terminate
        // and seal.
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertTrue(viewer.findViewById<View>(R.id.terminate_seal_document_bar).isShown)
        viewer.findViewById<View>(R.id.terminate_seal_document_button).performClick()
        // The seal button first asks for confirmation, and the seal request follows its yes
        // button.
        confirm()
        // optJSONArray gives null until signed_by exists, so the check stays false instead of
        // throwing while the seal is pending.
        assertTrue(host.waitUntil { host.backend.data().getJSONArray("documents").getJSONObject(0).optJSONArray("signed_by")?.length() == 1 })
        assertTrue(host.waitUntil { !viewer.findViewById<View>(R.id.signature_image_view).isShown })
        // single fails if there is no seal request or if there is more than one.
        val seal = sent().single { it.startsWith("POST signature_seal_pdf") }
        // The body must name file 401, signature 21 and page 1. The request itself is the
        // assertion message, so a failure prints it in full.
        assertTrue(seal, seal.contains("\"file_id\":\"401\"") && seal.contains("\"sign_id\":21") && seal.contains("\"page\":1"))
    }

    @Test
    fun importedSignatureIsUploadedAndListed() {
        val viewer = viewer()
        // The upload item starts an image picker for a result. The pending request is kept so its
        // reply can be delivered below.
        val popup = newSignature(viewer, R.id.upload)
        val pick = shadowOf(viewer).peekNextStartedActivityForResult()
        val image = Uri.parse("content://com.example.gallery/images/5")
        // The picked URI serves the decoded Base64 image of the backend's existing signature, so
        // the upload carries real image bytes.
        shadowOf(viewer.contentResolver).registerInputStream(image, java.io.ByteArrayInputStream(Base64.decode(
            host.backend.data().getJSONArray("signatures").getJSONObject(0).getString("image"), Base64.DEFAULT)))
        // A cursor answers the size query for the URI with one row, SIZE 305.
        shadowOf(viewer.contentResolver).setCursor(image, RoboCursor().apply { setColumnNames(listOf(OpenableColumns.SIZE)); setResults(arrayOf(arrayOf<Any>("305"))) })
        // Delivering RESULT_OK with the URI as data stands for the user's choice in the picker.
        shadowOf(viewer).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // The popup opens again with the new signature.
        assertTrue(host.waitUntil { popup.isShowing && popup.contentView.findViewById<ListView>(R.id.signatures_list_view).adapter?.count == 2 })
        assertTrue(sent().any { it.startsWith("POST signature {\"sign_image\":") })
        // The backend holds the seeded signature plus the uploaded one, 1 + 1 = 2.
        assertEquals(2, host.backend.data().getJSONArray("signatures").length())
    }

    /**
     * Native graphics mode makes drawing on the pad paint real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDrawnSignatureTooSmallIsRefused() {
        val viewer = viewer()
        newSignature(viewer, R.id.draw)
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        val pad = dialog.findViewById<View>(R.id.signature_drawing_view)
        // Touches are sent only after layout has given the pad a width.
        assertTrue(host.waitUntil { pad.width > 0 })
        // One stroke at y 50 from x 50 to 58 gives an 8-pixel line, which must be refused as too
        // small.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 55f, MotionEvent.ACTION_UP to 58f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 50f, 0))
        }
        dialog.yesButton.performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(viewer.getString(R.string.SIGNATURE_TOO_SMALL)) })
        // The space after "signature" keeps "POST signature_seal_pdf" from matching, so only an
        // upload counts.
        assertFalse(sent().any { it.startsWith("POST signature ") })
    }

    @Test
    fun aDrawnSignatureIsUploadedAndListed() {
        val viewer = viewer()
        val popup = newSignature(viewer, R.id.draw)
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        val pad = dialog.findViewById<View>(R.id.signature_drawing_view)
        assertTrue(host.waitUntil { pad.width > 0 })
        // Every event shares downTime t, so the events form a single gesture.
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        // Ten moves step 20 in x and 10 in y. With the down and up events the stroke runs from
        // (20, 20) to (220, 120), which is 200 by 100 pixels.
        for (i in 1..10) pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 20f + 20 * i, 20f + 10 * i, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 220f, 120f, 0))
        dialog.yesButton.performClick()
        // After the upload the popup is shown again and lists the seeded signature plus the drawn
        // one.
        assertTrue(host.waitUntil { popup.isShowing && popup.contentView.findViewById<ListView>(R.id.signatures_list_view).adapter?.count == 2 })
        assertTrue(sent().any { it.startsWith("POST signature {\"sign_image\":") })
    }

    @Test
    fun deletedSignatureLeavesTheList() {
        val viewer = viewer()
        val list = signatures(viewer, 1)
        // Each row has its own delete area. Row 0 is the seeded signature, id 21.
        list.getChildAt(0).findViewById<View>(R.id.delete_linear_layout).performClick()
        confirm()
        assertTrue(host.waitUntil { list.adapter.count == 0 })
        // The delete request carries the signature id in its path.
        assertTrue(sent().contains("DELETE signature/21"))
        assertEquals(0, host.backend.data().getJSONArray("signatures").length())
    }

    @Test
    fun signaturesTheServerCannotListShowTheError() {
        // A string where the signatures array belongs makes the backend's signature listing fail.
        host.backend.data().put("signatures", "broken")
        val viewer = viewer()
        viewer.findViewById<View>(R.id.signature_image_view).performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(viewer.getString(R.string.LOAD_SIGNATURES_ERROR)) })
    }

    @Test
    fun printRendersTheChosenPagesAndLogsThePrint() {
        val viewer = viewer()
        viewer.findViewById<View>(R.id.print_image_view).performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        // Selection 1 of the from spinner starts the range at the second page. With two pages,
        // only page index 1 is printed.
        dialog.findViewById<Spinner>(R.id.page_from_spinner).setSelection(1)
        // The pause lets the spinner's selection be handled before the print is confirmed.
        host.settle(300)
        dialog.yesButton.performClick()
        assertTrue(host.waitUntil { sent().contains("POST log/node_printed {\"nid\":\"401\"}") })
        // The print folder holds one bitmap, named for page index 1, so page 0 was not rendered.
        assertEquals(listOf("pdf_bitmap_page1"), File(viewer.filesDir, "temp_print_files").list()!!.toList())
        // The backend logs the print under the document's nid, 401.
        assertEquals("401", host.backend.data().getJSONArray("node_prints").getJSONObject(0).getString("nid"))
    }

    @Test
    fun printDialogShowsALabelAndNotesIncluded() {
        val viewer = viewer()
        viewer.findViewById<View>(R.id.print_image_view).performClick()
        val texts = host.dialogTexts()
        assertTrue(texts.contains("to"))
        // No dialog text may still hold the raw %1$s placeholder, so the format arguments were
        // filled in.
        assertFalse(texts.any { it.contains("%1\$s") })
        // Including notes is on by default: the switch is both visible and checked.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(R.id.include_notes_switch).run { isShown && isChecked })
    }

    @Test
    fun summaryOfADocumentFromTheFeed() {
        // The first feed activity is given PDF file 301 with has_summary and a summary text, so
        // its row opens the viewer with a summary.
        host.backend.data().getJSONArray("activities").getJSONObject(0).put("file", JSONObject().put("file_id", "301")
            .put("file_mime", "application/pdf").put("file_title", "Q4 financial report").put("has_summary", true)
            .put("summary", "Revenue grew by 4 percent."))
        val tabs = host.signedIn()
        assertTrue(host.waitUntil { host.texts(tabs).contains("Q4 financial report") })
        // The feed is a RecyclerView, so the row at adapter position 0 comes from its layout
        // manager.
        tabs.findViewById<RecyclerView>(R.id.latest_activities_list_view).layoutManager!!.findViewByPosition(0)!!.performClick()
        val viewer = host.follow(tabs) as LB_Activity_PDF_Viewer
        viewer.findViewById<View>(R.id.summary_image_view).performClick()
        assertTrue(host.dialogTexts().contains("Revenue grew by 4 percent."))
    }

    /** Signs in, makes the note "Check the budget" on the minutes in the viewer, closes it and opens My annotations. */
    private fun noteInMyAnnotations(): Pair<Activity, com.alsavio.LB_Custom_Views.PostItView> {
        val tabs = host.signedIn()
        val viewer = viewer(tabs)
        val pages = viewer.pdfViewerFragment.getPageContentLayout()!!
        // A long click on the page content creates a note. The test takes the last value of
        // postItViews as that new note.
        pages.performLongClick()
        val note = viewer.pdfViewerFragment.postItViews.values.last()
        note.post_it_text_edit_text!!.setText("Check the budget")
        // The tick saves the note. isNidValid then reports that it has a nid.
        note.findViewById<View>(R.id.tick).performClick()
        assertTrue(host.waitUntil { note.isNidValid })
        // Finishing the viewer returns to the tabs activity, where My annotations is opened.
        viewer.finish()
        tabs.findViewById<View>(R.id.my_annotations_tab_relative_layout).performClick()
        assertTrue(host.waitUntil { host.texts(tabs).containsAll(listOf("Minutes March 2026", "Check the budget")) })
        // The note is returned so a caller can compare its nid.
        return tabs to note
    }

    @Test
    fun aNoteMadeInTheViewerIsListedInMyAnnotationsAndOpensThere() {
        val (tabs, note) = noteInMyAnnotations()
        // My annotations lists the notes it fetched with GET annotations.
        assertTrue(sent().contains("GET annotations"))
        val list = tabs.findViewById<ListView>(R.id.my_annotations_list_view)
        list.performItemClick(list.getChildAt(0), 0, 0)
        val opened = host.follow(tabs) as LB_Activity_PDF_Viewer
        // The viewer receives the note's nid in the PostItNidToOpen extra and must show that
        // note's text.
        assertEquals(note.nid, opened.intent.getStringExtra("PostItNidToOpen"))
        assertTrue(host.waitUntil { host.texts(opened).contains("Check the budget") })
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun theChosenDocumentStaysMarkedWhenTappedAgain() {
        val tabs = noteInMyAnnotations().first
        val row = tabs.findViewById<RecyclerView>(R.id.my_annotations_documents_recycler_view).layoutManager!!.findViewByPosition(0)!!
        // The same row is tapped twice, with a pause after each tap. The second tap must not clear
        // the mark, and the row must still be shown before each tap.
        repeat(2) { assertTrue(row.isShown); row.performClick(); host.settle(300) }
        // The row's background after the second tap must still be the list selection color.
        assertEquals(tabs.getColor(R.color.listSelectColor), (row.background as ColorDrawable).color)
    }

    @Test
    fun purgeRemovesAllMyNotesOnTheServer() {
        // Two notes on document 401 from users 7 and 8. The expected result below leaves only 902,
        // the note of uid 8.
        host.backend.data().put("annotations", JSONArray().put(JSONObject().put("nid", "901").put("uid", "7").put("fid", "401").put("text", "Quorum?"))
            .put(JSONObject().put("nid", "902").put("uid", "8").put("fid", "401").put("text", "Agreed")))
        val tabs = host.signedIn()
        tabs.findViewById<View>(R.id.my_annotations_tab_relative_layout).performClick()
        host.settle(300)
        tabs.findViewById<View>(R.id.my_annotations_purge_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        // Yes stays disabled until the confirmation text is typed.
        assertFalse(dialog.yesButton.isEnabled)
        // Typing exactly CONFIRM_DELETE_NOTES_TEXT enables yes.
        dialog.findViewById<EditText>(R.id.purge_notes_edit_text).setText(tabs.getString(R.string.CONFIRM_DELETE_NOTES_TEXT))
        dialog.yesButton.performClick()
        // Both the purge request and the closing of the dialog are awaited.
        assertTrue(host.waitUntil { sent().contains("DELETE annotations/purge") && !dialog.isShowing })
        // Lists the nids left in the backend's annotations in order. Only 902 must remain.
        assertEquals(listOf("902"), (0 until host.backend.data().getJSONArray("annotations").length()).map { host.backend.data().getJSONArray("annotations").getJSONObject(it).getString("nid") })
    }
}
