/*
 * Builds a two-button dialog that shows a caller-supplied message under the new-version title and
 * forwards button presses to a CloseDialogCallback. The OK button only reports the press and
 * leaves the dialog open. The Close button dismisses the dialog first and then hands back the
 * online flag, token and user that were captured when the dialog was built.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.alsavio.R;

import app.util.ViewUtils;

public final class CloseMessageDialog extends CustomDialog {
    /**
     * Implemented by the caller; onCloseConfirmed receives the same three values that were passed
     * to the constructor, unchanged.
     */
    public interface CloseDialogCallback {
        void onOkPressed();
        void onCloseConfirmed(boolean isOnline, String token, String user);
    }

    public CloseMessageDialog(
            Context context,
            CloseDialogCallback closeDialogCallback,
            String message,
            boolean isOnline,
            String token,
            String user
    ) {
        super(
                context,
                context.getResources().getString(R.string.NEW_VERSION),
                context.getResources().getString(R.string.OK),
                context.getResources().getString(R.string.CLOSE)
        );

        showMessage(message);

        getYesButton().setOnClickListener(view ->
                onPrimaryClicked(closeDialogCallback, view));

        getNoButton().setOnClickListener(view ->
                onSecondaryClicked(this, closeDialogCallback, isOnline, token, user, view));
    }

    private static final void onPrimaryClicked(CloseDialogCallback closeDialogCallback, View it) {
        closeDialogCallback.onOkPressed();
    }

    /**
     * Dismissal is requested before the callback runs, so onCloseConfirmed starts once this dialog
     * has been asked to close.
     */
    private static final void onSecondaryClicked(
            CloseMessageDialog closeMessageDialog,
            CloseDialogCallback closeDialogCallback,
            boolean isOnline,
            String token,
            String user,
            View it
    ) {
        ViewUtils.INSTANCE.dismissDialog(closeMessageDialog);
        closeDialogCallback.onCloseConfirmed(isOnline, token, user);
    }
}
