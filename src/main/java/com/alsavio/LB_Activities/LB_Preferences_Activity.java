/*
 * Settings screen that shows six boolean preferences from the "lbSharedPreferencesFileTag" file as
 * checkboxes and writes each change back. onCreate opens the file, creates the shared editor,
 * loads each stored value into its checkbox and wires two kinds of listener: a row click flips its
 * checkbox, and the checkbox's change listener saves the new value with apply(). Every setting
 * except the last-used-group one has such a row. Auto sync gates the archive and cellular rows: it
 * enables or disables them, and turning it off clears both boxes. From Android 13, turning
 * notifications on needs the POST_NOTIFICATIONS grant; without it the box reverts and a snackbar
 * links to the system notification settings.
 */
package com.alsavio.LB_Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.ContextCompat;

import com.alsavio.R;
import com.google.android.material.snackbar.Snackbar;

import app.resources.ViewIds;
import app.session.SharedPreferencesManager;
import app.util.ViewUtils;

import kotlin.jvm.internal.Intrinsics;

public final class LB_Preferences_Activity extends BaseActivity {
        /**
         * Single editor on the preferences file, created in onCreate. Each handler puts one key
         * and calls apply(), which commits the change in memory at once and writes it to disk in
         * the background. The field is null until onCreate runs, which is why the handlers check
         * it.
         */
        private SharedPreferences.Editor editor;

        /**
         * Listeners are kept in fields so each is created once per activity. Each one forwards to
         * a static helper, passing this activity first, and the helpers reach the views and the
         * editor through that reference.
         */
        private final View.OnClickListener notificationsRowClickListener = view -> toggleNotificationsRow(this, view);


        /**
         * Fires on every change to the notifications box's checked state, whether from a tap, a
         * row click or a setChecked call in code. Row toggles and the revert in
         * handleNotificationsSwitch therefore both pass through here.
         */
        private final CompoundButton.OnCheckedChangeListener notificationsSwitchListener = (button, checked) ->
                handleNotificationsSwitch(this, button, checked);

        private final View.OnClickListener toolbarClickListener = view -> navigateBack(this,view);

        private final CompoundButton.OnCheckedChangeListener autoLogOutSwitchListener = (button, checked) -> handleAutoLogOutSwitch(this, button, checked);

        private final CompoundButton.OnCheckedChangeListener saveLastUsedGroupSwitchListener = (button, checked) -> handleSaveLastUsedGroupSwitch(this, button, checked);

        private final View.OnClickListener autoLogOutRowClickListener = view ->toggleAutoLogOutRow(this, view);

        private final View.OnClickListener syncArchivesRowClickListener =view ->toggleSyncArchivesRow(this, view);

        private final CompoundButton.OnCheckedChangeListener syncArchivesSwitchListener = (button, checked) ->
                handleSyncArchivesSwitch(this, button, checked);

        private final CompoundButton.OnCheckedChangeListener autoSyncSwitchListener = (button, checked) ->
                handleAutoSyncSwitch(this, button, checked);

        private final View.OnClickListener autoSyncRowClickListener = view ->toggleAutoSyncRow(this, view);

        private final CompoundButton.OnCheckedChangeListener cellularSwitchListener = (button, checked) ->
                handleCellularSwitch(this, button, checked);

        private final View.OnClickListener cellularRowClickListener = view -> toggleCellularRow(this, view);

        /**
         * A toolbar tap closes the screen: finish() ends this activity, then onBackPressed() runs
         * the default back handling on it.
         */
        private static final void navigateBack(LB_Preferences_Activity activity, View view) {
            activity.finish();
            activity.onBackPressed();
        }

