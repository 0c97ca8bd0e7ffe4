/*
 * Confirmation dialog for purging notes. The confirm button stays disabled until the typed text
 * matches the confirmation phrase. PurgeNotesWatcher re-checks the input on every edit and toggles
 * the button. On confirm, the trimmed text and this dialog go to the callback. The dialog never
 * dismisses itself here, so closing it is left to the callback.
 */
package app.dialogs

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import app.callbacks.DialogShowCallback
import com.alsavio.R

class PurgeNotesDialog(context: Context, purge_notes_callback: DialogShowCallback) : CustomDialog(context, context.resources.getString(R.string.PURGE),
        context.resources.getString(R.string.CONFIRM), context.resources.getString(R.string.CANCEL))
{

    class PurgeNotesWatcher(private val context: Context, private val dialog: PurgeNotesDialog) : TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            // check if the trimmed text matches the confirmation phrase...
            if (s.isNotEmpty()) {
                // The trim strips spaces and control characters at both ends, so "  PHRASE\n"
                // still matches. The comparison is case-sensitive.
                if (s.toString().trim { it <= ' ' } == context.resources.getString(
                                R.string.CONFIRM_DELETE_NOTES_TEXT)) {
                    // if yes -> enable okay button.
                    dialog.yesButton?.let {
                        dialog.enableYesButton()
                    }
                    // Returning here skips the disable step below, which covers both an empty
                    // field and a mismatch.
                    return
                }
            }
            // if no -> disable okay button until text becomes a match again.
            dialog.yesButton?.let { dialog.disableYesButton() }

        }
    }

    init {
        val send_new_tfa_dialog_content_view = LayoutInflater.from(context).inflate(R.layout.purge_notes_dialog_content_layout, null)
        addCustomView(send_new_tfa_dialog_content_view)
        val purge_notes_edit_text = send_new_tfa_dialog_content_view.findViewById<EditText>(R.id.purge_notes_edit_text)

        yesButton.setOnClickListener {
            // Trimmed the same way as in the watcher, so the callback receives exactly the string
            // that was matched.
            purge_notes_callback.onDialogShown(purge_notes_edit_text.text.toString().trim { it <= ' ' }, this@PurgeNotesDialog)
        }

        // The watcher is registered after this and only fires on edits, so the empty field's
        // disabled state must be set here explicitly.
        disableYesButton()
        purge_notes_edit_text.addTextChangedListener(PurgeNotesWatcher(context, this@PurgeNotesDialog))
    }
}
