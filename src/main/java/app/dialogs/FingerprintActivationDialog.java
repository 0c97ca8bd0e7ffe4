/*
 * Asks whether to use fingerprint sign-in, with an inflated layout as the body, and reports the
 * answer through DialogActions. Accept calls onConfirm and decline calls onCancel, each followed
 * by dismiss.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alsavio.R;

import app.callbacks.DialogActions;

public final class FingerprintActivationDialog extends CustomDialog {
    public FingerprintActivationDialog(
            Context context,
            DialogActions activateFingerprintScannerCallback
    ) {
        super(
                context,
                context.getResources().getString(R.string.TOUCH_ID_REQUEST),
                context.getResources().getString(R.string.TOUCH_ID_CONFIRM),
                context.getResources().getString(R.string.TOUCH_ID_DONT_USE)
        );

        View inflate = LayoutInflater.from(context).inflate(R.layout.activate_fingerprint_dialog_layout, null);
        addCustomView(inflate);
        // With cancelable off, the back key does not close the dialog, so one of the two buttons
        // has to be pressed.
        setCancelable(false);

        getYesButton().setOnClickListener(view ->
                onAcceptClicked(activateFingerprintScannerCallback, this, view));

        getNoButton().setOnClickListener(view ->
                onDeclineClicked(activateFingerprintScannerCallback, this, view));
    }

    /**
     * Callback first, then dismiss; the dialog is still showing while onConfirm runs.
     */
    private static final void onAcceptClicked(
            DialogActions dialogActions,
            FingerprintActivationDialog fingerprintActivationDialog,
            View it
    ) {
        dialogActions.onConfirm();
        fingerprintActivationDialog.dismiss();
    }

    /**
     * Same order as accepting: onCancel runs while the dialog is still on screen.
     */
    private static final void onDeclineClicked(
            DialogActions dialogActions,
            FingerprintActivationDialog fingerprintActivationDialog,
            View it
    ) {
        dialogActions.onCancel();
        fingerprintActivationDialog.dismiss();
    }
}
