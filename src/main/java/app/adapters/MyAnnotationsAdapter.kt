/*
 * Lists the annotations gathered from a set of annotated documents as rows, and tracks which of
 * them the user has checked while edit mode is on. getView inflates or reuses a row, binds it to
 * the annotation at that position, and picks one of three ViewHelper binders by annotation kind.
 * Each row's check box is tagged with its annotation and calls back into this adapter.
 * onViewRemoved adds the annotation to selectedNotes and onViewAdded removes it. getView reads
 * that list to restore the check state whenever rows are rebound.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R
import app.callbacks.ViewListener
import app.meeting.AnnotatedDocument
import app.meeting.MyAnnotation
import app.session.LocalStorageManager
import app.util.ViewUtils
import app.util.DateUtils
import app.util.ViewHelper

/**
 * Takes the tabs activity itself because getView uses it as the context for inflation, date
 * formatting, row binding and the local file lookup.
 */
class MyAnnotationsAdapter(
    context: LB_Activity_Tabs,
    annotatedDocumentArrayList: ArrayList<AnnotatedDocument>,
) : ArrayAdapter<MyAnnotation>(
    context,
    R.layout.my_annotations_selected_file_row_layout,
    AnnotatedDocument.Factory.collectAnnotations(annotatedDocumentArrayList),
), ViewListener {
    private val activity = context
    /**
     * getView indexes this list with positions that ArrayAdapter derives from the list passed to
     * super, so both collectAnnotations calls must yield the same length and order, or rows show
     * the wrong item or the index goes out of bounds.
     */
    private val annotatedDocuments = AnnotatedDocument.Factory.collectAnnotations(annotatedDocumentArrayList)
    /**
     * Read on every getView call, so after changing it the list must be redrawn before rows show
     * or hide their check boxes.
     */
    var editMode = false
    val selectedNotes = ArrayList<MyAnnotation>()

    /**
     * Views whose tag is not a MyAnnotation leave the selection unchanged.
     */
    override fun onViewAdded(v: View) {
        val comp = v.tag
        if (comp is MyAnnotation) {
            selectedNotes.remove(comp)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: RowViewState
        // A new row stores its looked-up child views in a RowViewState set as the row's tag, so a
        // recycled convertView skips findViewById and reuses that holder.
        val rowView: View = if (convertView == null) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val row = inflater.inflate(R.layout.my_annotations_selected_file_row_layout, parent, false)
            holder = RowViewState()
            holder.thumbnailView = row.findViewById(R.id.note_preview_image_view)
            holder.titleView = row.findViewById(R.id.note_content_text_view)
            holder.dateView = row.findViewById(R.id.index_note_date_text_view)
            holder.badgeView = row.findViewById<View>(R.id.selection_check_image_view) as? ImageView
            holder.progressBar = row.findViewById(R.id.image_preview_progress_bar)
            holder.statusView = row.findViewById(R.id.chevron_image_view)
            holder.checkBox = row.findViewById(R.id.circularCheckBox)
            row.tag = holder
            row
        } else {
            val r = convertView
            holder = r.tag as RowViewState
            r
        }

        val currentAnnotation = annotatedDocuments[position]

        ViewUtils.setVisibleOrGone(holder.badgeView, editMode)
        // the chevron is hidden in edit mode
        ViewUtils.setVisibleOrGone(holder.statusView, !editMode)

        // The box is re-tagged on every bind because a recycled row may have shown a different
        // annotation, and the callbacks read this tag to know which note changed.
        holder.checkBox!!.setCallback(this)
        ViewUtils.setViewTag(holder.checkBox, currentAnnotation)
        ViewUtils.setVisibleOrGone(holder.checkBox, editMode)

        // Restores the check mark from selectedNotes, since a recycled box would otherwise keep
        // the state of the row it last showed.
        if (selectedNotes.contains(currentAnnotation)) holder.checkBox!!.select()
        else holder.checkBox!!.deselect()

        holder.cancelLoad()

        // Clears the previous image so a recycled row shows no stale thumbnail before the binder
        // below sets a new one.
        holder.thumbnailView!!.setImageBitmap(null)
        holder.bitmap = null

        ViewUtils.setVisibleOrGone(holder.badgeView, editMode)

        val date = currentAnnotation.changedTime

        // changedTime must be non-null here, because the !! throws otherwise.
        ViewUtils.setTextSafe(holder.dateView, DateUtils.formatUnixTime(activity, date!!))

        if (MyAnnotation.Factory.isPageBookmark(currentAnnotation)) {
            ViewHelper.bindBookmarkRow(activity, holder.thumbnailView!!, holder.titleView!!, currentAnnotation, holder.progressBar!!)
        } else if (MyAnnotation.Factory.isStickyOrEmpty(currentAnnotation)) {
            ViewHelper.bindNoteRow(activity, holder.thumbnailView!!, holder.titleView!!, currentAnnotation, holder.progressBar!!)
        } else {
            // This branch casts parent to ListView, so the adapter must be attached to a ListView,
            // and it passes the whole holder instead of single views.
            ViewHelper.bindHandwrittenNoteRow(activity, parent as ListView, currentAnnotation, holder)
        }


        // When the app is not in online mode, rows whose file is not stored
        // locally are disabled.
        val appCtx = activity.applicationContext
        if (appCtx is LBApplication) {
            // True only when the app is offline and the annotation's fileNid has no file in the
            // app's files directory; if the application object is not an LBApplication, neither
            // call is made.
            val gateForCurrent = !appCtx.isOnlineMode &&
                !LocalStorageManager.fileExistsInFilesDir(activity, currentAnnotation.fileNid)
            if (gateForCurrent) {
                ViewUtils.setViewEnabledAndClickable(rowView, false)
            } else {
                ViewUtils.setEnabledAndDimmed(rowView, false)
            }
        }

        return rowView
    }

    /**
     * Adds the tagged annotation once, skipping duplicates, so selectedNotes never holds the same
     * note twice.
     */
    override fun onViewRemoved(v: View) {
        val comp = v.tag
        if (comp is MyAnnotation) {
            if (!selectedNotes.contains(comp)) selectedNotes.add(comp)
        }
    }
}
