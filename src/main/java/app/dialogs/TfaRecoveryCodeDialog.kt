/*
 * Shows a dialog asking for a two-factor recovery code and passes the typed text to a
 * DialogCallback when confirm is pressed. A text watcher stores every edit in recoveryCode and
 * enables confirm only while the text is not blank. The button starts disabled because an empty
 * field raises no text change.
 */
package app.dialogs

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import app.callbacks.DialogCallback
import app.util.ViewUtils
import com.alsavio.R

class TfaRecoveryCodeDialog(context: Context, sendUserPasswordForTFA: DialogCallback): CustomDialog(
    context,
    context.resources.getString(R.string.TFA_RECOVERY_CODES),
    context.resources.getString(R.string.CONFIRM),
    context.resources.getString(R.string.CANCEL)) {

    /**
     * Null until the first edit. After that it holds the raw text, untrimmed, even when that text
     * is blank.
     */
    private var recoveryCode: String? = null

    private fun onConfirmClick(sendUserPasswordForTFA: DialogCallback, tfaDialog: TfaRecoveryCodeDialog, view: View) {
        // Passes recoveryCode exactly as stored, without trimming, together with this dialog
        // instance.
        sendUserPasswordForTFA.onDialogAction(tfaDialog.recoveryCode,tfaDialog)
    }

    init{
        val inflater = LayoutInflater.from(context)
        val customView = inflater.inflate(R.layout.tfa_recovery_code_content_dialog, null)

        this.addCustomView(customView)
        val editText = customView.findViewById<EditText>(R.id.send_user_password_edit_text)

        // Initially disable the send button
        ViewUtils.setButtonDisabled(true, yesButton)

        // Add the text watcher to check if the EditText is empty
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Check if the EditText is not empty
                recoveryCode = s.toString()
                ViewUtils.setButtonDisabled(ViewUtils.isBlank(s), yesButton)
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The click reads recoveryCode at click time, so it sends the latest edit.
        yesButton.setOnClickListener{onConfirmClick(sendUserPasswordForTFA, this, it)}

    }

}
