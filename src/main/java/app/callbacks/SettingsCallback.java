/*
 * Callbacks for a saved preference action, a preference toggle, and a dialog result with login
 * details.
 */
package app.callbacks;

import app.util.Participant;

public interface SettingsCallback {
    void onSaved(String preference, String action);
    void onToggle(String preference, boolean isOn);

    void onDialogResult(boolean rememberMe, Participant p, String email, String password, boolean toggled);
}
