/*
 * Confirms purging local data under a synchronisation title. The explanation text fills the
 * content area, and the confirm button calls the LoadCallback's onLoad before dismissing. Cancel
 * keeps the base behaviour and only dismisses.
 */
package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.callbacks.LoadCallback
import app.util.ViewUtils
import com.alsavio.R

class DeleteOfflineDataDialog(context: Context, deleteOfflineDataDialog: LoadCallback) : CustomDialog(context, context.resources.getString(R.string.SYNCHRONISATION),
        context.resources.getString(R.string.CONFIRM),
        context.resources.getString(R.string.CANCEL)) {

    init {
        // Makes the content container visible before the text view is added to it.
        ViewUtils.setViewVisibility(insideView, View.VISIBLE)
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_alert_text_view_layout, null)
        addCustomView(contentView)
        val contentTextView = contentView.findViewById<TextView>(R.id.simple_alert_content_text_view)
        ViewUtils.setTextSafe(contentTextView, context.resources.getString(R.string.PURGE_LOCAL_DATA_EXPLAINATION))
        yesButton.setOnClickListener { view -> onDeleteOfflineConfirmed(deleteOfflineDataDialog, this, view) }
    }

    companion object {
        /**
         * onLoad runs before dismiss, on the thread that delivers the click.
         */
        private fun onDeleteOfflineConfirmed(deleteOfflineDataDialog: LoadCallback, dialog: DeleteOfflineDataDialog, v: View) {
            deleteOfflineDataDialog.onLoad()
            dialog.dismiss()
        }
    }
}
