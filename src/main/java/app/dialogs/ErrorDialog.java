/*
 * Shows an error message under the error title, with an OK button that dismisses the dialog and
 * then calls the DismissCallback's onDismiss.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.alsavio.R;

import app.callbacks.DismissCallback;
import app.util.ViewUtils;

public final class ErrorDialog extends CustomDialog {
    public ErrorDialog(
            Context context,
            DismissCallback closeDialogCallback,
            String message
    ) {
        super(
                context,
                context.getResources().getString(R.string.ERROR),
                context.getResources().getString(R.string.OK),
                ""
        );

        showMessage(message);

        getYesButton().setOnClickListener(view ->
                onOkClicked(this, closeDialogCallback, view));
    }

    /**
     * Only the OK button reaches this method, so onDismiss is tied to that press rather than to
     * the dialog closing in general.
     */
    private static final void onOkClicked(ErrorDialog errorDialog, DismissCallback dismissCallback, View it) {
        ViewUtils.INSTANCE.dismissDialog(errorDialog);
        dismissCallback.onDismiss();
    }
}
