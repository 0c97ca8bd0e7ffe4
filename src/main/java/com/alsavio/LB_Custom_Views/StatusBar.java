/*
 * Moves the strip between syncing, document download, group sync, complete and offline displays.
 * Entry points such as updateStatus and updateDownloadPercentage first check the application's
 * online and auto-sync flags. The public show methods write the sync state they display into
 * ViewerState. Progress is drawn by resizing a strip whose width comes from the bar's measured
 * width, split 80/20 between the document and group shares. While that width is still zero, the
 * resize waits for the next global layout pass. Tapping toggles Normal and Collapsed modes, and
 * completion hides the bar three seconds later unless it has been detached.
 */
package com.alsavio.LB_Custom_Views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsavio.LB_Activities.LB_Activity_Tabs;
import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.LB_Objects.ViewerState;
import com.alsavio.R;

import app.util.ViewUtils;

/**
 * Status strip for sync progress, offline and completion states. View mode, sync state and
 * progress live in the shared ViewerState.instance, so every show method reads and writes that
 * state rather than fields here.
 */
public class StatusBar extends LinearLayout
{
    private ProgressBar statusBarProgressBar;
    private LinearLayout syncProgressViewExpanded;
    private LinearLayout collapsedSyncProgressView;
    private LinearLayout expandedSyncProgressView;
    private LinearLayout progressTextContainer;
    private TextView progressTextView;
    private Button stopSyncButton;
    private Button hideButton;

    /**
     * Context passed at construction. It is tested against LB_Activity_Tabs, and it is cast to
     * Activity for the error dialog.
     */
    private Context context;

    /**
     * Measured bar width in pixels. It stays 0 until the first global layout pass, and
     * updateDownloadProgress and showGroupSyncProgress check it to decide whether to defer sizing.
     */
    private float barMaxWidth;
    /**
     * Width budget split 80/20 from barMaxWidth. A 1000 px bar gives 800 px for document progress
     * and 200 px for the group share that comes before it.
     */
    private float maxWidthDocument;
    private float maxWidthGroup;
    /**
     * Strip heights in pixels, read from dimension resources, used for Normal and Collapsed modes
     * respectively.
     */
    private float expandedBarHeight;
    private float collapsedBarHeight;

    private boolean syncComplete = false;
    /**
     * Set once the view leaves its window, so the delayed hide posted by showSyncComplete does
     * nothing afterwards.
     */
    private boolean detached = false;

