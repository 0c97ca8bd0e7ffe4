/*
 * Asks the user to confirm deleting a note, using the base dialog with Delete, Confirm and No
 * labels and a text message. Confirming passes first, second and the notes list dialog to the
 * LoginCallback's onLogin, then dismisses. The base no button only dismisses, so the callback is
 * not called.
 */
package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.callbacks.LoginCallback
import app.dialog.NotesListDialog
import app.util.ViewUtils
import com.alsavio.R

class DeleteAnnotationDialog(context: Context, confirmDeleteNoteDialog: LoginCallback, first: String?, second: String?, documentViewerAnnotationListDialogFragment: NotesListDialog) : CustomDialog(context, context.resources.getString(R.string.DELETE),
        context.resources.getString(R.string.CONFIRM_DELETE),
        context.resources.getString(R.string.NO)) {

    /**
     * Runs after the base constructor, so insideView and yesButton are already bound here.
     */
    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_alert_text_view_layout, null)
        addCustomView(contentView)
        val contentTextView = contentView.findViewById<TextView>(R.id.simple_alert_content_text_view)
        ViewUtils.setTextSafe(contentTextView, context.resources.getString(R.string.REQUEST_DELETE_NOTE))
        yesButton.setOnClickListener { view -> onAnnotationDeleteConfirmed(confirmDeleteNoteDialog, first, second, documentViewerAnnotationListDialogFragment, this, view) }
    }

    companion object {
        /**
         * The callback runs before dismiss, so it sees the dialog still showing. first and second
         * may be null and are passed through unchanged.
         */
        private fun onAnnotationDeleteConfirmed(confirmDeleteNoteDialog: LoginCallback, first: String?, second: String?, documentViewerAnnotationListDialogFragment: NotesListDialog, dialog: DeleteAnnotationDialog, v: View) {
            confirmDeleteNoteDialog.onLogin(first, second, documentViewerAnnotationListDialogFragment)
            dialog.dismiss()
        }
    }
}
