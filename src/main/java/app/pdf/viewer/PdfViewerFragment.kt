package app.pdf.viewer

import android.animation.Animator
import android.annotation.SuppressLint
import android.database.DataSetObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import app.adapters.PdfListAdapter
import app.callbacks.FinishCallback
import app.callbacks.PromptCallback
import app.callbacks.TouchCallback
import app.callbacks.ViewCallback
import app.database.LBSQLiteManager
import app.dialogs.DeleteNoteDialog
import app.dialogs.SealDocumentDialog
import app.dialogs.ShareNoteDialog
import app.meeting.FileDocument
import app.meeting.MeetingFile
import app.meeting.MeetingNote
import app.meeting.SignatureImage
import app.resources.ViewIds
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Custom_Views.LB_Drawing_View
import com.alsavio.LB_Custom_Views.LB_Scroll_Custom
import com.alsavio.LB_Custom_Views.PostItView
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.CountryContacts.ImageResolution
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.PdfPageManager
import com.alsavio.LB_Objects.Rect2
import com.alsavio.LB_Objects.ResolvedImage
import com.alsavio.LB_Objects.ScrollListener
import com.alsavio.LB_Objects.SignatureFrame
import com.alsavio.R
import app.belvenor.DocumentService
import app.belvenor.NoteService
import app.belvenor.WebServiceClient
import app.meeting.Note2
import app.session.LocalDocumentManager
import app.session.LocalStorageManager
import app.session.NotesManager
import app.session.ViewerFileManager
import app.util.MeetingJsonParser
import app.util.NotePageLayout
import app.util.ViewHelper
import app.util.ViewUtils
import okhttp3.Response
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the open PDF as a vertical stack of pages, with the user's sticky notes, drawings,
 * bookmark, search highlights and placed signatures over them. It runs in the full viewer
 * (LB_Activity_PDF_Viewer) and as the mini viewer of the meetings tab and the search results.
 * Pages are rendered by RenderPageTask near the current page only; sizes, renderer and text search
 * come from PdfPageManager.
 */
class PdfViewerFragment : BaseFragment(), TouchCallback, ScrollListener {

    private val fragmentTag = "PdfViewerFragment"

    /**
     * Page sizes, renderer and search of the open document. Null until the document is opened and
     * again after closeDocument.
     */
    var pdfPageManager: PdfPageManager? = null
        private set
    private var document: FileDocument? = null
    private var noteRepository: NotesManager? = null

    private var scrollView: LB_Scroll_Custom? = null
    private var contentLayout: FrameLayout? = null
    var listView: ListView? = null
        private set
    private var notesLayout: FrameLayout? = null
    private var drawingLayout: FrameLayout? = null
    private var drawView: LB_Drawing_View? = null

    /**
     * One entry per page, in page order; the adapter of listView shows their images.
     */
    private val pageList: ArrayList<ResolvedImage> = ArrayList()
    var notesAdapter: PdfListAdapter? = null
        private set
    /**
     * Pages, by 0-based index, whose drawn notes are placed over them. A page missing from it gets
     * its drawn-note views placed again on the next change of the page images.
     */
    var pageCache: HashSet<Int>? = HashSet()
        private set
    private val drawnNoteViews: HashMap<Int, ArrayList<ImageView>> = HashMap()
    private val renderTasks: HashMap<Int, RenderPageTask> = HashMap()

    /**
     * All notes of the document, bookmark included, as read from the local database.
     */
    var meetingNotes: ArrayList<Note2> = ArrayList()
        private set
    /**
     * Sticky-note views by note nid, or by a temporary key until a new note gets its nid.
     */
    val postItViews: HashMap<String, PostItView> = HashMap()
    private val postItNotes: HashMap<PostItView, Note2> = HashMap()

    private val highlightRects: ArrayList<Rect2> = ArrayList()
    private val highlightViews: ArrayList<View> = ArrayList()
    private var highlightIndex = 0

    private val placedSignatures: ArrayList<SignatureFrame> = ArrayList()

