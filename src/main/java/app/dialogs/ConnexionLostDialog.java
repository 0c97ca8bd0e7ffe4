/*
 * Shows the given text under the connection-lost title. Its OK button dismisses the dialog and
 * then calls the StartCallback's onStart.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.alsavio.R;

import app.callbacks.StartCallback;
import app.util.ViewUtils;

public final class ConnexionLostDialog extends CustomDialog {
    public ConnexionLostDialog(
            Context context,
            String content_string,
            StartCallback callback
    ) {
        super(
                context,
                context.getResources().getString(R.string.CONNEXION_LOST),
                context.getResources().getString(R.string.OK),
                ""
        );

        showMessage(content_string);

        getYesButton().setOnClickListener(view ->
                onOkClicked(this, callback, view));
    }

    /**
     * The order is dismiss, then onStart, and this is the only button wired in this class.
     */
    private static final void onOkClicked(
            ConnexionLostDialog connexionLostDialog,
            StartCallback startCallback,
            View it
    ) {
        ViewUtils.INSTANCE.dismissDialog(connexionLostDialog);
        startCallback.onStart();
    }
}
