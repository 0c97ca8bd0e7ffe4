package app.pdf.viewer

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AnnotationsAdapter
import app.adapters.DocumentListAdapter
import app.adapters.MyAnnotationsAdapter
import app.belvenor.WebServiceClient
import app.callbacks.DialogShowCallback
import app.dialogs.PurgeNotesDialog
import app.meeting.AnnotatedDocument
import app.meeting.MyAnnotation
import app.session.LocalDocumentManager
import app.session.NotesManager
import app.session.ViewerFileManager
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.StatusBar
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R
import java.net.HttpURLConnection
import java.util.concurrent.Executors

/**
 * "My annotations" tab: the documents of the current group that carry the user's notes on the
 * left, their notes on the right (all documents together, or the chosen one). A note opens its
 * document in the viewer at that note. In edit mode notes can be checked and deleted.
 *
 * The notes come from the local note store (NotesManager); online, the server's notes of the same
 * documents are added.
 */
class MyAnnotationsFragment : TabsFragment() {

    private var documentsList: RecyclerView? = null
    private var annotationsList: ListView? = null
    private var allAnnotationsHeader: View? = null
    private var documentNameView: TextView? = null
    private var listInfoView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var confirmDeleteLayout: View? = null
    private var editButton: TextView? = null
    private var statusBar: StatusBar? = null

