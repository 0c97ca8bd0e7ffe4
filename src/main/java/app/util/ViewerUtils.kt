/*
 * Helpers for the document viewer: thumbnail names, opening the full viewer, deleting cached note
 * previews, summing page heights and a page-position toast. openFullViewer first stores the
 * document in the shared ViewerFileManager. For a FileDocument it then restores saved viewing
 * values from LocalDocumentManager onto that stored object before the activity opens it.
 */
package app.util

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import app.meeting.FileDocument
import app.meeting.MeetingFile
import app.meeting.MyAnnotation
import app.meeting.Note2
import app.session.LocalDocumentManager
import app.session.LocalStorageManager
import app.session.ViewerFileManager
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.ResolvedImage
import com.alsavio.R

object ViewerUtils {
    fun getThumbnailName(i: Int): String {
        // Index 3 gives "thumbnail_3".
        val nameString = "thumbnail_$i"

        return nameString
    }

    fun openFullViewer(activityTabs: LB_Activity_Tabs, document: MeetingFile?) {
        // This must run first, because getDocumentNid and getDocument below read the shared
        // instance. A null document is still passed here, but nothing is opened.
        ViewerFileManager.obtainInstance().setDocument(document)
        if (document is FileDocument) {
            // The value from getLastViewedPageYp is stored as progress, and the value from
            // getLastViewedPage is stored as pageCount on the same FileDocument.
            val progress = LocalDocumentManager.obtain(activityTabs)
                    .getLastViewedPageYp(activityTabs, ViewerFileManager.obtainInstance().getDocumentNid())
            val pageCount = LocalDocumentManager.obtain(activityTabs)
                    .getLastViewedPage(activityTabs, ViewerFileManager.obtainInstance().getDocumentNid())
            (ViewerFileManager.obtainInstance().getDocument() as FileDocument).pageCount = pageCount
            (ViewerFileManager.obtainInstance().getDocument() as FileDocument).progress = progress
        }

        document?.let { activityTabs.openViewableFile(it, CountryContacts.ViewerType.FullViewer, "") }
    }

    fun deleteThumbnails(context: Context, notes_displayed_of_document_array_list: ArrayList<Note2>) {
        for (i in 0 until notes_displayed_of_document_array_list.size) {
            val nid = notes_displayed_of_document_array_list[i].getNid()
            // Notes with an empty nid have no thumbnail to delete and are skipped. The thumbnail is
            // the row preview cached under the note's preview name.
            if (nid != "") {
                LocalStorageManager.deleteFileInDirectory(context, false, "", MyAnnotation(notes_displayed_of_document_array_list[i]).getPreviewName(true))
            }
        }
    }

    fun getTotalHeight(pageCount: Int, pageHeightMap: HashMap<Int, HashMap<String, Int>>?): Int {
        var totalHeight = 0
        // Sums "height" for pages 0 to pageCount-1, skipping missing pages or heights. It only
        // runs when the map also has a key equal to pageCount. With keys 0, 1 and 2 and heights
        // 100 and 200 for the first two, pageCount 2 gives 300; with keys 0 and 1 only, it gives
        // 0.
        if (pageCount >= 0 && pageHeightMap != null && pageHeightMap.containsKey(pageCount) && pageCount > 0) {
            for (i in 0 until pageCount) {
                val pageHeightMapShape = pageHeightMap[i]
                val height: Int? = pageHeightMapShape?.get("height")
                if (height != null) {
                    totalHeight += height
                }
            }
        }

        return totalHeight
    }

    fun showPageToast(context: Context, positionSelected: Int, pdf_bitmap_page_array_list: ArrayList<ResolvedImage>): Toast {
        // positionSelected is zero-based and shown plus one, so position 0 of 5 pages fills the
        // string with "1" and "5". The toast is returned so the caller can cancel it.
        val toast = Toast.makeText(context, context.resources.getString(R.string.PAGE_X_OF_Y, (positionSelected + 1).toString(), pdf_bitmap_page_array_list.size.toString()), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.TOP or Gravity.END, 5, context.resources.getDimension(R.dimen.pdf_viewer_toast_position_offset).toInt())
        toast.show()

        return toast
    }
}
