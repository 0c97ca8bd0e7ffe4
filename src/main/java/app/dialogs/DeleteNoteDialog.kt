/*
 * Confirms deleting a post-it note view. The base dialog shows the delete request text, and the
 * yes button hands the given PostItView to the ViewCallback's onViewAction. Cancelling with the no
 * button only dismisses and never calls the callback.
 */
package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.callbacks.ViewCallback
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.PostItView
import com.alsavio.R

class DeleteNoteDialog(context: Context, confirmDeleteNoteDialog: ViewCallback, postItView: PostItView) : CustomDialog(context, context.resources.getString(R.string.DELETE),
        context.resources.getString(R.string.CONFIRM_DELETE),
        context.resources.getString(R.string.NO)) {

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_alert_text_view_layout, null)
        addCustomView(contentView)
        val contentTextView = contentView.findViewById<TextView>(R.id.simple_alert_content_text_view)
        ViewUtils.setTextSafe(contentTextView, context.resources.getString(R.string.REQUEST_DELETE_NOTE))
        yesButton.setOnClickListener { view -> onDeleteNoteConfirmed(confirmDeleteNoteDialog, postItView, this, view) }
    }

    companion object {
        /**
         * The same postItView captured at construction is passed on every confirm click, and then
         * the dialog is dismissed.
         */
        private fun onDeleteNoteConfirmed(confirmDeleteNoteDialog: ViewCallback, postItView: PostItView, dialog: DeleteNoteDialog, view: View) {
            confirmDeleteNoteDialog.onViewAction(postItView)
            dialog.dismiss()
        }
    }
}
