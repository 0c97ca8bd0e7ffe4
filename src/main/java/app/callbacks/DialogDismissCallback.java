/*
 * Callback that hands the implementer a Dialog once it has been dismissed.
 */
package app.callbacks;

import android.app.Dialog;

public interface DialogDismissCallback {
    public void onDialogDismissed(Dialog createDialogDismissed) ;
}
