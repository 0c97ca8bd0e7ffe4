/*
 * Lists the annotations of several annotated documents in one list, with an optional selection
 * mode driven by circular checkboxes. Rows come from rowNotes, which is collected from the
 * documents at construction. Each row's checkbox is tagged with its note and calls back into this
 * adapter, which keeps selectedNotes in step. Callers toggle setSelectionMode and read
 * getSelectedNotes, and getView then swaps the chevron for the checkbox and marks the selected
 * notes. Rows are bound one way for page bookmarks, another for sticky or empty notes and a third
 * for handwritten notes. In offline mode they are also dimmed according to whether the note's file
 * is stored locally.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.LBCircularCheckBox
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

import app.callbacks.ViewListener
import app.meeting.AnnotatedDocument
import app.meeting.MyAnnotation
import app.session.LocalStorageManager
import app.util.ViewUtils
import app.util.DateUtils
import app.util.ViewHelper

internal class AnnotationsAdapter internal constructor(
    private val activity: LB_Activity_Tabs,
    private val annotatedDocuments: ArrayList<AnnotatedDocument>,
) :
    ArrayAdapter<MyAnnotation>(
        activity,
        R.layout.my_annotations_all_file_row_layout,
        AnnotatedDocument.Factory.collectAnnotations(annotatedDocuments)
    ), ViewListener {

    /**
     * Заполняется через [AnnotatedDocument.collectAnnotations].
     */
    private val rowNotes: ArrayList<MyAnnotation> = AnnotatedDocument.Factory.collectAnnotations(annotatedDocuments)
    /**
     * Holds notes in the order their checkboxes were toggled on; onViewRemoved checks before
     * adding, so no note appears twice.
     */
    private val selectedNotes = ArrayList<MyAnnotation>()

    private var selectionMode = false

    /**
     * Returns the live list itself, so changes the caller makes also change the adapter's
     * selection.
     */
    fun getSelectedNotes(): kotlin.collections.ArrayList<MyAnnotation> {
        return selectedNotes
    }

    /**
     * Only stores the flag; a row shows the new mode when getView next runs for it.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
    }

    /**
     * Заголовок берём из переданных [annotatedDocuments].
     */
    private fun findDocumentTitle(fileNid: String): String {
        // Matches fileId ignoring case and takes the first hit; with no match the subtitle becomes
        // an empty string.
        val mf = annotatedDocuments.firstOrNull { f ->
            ViewUtils.equalsIgnoreCase(f.fileId, fileNid)
        }
        return mf?.title ?: ""
    }

    /**
     * Checkbox callback: when the view's tag is a MyAnnotation, that note is taken out of the
     * selection; views with any other tag are ignored.
     */
    override fun onViewAdded(addedView: View) {
        val foo = addedView.tag
        if (foo is MyAnnotation) {
            selectedNotes.remove(foo)
        }
    }

    /**
     * The paired callback adds the tagged note to the selection, skipping it if it is already
     * there.
     */
    override fun onViewRemoved(removedView: View) {
        val foo = removedView.tag
        if (foo is MyAnnotation) {
            if (!selectedNotes.contains(foo))
                selectedNotes.add(foo)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val holder: RowViewState

        // A recycled row brings its cached RowViewState in the tag; only a new row is inflated and
        // has its views looked up.
        if (convertView == null) {
            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(
                R.layout.my_annotations_all_file_row_layout,
                parent, false
            )
            holder = RowViewState()
            holder.thumbnailView = rowView.findViewById<View>(R.id.note_preview_image_view) as ImageView
            holder.titleView = rowView.findViewById<View>(R.id.title_of_note_text_view) as TextView
            holder.subtitleView = rowView.findViewById<View>(R.id.index_note_document_title) as TextView
            holder.dateView = rowView.findViewById<View>(R.id.index_note_date_text_view) as TextView
            holder.progressBar =
                rowView.findViewById<View>(R.id.image_preview_progress_bar) as ProgressBar
            holder.statusView = rowView.findViewById<View>(R.id.chevron_image_view) as ImageView
            holder.checkBox = rowView.findViewById<View>(R.id.circularCheckBox) as LBCircularCheckBox
            rowView.tag = holder

        } else {
            rowView = convertView
            holder = convertView.tag as RowViewState
        }

        // A recycled row may still hold the previous note's image and load, so both are cleared
        // before this note is bound.
        holder.cancelLoad()
        holder.thumbnailView?.setImageBitmap(null)
        holder.bitmap = null

        val note = rowNotes[position]

        ViewUtils.setVisibleOrGone(holder.statusView, !selectionMode)

        // The checkbox gets this adapter as callback and the note as tag; that is how onViewAdded
        // and onViewRemoved know which note to change.
        holder.checkBox?.setCallback(this)
        ViewUtils.setViewTag(holder.checkBox, note)
        ViewUtils.setVisibleOrGone(holder.checkBox, selectionMode)
        if (selectedNotes.contains(note)) {
            holder.checkBox?.select()
        } else {
            holder.checkBox?.deselect()
        }

        // A null changedTime is passed on as an empty string.
        ViewUtils.setTextSafe(
            holder.dateView, DateUtils.formatUnixTime(
                activity, note.changedTime ?: ""
            )
        )

        ViewUtils.setTextSafe(holder.subtitleView, findDocumentTitle(note.fileNid))


        // The bookmark test runs first, so a note passing both tests is bound as a bookmark. The
        // handwritten branch casts parent to ListView, so this adapter needs a ListView parent.
        if (MyAnnotation.Factory.isPageBookmark(note)) {
            ViewHelper.bindBookmarkRow(
                activity,
                holder.thumbnailView,
                holder.titleView,
                note,
                holder.progressBar
            )
        } else if (MyAnnotation.Factory.isStickyOrEmpty(note)) {
            ViewHelper.bindNoteRow(
                activity,
                holder.thumbnailView,
                holder.titleView,
                note,
                holder.progressBar
            )
        } else {
            ViewHelper.bindHandwrittenNoteRow(
                activity,
                parent as ListView,
                note,
                holder
            )
        }

        val lbApp = LBApplication.getApplication(activity)
        // Only in offline mode: setEnabledAndDimmed gets true when the note's file is missing from
        // the files dir. With no application object, or in online mode, the row is left as bound.
        if (lbApp != null && !lbApp.isOnlineMode) {
            val enabled = LocalStorageManager.fileExistsInFilesDir(activity, note.fileNid)
            ViewUtils.setEnabledAndDimmed(rowView, !enabled)
        }

        return rowView
    }
}
