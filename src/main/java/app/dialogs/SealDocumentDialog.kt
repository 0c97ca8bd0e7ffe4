/*
 * Confirms sealing a signed document. The message is chosen from the signature count, and the seal
 * button calls the FinishCallback's onFinish before dismissing. The cancel button keeps the base
 * behaviour and only dismisses.
 */
package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.callbacks.FinishCallback
import app.util.ViewUtils
import com.alsavio.R

class SealDocumentDialog(context: Context, confirmSealDocumentCallback: FinishCallback, signatureCount: Int) : CustomDialog(context, context.resources.getString(R.string.SIGNATURE_APPLY),
        context.resources.getString(R.string.SIGNATURE_SEAL_DOC),
        context.resources.getString(R.string.CANCEL)) {

    init {
        ViewUtils.setViewVisibility(insideView, View.VISIBLE)
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_alert_text_view_layout, null)
        addCustomView(contentView)
        val contentTextView = contentView.findViewById<TextView>(R.id.simple_alert_content_text_view)
        val contentTextViewString: String
        // A count of 1 or less, including zero and negatives, takes the single-signature text. Any
        // higher count is formatted into the plural string, so 3 fills its placeholder with "3".
        contentTextViewString = if (signatureCount <= 1) {
            context.resources.getString(R.string.SIGNATURE_SEAL_ONE_SIGNATURE)
        } else {
            // String.format applies the default locale here.
            String.format(context.resources.getString(R.string.SIGNATURE_SEAL_X_SIGNATURES), signatureCount.toString())
        }
        ViewUtils.setTextSafe(contentTextView, contentTextViewString)
        yesButton.setOnClickListener { view -> onSealConfirmed(confirmSealDocumentCallback, this, view) }
    }

    companion object {
        private fun onSealConfirmed(confirmSealDocumentCallback: FinishCallback, dialog: SealDocumentDialog, v: View) {
            confirmSealDocumentCallback.onFinish()
            dialog.dismiss()
        }
    }
}
