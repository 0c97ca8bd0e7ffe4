/*
 * Shows the current meeting file in an AudioFragment inside this activity, with a back button and
 * a network status icon. onCreate redirects when the user is not logged in. It takes the document
 * from the ViewerFileManager singleton, reads the back-button text and viewer flags from the
 * intent, attaches the fragment and registers the network receivers. When the network returns
 * while the app is not in online mode and auto-sync is allowed, it starts ConnectivityCheckTask.
 * The back button prepares the fragment's tabs and finishes. On losing focus while the app is in
 * the background, it finishes, or, with automatic logout enabled, sets pendingLogin so the next
 * focus gain goes to the login screen.
 */
package com.alsavio.LB_Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.resources.ViewIds;
import app.belvenor.ConnectivityReceiver;
import app.belvenor.DocumentService;
import app.meeting.MeetingFile;
import app.session.LocalStorageManager;
import app.session.ViewerFileManager;
import app.util.ViewUtils;
import app.pdf.viewer.AudioFragment;

import com.alsavio.LB_Custom_Views.CustomProgressDialog;
import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.LB_Objects.LogEvent;
import com.alsavio.R;

public final class AudioVideoActivity extends BaseActivity {
    private final String TAG = "AudioVideoActivity";

    private MeetingFile currentDocument;

    private String backButtonText;

    private ConnectivityReceiver connectivityReceiver;

    private AudioFragment pdfFragment = new AudioFragment();

    private FragmentTransaction fragmentTransaction;

    private boolean isFullViewerFromMiniViewer;

    private boolean isBackInProgress;

    private boolean isBasicPdfViewer;

    private CustomProgressDialog pdfViewerView;

    /**
     * No network dims the status icon. With the network available and the app already in online
     * mode, nothing happens. With the network available and the app not online, the check task
     * starts on the thread pool only when auto-sync is allowed; if no application is found,
     * nothing runs.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
            if (isNetworkAvailable) {
                LBApplication application = LBApplication.Companion.getApplication(AudioVideoActivity.this);
                if (application != null && application.isOnlineMode()) {
                    return;
                }
            }
            if (!isNetworkAvailable) {
                ViewUtils.INSTANCE.setEnabledWithAlpha((ImageView)AudioVideoActivity.this.findViewById(ViewIds.networkStatusIcon), false);
                return;
            }
            LBApplication application = LBApplication.Companion.getApplication(AudioVideoActivity.this);
            if (application != null && application.isAutoSyncAllowed()) {
                new ConnectivityCheckTask(AudioVideoActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Field initializer, so the listener is ready before onCreate sets it on the back button.
     */
    private final View.OnClickListener backClickListener = view -> backListenerMethod();

    private boolean pendingLogin;

    /**
     * Adds and attaches the fragment under a fixed tag. executePendingTransactions applies the
     * commit at once instead of later on the main thread, so the fragment is in place before
     * onCreate continues.
     */
    private void setFragment() {
        LBApplication application = LBApplication.Companion.getApplication(this);
        if (application != null)
            application.addLog(new LogEvent(this.TAG + " setFragment"));
        this.fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FragmentTransaction xVar = this.fragmentTransaction;
        if (xVar != null) {
            xVar.add(R.id.pdf_viewer_fragment_frame, getPdfFragment(), "pdf_viewer_fragment");
            xVar.attach(getPdfFragment());
            xVar.commit();
        }
        getSupportFragmentManager().executePendingTransactions();
    }

    private void setViewElements() {
        LBApplication application = LBApplication.Companion.getApplication(this);
        if (application != null)
            application.addLog(new LogEvent(this.TAG + " setViewElements"));
    }

    /**
     * isBackInProgress is true only while prepareTabs runs. The ViewerFileManager callback is
     * cleared before finish, so the manager no longer calls back into this activity.
     */
    private void backListenerMethod() {
        this.isBackInProgress = true;
        LBApplication application = LBApplication.Companion.getApplication(this);
        if (application != null)
            application.addLog(new LogEvent(this.TAG + " backListenerMethod"));
        this.isBackInProgress = true;
        getPdfFragment().prepareTabs();
        this.isBackInProgress = false;
        ViewUtils.INSTANCE.dismissDialog(this.pdfViewerView);
        getPdfFragment().refreshFileState(this.isFullViewerFromMiniViewer);
        ViewerFileManager.Companion.obtainInstance().setCallback(null);
        finish();
    }

