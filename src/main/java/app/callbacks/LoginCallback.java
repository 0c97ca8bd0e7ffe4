/*
 * Callback receiving a passcode, a selected value and the NotesListDialog involved.
 */
package app.callbacks;

import app.dialog.NotesListDialog;

public interface LoginCallback {
    public void onLogin(String passcode, String selected, NotesListDialog dialog) ;
}
