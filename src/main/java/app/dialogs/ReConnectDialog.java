/*
 * Tells the user a connection is available and asks whether to log in or stay offline. Yes passes
 * the dialog itself to DialogDismissCallback.onDialogDismissed without dismissing it. No only
 * dismisses.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.alsavio.R;

import app.callbacks.DialogDismissCallback;

public final class ReConnectDialog extends CustomDialog {
    public ReConnectDialog(
            Context context,
            DialogDismissCallback reConnectDialog
    ) {
        super(
                context,
                context.getResources().getString(R.string.CONNEXION_AVAILABLE),
                context.getResources().getString(R.string.YES),
                context.getResources().getString(R.string.NO)
        );

        showMessage(context.getResources().getString(R.string.ASK_USER_IF_LOGIN_OR_STAY_OFFLINE));

        getYesButton().setOnClickListener(view ->
                onReconnectClicked(reConnectDialog, this, view));

        getNoButton().setOnClickListener(view ->
                onStayOfflineClicked(this, view));
    }

    /**
     * There is no dismiss call here, so the dialog stays open unless the callback closes the
     * instance it receives.
     */
    private static final void onReconnectClicked(
            DialogDismissCallback dialogDismissCallback,
            ReConnectDialog reConnectDialog,
            View it
    ) {
        dialogDismissCallback.onDialogDismissed(reConnectDialog);
    }

    /**
     * Staying offline notifies no one; the caller learns of this choice only by never getting
     * onDialogDismissed.
     */
    private static final void onStayOfflineClicked(
            ReConnectDialog reConnectDialog,
            View it
    ) {
        reConnectDialog.dismiss();
    }
}
