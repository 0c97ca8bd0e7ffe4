/*
 * Asks the user to confirm cancelling a survey submission, with an explanatory message. Confirming
 * calls the SimpleCallback's onCleared and then dismisses. Choosing No uses the base no button,
 * which only dismisses, so onCleared is not called.
 */
package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.callbacks.SimpleCallback
import app.util.ViewUtils
import com.alsavio.R

class SurveyCancelDialog(context: Context, onConfirmCancelSurveySubmission: SimpleCallback) : CustomDialog(context, context.resources.getString(R.string.SURVEY_CANCEL),
        context.resources.getString(R.string.CONFIRM),
        context.resources.getString(R.string.NO)) {

    /**
     * Content and listener are set after the base constructor has bound insideView and yesButton.
     */
    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_alert_text_view_layout, null)
        addCustomView(contentView)
        val contentTextView = contentView.findViewById<TextView>(R.id.simple_alert_content_text_view)
        ViewUtils.setTextSafe(contentTextView, context.resources.getString(R.string.SURVEY_CANCEL_EXPLAIN))
        yesButton.setOnClickListener { view -> onSurveyCancelConfirmed(onConfirmCancelSurveySubmission, this, view) }
    }

    companion object {
        /**
         * Called on each confirm click, and onCleared runs before the dialog closes.
         */
        private fun onSurveyCancelConfirmed(onConfirmCancelSurveySubmission: SimpleCallback, dialog: SurveyCancelDialog, view: View) {
            onConfirmCancelSurveySubmission.onCleared()
            dialog.dismiss()
        }
    }
}
