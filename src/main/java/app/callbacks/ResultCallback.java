/*
 * Callback receiving a CustomDialog along with passcode and signature strings.
 */
package app.callbacks;

import app.dialogs.CustomDialog;

public interface ResultCallback {
    void onResult(CustomDialog dialog, String passcode, String signature);
}
