/*
 * Shows a security notice explaining remember-me and lets the user either enable it or decline
 * storing the password. Both buttons dismiss the dialog and then report to the same ItemListener,
 * passing the dialog itself.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.alsavio.R;

import app.callbacks.ItemListener;
import app.util.ViewUtils;

public final class RememberMeDialog extends CustomDialog {
    public RememberMeDialog(
            Context context,
            ItemListener rememberMeOnPolicySecurityChangedButtonCallback
    ) {
        super(
                context,
                context.getResources().getString(R.string.SECURITY_NOTICE),
                context.getResources().getString(R.string.ENABLE_REMEMBER_ME),
                context.getResources().getString(R.string.DO_NOT_STORE_PASSWORD)
        );

        showMessage(context.getResources().getString(R.string.ENABLED_REMEMBER_ME_EXPLAIN));

        getYesButton().setOnClickListener(view ->
                onEnableClicked(this, rememberMeOnPolicySecurityChangedButtonCallback, view));

        getNoButton().setOnClickListener(view ->
                onDeclineClicked(this, rememberMeOnPolicySecurityChangedButtonCallback, view));
    }

    /**
     * Enabling dismisses first and then calls onItemRemoved with this dialog.
     */
    private static final void onEnableClicked(
            RememberMeDialog rememberMeDialog,
            ItemListener itemListener,
            View it
    ) {
        ViewUtils.INSTANCE.dismissDialog(rememberMeDialog);
        itemListener.onItemRemoved(rememberMeDialog);
    }

    /**
     * Declining dismisses first and then calls onItemAdded with this dialog; the listener tells
     * the two answers apart only by which method is called.
     */
    private static final void onDeclineClicked(
            RememberMeDialog rememberMeDialog,
            ItemListener itemListener,
            View it
    ) {
        ViewUtils.INSTANCE.dismissDialog(rememberMeDialog);
        itemListener.onItemAdded(rememberMeDialog);
    }
}
