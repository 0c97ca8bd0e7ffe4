/*
 * Shows a PDF's pages as a scrolling list of thumbnail rows, where each row holds up to
 * columnCount page bitmaps in the four slots of a PageImages. initThumbnailList first opens a
 * PdfRenderer on a background task and builds the page sizes, the empty rows and the per-page
 * notes. It then attaches the adapter and the scroll and touch listeners, and jumps to the
 * viewer's current page. As the list moves or settles, the scroll listener queues
 * loadRowsInBackground for empty rows near the visible one and blanks rows that have moved away,
 * so only a window of rows holds bitmaps. fillRow renders each page with its notes or reads it
 * from a file in /temp_thumbnail_files, and deletes far-away files once that folder holds 100. The
 * renderer and the page-size maps are shared with the hosting LB_Activity_PDF_Viewer and its
 * pdfViewerFragment.
 */
package app.pdf.viewer

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.AsyncTask
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.adapters.PdfThumbnailAdapter
import app.meeting.FileDocument
import app.meeting.MeetingNote
import app.session.LocalStorageManager
import app.session.ViewerFileManager
import app.util.EncryptedFileStore
import app.util.NotePageLayout
import app.util.ViewHelper
import app.util.ViewUtils
import app.util.ViewerUtils
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Custom_Views.PostItView
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.PageImages
import com.alsavio.R
import java.io.File
import java.util.LinkedList

/**
 * Must be hosted by LB_Activity_PDF_Viewer: getPdfViewer casts the activity to it, and the
 * renderer, page sizes, notes and post-it views are read from it or stored on it.
 */
class ThumbnailFragment : Fragment() {

    /**
     * Filled lazily by getPdfViewer on first use.
     */
    private var pdfViewer: LB_Activity_PDF_Viewer? = null
    /**
     * Set in onViewCreated only when a document exists; onHiddenChanged uses non-null as the sign
     * that a list may still need building.
     */
    private var documentFile: FileDocument? = null
    /**
     * One PageImages per list row, created by createEmptyRows. fillRow and resetRow replace
     * entries, and clearDistantRows blanks them in place. The scroll listener treats list
     * positions as indexes into this list.
     */
    var thumbnailRows: ArrayList<PageImages>? = null
    /**
     * Parsed from pdfViewerFragment.meetingNotes in initThumbnailList; before each row load,
     * onPreExecute passes it to convertPostItsToBitmaps, or an empty list while it is still null.
     */
    private var notes: ArrayList<MeetingNote>? = null
    /**
     * Index of the last page rendered from the PDF, not read from the cache; getPrefetchPages uses
     * it as the upper end of the range it may delete.
     */
    private var lastRenderedPage: Int = 0
    /**
     * -1 matches none of the AbsListView states (idle 0, touch scroll 1, fling 2) until the first
     * state change, so onListTouched treats the list as not being dragged.
     */
    private var scrollState = -1
    /**
     * Replaced in onCreateView with 4 on tablets and 2 otherwise, before any row is built; it sets
     * the pages per row and the divisor in rowForPage and setThumbnailBitmap.
     */
    private var columnCount = 4

    /**
     * In-memory list of thumbnail file names, read from disk once in onViewCreated. fillRow adds
     * to it after saving and evictOldThumbnails removes from it after deleting, so
     * thumbnailFileForID can answer without touching the disk.
     */
    private var cachedFileNames: ArrayList<String>? = null
    private var thumbnailAdapter: PdfThumbnailAdapter? = null
    private var listView: ListView? = null
    private val fragmentTag = "Thumbnail_Fragment"
    /**
     * Set back to false only by initThumbnailList's background work; onScroll sets it to true the
     * first time it runs, so its top-rows block runs at most once per load.
     */
    private var isLoading = false
    /**
     * Holds notes grouped per page, as splitNotesAcrossPages returns them; fillRow reads it with
     * the one-based key pageToRenderIndex + 1. fillRow's parameter of the same name is a different
     * map that holds page dimensions.
     */
    private var pageSizes: HashMap<Int, ArrayList<MeetingNote>>? = null
    /**
     * Row-loading tasks, each added right after execute and removed in onPostExecute or
     * onCancelled.
     */
    val runningTasks: ArrayList<AsyncTask<*, *, *>> = ArrayList()


