/*
 * Callback receiving a dialog type string and the Dialog that was shown.
 */
package app.callbacks;

import android.app.Dialog;

public interface DialogShowCallback {
    void onDialogShown(String dialogType, Dialog dialog);
}
