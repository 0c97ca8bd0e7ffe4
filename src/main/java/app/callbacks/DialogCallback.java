/*
 * Callback passing an action type string together with the Dialog it concerns.
 */
package app.callbacks;

import android.app.Dialog;

public interface DialogCallback {
    void onDialogAction(String actionType, Dialog dialog) ;
}