        /**
         * Saves the archived-meeting sync choice. It is also reached when auto sync is turned off,
         * because clearing this box fires this listener with false.
         */
        private static final void handleSyncArchivesSwitch(LB_Preferences_Activity activity, CompoundButton button, boolean checked) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.syncArchivedMeetingCheckboxId);
            // Setting the box to the value it already holds does not fire the listener again,
            // because CompoundButton only notifies on a real change, so this call cannot loop.
            if (s != null) {
                s.setChecked(checked);
            }
            // Each put is followed straight away by apply(), so every change is saved on its own
            // instead of waiting for the screen to close.
            if (activity.editor != null) {
                SharedPreferences.Editor editor = activity.editor;
                editor.putBoolean("syncArchivedMeetingForOffline", checked);
            }
            if (activity.editor != null) {
                activity.editor.apply();
            }
        }

        /**
         * Saves the sync-over-cellular choice. As with the archive box, turning auto sync off
         * reaches here with false when the box is cleared.
         */
        private static final void handleCellularSwitch(LB_Preferences_Activity activity, CompoundButton button, boolean checked) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.syncOverCellularCheckboxId);
            if (s != null) {
                s.setChecked(checked);
            }
            if (activity.editor != null) {
                SharedPreferences.Editor editor = activity.editor;
                editor.putBoolean("syncDataOverCellularActivated", checked);
            }
            if (activity.editor != null) {
                activity.editor.apply();
            }
        }

        /**
         * Saves the auto sync choice, then applies its rule to the two sub-settings: the archive
         * and cellular rows are enabled only while auto sync is on.
         */
        private static final void handleAutoSyncSwitch(LB_Preferences_Activity activity, CompoundButton button, boolean checked) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.autoSyncCheckboxId);
            if (s != null) {
                s.setChecked(checked);
            }
            if (activity.editor != null) {
                SharedPreferences.Editor editor = activity.editor;
                editor.putBoolean("syncOfflineDataAutomaticallyActivated", checked);
            }
            if (activity.editor != null) {
                activity.editor.apply();
            }
            ViewUtils viewUtils = ViewUtils.INSTANCE;
            // setEnabledRecursive is applied to the whole row layouts, so each row and its
            // contents follow the auto sync state.
            viewUtils.setEnabledRecursive((ConstraintLayout) activity.findViewById(ViewIds.syncArchivesLayoutId), checked);
            viewUtils.setEnabledRecursive((ConstraintLayout) activity.findViewById(ViewIds.syncOverCellularLayoutId), checked);

            // Turning auto sync off also unchecks both sub-settings. For a box that was checked,
            // setChecked(false) fires its listener, so false is stored for
            // syncDataOverCellularActivated and syncArchivedMeetingForOffline as well. Turning
            // auto sync back on does not restore their earlier values.
            if(!checked){
                // These two boxes are used without a null check, so both ids must exist in
                // preferences_layout.
                CheckBox cellCheckBox = (CheckBox) activity.findViewById(ViewIds.syncOverCellularCheckboxId);
                cellCheckBox.setChecked(false);

                CheckBox syncArchiveCheckBox = (CheckBox) activity.findViewById(ViewIds.syncArchivedMeetingCheckboxId);
                syncArchiveCheckBox.setChecked(false);
            }
        }

        /**
         * Decides whether a requested notifications state can be kept. Unchecking is always
         * accepted. Checking is accepted below Android 13, or when POST_NOTIFICATIONS has been
         * granted.
         */
        private static final void handleNotificationsSwitch(LB_Preferences_Activity activity, CompoundButton button, boolean checked) {
            // Example on Android 13 without the grant: checked=false passes through !checked and
            // stores false, while checked=true fails all three tests and falls through to the
            // revert path below.
            if (!checked || activity.hasNotificationPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                CheckBox s = (CheckBox) activity.findViewById(ViewIds.notificationsCheckboxId);
                if (s != null) {
                    s.setChecked(checked);
                }
                if (activity.editor != null) {
                    SharedPreferences.Editor editor = activity.editor;
                    editor.putBoolean("enableNotifications", checked);
                }
                if (activity.editor != null) {
                    activity.editor.apply();
                    return;
                }
                return;
            }
            // Revert path: setChecked(false) re-enters this listener with checked=false. That call
            // takes the first branch and stores false for enableNotifications, so the saved value
            // matches the box.
            CheckBox s2 = (CheckBox) activity.findViewById(ViewIds.notificationsCheckboxId);
            if (s2 != null) {
                s2.setChecked(false);
            }
            // -2 is Snackbar.LENGTH_INDEFINITE, so the message stays until it is dismissed or its
            // Settings action is tapped.
            Snackbar action = Snackbar.make(button.getRootView(), R.string.ACTIVATE_NOTIFICATIONS, -2)
                    .setAction(activity.getString(R.string.SETTINGS), view -> openNotificationSettings(activity, view));
            action.show();
        }

        /**
         * Opens the system notification page for this app's package. It does nothing below Android
         * 13, which matches the only path that shows the Settings action.
         */
        private static final void openNotificationSettings(LB_Preferences_Activity activity, View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent putExtra = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)\n                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)\n                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)");
                activity.startActivity(putExtra);
            }
        }

        /**
         * A row tap flips the notifications box. The flip goes through the change listener, so the
         * permission rule in handleNotificationsSwitch still applies. s2 is the same view as s, so
         * the new state is simply !s.isChecked().
         */
        private static final void toggleNotificationsRow(LB_Preferences_Activity activity, View view) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.notificationsCheckboxId);
            if (s != null) {
                CheckBox s2 = (CheckBox) activity.findViewById(ViewIds.notificationsCheckboxId);
                s.setChecked(s2 != null ? !s2.isChecked() : false);
            }
        }

        /**
         * Returns true on any version below Android 13, where no runtime grant is needed. From
         * Android 13 on, it returns true only if POST_NOTIFICATIONS is granted.
         */
        private final boolean hasNotificationPermission() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Flips the archive box; saving happens in handleSyncArchivesSwitch through the box's
         * change listener.
         */
        private static final void toggleSyncArchivesRow(LB_Preferences_Activity activity, View view) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.syncArchivedMeetingCheckboxId);
            if (s != null) {
                CheckBox s2 = (CheckBox) activity.findViewById(ViewIds.syncArchivedMeetingCheckboxId);
                s.setChecked(s2 != null ? !s2.isChecked() : false);
            }
        }

        /**
         * Saves whether the last used group is remembered. Turning it off also calls
         * clearLastViewedGroup on the SharedPreferencesManager instance; turning it on only stores
         * the flag.
         */
        private static final void handleSaveLastUsedGroupSwitch(LB_Preferences_Activity activity, CompoundButton button, boolean checked) {
            if (activity.editor != null) {
                SharedPreferences.Editor editor = activity.editor;
                editor.putBoolean("saveLastUsedGroup", checked);
            }
            if (activity.editor != null) {
                activity.editor.apply();
            }
            if (!checked) {
                SharedPreferencesManager.Companion.getInstance(activity).clearLastViewedGroup();
            }
        }

        /**
         * Flips the auto sync box. Through its listener, that saves the value and enables or
         * disables the dependent rows.
         */
        private static final void toggleAutoSyncRow(LB_Preferences_Activity activity, View view) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.autoSyncCheckboxId);
            if (s != null) {
                CheckBox s2 = (CheckBox) activity.findViewById(ViewIds.autoSyncCheckboxId);
                s.setChecked(s2 != null ? !s2.isChecked() : false);
            }
        }

        /**
         * Flips the sync-over-cellular box; saving happens in handleCellularSwitch.
         */
        private static final void toggleCellularRow(LB_Preferences_Activity activity, View view) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.syncOverCellularCheckboxId);
            if (s != null) {
                CheckBox s2 = (CheckBox) activity.findViewById(ViewIds.syncOverCellularCheckboxId);
                s.setChecked(s2 != null ? !s2.isChecked() : false);
            }
        }

        /**
         * Only stores the automatic log-out choice; nothing else on this screen depends on it.
         */
        private static final void handleAutoLogOutSwitch(LB_Preferences_Activity activity, CompoundButton button, boolean checked) {
            if (activity.editor != null) {
                SharedPreferences.Editor editor = activity.editor;
                editor.putBoolean("userChoiceAutomaticLogOut", checked);
            }
            if (activity.editor != null) {
                activity.editor.apply();
            }
        }

        /**
         * Row tap for automatic log-out, following the same flip-through-the-listener pattern as
         * the other rows.
         */
        private static final void toggleAutoLogOutRow(LB_Preferences_Activity activity, View view) {
            CheckBox s = (CheckBox) activity.findViewById(ViewIds.autoLogOutCheckboxId);
            if (s != null) {
                CheckBox s2 = (CheckBox) activity.findViewById(ViewIds.autoLogOutCheckboxId);
                s.setChecked(s2 != null ? !s2.isChecked() : false);
            }
        }

        /**
         * Loads each stored value into its checkbox and wires the listeners. Auto log-out, auto
         * sync and last used group get their change listener before setChecked: a stored value
         * that differs from the box's layout state fires the handler at once, which writes the
         * same value back. Notifications, archives and cellular call setChecked first, so loading
         * them writes nothing.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.preferences_layout);
            Toolbar toolbar2 = (Toolbar) findViewById(R.id.preferences_toolbar);
            toolbar2.setOnClickListener(toolbarClickListener);
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.preference_automatic_log_out);

            relativeLayout.setOnClickListener(autoLogOutRowClickListener);

            // prefs is used only for reading. The editor comes from a second lookup of the same
            // file name, which Android resolves to the same SharedPreferences instance, so reads
            // and writes share one store.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "lbSharedPreferencesFileTag", Context.MODE_PRIVATE);
            editor = getApplicationContext().getSharedPreferences(
                    "lbSharedPreferencesFileTag", Context.MODE_PRIVATE).edit();

            CheckBox autoLogOut = findViewById(ViewIds.autoLogOutCheckboxId);
            if (autoLogOut != null) {
                autoLogOut.setOnCheckedChangeListener(autoLogOutSwitchListener);
            }

            // Default false: automatic log-out stays off until the user turns it on.
            boolean autoLogOutVal = prefs.getBoolean("userChoiceAutomaticLogOut", false);
            CheckBox autoLogOut2 = findViewById(ViewIds.autoLogOutCheckboxId);
            if (autoLogOut2 != null) {
                autoLogOut2.setChecked(autoLogOutVal);
            }

            RelativeLayout notificationsRow = findViewById(ViewIds.notificationsRowId);
            notificationsRow.setOnClickListener(notificationsRowClickListener);

            // The box shows as on only if the permission check passes and the stored choice
            // (default true) is on. On Android 13 with a revoked grant, it therefore shows
            // unchecked without changing the stored value, because the listener is attached only
            // afterwards.
            boolean notificationsEnabled = hasNotificationPermission()
                    && prefs.getBoolean("enableNotifications", true);

            CheckBox notificationchk = findViewById(ViewIds.notificationsCheckboxId);
            if (notificationchk != null) {
                notificationchk.setChecked(notificationsEnabled);
            }

            CheckBox notificationchk2 = findViewById(ViewIds.notificationsCheckboxId);
            if (notificationchk2 != null) {
                notificationchk2.setOnCheckedChangeListener(notificationsSwitchListener);
            }

            // Default false. This value also sets the enabled state of the archive and cellular
            // rows below.
            boolean autoSyncChecked = prefs.getBoolean("syncOfflineDataAutomaticallyActivated", false);

            CheckBox autoSyncChk = findViewById(ViewIds.autoSyncCheckboxId);
            if (autoSyncChk != null) {
                autoSyncChk.setOnCheckedChangeListener(autoSyncSwitchListener);
            }

            CheckBox autoSyncChk2 = findViewById(ViewIds.autoSyncCheckboxId);
            if (autoSyncChk2 != null) {
                autoSyncChk2.setChecked(autoSyncChecked);
            }

            ConstraintLayout autoSyncRow = findViewById(R.id.preference_activate_auto_sync_relative_layout);
            autoSyncRow.setOnClickListener(autoSyncRowClickListener);

            // Default true, so archived meetings are synced when auto sync is on, unless false has
            // been stored.
            boolean syncArchivesChecked = prefs.getBoolean("syncArchivedMeetingForOffline", true);

            CheckBox syncArchivesChk = findViewById(ViewIds.syncArchivedMeetingCheckboxId);
            if (syncArchivesChk != null) {
                syncArchivesChk.setChecked(syncArchivesChecked);
            }

            CheckBox syncArchivesChk2 = findViewById(ViewIds.syncArchivedMeetingCheckboxId);
            if (syncArchivesChk2 != null) {
                syncArchivesChk2.setOnCheckedChangeListener(syncArchivesSwitchListener);
            }

            ConstraintLayout syncArchivesRow = findViewById(R.id.preference_sync_archives_relative_layout);
            syncArchivesRow.setOnClickListener(syncArchivesRowClickListener);

            // The enabled state is set from the stored auto sync value directly, because the auto
            // sync setChecked above reaches its handler only when the box's state actually
            // changed.
            ViewUtils.INSTANCE.setEnabledRecursive(syncArchivesRow, autoSyncChecked);

            // Default true, like the archive setting.
            boolean syncOnCellularChecked = prefs.getBoolean("syncDataOverCellularActivated", true);

            CheckBox syncOnCellularChk = findViewById(ViewIds.syncOverCellularCheckboxId);
            if (syncOnCellularChk != null) {
                syncOnCellularChk.setChecked(syncOnCellularChecked);
            }

            CheckBox syncOnCellularChk2 = findViewById(ViewIds.syncOverCellularCheckboxId);
            if (syncOnCellularChk2 != null) {
                syncOnCellularChk2.setOnCheckedChangeListener(cellularSwitchListener);
            }

            ConstraintLayout syncOnCellularRow = findViewById(R.id.preference_sync_over_cellular_relative_layout);
            syncOnCellularRow.setOnClickListener(cellularRowClickListener);

            // Same gating by the stored auto sync value as the archive row.
            ViewUtils.INSTANCE.setEnabledRecursive(syncOnCellularRow, autoSyncChecked);

            CheckBox saveLastUsedGroupCheckBox = findViewById(ViewIds.saveLastUsedGroupCheckboxId);
            if (saveLastUsedGroupCheckBox != null) {
                saveLastUsedGroupCheckBox.setOnCheckedChangeListener(saveLastUsedGroupSwitchListener);
            }

            // Default true: the last used group is remembered unless the user turned this off.
            boolean saveLastUsedGroupChecked = prefs.getBoolean("saveLastUsedGroup", true);
            CheckBox saveLastUsedGroupCheckBox2 = findViewById(ViewIds.saveLastUsedGroupCheckboxId);
            if (saveLastUsedGroupCheckBox2 != null) {
                saveLastUsedGroupCheckBox2.setChecked(saveLastUsedGroupChecked);
            }
        }
    }