    private var documents = ArrayList<AnnotatedDocument>()
    private var selectedDocument: AnnotatedDocument? = null
    private var selectedFileId: String? = null
    private var selectedFileView: View? = null
    private var allAnnotationsMode = true
    private var editMode = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.my_annotations_fragment_layout, container, false)
        setPanelView(layout.findViewById(R.id.my_annotations_sliding_panel))
        documentsList = layout.findViewById(R.id.my_annotations_documents_recycler_view)
        documentsList?.layoutManager = LinearLayoutManager(requireContext())
        annotationsList = layout.findViewById(R.id.my_annotations_list_view)
        annotationsList?.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            onAnnotationClicked(parent.adapter.getItem(position))
        }
        allAnnotationsHeader = layout.findViewById(R.id.my_annotations_all_header_layout)
        allAnnotationsHeader?.setOnClickListener {
            showAllAnnotations()
            expandPanel()
        }
        documentNameView = layout.findViewById(R.id.my_annotations_document_name_text_view)
        listInfoView = layout.findViewById(R.id.my_annotations_info_text_view)
        progressBar = layout.findViewById(R.id.my_annotations_progress_bar)
        confirmDeleteLayout = layout.findViewById(R.id.my_annotations_confirm_delete_layout)
        layout.findViewById<View>(R.id.my_annotations_delete_button)?.setOnClickListener { deleteSelectedNotes() }
        editButton = layout.findViewById(R.id.my_annotations_edit_button)
        editButton?.setOnClickListener { setEditMode(!editMode) }
        // Purging all my notes on the server asks for the typed confirmation first.
        layout.findViewById<View>(R.id.my_annotations_purge_button)?.setOnClickListener {
            PurgeNotesDialog(requireContext(), DialogShowCallback { _, dialog -> (activity as? LB_Activity_Tabs)?.purgeNotes(dialog) }).show()
        }
        statusBar = layout.findViewById(R.id.statusBar)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        retrieveAnnotatedFiles()
    }

    fun getStatusBar(): StatusBar? = statusBar

    /**
     * Reads the annotated documents again and shows all their notes.
     */
    fun reload() {
        retrieveAnnotatedFiles()
    }

    /**
     * Loads the documents of the current group that carry notes, off the main thread, then shows
     * them with all their notes.
     */
    fun retrieveAnnotatedFiles() {
        val context = context?.applicationContext ?: return
        val application = LBApplication.getApplication(context)
        val groupId = application?.groupModel?.nid ?: ""
        val online = application?.isOnlineMode == true
        setBusy(true)
        loader.execute {
            val notes = ArrayList<MyAnnotation>()
            for (note in NotesManager(context).getActiveNotes()) {
                notes.add(MyAnnotation(note))
            }
            val documentManager = LocalDocumentManager.obtain(context)
            val known = ArrayList<AnnotatedDocument>()
            for (fileNid in notes.map { it.fileNid }.distinct()) {
                val document = fileNid?.let { documentManager.getDocumentByNid(context, it) } ?: continue
                // The note store keeps no group; the document's record does (read back as its localPath).
                if (groupId.isNotEmpty() && !ViewUtils.equalsIgnoreCase(document.localPath, groupId)) continue
                known.add(AnnotatedDocument(document, groupId))
            }
            val annotated = MyAnnotation.Factory.buildDocumentsFromNotes(known, notes, groupId)
            if (online && annotated.isNotEmpty()) {
                addServerNotes(annotated)
            }
            mainHandler.post { showDocuments(annotated) }
        }
    }

    /**
     * Adds the server's notes on these documents (GET api/app_service/annotations?files_nids=...).
     * A failed call keeps the local notes only.
     */
    private fun addServerNotes(annotated: ArrayList<AnnotatedDocument>) {
        try {
            val url = AnnotatedDocument.Factory.buildAnnotationsUrl(annotated, "", "")
            val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, url, null, false, false)
                ?: return
            if (response.code != HttpURLConnection.HTTP_OK) return
            val serverNotes = MeetingJsonParser.parseGroupItems(ViewUtils.responseToBodyString(response))
            for (document in annotated) {
                document.addAnnotations(serverNotes)
            }
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }
    }

    private fun showDocuments(annotated: ArrayList<AnnotatedDocument>) {
        if (!isAdded) return
        documents = annotated
        setBusy(false)
        setEditMode(false)
        documentsList?.adapter = DocumentListAdapter(this, documents)
        // A document chosen before the reload stays chosen while it still has notes.
        val kept = if (allAnnotationsMode) null else documents.firstOrNull { ViewUtils.equalsIgnoreCase(it.fileId, selectedFileId) }
        if (kept == null) {
            showAllAnnotations()
            return
        }
        selectedDocument = kept
        selectedFileView = null
        updateAllAnnotationsHeader(false)
        ViewUtils.setTextSafe(documentNameView, kept.title)
        updateAdapter(arrayListOf(kept), false)
    }

    private fun showAllAnnotations() {
        setAllAnnotationsMode(true)
        selectedDocument = null
        selectedFileId = null
        updateSelectedFileRow(selectedFileView, false)
        selectedFileView = null
        ViewUtils.setTextSafe(documentNameView, getString(R.string.ALL_MY_ANNOTATIONS))
        updateAdapter(documents, true)
        updateAllAnnotationsHeader(true)
    }

    /**
     * Shows the notes of the given documents: all documents with their titles (allMode), or the
     * notes of one document.
     */
    fun updateAdapter(selection: ArrayList<AnnotatedDocument>, allMode: Boolean) {
        val tabs = activity as? LB_Activity_Tabs ?: return
        annotationsList?.adapter = if (allMode) {
            AnnotationsAdapter(tabs, selection).also { it.setSelectionMode(editMode) }
        } else {
            MyAnnotationsAdapter(tabs, selection).also { it.editMode = editMode }
        }
        setListInfoVisible(!AnnotatedDocument.Factory.hasAnyAnnotations(selection))
        // A chosen document slides its notes in on phones.
        if (!allMode) expandPanel()
    }

    fun setBusy(busy: Boolean) {
        ViewUtils.setVisibleOrGone(progressBar, busy)
    }

    fun getConfirmDeleteLayout(): View? = confirmDeleteLayout

    /**
     * The "no note yet" text in place of the list.
     */
    fun setListInfoVisible(visible: Boolean) {
        ViewUtils.setVisibleOrGone(listInfoView, visible)
        ViewUtils.setVisibleOrGone(annotationsList, !visible)
    }

    fun setAllAnnotationsMode(allMode: Boolean) {
        allAnnotationsMode = allMode
    }

    fun setSelectedAnnotation(document: AnnotatedDocument) {
        selectedDocument = document
    }

    fun setSelectedFileId(fileId: String?) {
        selectedFileId = fileId
    }

    fun getDocumentNameView(): TextView? = documentNameView

    fun getSelectedFileView(): View? = selectedFileView

    fun setSelectedFileView(view: View) {
        selectedFileView = view
    }

    /**
     * Marks a document row as the chosen one (selection background, title in the primary colour)
     * or back to plain.
     */
    fun updateSelectedFileRow(row: View?, selected: Boolean) {
        if (row == null) return
        styleRow(row, row.findViewById(R.id.annotation_file_name), selected)
    }

    /**
     * Marks the "All my annotations" row as chosen or not.
     */
    fun updateAllAnnotationsHeader(selected: Boolean) {
        val header = allAnnotationsHeader ?: return
        styleRow(header, header.findViewById(R.id.my_annotations_all_header_text_view), selected)
    }

    private fun styleRow(row: View, title: TextView?, selected: Boolean) {
        val context = row.context
        row.setBackgroundColor(
            if (selected) ViewUtils.getColorSafe(context, R.color.listSelectColor) else Color.TRANSPARENT
        )
        title?.setTextColor(ViewUtils.getColorSafe(context, if (selected) R.color.lbPrimaryColor else R.color.black))
    }

    private fun setEditMode(edit: Boolean) {
        editMode = edit
        when (val adapter = annotationsList?.adapter) {
            is AnnotationsAdapter -> adapter.setSelectionMode(edit)
            is MyAnnotationsAdapter -> adapter.editMode = edit
        }
        (annotationsList?.adapter as? BaseAdapter)?.notifyDataSetChanged()
        ViewUtils.setVisibleOrGone(confirmDeleteLayout, edit)
        editButton?.setText(if (edit) R.string.CANCEL else R.string.DELETE)
    }

    private fun selectedNotes(): List<MyAnnotation> = when (val adapter = annotationsList?.adapter) {
        is AnnotationsAdapter -> adapter.getSelectedNotes()
        is MyAnnotationsAdapter -> adapter.selectedNotes
        else -> emptyList()
    }

    /**
     * Marks the checked notes deleted in the note store, has the deletions sent to the server by
     * the note sync, and shows the list again.
     */
    private fun deleteSelectedNotes() {
        val notes = ArrayList(selectedNotes())
        val activity = activity ?: return
        if (notes.isEmpty()) {
            setEditMode(false)
            return
        }
        val notesManager = NotesManager(activity)
        for (note in notes) {
            notesManager.markNoteDeleted(note.nid, null, null)
        }
        NotesManager.syncAllNotes(activity, false)
        retrieveAnnotatedFiles()
    }

    /**
     * Opens the note's document in the viewer, at the note.
     */
    private fun onAnnotationClicked(item: Any?) {
        if (editMode) return
        val note = item as? MyAnnotation ?: return
        val document = selectedDocument?.takeIf { !allAnnotationsMode }
            ?: documents.firstOrNull { ViewUtils.equalsIgnoreCase(it.fileId, note.fileNid) } ?: return
        val activity = activity ?: return
        ViewerFileManager.obtainInstance().setDocument(document)
        ViewUtils.startActivityWithExtras(
            activity,
            LB_Activity_PDF_Viewer::class.java,
            hashMapOf("PostItNidToOpen" to (note.nid ?: ""))
        )
    }

    companion object {
        private val loader = Executors.newSingleThreadExecutor()
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