    /**
     * Keeps a sliding window of filled rows around the first visible row: it loads ahead in the
     * direction of a drag, blanks rows that are three rows behind, and refills a wider window once
     * the list stops.
     */
    private val scrollListener: AbsListView.OnScrollListener =
            object : AbsListView.OnScrollListener {
                // First visible row from the previous onScroll; it is compared with the new one to
                // get the direction and becomes the centre of the window refilled when scrolling
                // goes idle.
                private var prevFirstVisible = 0
                // Set by a fling so that the next onScroll blanks the rows far from the old
                // position once.
                private var resetItems = false
                // Starts at -1 so that the first onScroll counts as a change even at row 0; after
                // that, repeated onScroll calls with the same first row do no loading.
                private var prevFirstTotall = -1
                // Direction of the last drag; it tells clearDistantRows which side of the list to
                // blank.
                private var isScrollingDown = true
                override fun onScroll(
                        view: AbsListView,
                        firstVisibleItem: Int,
                        visibleItemCount: Int,
                        totalItemCount: Int
                ) {

                    // Blanks rows relative to where the list was before this call. For example,
                    // moving down from row 10 clears rows 1 to 9 and keeps row 0, while moving up
                    // from row 5 clears every row from 8 to the end.
                    if (resetItems) {
                        clearDistantRows(
                                thumbnailRows,
                                prevFirstVisible,
                                isScrollingDown
                        )
                        resetItems = false
                    }
                    // Queues rows 0 and 1 when the list opens at the top. scrollToPage returns
                    // early for row 0 and leaves these two rows to this block.
                    if (!isLoading) {
                        isLoading = true
                        if (firstVisibleItem == 0) {

                            if (isRowEmpty(thumbnailRows, firstVisibleItem)) {
                                // When scaledPageSizes is missing, an empty map is passed; fillRow
                                // then returns at once because its size check fails, so no row is
                                // filled.
                                loadRowsInBackground(
                                        thumbnailRows,
                                        if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                            getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                        else
                                            HashMap(),
                                        firstVisibleItem
                                )
                            }
                            if (isRowEmpty(
                                            thumbnailRows, firstVisibleItem + 1
                                    )
                            ) {
                                loadRowsInBackground(
                                       thumbnailRows,
                                        if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                            getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                        else
                                            HashMap(),
                                        firstVisibleItem + 1
                                )
                            }
                        }
                    }

                    // Runs only when the first row has changed and a finger is dragging; fling
                    // movement loads nothing here and is handled when the list goes idle.
                    if (firstVisibleItem != prevFirstTotall) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            // Example of a drag from row 5 to row 6: row 3 is blanked, rows 7 and
                            // 8 are queued if empty, and row 6 is queued below.
                            if (prevFirstVisible < firstVisibleItem) {
                                isScrollingDown = true
                                // isRowEmpty returns true for negative indexes, so this guard also
                                // keeps resetRow from being given rows -3 to -1 near the top of
                                // the list.
                                if (!isRowEmpty(thumbnailRows, firstVisibleItem - 3)) resetRow(
                                        thumbnailRows,
                                        firstVisibleItem - 3
                                )

                                if (isRowEmpty(
                                                thumbnailRows, firstVisibleItem + 1
                                        )
                                ) {
                                    loadRowsInBackground(
                                            thumbnailRows,
                                            if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                             getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                            else
                                                HashMap(),
                                            firstVisibleItem + 1
                                    )
                                }
                                if (isRowEmpty(
                                                thumbnailRows, firstVisibleItem + 2
                                        )
                                ) {
                                    loadRowsInBackground(
                                            thumbnailRows,
                                            if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                                getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                            else
                                                HashMap(),
                                            firstVisibleItem + 2
                                    )
                                }
                            }
                            // Mirror of the downward case. For example, a drag from row 6 to row 5
                            // blanks row 8 and queues rows 4 and 3. Negative rows near the top
                            // pass the isRowEmpty check, and fillRow returns for them.
                            if (prevFirstVisible > firstVisibleItem) {
                                isScrollingDown = false
                                if (!isRowEmpty(thumbnailRows, firstVisibleItem + 3)) resetRow(
                                        thumbnailRows,
                                        firstVisibleItem + 3
                                )

                                if (isRowEmpty(
                                                thumbnailRows, firstVisibleItem - 1
                                        )
                                ) {
                                    loadRowsInBackground(
                                           thumbnailRows,
                                            if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                                getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                            else
                                                HashMap(),
                                            firstVisibleItem - 1
                                    )
                                }
                                if (isRowEmpty(
                                                thumbnailRows, firstVisibleItem - 2
                                        )
                                ) {
                                    loadRowsInBackground(
                                           thumbnailRows,

                                            if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                                getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                                            else
                                                HashMap(),
                                            firstVisibleItem - 2
                                    )
                                }
                            }

                            // The visible row is queued after its neighbours. Tasks started with
                            // AsyncTask.execute run one at a time in queue order, so the
                            // neighbours are rendered first.
                            if (isRowEmpty(
                                            thumbnailRows, firstVisibleItem
                                    )
                            ) {
                                loadRowsInBackground(
                                        thumbnailRows,

                                        if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                            getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                        else
                                            HashMap(),
                                        firstVisibleItem
                                )
                            }
                        }
                    }
                    // Both remembered values become the current row; prevFirstVisible also serves
                    // as the centre for the idle refill.
                    prevFirstVisible = firstVisibleItem
                    // Redraws on every scroll callback so that rows blanked or replaced above show
                    // their new state.
                    thumbnailAdapter?.notifyDataSetChanged()
                    prevFirstTotall = firstVisibleItem
                }

                // The stored state decides whether onScroll loads rows during a drag and whether
                // onListTouched stops the list.
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    this@ThumbnailFragment.scrollState = scrollState

                    // A fling marks the rows for clearing on the next onScroll, since onScroll
                    // loads nothing while flinging.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        resetItems = true
                    }
                    // On idle, fills the window from prevFirstVisible - 2 to prevFirstVisible + 3,
                    // queued in the order 0, -2, -1, +1, +2, +3. For example, stopping at row 4
                    // queues rows 4, 2, 3, 5, 6 and 7 when they are empty. Rows out of range count
                    // as empty, and fillRow ignores them.
                    if (this@ThumbnailFragment.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (isRowEmpty(thumbnailRows, prevFirstVisible)) {
                            loadRowsInBackground(
                                    thumbnailRows,
                                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                    else
                                        HashMap(),
                                    prevFirstVisible
                            )
                        }


                        if (isRowEmpty(
                                        thumbnailRows,
                                        prevFirstVisible - 2
                                )
                        ) {
                            loadRowsInBackground(
                                    thumbnailRows,
                                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                                    else
                                        HashMap(),
                                    prevFirstVisible - 2
                            )
                        }

                        if (isRowEmpty(
                                        thumbnailRows,
                                        prevFirstVisible - 1
                                )
                        ) {
                            loadRowsInBackground(
                                    thumbnailRows,
                                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes as HashMap<Int,HashMap<String,Int>>
                                    else
                                        HashMap(),
                                    prevFirstVisible - 1
                            )
                        }

                        if (isRowEmpty(
                                        thumbnailRows,
                                        prevFirstVisible + 1
                                )
                        ) {
                            loadRowsInBackground(
                                    thumbnailRows,
                                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                                    else
                                        HashMap(),
                                    prevFirstVisible + 1
                            )
                        }
                        if (isRowEmpty(
                                        thumbnailRows,
                                        prevFirstVisible + 2
                                )
                        ) {
                            loadRowsInBackground(
                                    thumbnailRows,
                                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                                    else
                                        HashMap(),
                                    prevFirstVisible + 2
                            )
                        }
                        if (isRowEmpty(
                                        thumbnailRows,
                                        prevFirstVisible + 3
                                )
                        ) {
                            loadRowsInBackground(
                                    thumbnailRows,
                                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                                    else
                                        HashMap(),
                                    prevFirstVisible + 3
                            )
                        }

                    }
                }
            }

    /**
     * Checks whether a cached thumbnail file exists for this page index.
     */
    private fun thumbnailFileForID(indexID: Int): Boolean {
        // Only the in-memory list is checked, so a file that is on disk but not in cachedFileNames
        // counts as missing and the page is rendered again.
        return if (cachedFileNames != null && cachedFileNames!!.isNotEmpty()) {
            cachedFileNames!!.contains(ViewerUtils.getThumbnailName((indexID)))
        } else {
            false
        }
    }

    /**
     * Passes every touch to onListTouched, whose result decides whether the event is consumed.
     */
    private val touchListener =
            View.OnTouchListener { view: View?, event: MotionEvent ->
                onListTouched(
                        event
                )
            }

    /**
     * A null list, a negative position or a position past the end all give null and count as
     * empty. A row is filled once any slot holds a bitmap, so the fresh PageImages from resetRow
     * and a row after clearRow both read as empty.
     */
    private fun isRowEmpty(thumbnailRows : ArrayList<PageImages>?,position: Int): Boolean {
        val pi: PageImages? = if (thumbnailRows != null && thumbnailRows.size > position && position >= 0) {
            thumbnailRows[position]
        } else {
            null
        }
        return ((pi == null)
                || (pi.original == null
                && pi.thumbnail == null
                && pi.preview == null
                && pi.cropped == null))
    }

    /**
     * Builds one blank row per columnCount pages. For example, 10 pages with 4 columns give i = 0,
     * 4 and 8, which makes three rows with rotation 1, 5 and 9. A null renderer or a document with
     * no pages gives an empty list.
     */
    private fun createEmptyRows(): ArrayList<PageImages> {
        LBApplication.getApplication(getPdfViewer())
                ?.addLog(LogEvent("$fragmentTag createEmptyStructureOfPdf"))
        val thumbnailRows: ArrayList<PageImages> = arrayListOf()
        for (i in 0 until (getPdfViewer().pdfRenderer?.pageCount ?: 0) step columnCount) {
            val pageImage = PageImages()
            pageImage.original = null
            pageImage.thumbnail = null
            pageImage.preview = null
            pageImage.cropped = null
            // Holds the one-based number of the row's first page, as fillRow sets it.
            pageImage.rotation = i + 1 // position da pagina
            thumbnailRows.add(pageImage)

        }
        return thumbnailRows
    }

    /**
     * Returns pdfPageManager.scaledPageSizes when it already has entries, so a repeated init does
     * not reopen every page. Otherwise it gives each page the desired width and a height in
     * proportion: a 600×800 page with a width of 200 has a ratio of 1.333 and gets a height of
     * 266.
     */
    private fun buildPageSizes(
            renderedPDFFile: PdfRenderer,
            desiredPageWidth: Int
    ): HashMap<Int, HashMap<String, Int>> {
        LBApplication.getApplication(getPdfViewer())
                ?.addLog(LogEvent("$fragmentTag createListViewStructure"))
        if (
                getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>> &&
                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes?.size?:0 > 0
        ){

            return getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes ?: HashMap()

        }

        val rows: HashMap<Int, HashMap<String, Int>> = HashMap()
        val start = 0
        val end = renderedPDFFile.pageCount
        val current = start
        // An empty document skips the loop and returns an empty map, which makes fillRow return
        // for every row.
        if (end > 0) {
            var i = current
            do {
                val pageIndex = i++

                val map = HashMap<String, Int>()

                // Each page is closed before the next is opened, because PdfRenderer allows only
                // one open page at a time.
                val page = renderedPDFFile.openPage(pageIndex)
                val ratio = page.height.toDouble() / page.width
                // toInt drops the fraction, so heights are rounded down.
                val pageHeight = (desiredPageWidth * (ratio)).toInt()
                map["width"] = desiredPageWidth
                map["height"] = pageHeight
                page.close()
                rows[pageIndex] = map
            } while (i < end)
        }
        return rows
    }

    // Pages far from the given one, whose cached thumbnails may be deleted
    private fun getPrefetchPages(next: Int): List<Int>? {
        // The cast requires rangeList to return a LinkedList; any other list type makes it throw.
        val pages =
                ViewUtils.rangeList(
                        0,
                        next - 3
                ) as LinkedList<Int>
        // The band between next - 3 and next + 3 lies outside both calls' bounds, so the files for
        // pages close to the one being rendered are kept.
        pages.addAll(

                (ViewUtils.rangeList(
                        next + 3, lastRenderedPage
                ))
        )

        return pages
    }

    /**
     * Only the upper bound is checked here; callers test with isRowEmpty first, which rules out
     * negative positions. The entry is replaced by a new object rather than cleared in place, and
     * its rotation is not set here.
     */
    private fun resetRow(thumbnailRows : ArrayList<PageImages>?, position: Int) {
        if (thumbnailRows !is ArrayList<PageImages> || thumbnailRows.size <= position) return
        val pageImages = PageImages()
        pageImages.original = null
        pageImages.thumbnail = null
        pageImages.preview = null
        pageImages.cropped = null
        thumbnailRows[position] = pageImages
    }

    /**
     * The cast throws when the fragment has no activity or is hosted by another activity type; the
     * result is cached in pdfViewer afterwards.
     */
    private fun getPdfViewer(): LB_Activity_PDF_Viewer {
        if (pdfViewer == null) {
            pdfViewer = activity as LB_Activity_PDF_Viewer
        }
        return this.pdfViewer!!
    }

    /**
     * Lists the same folder that fillRow writes to and evictOldThumbnails deletes from.
     */
    private fun listCachedFileNames(): ArrayList<String>? {
        return LocalStorageManager.listFileNames(getPdfViewer(), false, "/temp_thumbnail_files")
    }

    private fun countCachedFiles(): Int {
        return LocalStorageManager.countFiles(getPdfViewer(), false, "/temp_thumbnail_files")
    }

    /**
     * Does nothing below 100 cached files. From there on, each page that is not cached deletes the
     * files of pages far from it before it is rendered, and drops their names from cachedFileNames
     * so that thumbnailFileForID stays in step. A delete is issued for every index in the range,
     * whether or not a file exists for it.
     */
    private fun evictOldThumbnails(nPageToRender: Int) {
        if (countCachedFiles() >= 100) {
            val toDelete = getPrefetchPages(nPageToRender)
            if (toDelete != null && !toDelete.isEmpty()) {
                for (index in toDelete) {
                    val fileName: String = ViewerUtils.getThumbnailName((index))
                    if (cachedFileNames?.contains(fileName) == true) cachedFileNames?.remove(fileName)
                    LocalStorageManager.deleteFileInDirectory(
                            getPdfViewer(),
                            false,
                            "/temp_thumbnail_files",
                            fileName
                    )
                }
            }
        }
    }

    /**
     * Para a rolagem em curso quando a lista é tocada fora de uma rolagem por toque.
     */
    private fun onListTouched(event: MotionEvent): Boolean {
        // Returning false leaves the down event to the list itself, so it still scrolls and taps.
        if ((event.action == MotionEvent.ACTION_DOWN) &&
                (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
        ) {
            listView?.smoothScrollBy(0, 0)
            return false
        }
        return false
    }

    /**
     * Integer division maps a page index to its row; for example, page 9 with 4 columns is in row
     * 2, and with 2 columns in row 4.
     */
    private fun rowForPage(pageId: Int): Int {
        return pageId / columnCount
    }

    /**
     * Opens the file read-only. When PdfRenderer's constructor throws, the descriptor is closed
     * and the exception is rethrown; on success the renderer owns the descriptor, which
     * PdfRenderer.close also closes. The renderer is stored on the activity as well as returned.
     */
    private fun openPdfFile(file: File?): PdfRenderer {
        LBApplication.getApplication(getPdfViewer())
                ?.addLog(LogEvent("$fragmentTag openPdfFileInDescriptor"))
        val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        getPdfViewer().pdfRenderer = try {
            PdfRenderer(fileDescriptor)
        } catch (e: Exception) {
            fileDescriptor.close()
            throw e
        }
        return getPdfViewer().pdfRenderer ?: PdfRenderer(fileDescriptor)
    }

    /**
     * Sets up a [android.graphics.pdf.PdfRenderer] and related resources.
     */
    private fun openPdfRenderer() {
        LBApplication.getApplication(getPdfViewer())
                ?.addLog(LogEvent("$fragmentTag openPdfRenderer"))
        // A renderer that is already open is reused, so a repeated initThumbnailList from
        // onHiddenChanged does not open the file twice.
        if (getPdfViewer().pdfRenderer != null) return
        try {
            val f = EncryptedFileStore.resolveFile(
                    activity,
                    false,
                    ViewerFileManager.obtainInstance().getDecryptedFileName()
            )
            // When no decrypted file is found, the renderer stays null; initThumbnailList then
            // skips building rows, and its onPostExecute attaches no adapter.
            if (f != null) {
                getPdfViewer().pdfRenderer = openPdfFile(f)
            }
        } catch (e: Exception) {
            // Failures are only printed, leaving the renderer null, with the same result as a
            // missing file.
            e.printStackTrace()
        }
    }

    /**
     * Limpa o array do PageImages
     */
    private fun clearRow(it: PageImages) {
        // Clears in place, unlike resetRow, so the same object that the adapter's list holds shows
        // no bitmaps.
        it.original = null
        it.thumbnail = null
        it.preview = null
        it.cropped = null
    }

    /**
     * Limpa os PageImages afastados do indice passado: antes dele ao descer, depois dele ao subir.
     */
    private fun clearDistantRows(
            rows: ArrayList<PageImages>?,
            index: Int,
            isScrollingDown: Boolean
    ) {
        // A null list means the rows have not been built yet, so there is nothing to clear.
        if(rows == null)
            return;
        // Moving down clears rows 1 to index - 1 and always keeps row 0.
        if (isScrollingDown) {
            for (i in 0 until index) {
                if (
                        rows.size < i
                ) break
                if (
                        (i <= 0)
                ) continue
                clearRow(rows[i])
                rows[i] = rows[i]
            }
        } else {
            // Moving up clears from the last row down to index + 3. For example, with 20 rows and
            // index 5, rows 19 to 8 are cleared.
            for (i in rows.size - 1 downTo index + 2 + 1) {
                if (
                        rows.size <= i
                ) continue

                if (
                        i <= 0
                ) continue
                clearRow(rows[i])
                rows[i] = rows[i]
            }
        }
    }

    /**
     * Escrolla a lista até a página.
     */
    private fun scrollToPage(page: Int) {
        // Row 0 returns before setSelection, leaving the top rows to the scroll listener's
        // first-row block.
        val row = rowForPage(page)
        LBApplication.getApplication(getPdfViewer())
                ?.addLog(LogEvent(fragmentTag + " scrollToDesiredPosition"))
        if (row == 0) return
        // The list is moved first; then the target row, the row after it and the row before it are
        // queued in that order when empty.
        listView?.setSelection(row)
        if (isRowEmpty(thumbnailRows, row)) {
            loadRowsInBackground(
                    thumbnailRows,
                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                    else
                        HashMap(),
                    row
            )
        }
        if (isRowEmpty(thumbnailRows, row + 1)) {
            loadRowsInBackground(
                    thumbnailRows,
                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                    else
                        HashMap(),
                    row + 1
            )
        }
        if (isRowEmpty(thumbnailRows, row - 1)) {
            loadRowsInBackground(
                    thumbnailRows,
                    if (getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes is HashMap<Int,HashMap<String,Int>>)
                        getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes  as HashMap<Int,HashMap<String,Int>>
                    else
                        HashMap(),
                    row - 1
            )
        }
    }

    private fun setThumbnailBitmap(index: Int, newRow: PageImages?, bitmap: Bitmap?) {
        LBApplication.getApplication(getPdfViewer())
                ?.addLog(LogEvent(fragmentTag + " setThumbnailPageToThumbnailRowColumn"))
        // The column inside the row picks the slot the adapter shows in that column. For example,
        // page 6 with 4 columns gives 6 % 4 = 2, which is cropped. With 2 columns only thumbnail
        // and preview are used.
        val position = index.rem(columnCount)
        // rem gives only 0 to columnCount - 1, so with 2 columns the cropped and original slots
        // stay null. fillRow always passes a non-null row.
        when (position) {
            0 -> {
                newRow!!.thumbnail = bitmap
            }
            1 -> {
                newRow!!.preview = bitmap
            }
            2 -> {
                newRow!!.cropped = bitmap
            }
            3 -> {
                newRow!!.original = bitmap
            }
        }
    }


    /**
     * Builds a new row object and puts it in the list only at the end, so the adapter never sees a
     * half-filled row. When a page cannot be opened, the method returns early and the old entry
     * stays. It runs on the AsyncTask background thread.
     */
    private fun fillRow(thumbnailRows : ArrayList<PageImages>?,
                        pageSizes: HashMap<Int, HashMap<String, Int>>,
                        rowPositionToEdit: Int
    ) {
        // pageSizes has one entry per page, so any row index below the page count passes here;
        // columns past the last page are skipped below. An empty map makes every call return.
        if (pageSizes.size <= rowPositionToEdit || rowPositionToEdit < 0) return
        var pageToRenderIndex: Int

        val newRow = PageImages()
        // Same one-based first-page number as createEmptyRows gives; for example, row 2 with 4
        // columns gets 9.
        newRow.rotation = columnCount * rowPositionToEdit + 1
        if (columnCount > 0) {
            // Cada linha tem columnCount colunas
            for (i in 0 until  columnCount) {
                val columnIndex = i
                // Example: row 2 with 4 columns covers pages 8 to 11. In a 10-page document, pages
                // 10 and 11 are skipped, so that row's cropped and original slots stay null.
                pageToRenderIndex = (columnCount * rowPositionToEdit + columnIndex)

                if (pageToRenderIndex >= pageSizes.size || pageToRenderIndex >= getPdfViewer().pdfRenderer?.pageCount ?: 0) {
                    continue
                }
                val fileName = ViewerUtils.getThumbnailName((pageToRenderIndex))
                if (thumbnailFileForID(pageToRenderIndex)) {
                    // Não há criar mais bitmap, mas associar id da página à linha
                    val cachedPage: Bitmap? = LocalStorageManager.getStorageManager(getPdfViewer()).loadBitmapFrom(
                            false,
                            "/temp_thumbnail_files",
                            fileName
                    )
                    setThumbnailBitmap(pageToRenderIndex, newRow, cachedPage)

                } else {
                    // Old files are deleted before rendering, so the cache stays near its limit;
                    // the far range is measured from this page up to the previous
                    // lastRenderedPage.
                    evictOldThumbnails(pageToRenderIndex)
                    val notes = this.pageSizes ?: HashMap()
                    // Notes are keyed by one-based page number, hence the + 1.
                    val pageNotes = ViewUtils.getListOrEmpty(notes, pageToRenderIndex + 1)
                    val pdfPage  = try {
                         getPdfViewer().pdfRenderer?.openPage(pageToRenderIndex)
                    }catch (e : java.lang.Exception){
                        return;
                    }
                    if ( pdfPage == null)
                        return
                    val unscaledWidth = pdfPage.width
                    val unscaledHeight = pdfPage.height
                    // The page is rendered 300 pixels wider than its own width, and
                    // ViewHelper.scaleDimension derives the height from the page's original
                    // dimensions.
                    val renderedWidth = unscaledWidth + 300
                    val renderedHeight =
                            ViewHelper.scaleDimension(unscaledHeight, unscaledWidth, renderedWidth)

                    val newPage = NotePageLayout.INSTANCE.renderPageWithNotes(
                            context,
                            pdfPage,
                            pageSizes,
                            (pageToRenderIndex),
                            pageNotes ?: ArrayList(),
                            renderedWidth,
                            renderedHeight
                    )
                    if (newPage != null) {
                        // ARGB_4444 uses 2 bytes per pixel. The mutable copy is what gets saved
                        // and shown.
                        val newPaBitmap =
                                newPage.copy(Bitmap.Config.ARGB_4444, true)
                        // Updated only after a page is actually rendered; cache hits leave it
                        // unchanged.
                        lastRenderedPage = pageToRenderIndex
                        // Salva nova miniatura em arquivo
                        val fileManager =
                                LocalStorageManager.getStorageManager(getPdfViewer())
                        fileManager.saveBitmapToCache(
                                "/temp_thumbnail_files",
                                fileName,
                                newPaBitmap
                        )
                        // Recording the name lets later fills of this row load the file instead of
                        // rendering the page again.
                        cachedFileNames?.add(fileName)

                        setThumbnailBitmap(pageToRenderIndex, newRow, newPaBitmap)
                    }

                }
            }

        }
        // A row index past the end of the list builds the row and then discards it.
        if (thumbnailRows is ArrayList<PageImages> && thumbnailRows.size > rowPositionToEdit) {
            thumbnailRows[rowPositionToEdit] = newRow
        }
    }

    /**
     * Each call runs fillRow for one row. Because AsyncTask.execute uses a single serial
     * background thread, row fills happen one at a time in the order they were queued.
     * onPreExecute runs first on the main thread, and onPostExecute runs there afterwards.
     */
    private fun loadRowsInBackground(
            rows: ArrayList<PageImages>?,
            pageSizes: HashMap<Int, HashMap<String, Int>>,
            position: Int
    ) {
        val asyncTask: AsyncTask<*, *, *> = (object : AsyncTask<Void, Void?, Boolean>() {
            override fun doInBackground(vararg voids: Void): Boolean {
                fillRow(rows,pageSizes, position)
                return true
            }

            public override fun onPostExecute(success: Boolean) {
                // The task is removed before the readiness check, so finished tasks leave
                // runningTasks even after the fragment is gone.
                runningTasks.remove(this)
                // When the fragment is not ready, the adapter is not notified.
                if (!ViewUtils.isFragmentReady(this@ThumbnailFragment)) return
                ViewUtils.notifyAdapterChanged(thumbnailAdapter)
            }

            override fun onCancelled() {
                super.onCancelled()
                runningTasks.remove(this)
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // Before each row load, the temp_print_files folder is created if missing, or its
                // files are cleared if it exists.
                val directory = File(pdfViewer?.filesDir.toString() + "/temp_print_files")
                if (!directory.exists()) {
                    directory.mkdir()
                } else {
                    LocalStorageManager.clearTempPrintFiles(context)
                }
                // Cria Bitmap dos postits
                val postItViews: HashMap<String, PostItView> =
                        (getPdfViewer().pdfViewerFragment.postItViews)
                // Converts the post-it views into bitmaps on the main thread, before fillRow
                // starts for this row.
                NotePageLayout.INSTANCE.convertPostItsToBitmaps(
                        context,
                        notes ?: ArrayList(),
                        postItViews,
                        0,
                        getPdfViewer().pdfViewerFragment.pdfPageManager?.cachedTotalHeight ?: 0
                )
            }
        }).execute()
        // The task is recorded after execute has already started it.
        runningTasks.add(asyncTask)
    }

    /**
     * Inicia adapter com thumbnails e registra listeners.
     */
    private fun initThumbnailList() {
        LBApplication.getApplication(getPdfViewer())
                ?.addLog(LogEvent(fragmentTag + " OnViewCreatedNewThread"))
        // The background work must finish before the list gets its adapter: the renderer,
        // scaledPageSizes and thumbnailRows set here are read in onPostExecute.
        object : AsyncTask<Void, Void?, Boolean>() {
            override fun doInBackground(vararg p0: Void?): Boolean {
                openPdfRenderer()
                if (getPdfViewer().pdfRenderer != null) {
                    // scaledPageSizes is stored before the rows are created, and every later
                    // loadRowsInBackground call reads it from pdfPageManager.
                    getPdfViewer().pdfViewerFragment.pdfPageManager?.let {

                        it.scaledPageSizes = (buildPageSizes(
                                getPdfViewer().pdfRenderer!!,
                                Math.round(getPdfViewer().resources.getDimension(R.dimen.thumbnail_page_width))
                        ))
                    }
                    // Created after the renderer is open, since the row count comes from its page
                    // count.
                    thumbnailRows = createEmptyRows()
                    val meetingNotes: MeetingNote.Companion = MeetingNote.Companion
                    notes = meetingNotes.fromRecords(getPdfViewer().pdfViewerFragment.meetingNotes)
                    getPdfViewer().pdfViewerFragment.pdfPageManager?.fittedPageSizes = (getPdfViewer().convertPdfViewerStructureToThumbnailStructure())
                    // Fills the per-page notes that fillRow reads when it renders a page.
                    pageSizes = NotePageLayout.INSTANCE.splitNotesAcrossPages(
                            context,
                            notes!!,
                            getPdfViewer().pdfViewerFragment.pdfPageManager?.pageSizes ?: HashMap()
                    )
                }
                // Reset even when no renderer could be opened, which lets onScroll's top-rows
                // block run once afterwards.
                isLoading = false

                return true
            }

            override fun onPostExecute(result: Boolean?) {
                // Nothing is attached when the fragment was detached while the task ran.
                if (!ViewUtils.isFragmentReady(this@ThumbnailFragment)) return
                super.onPostExecute(result)
                if (listView != null) listView!!.dividerHeight = 0
                if (getPdfViewer().pdfRenderer != null) {
                    // The viewer's current page number is passed to the adapter and used as the
                    // scroll target.
                    val rotation = getPdfViewer().pdfViewerFragment.getPageNumber()
                    context?.let {
                        thumbnailAdapter = PdfThumbnailAdapter(
                                it,
                                thumbnailRows ?: ArrayList(),
                                getPdfViewer().pdfViewerFragment.pdfPageManager?.scaledPageSizes
                                        ?: HashMap(),
                                rotation
                        )
                    }
                    listView?.adapter = thumbnailAdapter
                    // Scroll listener and touch listener are set only once the adapter exists, so
                    // their callbacks always have rows to work on.
                    listView?.setScrollingCacheEnabled(false)
                    listView?.setOnScrollListener(scrollListener)
                    listView?.setOnTouchListener(touchListener)
                    scrollToPage ((rotation))
                }
            }
        }.execute()
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.pdf_viewer_thumbnail_fragment, container, false)
        listView = view.findViewById<View>(R.id.thumbnail_documentation_list_view) as ListView
        // Set before onViewCreated starts initThumbnailList, so createEmptyRows and fillRow use
        // the final column count.
        columnCount = if (ViewUtils.isTabletFragmentActivity(requireActivity())) 4 else 2
        return view
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // Without a document nothing loads, and documentFile stays null, so onHiddenChanged does
        // nothing either.
        if (!ViewerFileManager.obtainInstance().hasDocument()) return
        documentFile = ViewerFileManager.obtainInstance().getDocument() as FileDocument
        getPdfViewer().isRendering = true
        // Read before initThumbnailList so that the first row fills can reuse thumbnail files
        // already on disk.
        cachedFileNames = listCachedFileNames()

        initThumbnailList()

    }

    /**
     * The document is downloaded after this fragment is created, so a list that found no file
     * then is built when the thumbnails are first shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Rebuilds only when shown, when onViewCreated found a document and when no renderer is
        // open yet; openPdfRenderer then tries the decrypted file again.
        if (!hidden && documentFile != null && getPdfViewer().pdfRenderer == null) initThumbnailList()
    }
}
