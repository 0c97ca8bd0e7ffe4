/*
 * Sets up the two fingerprint prompts on top of CustomDialog. The caller picks one method after
 * construction. The help prompt keeps the constructor's title and buttons, and its confirm button
 * stops any running fingerprint authentication before closing. The failure prompt first replaces
 * the title and button labels, then shows a sensor-failure explanation. Its password button
 * reports back through a callback. Both prompts inflate the same help layout and attach it with
 * addCustomView.
 */
package app.dialogs

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.TextView
import app.callbacks.CompleteCallback
import app.session.FingerprintAuthenticator
import app.util.ViewUtils
import com.alsavio.R

class FingerprintDialog(context: Context) : CustomDialog(context, context.resources.getString(R.string.TOUCH_ID_REMEMBER_ME), context.resources.getString(
    R.string.CANCEL), "")
{

    fun showHelpDialog() {

        val inflater = LayoutInflater.from(context)
        val simple_text_dialog = inflater.inflate(R.layout.fingerprint_help_dialog_layout, null)
        addCustomView(simple_text_dialog)

        yesButton.setOnClickListener {
            // The fingerprint authenticator is only touched from Android M (API 23) on; on older
            // devices this button just dismisses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                FingerprintAuthenticator.getInstance(context).cancelAuthentication()
            dismiss()
        }
    }

    fun showFailureDialog(fingerprintDialogCancelAfterErrorCallback: CompleteCallback) {
        val title = context.resources.getString(R.string.TOUCH_ID_REQUEST)
        val yes_button_text = context.getString(R.string.PASSWORD)
        val no_button_text = context.getString(R.string.CANCEL)

        // Runs first, so the new title and button texts are in place before the content view and
        // listeners are added.
        initViews(context, title, yes_button_text, no_button_text)

        val inflater = LayoutInflater.from(context)
        val simple_text_dialog = inflater.inflate(R.layout.fingerprint_help_dialog_layout, null)

        val content_text_view = simple_text_dialog.findViewById<TextView>(R.id.dialogContentTextView)
        ViewUtils.setTextSafe(content_text_view, context.getString(R.string.TOUCH_ID_SENSOR_FAILED_EXPLAIN))

        addCustomView(simple_text_dialog)
        yesButton.setOnClickListener {
            // The callback runs before dismiss, so the caller can react while the dialog is still
            // showing.
            fingerprintDialogCancelAfterErrorCallback.onComplete()
            dismiss()
        }

        noButton.setOnClickListener {
            dismiss()
        }
    }

}
