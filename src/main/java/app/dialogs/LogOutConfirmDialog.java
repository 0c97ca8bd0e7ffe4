/*
 * Warns with the currently-downloading text and asks for confirmation before disconnecting. The
 * disconnect button dismisses the dialog and then calls RefreshCallback.onRefresh. Only that
 * button gets a listener here, so no handler is set for the cancel label in this class.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.alsavio.R;

import app.callbacks.RefreshCallback;
import app.util.ViewUtils;

public final class LogOutConfirmDialog extends CustomDialog {
    public LogOutConfirmDialog(
            Context context,
            RefreshCallback confirmLogOutYesButtonCallback
    ) {
        super(
                context,
                context.getResources().getString(R.string.CONFIRM),
                context.getResources().getString(R.string.DISCONNECT),
                context.getResources().getString(R.string.CANCEL)
        );

        showMessage(context.getResources().getString(R.string.APP_CURRENTLY_DOWNLOADING));

        getYesButton().setOnClickListener(view ->
                onConfirmClicked(this, confirmLogOutYesButtonCallback, view));
    }

    /**
     * Dismissal is requested before onRefresh runs, on every press of the disconnect button.
     */
    private static final void onConfirmClicked(
            LogOutConfirmDialog logOutConfirmDialog,
            RefreshCallback refreshCallback,
            View it
    ) {
        ViewUtils.INSTANCE.dismissDialog(logOutConfirmDialog);
        refreshCallback.onRefresh();
    }
}
