/*
 * Dialog for drawing a new signature on an LB_Drawing_View. Save stays disabled until the first
 * touch. That touch locks the dialog against back and outside taps and relabels the cancel button
 * as erase. The no button's current label decides its action: the cancel label dismisses, and the
 * erase label clears the canvas and restores the initial state. Save hands the drawing view to the
 * DrawingListener without dismissing.
 */
package app.dialogs

import android.content.Context
import android.widget.TextView
import app.callbacks.DrawingListener
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.LB_Drawing_View
import com.alsavio.R
import android.view.LayoutInflater

class SignatureDialog(context: Context, saveSignatureCallBack: DrawingListener) : CustomDialog(context, context.resources.getString(R.string.SIGNATURE_CREATE),
        context.resources.getString(R.string.SAVE), context.resources.getString(R.string.CANCEL))
{
    init {
        val inflater = LayoutInflater.from(context)
        val create_new_signature_dialog_content_view = inflater.inflate(R.layout.create_new_signature_layout, null)
        addCustomView(create_new_signature_dialog_content_view)
        val signature_drawing_view = create_new_signature_dialog_content_view.findViewById<LB_Drawing_View>(R.id.signature_drawing_view)
        val signature_create_helper_text_view = create_new_signature_dialog_content_view.findViewById<TextView>(R.id.signature_create_helper_text_view)

        signature_drawing_view.setBlackPen()
        // Nothing is drawn yet, so saving starts disabled and dimmed.
        ViewUtils.setEnabledWithAlpha(yesButton, false)

        val cancelString = context.resources.getString(R.string.CANCEL)
        val eraseString = context.resources.getString(R.string.SIGNATURE_ERASE)

        // Once the user starts drawing, the cancel button turns into an erase button and saving is allowed.
        signature_drawing_view.setOnTouchCallBack {
            // Keeps a drawn signature from being lost by back or an outside tap; erasing
            // re-enables this.
            setCancelable(false)
            // This label is what the no button's click handler checks to choose erase over cancel.
            // It uses the same resource as eraseString.
            ViewUtils.setTextSafe(noButton, context.resources.getString(R.string.SIGNATURE_ERASE))
            ViewUtils.setVisibleOrGone(signature_create_helper_text_view, false)
            ViewUtils.setEnabledWithAlpha(yesButton, true)
            return@setOnTouchCallBack false
        }

        yesButton.setOnClickListener {
            saveSignatureCallBack.onDrawingChanged(signature_drawing_view)
        }

        noButton.setOnClickListener {
            // Called on every press of this button, before either branch runs.
            signature_drawing_view.setCall_back_already_used(false)
            var cancel_button_text = ""
            if (noButton.text != null)
                cancel_button_text = noButton.text.toString()
            // An empty label counts as cancel and dismisses. Both label checks ignore case.
            if (ViewUtils.isNullOrEmpty(cancel_button_text) || ViewUtils.equalsIgnoreCase(cancel_button_text, cancelString))
                dismiss()
            else if (ViewUtils.equalsIgnoreCase(cancel_button_text, eraseString)) {
                // Restores the start state: cancel label, save disabled, blank canvas, dialog
                // cancelable again.
                ViewUtils.setTextSafe(noButton, cancelString)
                ViewUtils.setEnabledWithAlpha(yesButton, false)
                signature_drawing_view.clearCanvas()
                setCancelable(true)
            }
        }
    }
}
