/*
 * Shows a new-version message with a single OK button that calls RetryCallback.onRetry. The dialog
 * is not cancelable and the handler does not dismiss it, so it stays on screen after the press
 * unless other code closes it.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.alsavio.R;

import app.callbacks.RetryCallback;

public final class NewVersionDialog extends CustomDialog {
    public NewVersionDialog(
            Context context,
            RetryCallback clickOpenPlayStore,
            String message
    ) {
        super(
                context,
                context.getResources().getString(R.string.NEW_VERSION),
                context.getResources().getString(R.string.OK),
                ""
        );

        showMessage(message);
        setCancelable(false);

        getYesButton().setOnClickListener(view ->
                onOpenStoreClicked(clickOpenPlayStore, view));
    }

    private static final void onOpenStoreClicked(RetryCallback clickOpenPlayStore, View it) {
        clickOpenPlayStore.onRetry();
    }
}
