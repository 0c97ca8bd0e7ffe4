/*
 * Shows a message with a caller-chosen title and button labels. Only the yes button gets a
 * listener here: it dismisses the dialog and reports a width and height, fixed at construction, to
 * a SizeCallback.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import app.callbacks.SizeCallback;
import app.util.ViewUtils;

public final class ConfirmDialog extends CustomDialog {
    public ConfirmDialog(
            Context context,
            String title,
            String yes_button,
            String no_button,
            SizeCallback callback,
            int width,
            int height,
            String message
    ) {
        super(context, title, yes_button, no_button);

        showMessage(message);

        getYesButton().setOnClickListener(view ->
                onConfirmClicked(this, callback, width, height, view));
    }

    /**
     * For example, a dialog built with 800 and 600 calls onSizeChanged(800, 600) after dismissal,
     * on every press.
     */
    private static final void onConfirmClicked(
            ConfirmDialog confirmDialog,
            SizeCallback sizeCallback,
            int width,
            int height,
            View it
    ) {
        ViewUtils.INSTANCE.dismissDialog(confirmDialog);
        sizeCallback.onSizeChanged(width, height);
    }
}