    private var currentPage = 0
    /**
     * The zoom applied to the pages, 1 when not zoomed. RenderPageTask reads it.
     */
    var pageScale = 1f
        private set
    /**
     * Total memory of the device in MB. RenderPageTask renders pages at full size only above
     * 1000 MB.
     */
    var lastSyncTime = 0L
        private set
    private var isMiniViewer = false
    private var isDrawingFetched = false
    private var documentSealing = false
    private var isSettling = false
    private var touchX = 0f
    private var touchY = 0f
    private var dragX = 0f
    private var dragY = 0f
    private var newNoteCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pdf_viewer_fragment_layout, container, false)
        scrollView = view.findViewById(R.id.pdf_scroll_view)
        contentLayout = view.findViewById(R.id.pdf_content_frame_layout)
        listView = view.findViewById(R.id.pdf_pages_list_view)
        notesLayout = view.findViewById(R.id.pdf_notes_frame_layout)
        drawingLayout = view.findViewById(R.id.pdf_drawing_frame_layout)
        drawView = view.findViewById(R.id.pdf_draw_view)
        lastSyncTime = ViewUtils.getTotalMemoryMb(requireContext())
        return view
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scrollView?.setScrollViewListener(this)
        // Pinches reach this listener only inside LB_Activity_PDF_Viewer.
        scrollView?.setOnScaleListener { zoom, _, _ ->
            applyZoom(zoom)
            zoom
        }
        // The down position is kept for a long press, which places a new sticky note there.
        notesLayout?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchX = event.x
                touchY = event.y
            }
            false
        }
        notesLayout?.setOnLongClickListener {
            addPostIt(touchX, touchY)
            true
        }
        // Drawing strokes must not be taken by the scroll view.
        drawView?.setOnTouchListener { v, _ ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            false
        }
        if (document == null) {
            document = ViewerFileManager.obtainInstance().getDocument() as? FileDocument
        }
        openDocument()
    }

    override fun onDestroyView() {
        closeDocument()
        super.onDestroyView()
    }

    private fun log(message: String) {
        context?.let { LBApplication.getApplication(it)?.addLog(LogEvent("$fragmentTag $message")) }
    }

    // region Document

    /**
     * Opens the current document off the main thread, then lays out its pages once the view has
     * its width. A password-protected file shows WRONG_DOCUMENT_PASSWORD.
     */
    private fun openDocument() {
        val act = activity ?: return
        log("openDocument")
        val isLocal = LBApplication.getApplication(act)?.isOnlineMode != true
        val manager = PdfPageManager(act, LBSQLiteManager.getManager(act), isLocal)
        pdfPageManager = manager
        noteRepository = NotesManager(act)
        object : AsyncTask<Void, Void, PdfPageManager.PdfStatus>() {
            override fun doInBackground(vararg params: Void?): PdfPageManager.PdfStatus {
                // The file is downloaded (or found stored) and the view logged before it is opened.
                kotlinx.coroutines.runBlocking { ViewerFileManager.obtainInstance().retrieveDocument(act, document, isLocal, true).join() }
                manager.openPdf()
                return manager.getStatus()
            }

            override fun onPostExecute(status: PdfPageManager.PdfStatus) {
                if (!ViewUtils.isFragmentReady(this@PdfViewerFragment) || pdfPageManager !== manager) return
                documentSealing = false
                when {
                    status == PdfPageManager.PdfStatus.PasswordProtected ->
                        ViewUtils.showInfoDialog(act, getString(R.string.ERROR), getString(R.string.WRONG_DOCUMENT_PASSWORD))
                    status != PdfPageManager.PdfStatus.Ok || manager.getRenderer() == null ->
                        ViewUtils.showUnknownErrorDialog(act)
                    else -> scrollView?.post { layoutDocument() }
                }
            }
        }.execute()
    }

    /**
     * Sizes every page to the width of the view, fills the page list with empty entries, places
     * the notes and goes to the page the document was last read at.
     */
    private fun layoutDocument() {
        val manager = pdfPageManager ?: return
        val act = activity ?: return
        val width = scrollView?.width?.takeIf { it > 0 } ?: ViewHelper.getScreenWidth(act)
        manager.computePageSizes(width, 1f, false)
        manager.setViewWidth(width)
        manager.computePageRatios()
        manager.setCachedTotalHeight(manager.getTotalHeight(true))
        val sizes = manager.getPageSizes() ?: HashMap()

        pageList.clear()
        for (i in 0 until (manager.getRenderer()?.pageCount ?: 0)) {
            pageList.add(ResolvedImage(ImageResolution.LowRes))
        }
        val adapter = PdfListAdapter(act, pageList, sizes)
        // Every change of the page images places the drawn notes of the pages that lost them.
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                placeDrawnNotes()
            }
        })
        notesAdapter = adapter
        listView?.adapter = adapter
        // The list is as high as the whole document, so the scroll view scrolls the pages and the
        // notes over them together.
        listView?.layoutParams?.let {
            it.height = manager.getCachedTotalHeight()
            listView?.layoutParams = it
        }

        loadNotes()
        setPageNumber(document?.pageCount ?: 0)

        (activity as? LB_Activity_PDF_Viewer)?.postItNidToOpen?.let { nid ->
            meetingNotes.firstOrNull { it.getNid() == nid }?.let { setMiniViewerState(it) }
        }
    }

    /**
     * Reads the document's notes from the local database, places the sticky notes and reports the
     * bookmark to the viewer.
     */
    private fun loadNotes() {
        val fileId = document?.getFileId() ?: return
        val repo = noteRepository ?: return
        meetingNotes = repo.getActiveNotesForDocument(fileId)
        for (view in postItViews.values) notesLayout?.removeView(view)
        postItViews.clear()
        postItNotes.clear()
        for (note in meetingNotes) {
            if (note.isBookmark() || !note.isSticky()) continue
            val postItView = PostItView(requireContext())
            notesLayout?.addView(postItView)
            setupNoteView(postItView, note, note.getSyncState() ?: "1")
        }
        findBookmark()?.let { (activity as? LB_Activity_PDF_Viewer)?.onOpen(it.getPageNumber()) }
        placeDrawnNotes()
    }

    fun setDocument(document: FileDocument?) {
        this.document = document
    }

    fun getDocumentCallback(): MeetingFile? {
        return document
    }

    fun getDocumentInfo(): PdfPageManager? {
        return pdfPageManager
    }

    fun getNoteRepository(): NotesManager? {
        return noteRepository
    }

    /**
     * Opens the given file again, for example once it has been sealed. Placed signatures are
     * dropped; the viewer removes their views.
     */
    fun reloadDocument(file: MeetingFile?) {
        log("reloadDocument")
        (file as? FileDocument)?.let { document = it }
        placedSignatures.clear()
        closeDocument()
        documentSealing = true
        openDocument()
    }

    /**
     * Stops rendering, closes the renderer and frees the page images. The notes' views are
     * removed.
     */
    fun closeDocument() {
        log("closeDocument")
        cancelTasks()
        cleanPdfSearchNavigationMap()
        val manager = pdfPageManager
        pdfPageManager = null
        try {
            manager?.getRenderer()?.close()
            manager?.getFileDescriptor()?.close()
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }
        clearPageBitmaps()
        pageList.clear()
        notesAdapter?.notifyDataSetChanged()
        for (views in drawnNoteViews.values) views.forEach { notesLayout?.removeView(it) }
        drawnNoteViews.clear()
        for (view in postItViews.values) notesLayout?.removeView(view)
        postItViews.clear()
        postItNotes.clear()
    }

    /**
     * Cancels the page renderings still running.
     */
    fun cancelTasks() {
        for (task in renderTasks.values) task.cancel(true)
        renderTasks.clear()
    }

    /**
     * In mini-viewer mode notes can be read but not added, moved or deleted.
     */
    fun setMiniViewerMode(miniViewer: Boolean) {
        isMiniViewer = miniViewer
    }

    fun isDocumentSealedFlag(): Boolean {
        return documentSealing
    }

    // endregion

    // region Pages

    fun getPageNumber(): Int {
        return currentPage
    }

    /**
     * Scrolls to the top of the 0-based page and renders the pages around it. Out-of-range values
     * are clamped to the document.
     */
    fun setPageNumber(page: Int) {
        if (pageList.isEmpty()) return
        currentPage = page.coerceIn(0, pageList.size - 1)
        val y = (pageTop(currentPage) * pageScale).toInt()
        // Posted, so a list that was just resized is laid out before the scroll is applied.
        scrollView?.post { scrollView?.scrollTo(0, y) }
        renderVisiblePages()
    }

    /**
     * Coming back from the thumbnails: shows the given page again and renders it.
     */
    fun learnMoreTextViewClickListenerMethod(page: Int) {
        setPageNumber(page)
    }

    private fun pageTop(page: Int): Float {
        return NotePageLayout.INSTANCE.sumHeightsBefore(pdfPageManager?.getPageSizes(), page)
    }

    private fun pageSize(page: Int, key: String): Int {
        return pdfPageManager?.getPageSizes()?.get(page)?.get(key) ?: 0
    }

    /**
     * The position inside the current page as a fraction of its height; stored with the page as
     * the document's last viewed position.
     */
    fun computeZoomScale(): Double {
        val height = pageSize(currentPage, "height")
        if (height <= 0) return 0.0
        val offset = (scrollView?.scrollY ?: 0) / pageScale - pageTop(currentPage)
        return ViewUtils.roundTo4Decimals(offset / height.toDouble())
    }

    fun isPageLoaded(page: Int): Boolean {
        return pdfPageManager?.getRenderer() != null && page < pageList.size
    }

    /**
     * True when the page already shows a high-resolution image that a low-resolution one would
     * replace.
     */
    fun isNotePlaced(pages: ArrayList<ResolvedImage>, resolution: ImageResolution, page: Int): Boolean {
        val current = pages.getOrNull(page) ?: return false
        return resolution == ImageResolution.LowRes && current.getImage() != null &&
            current.getResolution() == ImageResolution.HighRes
    }

    /**
     * True for a high-resolution page that carries drawn notes.
     */
    fun shouldDrawNote(resolution: ImageResolution, page: Int): Boolean {
        return resolution == ImageResolution.HighRes && drawnNotes(page).isNotEmpty()
    }

    fun isNoteVisible(resolution: ImageResolution, page: Int): Boolean {
        return resolution == ImageResolution.HighRes && page == currentPage
    }

    /**
     * Renders the current page and its neighbours, and frees the images of pages further away.
     */
    private fun renderVisiblePages() {
        val manager = pdfPageManager ?: return
        for (i in pageList.indices) {
            if (Math.abs(i - currentPage) > 2) pageList[i].setImage(null)
        }
        for (i in (currentPage - 1)..(currentPage + 1)) {
            if (i < 0 || i >= pageList.size) continue
            val item = pageList[i]
            if (item.getImage() != null && item.getResolution() == ImageResolution.HighRes) continue
            if (renderTasks[i]?.status?.let { it != AsyncTask.Status.FINISHED } == true) continue
            val task = RenderPageTask(i, this, ImageResolution.HighRes, manager.getPageSizes(), pageList)
            renderTasks[i] = task
            // The serial executor keeps one page open at a time, as PdfRenderer requires.
            task.execute()
        }
        notesAdapter?.notifyDataSetChanged()
    }

    /**
     * Frees every page image but those around the current page; called when memory runs out.
     */
    fun clearPageBitmaps() {
        for (i in pageList.indices) {
            if (Math.abs(i - currentPage) > 1) pageList[i].setImage(null)
        }
        pageCache?.clear()
        System.gc()
    }

    fun refreshLayout() {
        notesLayout?.requestLayout()
        notesAdapter?.notifyDataSetChanged()
    }

    override fun onScrolled(scrollView: LB_Scroll_Custom, x: Int, y: Int, oldX: Int, oldY: Int) {
        val sizes = pdfPageManager?.getPageSizes() ?: return
        currentPage = NotePageLayout.INSTANCE.findPageForOffset(sizes, y / pageScale + 1)
        // One settle check at a time; onScrollIdle renders once the scroll has stopped.
        if (!isSettling) {
            isSettling = true
            scrollView.startSettleCheck()
        }
    }

    override fun onScrollIdle() {
        isSettling = false
        renderVisiblePages()
    }

    private fun applyZoom(zoom: Float) {
        pageScale = zoom
        contentLayout?.pivotX = 0f
        contentLayout?.pivotY = 0f
        contentLayout?.scaleX = zoom
        contentLayout?.scaleY = zoom
        val act = activity as? LB_Activity_PDF_Viewer ?: return
        ViewUtils.setVisibleOrGone(act.findViewById<View>(R.id.terminate_zoom_document_bar), zoom != 1f)
        ViewUtils.setVisibleOrGone(act.findViewById<View>(R.id.documentation_tools_linear_layout), zoom == 1f)
    }

    fun getZoomImageView(): LB_Scroll_Custom? {
        return scrollView
    }

    fun getPageContentLayout(): FrameLayout? {
        return notesLayout
    }

    /**
     * The page images currently laid out by the list.
     */
    fun getPageImageViews(): ArrayList<ImageView> {
        val views = ArrayList<ImageView>()
        val list = listView ?: return views
        for (i in 0 until list.childCount) {
            list.getChildAt(i)?.findViewById<ImageView>(R.id.image_view_of_pdf)?.let { views.add(it) }
        }
        return views
    }

    // endregion

    // region Notes

    private fun drawnNotes(page: Int): List<Note2> {
        return meetingNotes.filter {
            !it.isBookmark() && !it.isSticky() && it.getPageNumber() == (page + 1).toString()
        }
    }

    /**
     * Places the drawn notes of every page that holds an image and is not in pageCache, replacing
     * its previous views; pages without image lose theirs. Each note image is stretched over its
     * page.
     */
    private fun placeDrawnNotes() {
        val ctx = context ?: return
        val cache = pageCache ?: return
        for (i in pageList.indices) {
            val loaded = pageList[i].getImage() != null
            if (loaded && cache.contains(i)) continue
            drawnNoteViews.remove(i)?.forEach { notesLayout?.removeView(it) }
            cache.remove(i)
            if (!loaded) continue
            val views = ArrayList<ImageView>()
            for (note in drawnNotes(i)) {
                val bitmap = LocalStorageManager.getStorageManager(ctx)
                    .loadBitmap("", note.getBody(), CountryContacts.StorageLocation.AppDirectory) ?: continue
                val imageView = ImageView(ctx)
                imageView.setImageBitmap(bitmap)
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                imageView.tag = note.getNid()
                notesLayout?.addView(imageView, FrameLayout.LayoutParams(pageSize(i, "width"), pageSize(i, "height")))
                imageView.translationY = pageTop(i)
                views.add(imageView)
            }
            drawnNoteViews[i] = views
            cache.add(i)
        }
    }

    /**
     * Binds the view to the note at the note's position and keeps it under the note's nid.
     */
    fun setupNoteView(postItView: PostItView, note: Note2, syncState: String) {
        val ctx = context ?: return
        val sizes = pdfPageManager?.getPageSizes() ?: HashMap()
        note.setSyncState(syncState)
        val noteWidth = ctx.resources.getDimension(R.dimen.post_it_width_dim).toInt()
        postItView.setData(
            note.getNid() ?: "", postItView.local_note_id, note.getChangedTime() ?: "", note.getContent() ?: "",
            false, NotePageLayout.INSTANCE.computeNotePage(ctx, sizes, note, noteWidth),
            NotePageLayout.INSTANCE.computeNoteY(ctx, sizes, note), !isMiniViewer, true, null, 1f, false, this,
            null
        )
        note.getSharerUsername()?.takeIf { it.isNotEmpty() }?.let { postItView.setUIWithSharer(it) }
        postItViews.entries.removeAll { it.value === postItView }
        postItViews[note.getNid()?.takeIf { it.isNotEmpty() } ?: "new_${newNoteCount++}"] = postItView
        postItNotes[postItView] = note
    }

    fun setNoteNid(postItView: PostItView, nid: String?) {
        postItView.nid = nid
        postItViews.entries.removeAll { it.value === postItView }
        postItViews[nid ?: ""] = postItView
    }

    /**
     * The share button of a saved note is shown while online.
     */
    fun refreshImageView(imageView: ImageView?) {
        val online = context?.let { LBApplication.getApplication(it)?.isOnlineMode } == true
        ViewUtils.setVisibleOrGone(imageView, online && !isMiniViewer)
    }

    /**
     * Gives the view of a saved drawing the nid the server returned.
     */
    fun setTextForView(imageView: ImageView, nid: String?) {
        imageView.tag = nid
    }

    /**
     * Builds a note of this document with the given content and position. Positions are also
     * stored relative to their page, as the server expects.
     */
    private fun buildNote(nid: String?, content: String, x: Int, y: Int, body: String?, type: String): Note2 {
        val sizes = pdfPageManager?.getPageSizes() ?: HashMap()
        // A page's top belongs to that page, as for the scroll position and the seal.
        val page = NotePageLayout.INSTANCE.findPageForOffset(sizes, y.toFloat() + 1) + 1
        val groupId = context?.let { LBApplication.getApplication(it)?.groupModel?.getNid() } ?: ""
        val meetingNote = MeetingNote(
            nid, groupId, NotePageLayout.INSTANCE.computeWidthRatio(sizes, x, page).toString(),
            NotePageLayout.INSTANCE.computeRelativeY(sizes, y.toDouble(), page).toString(), x.toString(),
            y.toString(), page.toString(), (System.currentTimeMillis() / 1000).toString(), null, body, null,
            "0", null, "0", content, null, null, type, null, null
        )
        return Note2(meetingNote, "", "", document?.getFileId() ?: "", "0")
    }

    /**
     * Places an empty sticky note at the given point of the pages, ready for typing.
     */
    private fun addPostIt(x: Float, y: Float) {
        if (isMiniViewer || pdfPageManager == null) return
        val postItView = PostItView(requireContext())
        notesLayout?.addView(postItView)
        val note = buildNote("", "", x.toInt(), y.toInt(), "", "sticky")
        setupNoteView(postItView, note, "0")
        postItView.post_it_text_edit_text?.requestFocus()
    }

    /**
     * Saves the note with the view's text: a note without nid is created, an existing one updated.
     * Offline, the note is only stored locally and sent by the next notes sync.
     */
    private fun savePostIt(postItView: PostItView) {
        val ctx = context ?: return
        val old = postItNotes[postItView] ?: return
        val text = postItView.post_it_text_edit_text?.text?.toString() ?: ""
        val note = buildNote(old.getNid(), text, postItView.translationX.toInt(), postItView.postItYPosition, "", "sticky")
        postItNotes[postItView] = note
        meetingNotes.remove(old)
        meetingNotes.add(note)
        val repo = noteRepository ?: return
        if (postItView.local_note_id == null) {
            repo.insertNote(note, postItView, "0")
        } else {
            repo.updateMeetingNote(note, "true", "0")
        }
        if (LBApplication.getApplication(ctx)?.isOnlineMode != true) return
        val groupId = LBApplication.getApplication(ctx)?.groupModel?.getNid() ?: ""
        val json = NotesManager.buildNoteJson(ctx, note, null, note.getNid(), document?.getFileId(), groupId)
        if (postItView.isNidValid) {
            SaveNoteTask(postItView.post_it_progress_bar, note, json, this).execute()
        } else {
            SavePostItTask(postItView, json, this, note).execute()
        }
    }

    /**
     * Removes the note from the server and the local database, then from the page.
     */
    private fun deleteNote(note: Note2, localNoteId: String?) {
        val repo = noteRepository ?: return
        NotesManager.Companion.SingleNoteSyncTask(note.getNid()?.ifEmpty { null }, repo, false, localNoteId, note.getBody()).execute()
        meetingNotes.remove(note)
        postItViews.entries.firstOrNull { postItNotes[it.value] === note }?.let {
            notesLayout?.removeView(it.value)
            postItNotes.remove(it.value)
            postItViews.remove(it.key)
        }
        pageCache?.remove((note.getPageNumber()?.toIntOrNull() ?: 0) - 1)
        placeDrawnNotes()
    }

    /**
     * The notes of the document except the bookmark, as listed by the annotations dialog.
     */
    val annotations: ArrayList<Note2>
        get() = meetingNotes.filterTo(ArrayList()) { !it.isBookmark() }

    /**
     * Deletes the annotation matching the nid or the local id.
     */
    fun removeAnnotation(annotationId: String, pageId: String) {
        val note = meetingNotes.firstOrNull {
            ViewUtils.equalsIgnoreCase(it.getNid(), annotationId) || ViewUtils.equalsIgnoreCase(it.getSentinelValue(), pageId)
        } ?: return
        deleteNote(note, note.getSentinelValue())
    }

    /**
     * Goes to the annotation's page and brings its sticky note, if any, to the front.
     */
    fun setMiniViewerState(note: MeetingNote) {
        val page = (note.getPageNumber()?.toIntOrNull() ?: 1) - 1
        setPageNumber(page)
        postItViews[note.getNid() ?: ""]?.let {
            it.visibility = View.VISIBLE
            it.bringToFront()
            it.requestFocus()
        }
    }

    /**
     * Hides the keyboard and drops new sticky notes that were never given a text.
     */
    fun backPressed() {
        ViewUtils.hideKeyboard(context, listView)
        val empty = postItNotes.filter { (view, _) ->
            !view.isNidValid && view.local_note_id == null &&
                ViewUtils.isNullOrEmpty(view.post_it_text_edit_text?.text?.toString())
        }
        for (view in empty.keys) {
            notesLayout?.removeView(view)
            postItNotes.remove(view)
            postItViews.entries.removeAll { it.value === view }
        }
    }

    /**
     * Leaving the viewer: the reading position is saved (unless the thumbnails are shown, where it
     * is not the page being read), handed to the mini viewer when the full viewer came from it,
     * and pending notes are sent. The document stays open during a video call.
     */
    fun backPressed(isFullViewerFromMiniViewer: Boolean, isVideoParticipantActive: Boolean, isThumbnailDisplayed: Boolean) {
        val ctx = context ?: return
        if (!isThumbnailDisplayed) {
            LocalDocumentManager.obtain(ctx)
                .updateLastViewedPage(ctx, document?.getFileId(), computeZoomScale().toFloat(), currentPage)
            if (isFullViewerFromMiniViewer) {
                document?.pageCount = currentPage
                document?.progress = computeZoomScale().toFloat()
            }
        }
        if (LBApplication.getApplication(ctx)?.isOnlineMode == true) {
            NoteSendTask(ArrayList(meetingNotes.filter { it.getSyncState() == "0" }), this).execute()
        }
        if (!isVideoParticipantActive) closeDocument()
    }

    override fun onTouchUp(v: PostItView) {
        ViewUtils.hideKeyboard(context, v)
        savePostIt(v)
    }

    override fun onTouchDown(v: PostItView) {
        ViewUtils.hideKeyboard(context, v)
        v.clearFocus()
    }

    override fun onTouchCancel(view: PostItView) {
        val ctx = context ?: return
        if (isMiniViewer) return
        DeleteNoteDialog(ctx, ViewCallback { postIt ->
            postItNotes[postIt]?.let { deleteNote(it, postIt.local_note_id) }
        }, view).show()
    }

    /**
     * Drags the note by its handle; the new position is saved when the finger is lifted.
     */
    override fun onTouchMove(v: PostItView, event: MotionEvent) {
        if (isMiniViewer) return
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragX = event.rawX
                dragY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                v.parent?.requestDisallowInterceptTouchEvent(true)
                v.translationX += (event.rawX - dragX) / pageScale
                v.postItYPosition += ((event.rawY - dragY) / pageScale).toInt()
                dragX = event.rawX
                dragY = event.rawY
            }
            MotionEvent.ACTION_UP -> savePostIt(v)
        }
    }

    /**
     * Share button: loads the members and teams the note can be shared with and shows them.
     */
    override fun onKey(key: String) {
        val act = activity ?: return
        val groupId = LBApplication.getApplication(act)?.groupModel?.getNid() ?: ""
        object : AsyncTask<Void, Void, String?>() {
            override fun doInBackground(vararg params: Void?): String? {
                val response = NoteService.INSTANCE.loadUsersNote(key, groupId)
                return if (WebServiceClient.isSuccessful(response)) response?.let { ViewUtils.responseToBodyString(it) } else null
            }

            override fun onPostExecute(result: String?) {
                if (!ViewUtils.isFragmentReady(this@PdfViewerFragment)) return
                if (result == null) {
                    ViewUtils.showUnknownErrorDialog(act)
                    return
                }
                // Each list starts with its "all" entry, which the dialog's pages match on.
                val users = ArrayList<Any>(listOf(getString(R.string.ALL_USERS)) + MeetingJsonParser.parseUsers(result))
                val teams = ArrayList<Any>(listOf(getString(R.string.ALL_TEAMS)) + MeetingJsonParser.parseTeams(result))
                // Share sends the chosen members' uids and teams' ids with the note's update, then closes the dialog.
                ShareNoteDialog(users, teams, PromptCallback { dialog, uids, teamIds, nid ->
                    object : AsyncTask<Void, Void, Boolean>() {
                        override fun doInBackground(vararg params: Void?) = WebServiceClient.isSuccessful(NoteService.INSTANCE.updateAnnotation(nid,
                            JSONObject().put("share_users", JSONArray(uids)).put("share_teams", JSONArray(teamIds)), false))

                        override fun onPostExecute(shared: Boolean) {
                            if (!ViewUtils.isFragmentReady(this@PdfViewerFragment)) return
                            dialog.dismiss()
                            if (!shared) ViewUtils.showUnknownErrorDialog(act)
                        }
                    }.execute()
                }, key)
                    .show(parentFragmentManager, "share_note_dialog")
            }
        }.execute()
    }

    // endregion

    // region Bookmark

    private fun findBookmark(): Note2? {
        return meetingNotes.firstOrNull { it.isBookmark() }
    }

    /**
     * Bookmarks the current page, replacing the document's previous bookmark. The bookmark is a
     * note with the content "Page bookmark", stored locally and sent by the notes sync.
     */
    fun addBookMark() {
        findBookmark()?.let { deleteNote(it, it.getSentinelValue()) }
        val note = buildNote("", "Page bookmark", 0, pageTop(currentPage).toInt(), "", "bookmark")
        meetingNotes.add(note)
        noteRepository?.insertNote(note, null, "0")
        (activity as? LB_Activity_PDF_Viewer)?.onAccept((currentPage + 1).toString())
    }

    fun deleteBookMark() {
        findBookmark()?.let { deleteNote(it, it.getSentinelValue()) }
        (activity as? LB_Activity_PDF_Viewer)?.onClose()
    }

    fun goToBookmark() {
        val page = findBookmark()?.getPageNumber()?.toIntOrNull() ?: return
        setPageNumber(page - 1)
    }

    // endregion

    // region Search

    /**
     * Finds the text in the document and goes to the page of the first match. The matches are
     * kept in page order, scaled to the displayed pages.
     */
    fun searchText(text: String) {
        val manager = pdfPageManager ?: return
        cleanPdfSearchNavigationMap()
        val ratios = manager.getPageRatios()
        for (rects in manager.loadDocumentData(text).values) {
            for (rect in rects) {
                val ratio = (ratios?.get(rect.getPageIndex())?.get("widthRatio") ?: 1f).toDouble()
                val top = pageTop(rect.getPageIndex())
                // A match holds x, baseline y, height and width in page points.
                rect.setScaledLeft(rect.getX() * ratio)
                rect.setScaledRight((rect.getX() + rect.getWidth()) * ratio)
                rect.setScaledTop(top + (rect.getBaselineY() - rect.getHeight()) * ratio)
                rect.setScaledBottom(top + rect.getBaselineY() * ratio)
                highlightRects.add(rect)
            }
        }
        highlightRects.sortWith(compareBy({ it.getPageIndex() }, { it.getScaledTop() }))
        highlightRects.firstOrNull()?.let { setPageNumber(it.getPageIndex()) }
    }

    /**
     * Draws one highlight per match into the layout; the first match is selected.
     */
    fun generateHighlightView(layout: ViewGroup) {
        for (view in highlightViews) (view.parent as? ViewGroup)?.removeView(view)
        highlightViews.clear()
        val ctx = context ?: return
        for (rect in highlightRects) {
            val view = View(ctx)
            view.setBackgroundColor(HIGHLIGHT_COLOR)
            layout.addView(view, FrameLayout.LayoutParams(
                (rect.getScaledRight() - rect.getScaledLeft()).toInt(),
                (rect.getScaledBottom() - rect.getScaledTop()).toInt()
            ))
            view.translationX = rect.getScaledLeft().toFloat()
            // The drawing layer sits at the top of its page, so its highlights are moved up by it.
            view.translationY = rect.getScaledTop().toFloat() - layout.translationY
            highlightViews.add(view)
        }
        if (highlightViews.isNotEmpty()) highlightRect(highlightIndex, true, Rect())
    }

    fun getHighlightRects(): ArrayList<Rect2> {
        return highlightRects
    }

    fun getHighlightIndex(): Int {
        return highlightIndex
    }

    fun setHighlightIndex(index: Int) {
        highlightIndex = index
    }

    /**
     * Marks the match as selected or not. A selected match outside the part of visibleRect shown
     * by the scroll view is scrolled into view; an empty rectangle always scrolls.
     */
    fun highlightRect(index: Int, selected: Boolean, visibleRect: Rect) {
        val view = highlightViews.getOrNull(index) ?: return
        view.setBackgroundColor(if (selected) SELECTED_HIGHLIGHT_COLOR else HIGHLIGHT_COLOR)
        if (!selected) return
        val rect = highlightRects.getOrNull(index) ?: return
        val top = (rect.getScaledTop() * pageScale).toInt()
        val scrollY = scrollView?.scrollY ?: 0
        val visibleTop = Math.max(visibleRect.top, scrollY)
        val visibleBottom = Math.min(visibleRect.bottom, scrollY + (scrollView?.height ?: 0))
        if (visibleRect.isEmpty || top < visibleTop || top > visibleBottom) {
            currentPage = rect.getPageIndex()
            scrollView?.scrollTo(0, top)
            renderVisiblePages()
        }
    }

    /**
     * Forgets the matches. The highlight views are removed on the main thread, so this may be
     * called from a worker.
     */
    fun cleanPdfSearchMap() {
        highlightRects.clear()
        highlightIndex = 0
        notesLayout?.post {
            for (view in highlightViews) (view.parent as? ViewGroup)?.removeView(view)
            highlightViews.clear()
        }
    }

    /**
     * Forgets the matches and removes their highlights at once.
     */
    fun cleanPdfSearchNavigationMap() {
        highlightRects.clear()
        highlightIndex = 0
        for (view in highlightViews) (view.parent as? ViewGroup)?.removeView(view)
        highlightViews.clear()
    }

    // endregion

    // region Drawing

    fun getDrawView(): LB_Drawing_View? {
        return drawView
    }

    fun getPdfPageDrawBitmaps(): FrameLayout? {
        return drawingLayout
    }

    fun isDrawingAlreadyFetch(): Boolean {
        return isDrawingFetched
    }

    fun setIsDrawingAlreadyFetch(fetched: Boolean) {
        isDrawingFetched = fetched
    }

    /**
     * Puts the drawing layer over the current page and returns its starting bitmap: the page's
     * saved drawing, or an empty one. The saved drawing's view is hidden while it is edited.
     */
    fun generateDrawingView(pageImageViews: ArrayList<ImageView>, drawView: LB_Drawing_View): Bitmap? {
        val layout = drawingLayout ?: return null
        val pageView = pageImageViews.firstOrNull { listView?.getPositionForView(it) == currentPage }
        val width = pageView?.width?.takeIf { it > 0 } ?: pageSize(currentPage, "width")
        val height = pageView?.height?.takeIf { it > 0 } ?: pageSize(currentPage, "height")
        if (width <= 0 || height <= 0) return null
        layout.layoutParams = layout.layoutParams.also {
            it.width = width
            it.height = height
        }
        layout.translationY = pageTop(currentPage)
        layout.visibility = View.VISIBLE
        drawnNoteViews[currentPage]?.forEach { it.visibility = View.INVISIBLE }
        return pageDrawingBitmap(width, height)
    }

    private fun pageDrawingBitmap(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val ctx = context ?: return bitmap
        drawnNotes(currentPage).lastOrNull()?.let { note ->
            LocalStorageManager.getStorageManager(ctx)
                .loadBitmap("", note.getBody(), CountryContacts.StorageLocation.AppDirectory)
                ?.let { Canvas(bitmap).drawBitmap(Bitmap.createScaledBitmap(it, width, height, true), 0f, 0f, null) }
        }
        return bitmap
    }

    /**
     * Undo: puts back the page's saved drawing, or an empty page when it has none.
     */
    fun reinitializeLastDrawingOrPageFirstDrawing() {
        val view = drawView ?: return
        val bitmap = view.getCanvasBitmap() ?: return
        val restored = pageDrawingBitmap(bitmap.width, bitmap.height)
        view.setCanvasBitmap(restored)
        view.setDrawCanvas(Canvas(restored))
        view.invalidate()
    }

    /**
     * Ends drawing: a non-blank drawing is saved as the page's drawn note, locally and, online, on
     * the server, and the toolbar buttons are enabled again.
     */
    fun terminateDrawing() {
        val layout = drawingLayout ?: return
        if (layout.visibility != View.VISIBLE) return
        layout.visibility = View.GONE
        isDrawingFetched = false
        val act = activity
        (act as? LB_Activity_PDF_Viewer)?.enableOrDisableThumbnailAndSearchWhileDrawing(false)
        val bitmap = drawView?.getCanvasBitmap()
        if (act == null || bitmap == null || ViewUtils.isBlankBitmap(bitmap)) {
            drawnNoteViews[currentPage]?.forEach { it.visibility = View.VISIBLE }
            return
        }
        val old = drawnNotes(currentPage).lastOrNull()
        val name = "drawing_${document?.getFileId()}_${currentPage}_${System.currentTimeMillis()}"
        LocalStorageManager.getStorageManager(act).saveBitmapToFiles("", name, bitmap)
        val note = buildNote(old?.getNid() ?: "", "", 0, pageTop(currentPage).toInt(), name, "drawing")
        old?.let { meetingNotes.remove(it) }
        meetingNotes.add(note)
        if (old == null) {
            noteRepository?.insertNote(note, null, "0")
        } else {
            note.setSentinelValue(old.getSentinelValue())
            noteRepository?.updateMeetingNote(note, "true", "0")
        }

        pageCache?.remove(currentPage)
        placeDrawnNotes()
        val imageView = drawnNoteViews[currentPage]?.lastOrNull() ?: return
        if (LBApplication.getApplication(act)?.isOnlineMode != true) return
        val groupId = LBApplication.getApplication(act)?.groupModel?.getNid() ?: ""
        val json = NotesManager.buildNoteJson(act, note, ViewUtils.bitmapToBase64(bitmap), note.getNid(), document?.getFileId(), groupId)
        if (ViewUtils.isNullOrEmpty(note.getNid())) {
            LoadNoteImageTask(json, this, imageView, note).execute()
        } else {
            SaveNoteTask(null, note, json, this).execute()
        }
    }

    // endregion

    // region Signatures

    /**
     * Places the chosen signature over the middle of the current page. It can be moved, resized
     * and removed until the document is sealed.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun clickListenerToChooseSignature(signature: SignatureImage) {
        val bitmap = signature.bitmap ?: return
        val layout = notesLayout ?: return
        val frameView = LayoutInflater.from(requireContext())
            .inflate(R.layout.placed_signature_layout, layout, false) as RelativeLayout
        frameView.findViewById<ImageView>(R.id.signature_image_view)?.setImageBitmap(bitmap)
        val frame = SignatureFrame(requireContext(), frameView, signature)
        val width = pageSize(currentPage, "width") / 3
        layout.addView(frameView, FrameLayout.LayoutParams(width, (width * frame.getScale()).toInt()))
        frameView.translationX = (pageSize(currentPage, "width") - width) / 2f
        frameView.translationY = pageTop(currentPage) + pageSize(currentPage, "height") / 3f
        frame.setBordersVisible(true)
        placedSignatures.add(frame)

        frameView.setOnTouchListener { v, event -> moveSignature(v, event, false) }
        for (id in intArrayOf(R.id.resize_button_down_left, R.id.resize_button_down_right, R.id.resize_button_up_left)) {
            frameView.findViewById<View>(id)?.setOnTouchListener { _, event ->
                moveSignature(frameView, event, true)
            }
        }
        frameView.findViewById<View>(R.id.close_signature_image_view)?.setOnClickListener {
            layout.removeView(frameView)
            placedSignatures.remove(frame)
            if (placedSignatures.isEmpty()) showSealBar(false)
        }
        showSealBar(true)
    }

    /**
     * Moves the signature, or with resize set widens it by the horizontal move, keeping its ratio.
     */
    private fun moveSignature(v: View, event: MotionEvent, resize: Boolean): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragX = event.rawX
                dragY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                v.parent?.requestDisallowInterceptTouchEvent(true)
                val dx = (event.rawX - dragX) / pageScale
                val dy = (event.rawY - dragY) / pageScale
                if (resize) {
                    val frame = placedSignatures.firstOrNull { it.getLayout() === v }
                    v.layoutParams = v.layoutParams.also {
                        it.width = (it.width + dx).toInt().coerceAtLeast(1)
                        it.height = (it.width * (frame?.getScale() ?: 1.0)).toInt()
                    }
                } else {
                    v.translationX += dx
                    v.translationY += dy
                }
                dragX = event.rawX
                dragY = event.rawY
            }
        }
        return true
    }

    private fun showSealBar(visible: Boolean) {
        activity?.findViewById<View>(ViewIds.terminateSealDocumentBar)?.let { ViewUtils.setVisibleOrGone(it, visible) }
    }

    /**
     * Asks to seal the document with the placed signatures. On confirmation each signature gets
     * its 1-based page and its position and width relative to that page, and the viewer sends
     * them.
     */
    fun finishSealingDocument() {
        val act = activity as? LB_Activity_PDF_Viewer ?: return
        val layout = notesLayout ?: return
        if (placedSignatures.isEmpty()) return
        SealDocumentDialog(act, FinishCallback {
            val sizes = pdfPageManager?.getPageSizes() ?: HashMap()
            for (frame in placedSignatures) {
                val view = frame.getLayout()
                val page = NotePageLayout.INSTANCE.findPageForOffset(sizes, view.translationY + 1)
                val pageWidth = pageSize(page, "width").coerceAtLeast(1)
                val pageHeight = pageSize(page, "height").coerceAtLeast(1)
                frame.getSignature().page = page + 1
                frame.getSignature().left = view.translationX / pageWidth.toDouble()
                frame.getSignature().top = (view.translationY - pageTop(page)) / pageHeight.toDouble()
                frame.getSignature().width = view.width / pageWidth.toDouble()
                frame.setBordersVisible(false)
            }
            act.sealDocumentWebService(ArrayList(placedSignatures), layout)
        }, placedSignatures.size).show()
    }

    // endregion

    companion object {
        private val HIGHLIGHT_COLOR = Color.argb(85, 255, 235, 59)
        private val SELECTED_HIGHLIGHT_COLOR = Color.argb(136, 255, 152, 0)
    }

    fun keepSessionAlive() {
        // This scope belongs to no lifecycle, so the check is not cancelled with the fragment.
        CoroutineScope(Dispatchers.IO).launch {
            DocumentService.INSTANCE.checkConnection(requireContext())
        }
    }

    class NoteSendTask (val notes: ArrayList<Note2>?, val fragment: PdfViewerFragment) : AsyncTask<Void, Int, Boolean?>() {

        override fun doInBackground(vararg params: Void?): Boolean? {
            // A null list is handled as an empty one.
            for (note in notes?: ArrayList()){

                val prepared = fragment.activity?.let {
                    NotePageLayout.INSTANCE.prepareNoteForLocalSave(it, fragment.getDocumentInfo()?.getPageSizes(), note)
                }
                // Notes that fail preparation are skipped, and so is every note when the activity
                // is gone.
                if (prepared != true)  //invalid note
                    continue

                val newNote = Note2(note)
                val fileNid = newNote.getFileNid()

                // The literal string "null" is treated like a missing id. Only notes with an
                // attached file are sent.
                if (fileNid != null &&
                    fileNid != "" &&
                    fileNid != "null"
                ) {
                    //this note has an attached file
                    //read the file data from storage and send it with the note
                    val encodedData = fragment.activity?.let {
                        LocalStorageManager.getStorageManager(it).readDecryptedText(fileNid)
                    }
                    val noteJson = fragment.activity?.let {
                        NotesManager.buildNoteJson(
                            it,
                            newNote,
                            encodedData,
                            newNote.getNid(),
                            fragment.getDocumentCallback()?.getFileId().toString(),
                            LBApplication.getApplication(it)?.groupModel?.getNid()?: ""
                        )
                    }
                    // The original note's nid is used, with an empty string when it has none and
                    // an empty JSON object when no payload was built.
                    val response = NoteService.INSTANCE.updateAnnotation(note.getNid()?: "", noteJson ?: JSONObject(), false)

                    // The request has already been sent at this point. Without a repository, only
                    // the handling of its response is skipped.
                    val repo = fragment.getNoteRepository() ?: continue
                    NotesManager.handleNoteUpdateResponse(fragment.activity, note.getNid()?: "", response, null, note, repo)
                }
            }


            // The result is true whatever happened to the individual notes.
            return true
        }

        override fun onPostExecute(result: Boolean?) {
        }
    }

    class AnimationEndListener (val animate: Boolean, val fragment: PdfViewerFragment) : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // The layout is refreshed only when the listener was built with animate set.
            if (animate) {
                fragment.refreshLayout()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    class LoadNoteImageTask(val jsonObject: JSONObject?, val fragment: PdfViewerFragment, val imageView: ImageView, val note: Note2) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String? {
            try {
                // An IOException or an unsuccessful response both give null, which shows the
                // generic error.
                val response = NoteService.INSTANCE.createAnnotation(jsonObject ?: JSONObject(), false)
                if (WebServiceClient.isSuccessful(response)) {
                    return response?.let{ViewUtils.responseToBodyString(it)}
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            return null
        }

        override fun onPostExecute(responseText: String?) {
            // The response is dropped if the fragment is no longer ready, because its views may be
            // gone.
            if (!ViewUtils.isFragmentReady(fragment)) return
            ViewUtils.hideKeyboard(fragment.context, fragment.listView)
            if (responseText != null) {
                val finalNote = fragment.getNoteRepository()?.let {
                    NotesManager.processNoteResponse(responseText, note, it)
                }
                fragment.setTextForView(imageView, finalNote)
            } else {
                fragment.activity?.let { ViewUtils.showUnknownErrorDialog(it)}
            }
        }
    }

    class SavePostItTask(val postItView: PostItView?,  val jsonObject: JSONObject?,
                         val fragment: PdfViewerFragment, val note: Note2) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String? {
            try {
                val response = NoteService.INSTANCE.createAnnotation(jsonObject ?: JSONObject(), false)
                if (WebServiceClient.isSuccessful(response)) {
                    return response?.let{ViewUtils.responseToBodyString(it)}
                }
            } catch (e: Exception) {
                // Any exception is reported with this tag and ends as the generic error.
                ViewUtils.reportErrorWithTag(fragment.activity, e, "Class: PDFViewerFragment, Func: savePostItRemoteNewThread")
                return null
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            postItView?.post_it_progress_bar?.visibility = View.VISIBLE
        }

        override fun onPostExecute(responseText: String?) {
            if (!ViewUtils.isFragmentReady(fragment)) return
            if (responseText == null) {
                postItView?.post_it_progress_bar?.visibility = View.GONE
                fragment.activity?.let {ViewUtils.showUnknownErrorDialog( it)}
            } else postItView?.let{
                postItView?.post_it_progress_bar?.visibility = View.GONE
                val newNid = MeetingJsonParser.parseSaveNoteId(responseText)
                val shareable = MeetingJsonParser.getBoolean(JSONObject(responseText), "share_note")
                val changedTime = MeetingJsonParser.parseChanged(responseText)
                // The changed time is applied only when it parses as an integer.
                if (changedTime != null && ViewUtils.isInteger(changedTime)) {
                    note.setChangedTime(changedTime)
                }
                // The server's nid, sync state and share flag are stored on the note before its
                // view is rebuilt.
                note.setNid(newNid)
                // The note's row takes the server's nid too, marked synced (as LoadNoteImageTask does).
                fragment.getNoteRepository()?.let { NotesManager.processNoteResponse(responseText, note, it) }
                note.setSyncState("1")
                note.setShareableFlag(shareable)
                fragment.setupNoteView(postItView, note, "1")
                fragment.setNoteNid(postItView, newNid)
                fragment.refreshImageView(postItView.share_post_it_image_view)
            }
        }
    }

    class RenderPageTask (val pageNumber: Int, val fragment: PdfViewerFragment, val resolution: ImageResolution,
                          val pageSizes: HashMap<Int, HashMap<String, Int>>?, val pageList: ArrayList<ResolvedImage>)
        : AsyncTask<Void, Int, Boolean?>() {

        private var renderedItem: ResolvedImage? = null

        //this method must only be called from a non-UI thread
        override fun doInBackground(vararg params: Void?): Boolean? {
            // A negative or unloaded page yields false, while a task cancelled at this point
            // yields null.
            if (pageNumber < 0) return false
            if (!fragment.isPageLoaded(pageNumber)) return false
            if (isCancelled) return null

            var newPageItem = ResolvedImage(resolution)
            var image = newPageItem.getImage()
            val imageExistsLoResFound = (newPageItem.getImage() != null && newPageItem.getResolution() == ImageResolution.LowRes)
            // Rendering happens only when there is no image, or when only a low-resolution image
            // exists and high resolution is requested.
            if (image == null || (imageExistsLoResFound && resolution == ImageResolution.HighRes)) {
                val imageWidth = pageSizes?.get(pageNumber)?.get("width")
                val imageHeight = pageSizes?.get(pageNumber)?.get("height")
                // the page scale is read but not applied to the bitmap size
                fragment.pageScale

                // The divisor is 1.0 only when lastSyncTime exceeds 1000 and the screen is
                // narrower than 2500 px; a missing activity counts as width 0 and so also gives
                // 1.0. Otherwise it is 1.5, so a 1200 x 1800 page renders at 800 x 1200.
                val percentage = if (fragment.lastSyncTime > 1000L ) {
                    val screenWidth: Int = fragment.activity?.let { ViewHelper.getScreenWidth(it) } ?: 0
                    if (screenWidth < 2500) {
                        1.0
                    }
                    else {
                        1.5
                    }
                } else {
                    1.5
                }
                // A page with no stored width or height gets a dimension of 0.
                var newWidth = if (imageWidth == null) 0 else (imageWidth / percentage).toInt()
                var newHeight = if (imageHeight == null) 0 else (imageHeight / percentage).toInt()
                // Low resolution ignores the divisor above and uses integer division by 6, so 1200
                // x 1800 becomes 200 x 300.
                if (resolution == ImageResolution.LowRes) {
                    newWidth = if (imageWidth == null) 0 else imageWidth / 6
                    newHeight = if (imageHeight == null) 0 else imageHeight / 6
                }
                //make sure another thread hasn't come in and set ready to false
                if (!fragment.isPageLoaded(pageNumber)) return false
                if (isCancelled) return false
                val page = fragment.getDocumentInfo()?.openPage(pageNumber)
                if (page == null) return false
                try {
                    // ARGB_4444 takes 2 bytes per pixel, so an 800 x 1200 page needs about 1.9 MB.
                    image = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444)
                    page.render(image, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    page.close()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    page.close()
                    fragment.activity?.runOnUiThread { fragment.clearPageBitmaps() }
                }
            }


            if (image == null) return false
            try {
                //  can throw out of memory
                val mutableBitmap = image.copy(image.config ?: Bitmap.Config.ARGB_4444, true)
                newPageItem.setResolution(resolution)
                newPageItem.setImage(mutableBitmap)
                renderedItem = newPageItem
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                fragment.activity?.runOnUiThread { fragment.clearPageBitmaps() }
            }
            // True is returned even when the copy ran out of memory or the page was not stored.
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            if (!ViewUtils.isFragmentReady(fragment)) return
            // also check that the underlying list still holds this page
            renderedItem?.let {
                if (pageList.size > pageNumber && !fragment.isNotePlaced(pageList, resolution, pageNumber)) {
                    pageList[pageNumber] = it
                }
            }
            // Either condition removes the cached page so the note is drawn again on the new
            // bitmap.
            if (fragment.shouldDrawNote(resolution, pageNumber))
                fragment.pageCache?.remove(pageNumber) //need to re-render note to this one
            if (fragment.isNoteVisible(resolution, pageNumber))
                fragment.pageCache?.remove(pageNumber) //need to re-render note to this one
            fragment.notesAdapter?.notifyDataSetChanged()
        }
    }

    class SaveNoteTask (val bar: ProgressBar?, val note: Note2, val jsonObject: JSONObject?, val fragment: PdfViewerFragment) : AsyncTask<Void, Void, Response>() {

        override fun doInBackground(vararg params: Void?): Response? {
            return NoteService.INSTANCE.updateAnnotation(note.getNid()?: "", jsonObject ?: JSONObject(), false)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            bar?.visibility = View.VISIBLE
        }

        override fun onPostExecute(result: Response) {
            if (!ViewUtils.isFragmentReady(fragment)) return
            val repo = fragment.getNoteRepository()
            if (repo != null) {
                NotesManager.handleNoteUpdateResponse(fragment.activity, note.getNid() ?: "", result, bar, note, repo)
            }
        }
    }

}
