/*
 * Entry screen that runs its setup on every resume: it deletes leftover files, starts cookie
 * cleanup, and initializes device info and the database helper. It then either passes the launch
 * intent to DeepLinkHandler or shows a prompt that leads to display settings. The flow runs from
 * onResume rather than onCreate, so coming back from settings repeats every check.
 */
package com.alsavio.LB_Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alsavio.IntentServices.CookiesCleanService;
import com.alsavio.LB_Notifications.DeepLinkHandler;
import com.alsavio.R;

import app.resources.ViewIds;
import app.database.LBSQLiteManager;
import app.session.DeviceInfo;
import app.session.LocalStorageManager;
import app.util.ViewUtils;

public final class LB_Splash_Activity extends BaseActivity {
    /**
     * Runs the setup steps in order before routing. The LBSQLiteManager instance is created and
     * not kept.
     */
    private final void startAppFlow() {
        Context ctx = getBaseContext();
        // run cookie cleanup
        startService(new Intent(ctx, CookiesCleanService.class));

        LocalStorageManager.Companion storage = LocalStorageManager.Companion;
        // the second parameter is the Kotlin default, "pdf"
        storage.deleteFileEverywhere(getApplicationContext(), "pdf");
        storage.clearTempPrintFiles(this);

        DeviceInfo.Companion.init(this);
        new LBSQLiteManager(getApplicationContext());

        ViewUtils viewUtils = ViewUtils.INSTANCE;
        boolean isKeyguardSecure = viewUtils.isKeyguardSecure(this);
        boolean hasPasscode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        // The prompt branch is taken only when the keyguard is not secure and the SDK is below M.
        // On M and later hasPasscode is true, so the intent is always routed.
        if (!isKeyguardSecure && !hasPasscode) {
            LinearLayout settingsLayout = (LinearLayout) findViewById(ViewIds.displaySettingsLayoutId);
            settingsLayout.setVisibility(View.VISIBLE);

            Button openSettings = (Button) findViewById(ViewIds.openSettingsButtonId);
            // When the user comes back from display settings, onResume hides this layout and runs
            // startAppFlow again, which repeats the keyguard check.
            openSettings.setOnClickListener(v -> {
                Intent verifyIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                startActivityForResult(verifyIntent, 0);
            });
            return;
        } else {
            Intent intentReceived = getIntent();
            DeepLinkHandler.INSTANCE.handleSplashIntent(this, intentReceived);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lb_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalStorageManager.Companion storage = LocalStorageManager.Companion;
        storage.deleteFileEverywhere(getApplicationContext(), "pdf");

        // Hides the prompt before each run, so it appears only if the current check still fails.
        LinearLayout settingsLayout = (LinearLayout) findViewById(ViewIds.displaySettingsLayoutId);
        settingsLayout.setVisibility(View.GONE);
        startAppFlow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalStorageManager.Companion storage = LocalStorageManager.Companion;
        storage.deleteFileEverywhere(getApplicationContext(), "pdf");
    }
}