    public StatusBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setCustomView(context);
    }

    /**
     * Shared by the bar itself and the hide button. When the device has a network but the app is
     * not in online mode, an Activity context gets an error dialog and the mode is left unchanged.
     * In every other case the view mode flips.
     */
    private final View.OnClickListener barClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ViewUtils appUtils = ViewUtils.INSTANCE;
            Context context = StatusBar.this.context;
            if (appUtils.isNetworkConnected(context) && !LBApplication.Companion.getApplication(context).isOnlineMode()) {
                if (context instanceof Activity) {
                    appUtils.showErrorDialog((Activity) context);
                    return;
                }
                return;
            }
            toggleDesignStatus(ViewerState.instance.getViewMode());
        }
    };

    /**
     * Flips Normal to Collapsed and back. Any other view mode returns without touching the bar.
     */
    private void toggleDesignStatus(ViewerState.ViewMode viewMode)
    {
        ViewerState.ViewMode state = ViewerState.ViewMode.Collapsed;

        switch (viewMode)
        {
            case Normal:
                state = ViewerState.ViewMode.Collapsed;
                break;
            case Collapsed:
                state = ViewerState.ViewMode.Normal;
                break;
            default:
                return;
        }
        setBarDesignStatus(state);
    }

    /**
     * Runs from the delayed post in showSyncComplete. Marking ViewerState finished makes any later
     * showSyncComplete call hide the bar at once instead of showing completion again.
     */
    private void hideBar()
    {
        if (detached == true)
        {
            return;
        }
        setVisibility(View.GONE);
        ViewerState.instance.setFinished(true);
    }

    /**
     * Hides and disables the whole bar, then asks the application to turn off offline sync.
     */
    private void stopSynchronization(Context context, View view)
    {
        ViewUtils appUtils = ViewUtils.INSTANCE;
        appUtils.setViewVisibility(this, View.GONE);
        appUtils.setViewEnabledOnly(this, false);
        LBApplication.Companion.getApplication(context).disableOfflineSync();
    }

    /**
     * Inflates status_bar into this layout and looks up the child views before any other step uses
     * them.
     */
    private void setCustomView(Context context){

        StatusBar.inflate(getContext(), R.layout.status_bar, this);

        this.context = context;

        syncProgressViewExpanded = findViewById(R.id.syncProgressViewForExpandedBar);
        collapsedSyncProgressView = findViewById(R.id.collapsedSyncProgressView);
        progressTextView = findViewById(R.id.progressTextView);
        statusBarProgressBar = findViewById(R.id.statusBarProgressBar);
        progressTextContainer = findViewById(R.id.progressTextContainerRelativeLayout);
        expandedSyncProgressView = findViewById(R.id.expandedSyncProgressView);
        hideButton = findViewById(R.id.hideStatusBarButton);
        stopSyncButton = findViewById(R.id.stopSynchronizationButton);

        // The width is unknown until layout, so the listener measures once and then removes itself
        // so it does not run on every later pass.
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                barMaxWidth = StatusBar.this.getMeasuredWidth();
                maxWidthDocument = barMaxWidth * 0.8f;
                maxWidthGroup = barMaxWidth * 0.2f;
            }
        });

        Resources resources = this.getResources();
        expandedBarHeight = resources.getDimension(R.dimen.statusBarContentHeight);
        collapsedBarHeight = resources.getDimension(R.dimen.status_bar_collapsed_height);

        // The offline display is applied before the auto-sync check, so with auto-sync disabled
        // the bar still ends up GONE.
        if (!LBApplication.Companion.getApplication(context).isOnlineMode())
        {
            showOffline();
        }

        // Returning here leaves the bar and both buttons without click listeners.
        if (!LBApplication.Companion.getApplication(context).isAutoSyncAllowed())
        {
            this.setVisibility(View.GONE);
            return;
        }

        this.setVisibility(View.VISIBLE);

        this.setOnClickListener(barClickListener);
        hideButton.setOnClickListener(barClickListener);
        stopSyncButton.setOnClickListener((event) -> {
            stopSynchronization(context, event);
        });
    }

    /**
     * Deferred form of the width math, used while barMaxWidth is still 0. It waits for layout,
     * recomputes the budgets and then sizes the expanded strip. For a 1000 px bar, document
     * progress 0.5 gives 0.5 * 800 + 200 = 600 px, and a group ratio of 0.5 gives 0.5 * 200 = 100
     * px.
     */
    private void setMaxWidth(boolean isDocument)
    {
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                barMaxWidth = StatusBar.this.getMeasuredWidth();
                maxWidthDocument = barMaxWidth * 0.8f;
                maxWidthGroup = barMaxWidth * 0.2f;
                float newWidth;
                if (isDocument)
                {
                    newWidth = ViewerState.instance.getProgress() * maxWidthDocument + maxWidthGroup;
                    ViewUtils.INSTANCE.logEvent("PercentageTrack", "Doc Percentage DLed : " + ViewerState.instance.getProgress() + " Max Width : " + maxWidthDocument + " New Width : " + newWidth);
                    // Only the document path refreshes the downloading text and buttons.
                    StatusBar.this.showDownloadingStatus();
                } else
                {
                    newWidth = ViewerState.instance.getLoadedRatio(context) * maxWidthGroup;
                    ViewUtils.INSTANCE.logEvent("PercentageTrack", "Group Percentage DLed : " + ViewerState.instance.getLoadedRatio(context) + " Max Width : " + maxWidthGroup + " New Width : " + newWidth);
                }
                // Sized with the expanded height whatever the current view mode is.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) newWidth, (int) expandedBarHeight);
                syncProgressViewExpanded.setLayoutParams(layoutParams);
                syncProgressViewExpanded.requestLayout();
            }
        });
    }

    /**
     * Shows the stop and hide buttons and the expanded strip, then writes the downloading string
     * with counts from ViewerState. For example, 3 of 10 documents gives the string followed by
     * (3/10). Exceptions from the text update are passed to ViewUtils.reportError instead of being
     * thrown.
     */
    private void showDownloadingStatus()
    {
        ViewUtils appUtils = ViewUtils.INSTANCE;

        appUtils.setViewVisibility(stopSyncButton, View.VISIBLE);
        appUtils.setViewVisibility(hideButton, View.VISIBLE);
        ViewerState viewerState = ViewerState.instance;

        int docsDownloaded = viewerState.getCompletedCount();
        int allDocsNumber = viewerState.getTotalCount();
        try
        {
            appUtils.setVisibleOrGone(syncProgressViewExpanded, true);
            if (progressTextView != null)
            {
                appUtils.setViewVisibility(statusBarProgressBar, View.VISIBLE);
                Resources resources = context.getResources();
                String statusTxt = resources.getString(R.string.STATUS_DOWNLOADING) + " (" + docsDownloaded + "/" + allDocsNumber + ")";
                int colorId = R.color.lbBlueColorWithTransparency;
                appUtils.setGroupBackgroundColor(progressTextContainer, appUtils.getColorSafe(context, colorId));
                progressTextView.setText(statusTxt);
            }
        } catch (Exception e)
        {
            ViewUtils.INSTANCE.reportError(context, e);
        }
    }

    /**
     * Stores the fraction in ViewerState first, so a deferred setMaxWidth or a later mode switch
     * can read it back. The document share is offset by the whole group share, so 0 already fills
     * 20 percent of the bar and 1.0 fills all of it.
     */
    private void updateDownloadProgress(float percentage)
    {
        ViewUtils appUtils = ViewUtils.INSTANCE;

        appUtils.setVisibleOrGone(syncProgressViewExpanded, true);
        ViewerState viewerState = ViewerState.instance;
        viewerState.setProgress(percentage);
        // Width not measured yet, so sizing is handed to the layout listener, which redraws once
        // the width is known.
        if (barMaxWidth == 0) {
            setMaxWidth(true);
            return;
        }
        float newWidth = percentage * maxWidthDocument + maxWidthGroup;
        showDownloadingStatus();
        LinearLayout.LayoutParams layoutParams;
        // Normal mode shows the expanded container with the expanded height. Collapsed mode shows
        // the mini container with the collapsed height.
        switch (viewerState.getViewMode())
        {
            case Normal:
                appUtils.setViewVisibility(expandedSyncProgressView, View.VISIBLE);
                appUtils.setViewVisibility(collapsedSyncProgressView, View.GONE);
                if (barMaxWidth == 0) {
                    return;
                }
                layoutParams = new LinearLayout.LayoutParams((int) newWidth, (int) expandedBarHeight);
                syncProgressViewExpanded.setLayoutParams(layoutParams);
                syncProgressViewExpanded.requestLayout();
                break;
            case Collapsed:
                int colorId;
                appUtils.setViewVisibility(expandedSyncProgressView, View.GONE);
                appUtils.setViewVisibility(collapsedSyncProgressView, View.VISIBLE);
                // The mini strip takes lbBlueColorWithTransparency while metadata is synchronizing
                // and lbPrimaryColor in any other state.
                switch (viewerState.getSyncState())
                {
                    case metadataAreSynchronizing:
                        colorId = R.color.lbBlueColorWithTransparency;
                        appUtils.setGroupBackgroundColor(collapsedSyncProgressView, appUtils.getColorSafe(context, colorId));
                        break;
                    default:
                        colorId = R.color.lbPrimaryColor;
                        appUtils.setGroupBackgroundColor(collapsedSyncProgressView, appUtils.getColorSafe(context, colorId));
                        break;
                }
                showDownloadingStatus();
                layoutParams = new LinearLayout.LayoutParams((int) newWidth, (int) collapsedBarHeight);
                collapsedSyncProgressView.setLayoutParams(layoutParams);
                collapsedSyncProgressView.requestLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Falls back to the offline display when the app is offline, and only hides the bar once
     * ViewerState is marked finished. Otherwise it records allDocumentsDownloaded, shows the
     * completion color for the current mode and stretches both strips to the full measured width.
     */
    public void showSyncComplete()
    {
        int viewHeight;
        if (!LBApplication.Companion.getApplication(context).isOnlineMode()) {
            showOffline();
            return;
        }
        ViewerState viewerState = ViewerState.instance;
        if (viewerState.isFinished()) {
            setVisibility(View.GONE);
            return;
        }
        syncComplete = true;
        ViewUtils appUtils = ViewUtils.INSTANCE;
        appUtils.setViewVisibility(statusBarProgressBar, View.INVISIBLE);
        appUtils.setViewVisibility(syncProgressViewExpanded, View.GONE);
        appUtils.setViewVisibility(stopSyncButton, View.GONE);
        viewerState.setSyncState(ViewerState.SyncState.allDocumentsDownloaded);
        switch (viewerState.getViewMode()) {
            case Normal:
                appUtils.setViewVisibility(progressTextView, View.VISIBLE);
                appUtils.setViewVisibility(collapsedSyncProgressView, View.GONE);
                int colorId = R.color.kLightGreenButtonBackgroundColor;
                int color = appUtils.getColorSafe(context, colorId);
                appUtils.setGroupBackgroundColor(progressTextContainer, color);
                // Only the tabs activity clears the paused flag on completion.
                if (this.context instanceof LB_Activity_Tabs)
                {
                    viewerState.setPaused(false);
                }
                String statusTxt = this.context.getString(R.string.STATUS_SYNC_COMPLETE);
                progressTextView.setText(statusTxt);
                viewHeight = (int) this.expandedBarHeight;
                break;
            case Collapsed:
                appUtils.setViewVisibility(progressTextView, View.GONE);
                appUtils.setViewVisibility(collapsedSyncProgressView, View.VISIBLE);
                int colorIdCollapsedState = R.color.kLightGreenButtonBackgroundColor;
                int colorCollapsedState = appUtils.getColorSafe(context, colorIdCollapsedState);
                collapsedSyncProgressView.setBackgroundColor(colorCollapsedState);
                viewHeight = (int) this.collapsedBarHeight;
                break;
            default:
                viewHeight = 0;
                break;
        }
        // One LayoutParams, sized to the full barMaxWidth and the mode's height, is applied to
        // both strips. A view mode other than Normal or Collapsed gives height 0.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) barMaxWidth, viewHeight);
        syncProgressViewExpanded.setLayoutParams(layoutParams);
        syncProgressViewExpanded.requestLayout();
        collapsedSyncProgressView.setLayoutParams(layoutParams);
        collapsedSyncProgressView.requestLayout();
        // Posted on the main looper, so the hide runs on the UI thread three seconds later.
        // hideBar skips it if the view was detached in the meantime.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> hideBar(), 3000L);
    }

    /**
     * Offline takes priority, then disabled auto-sync hides the bar. Otherwise the text background
     * is reset and, only inside LB_Activity_Tabs, the loading and paused flags select
     * showSyncComplete, showDownloadingStatus or showSyncing, checked in that order.
     */
    public void updateStatus()
    {
        if (!LBApplication.Companion.getApplication(context).isOnlineMode()) {
            setVisibility(View.VISIBLE);
            showOffline();
        } else if (!LBApplication.Companion.getApplication(context).isAutoSyncAllowed()) {
            setVisibility(View.GONE);
        } else if (LBApplication.Companion.getApplication(context).isOnlineMode()) {
            ViewUtils appUtils = ViewUtils.INSTANCE;
            int colorId = R.color.lbBlueColorWithTransparency;
            appUtils.setGroupBackgroundColor(progressTextContainer, appUtils.getColorSafe(context, colorId));
            if (context instanceof LB_Activity_Tabs) {
                ViewerState viewerState = ViewerState.instance;
                boolean isPaused = viewerState.isPaused();
                boolean isLoading = viewerState.isLoading();
                if (isLoading) {
                    showSyncComplete();
                } else if (isPaused) {
                    showDownloadingStatus();
                } else {
                    showSyncing();
                }
            }
        }
    }

    /**
     * Offline goes straight to the offline display. Otherwise it sets the sync state to
     * documentDownloadCount, reads the ratio from the user tracker, logs it and redraws the
     * document strip.
     */
    public void updateDownloadPercentage()
    {

        if (!LBApplication.Companion.getApplication(context).isOnlineMode())
        {
            showOffline();
            return;
        }
        ViewerState.instance.setSyncState(ViewerState.SyncState.documentDownloadCount);
        float download_percentage = LBApplication.Companion.getApplication(context).getUserTracker().progressRatio();
        ViewUtils.INSTANCE.logEvent("percentageDownloaded", String.valueOf(download_percentage));

        updateDownloadProgress(download_percentage);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        detached = true;
    }

    /**
     * Stores the mode first so the display methods called below read the new mode. After setting
     * visibility for the mode, it replays the display for whatever sync state was last recorded.
     */
    public void setBarDesignStatus(ViewerState.ViewMode viewMode)
    {
        ViewerState.instance.setViewMode(viewMode);
        if (!LBApplication.Companion.getApplication(context).isAutoSyncAllowed()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        switch (viewMode) {
            case Normal:
                ViewUtils appUtils = ViewUtils.INSTANCE;
                appUtils.setViewVisibility(syncProgressViewExpanded, View.VISIBLE);
                appUtils.setViewVisibility(progressTextContainer, View.VISIBLE);
                appUtils.setViewVisibility(collapsedSyncProgressView, View.GONE);
                break;
            case Collapsed:
                ViewUtils.INSTANCE.setViewVisibility(syncProgressViewExpanded, View.GONE);
                ViewUtils.INSTANCE.setViewVisibility(progressTextContainer, View.GONE);
                ViewUtils.INSTANCE.setViewVisibility(collapsedSyncProgressView, View.VISIBLE);
                break;
            default:
                break;
        }
        ViewerState viewerState = ViewerState.instance;
        // Dispatches on the position of the current sync state within its enum
        int syncStateIndex = viewerState.getSyncState().ordinal();
        // Because the cases are ordinal values, reordering the SyncState constants changes which
        // display is replayed.
        switch (syncStateIndex)
        {
            case 1:
                updateDownloadProgress(viewerState.getProgress());
                break;
            case 3:
                showSyncComplete();
                break;
            case 4:
                showOffline();
                break;
            default:
                showSyncing();
                // Index 2 adds the group progress strip on top of the syncing display.
                if (syncStateIndex == 2) {
                    showGroupSyncProgress();
                }
                break;
        }
    }

    /**
     * Indeterminate display. It records metadataAreSynchronizing, hides the width-based strip and
     * shows the spinner with both buttons.
     */
    public void showSyncing()
    {
        ViewerState.instance.setSyncState(ViewerState.SyncState.metadataAreSynchronizing);
        ViewUtils appUtils = ViewUtils.INSTANCE;
        appUtils.setVisibleOrGone(syncProgressViewExpanded, false);
        appUtils.setViewVisibility(statusBarProgressBar, View.VISIBLE);
        appUtils.setViewVisibility(stopSyncButton, View.VISIBLE);
        appUtils.setViewVisibility(hideButton, View.VISIBLE);
        if (progressTextView != null) {
            Resources resources = context.getResources();
            String statusTxt = resources.getString(R.string.STATUS_SYNCING);
            progressTextView.setText(statusTxt);
            int colorId = R.color.lbBlueColorWithTransparency;
            appUtils.setGroupBackgroundColor(progressTextContainer, appUtils.getColorSafe(context, colorId));
        }
    }

    /**
     * Forces the bar visible even when auto-sync is off, records noConnection and hides the
     * spinner and both buttons. Normal mode shows the offline text, and Collapsed mode stretches
     * the mini strip to full width in lbPrimaryColor.
     */
    public void showOffline()
    {
        setVisibility(View.VISIBLE);
        ViewUtils appUtils = ViewUtils.INSTANCE;
        appUtils.setVisibleOrGone(syncProgressViewExpanded, false);
        ViewerState viewerState = ViewerState.instance;
        viewerState.setSyncState(ViewerState.SyncState.noConnection);
        appUtils.setViewVisibility(statusBarProgressBar, View.INVISIBLE);
        appUtils.setViewVisibility(stopSyncButton, View.GONE);
        appUtils.setViewVisibility(hideButton, View.GONE);
        ViewerState.ViewMode viewMode = ViewerState.instance.getViewMode();
        switch (viewMode) {
            case Normal:
                if (progressTextView != null) {
                    int colorId = R.color.lbPrimaryColor;
                    int offlineBackgroundColor = appUtils.getColorSafe(context, colorId);
                    appUtils.setGroupBackgroundColor(progressTextContainer, offlineBackgroundColor);
                    Resources resources = context.getResources();
                    String offlineTxt = resources.getString(R.string.STATUS_OFFLINE);
                    progressTextView.setText(offlineTxt);
                }
                break;
            case Collapsed:
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) barMaxWidth, (int) collapsedBarHeight);
                collapsedSyncProgressView.setLayoutParams(layoutParams);
                int colorId1 = R.color.lbPrimaryColor;
                int offlineBackgroundColor = appUtils.getColorSafe(context, colorId1);
                appUtils.setGroupBackgroundColor(collapsedSyncProgressView, offlineBackgroundColor);
                collapsedSyncProgressView.requestLayout();
                break;
            default:
                break;
        }
        appUtils.setVisibleOrGone(syncProgressViewExpanded, false);
    }

    /**
     * Records groupSyncedIncrement and sizes the expanded strip to the loaded ratio of the 20
     * percent group share. For example, a ratio of 0.25 on a 1000 px bar gives 0.25 * 200 = 50 px.
     */
    public void showGroupSyncProgress()
    {
        ViewerState viewerState = ViewerState.instance;
        viewerState.setSyncState(ViewerState.SyncState.groupSyncedIncrement);
        int height;
        ViewUtils appUtils = ViewUtils.INSTANCE;
        appUtils.setVisibleOrGone(syncProgressViewExpanded, true);
        switch (viewerState.getViewMode()) {
            case Normal:
                appUtils.setViewVisibility(expandedSyncProgressView, View.VISIBLE);
                appUtils.setViewVisibility(collapsedSyncProgressView, View.GONE);
                height = (int) this.expandedBarHeight;
                break;
            case Collapsed:
                appUtils.setViewVisibility(expandedSyncProgressView, View.GONE);
                appUtils.setViewVisibility(collapsedSyncProgressView, View.VISIBLE);
                height = (int) this.collapsedBarHeight;
                break;
            default:
                height = 0;
                break;
        }
        // The height is chosen before this check, but when the width is unknown,
        // setMaxWidth(false) redoes the sizing after layout using the expanded height.
        if (barMaxWidth == 0) {
            setMaxWidth(false);
            return;
        }
        float newWidth = viewerState.getLoadedRatio(context) * maxWidthGroup;
        ViewUtils.INSTANCE.logEvent("PercentageTrackForGroup", "Group Percentage DLed : " + viewerState.getLoadedRatio(context) + " New Width : " + newWidth);
        LinearLayout.LayoutParams layoutParams = new LayoutParams((int) newWidth, height);
        syncProgressViewExpanded.setLayoutParams(layoutParams);
        syncProgressViewExpanded.requestLayout();
        float collapsedBarWidth = newWidth;
        Resources resources = this.context.getResources();
        // The mini strip takes its height from statusBarMiniHeight rather than the
        // collapsedBarHeight field, and it shares the group width.
        float collapsedBarHeight = resources.getDimension(R.dimen.statusBarMiniHeight);
        LinearLayout.LayoutParams collapsedParams = new LayoutParams((int) collapsedBarWidth, (int) collapsedBarHeight);
        collapsedSyncProgressView.setLayoutParams(collapsedParams);
        collapsedSyncProgressView.requestLayout();
    }
}