    public final boolean isFullViewerFromMiniViewer() {
        return this.isFullViewerFromMiniViewer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IntentFilter intentFilter;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_video);
        ViewUtils viewUtils = ViewUtils.INSTANCE;
        // When this redirects, onCreate returns before the document, receivers, fragment and back
        // listener are set up.
        if (viewUtils.redirectIfNotLoggedIn(this, savedInstanceState))
            return;
        this.currentDocument = ViewerFileManager.Companion.obtainInstance().getDocument();
        // The system connectivity receiver is registered only when a network is connected at
        // creation. Otherwise the field stays null when onDestroy unregisters it.
        if (viewUtils.isNetworkConnected(this)) {
            ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);
            this.connectivityReceiver = connectivityReceiver;
            intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            viewUtils.registerReceiverSafely(this, connectivityReceiver, intentFilter);
        }
        AudioVideoActivity audioVideoActivity = this;
        Intent intent = audioVideoActivity.getIntent();
        if (intent != null) {
            this.backButtonText = intent.getStringExtra("back_button_text");
            // A missing or empty back-button text falls back to the BACK string resource.
            if (viewUtils.isNullOrEmpty(this.backButtonText))
                this.backButtonText = getResources().getString(R.string.BACK);
            this.isBasicPdfViewer = intent.getBooleanExtra("basic_pdf_viewer", false);
            this.isFullViewerFromMiniViewer = intent.getBooleanExtra("isFullViewerFromMiniViewer", false);
        }
        setViewElements();
        setFragment();
        // Local registration for network change events; onDestroy unregisters it from the same
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.networkChangeReceiver, new IntentFilter(ConnectivityReceiver.EVENT_CHANGE_NETWORK));
        ((LinearLayout)findViewById(ViewIds.backButton)).setOnClickListener(audioVideoActivity.backClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils viewUtils = ViewUtils.INSTANCE;
        viewUtils.unregisterFromManager(this.networkChangeReceiver, LocalBroadcastManager.getInstance(this));
        viewUtils.unregisterReceiverSafely(this, this.connectivityReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the callback on every finishing path, not only the back button, because finish
        // can also come from focus handling.
        if (isFinishing())
            ViewerFileManager.Companion.obtainInstance().setCallback(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus lost while the app is still in the foreground, for example behind a dialog, only
        // passes the event on. Once the app is in the background, a viewer opened from the mini
        // viewer deletes its "pdf" file everywhere and prepares tabs. Automatic logout then keeps
        // the activity open for the login redirect; without it, the activity finishes. Regaining
        // focus with pendingLogin set prepares tabs, finishes and starts the login activity.
        boolean z = false;
        LBApplication application = LBApplication.Companion.getApplication(this);
        if (application != null)
            application.addLog(new LogEvent(this.TAG + " onWindowFocusChanged has focus = " + hasFocus));
        if (!hasFocus) {
            if (ViewUtils.INSTANCE.isAppInForeground(this)) {
                super.onWindowFocusChanged(false);
                return;
            }
            if (this.isFullViewerFromMiniViewer) {
                LocalStorageManager.Companion storageUtil = LocalStorageManager.Companion;
                Context applicationContext = getApplicationContext();
                storageUtil.deleteFileEverywhere(applicationContext, "pdf");
                getPdfFragment().prepareTabs();
            }
            // The automatic logout choice is read from the app's private shared preferences each
            // time focus is lost, so a changed setting takes effect at once.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("userChoiceAutomaticLogOut", false)) {
                application = LBApplication.Companion.getApplication(this);
                if (application != null && application.isOnlineMode())
                    z = true;
                if (z)
                    DocumentService.INSTANCE.logout(this);
                // pendingLogin is set even in offline mode, where logout is skipped, so the next
                // focus gain still goes to the login screen.
                this.pendingLogin = true;
                return;
            }
            finish();
            return;
        }
        if (this.pendingLogin) {
            getPdfFragment().prepareTabs();
            finish();
            ViewUtils.INSTANCE.startActivityWithAnim(this, LB_Activity_Login.class);
            this.pendingLogin = false;
        }
    }

    public final AudioFragment getPdfFragment() {
        return this.pdfFragment;
    }
}
