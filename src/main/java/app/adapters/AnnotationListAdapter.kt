/*
 * Shows a list of Note2 annotations, one row per note, in one of three forms: a bookmark, a
 * handwritten note whose image is loaded in the background, or a text sticky note. getView reuses
 * a row's AnnotationViewHolder through the view tag. Before each bind it cancels that holder's
 * pending image task, so a slow load cannot fill a row that now shows another note. Each row's
 * delete button opens a DeleteAnnotationDialog tied to the note and to the NotesListDialog passed
 * in.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.R

import app.dialog.NotesListDialog
import app.dialogs.DeleteAnnotationDialog
import app.meeting.Note2
import app.session.LocalStorageManager
import app.util.ViewUtils

class AnnotationListAdapter(
    context: Context,
    private val dialogFragment: NotesListDialog,
    private val notes: ArrayList<Note2>
) : ArrayAdapter<Note2>(context, R.layout.document_viewer_annotations_list_row_layout, notes) {

    /**
     * Loads a handwritten note's bitmap off the main thread. The image view is cleared before the
     * load starts and set when it finishes, so a recycled row never shows the previous note's
     * drawing while it waits.
     */
    private class NoteImageTask(
        private val imageView: ImageView?,
        private val adapter: AnnotationListAdapter,
        private val localNoteName: String?
    ) : AsyncTask<Void, Int, Bitmap>() {

        override fun doInBackground(vararg params: Void?): Bitmap? {
            // The bitmap is scaled against the notes_document_viewer_list_max_width dimension.
            // toInt truncates pixels, so 120.7 becomes 120.
            return LocalStorageManager
                .getStorageManager(adapter.context)
                .loadScaledBitmap(
                    localNoteName,
                    adapter.context.resources.getDimension(R.dimen.notes_document_viewer_list_max_width).toInt()
                )
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            ViewUtils.setImageBitmapSafe(imageView, bitmap)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            ViewUtils.setImageBitmapSafe(imageView, null)
        }
    }

    /**
     * Assigned in init to the same layout passed to the ArrayAdapter constructor, and used by
     * getView when it inflates new rows.
     */
    private val rowLayoutId: Int

    /**
     * Holds a row's child views so they are looked up once per inflated row. It also keeps the
     * image task last started for that row, so the task can be cancelled when the row is rebound.
     */
    class AnnotationViewHolder {
        private var contentText: TextView? = null
        private var deleteButton: ImageView? = null
        private var drawnNoteImage: ImageView? = null
        private var postItImage: ImageView? = null
        private var task: AsyncTask<*, *, *>? = null

        fun getContentText(): TextView? {
            return contentText
        }

        fun getDeleteButton(): ImageView? {
            return deleteButton
        }

        fun getDrawnNoteImage(): ImageView? {
            return drawnNoteImage
        }

        fun getPostItImage(): ImageView? {
            return postItImage
        }

        fun setContentText(contentText: TextView?) {
            this.contentText = contentText
        }

        fun setDeleteButton(deleteButton: ImageView?) {
            this.deleteButton = deleteButton
        }

        fun setDrawnNoteImage(drawnNoteImage: ImageView?) {
            this.drawnNoteImage = drawnNoteImage
        }

        fun setTask(task: AsyncTask<*, *, *>?) {
            this.task = task
        }

        fun setPostItImage(postItImage: ImageView?) {
            this.postItImage = postItImage
        }

        /**
         * Cancels only when ViewUtils.isTaskRunning reports the stored task as running. The true
         * argument lets a running doInBackground be interrupted.
         */
        fun cancelTask() {
            if (ViewUtils.isTaskRunning(task)) {
                task?.cancel(true)
            }
        }
    }

    init {
        rowLayoutId = R.layout.document_viewer_annotations_list_row_layout
    }

    /**
     * Acts only when the adapter's context is an LB_Activity_PDF_Viewer, which is also passed to
     * the dialog with the note's nid and file nid. Nothing is shown if that activity is already
     * finishing.
     */
    private fun showNoteDialog(adapter: AnnotationListAdapter, note: Note2, view: View) {
        if (adapter.context is LB_Activity_PDF_Viewer) {
            val activity = adapter.context as Activity
            if (activity.isFinishing) return

            val dialog = DeleteAnnotationDialog(
                adapter.context,
                adapter.context as LB_Activity_PDF_Viewer,
                note.getNid(),
                note.getFileNid(),
                adapter.dialogFragment
            )
            dialog.show()
        }
    }

    /**
     * Returns the started task so getView can store it in the holder and cancel it on the next
     * bind.
     */
    private fun loadNoteImage(imageView: ImageView?, localNoteName: String?): AsyncTask<*, *, *> {
        return NoteImageTask(imageView, this, localNoteName).execute()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        val holder: AnnotationViewHolder

        // A new row is inflated without attaching it to parent, since the ListView attaches it
        // itself. Its views are cached in a holder stored as the view tag, and later calls with
        // this convertView read them back from that tag.
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(rowLayoutId, parent, false)
            holder = AnnotationViewHolder()
            holder.setPostItImage(view.findViewById(R.id.post_it_image_view))
            holder.setDrawnNoteImage(view.findViewById(R.id.drawn_note_image_view))
            holder.setContentText(view.findViewById(R.id.annotation_content_text_view))
            holder.setDeleteButton(view.findViewById(R.id.deleteNoteImageView))
            view.tag = holder
        } else {
            holder = view.tag as AnnotationViewHolder
        }

        // A recycled row may still be loading the image of the note it showed before, so that load
        // is stopped before the row is rebound.
        holder.cancelTask()

        val note = notes[position]
        // The listener is replaced on every bind so that it captures the note for this position,
        // not the one the recycled row showed earlier.
        holder.getDeleteButton()?.setOnClickListener { showNoteDialog(this, note, it) }

        val isBookmark = note.isBookmark()
        val isTextNote = note.isSticky()

        // Bookmark is checked first, so a note that is both a bookmark and sticky shows as a
        // bookmark. A note that is neither is treated as handwritten.
        when {
            isBookmark -> {
                ViewUtils.setViewVisibility(holder.getPostItImage(), View.VISIBLE)
                ViewUtils.setViewVisibility(holder.getDrawnNoteImage(), View.GONE)
                ViewUtils.setTextSafe(
                    holder.getContentText(),
                    context.resources.getString(R.string.BOOKMARK_OF_PAGE_X, note.getPageNumber())
                )
                holder.getPostItImage()?.setImageResource(R.drawable.bookmark_colored)
            }

            !isTextNote -> {
                ViewUtils.setViewVisibility(holder.getDrawnNoteImage(), View.VISIBLE)
                ViewUtils.setViewVisibility(holder.getPostItImage(), View.GONE)
                // The note body is used as the local file name of the drawn image.
                holder.setTask(loadNoteImage(holder.getDrawnNoteImage(), note.getBody()))
                ViewUtils.setTextSafe(
                    holder.getContentText(),
                    context.resources.getString(R.string.HANDWRITTEN_NOTE)
                )
            }

            else -> {
                ViewUtils.setViewVisibility(holder.getPostItImage(), View.VISIBLE)
                ViewUtils.setViewVisibility(holder.getDrawnNoteImage(), View.GONE)
                ViewUtils.setTextSafe(holder.getContentText(), note.getContent())
                // Sticky notes show their own icon resource in the same image view that bookmarks
                // use.
                holder.getPostItImage()?.setImageResource(note.getIconResource())
            }
        }

        return view
    }
}
