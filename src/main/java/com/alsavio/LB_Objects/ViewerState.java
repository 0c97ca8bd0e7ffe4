/*
 * Keeps the viewer's loading and sync status in one shared object, reached through the static
 * instance because the constructor is private. Counters track completed items against the total,
 * and loaded items against the number of sync trackers the application holds. Sync state, view
 * mode and progress feed the attached status bar. attachStatusBar gives a first bar defaults based
 * on online mode and later bars the current mode and sync state, while reset returns most fields
 * to defaults and detaches the bar.
 */
package com.alsavio.LB_Objects;

import android.content.Context;

import app.belvenor.DocumentSyncManager;

import com.alsavio.LB_Custom_Views.StatusBar;

import java.util.concurrent.ConcurrentHashMap;

public final class ViewerState {
    public static final ViewerState instance = new ViewerState();

    private SyncState pendingSyncState;
    private boolean isLoading;
    private boolean isPaused;
    private int completedCount;
    private int totalCount;
    private int loadedCount;
    private float progress;
    private ViewMode viewMode;
    private boolean isFinished;
    private SyncState syncState;
    private StatusBar currentStatusBar;

    private ViewerState() {
        // Starts at 1, while reset sets it to 0, so the loaded ratio after startup is one step
        // higher than after a reset.
        loadedCount = 1;
        syncState = SyncState.metadataAreSynchronizing;
        viewMode = ViewMode.Normal;
    }

    public enum SyncState {
        metadataAreSynchronizing,
        documentDownloadCount,
        groupSyncedIncrement,
        allDocumentsDownloaded,
        noConnection
    }

    public enum ViewMode {
        Normal,
        Collapsed
    }

    public boolean isComplete() {
        // Also true when both are zero, as after reset.
        return this.completedCount == this.totalCount;
    }

    /**
     * isFinished is left unchanged here; clearing currentStatusBar makes the next attachStatusBar
     * treat its bar as new.
     */
    public void reset() {
        this.pendingSyncState = null;
        this.isLoading = false;
        this.isPaused = false;
        this.completedCount = 0;
        this.totalCount = 0;
        this.loadedCount = 0;
        this.syncState = SyncState.metadataAreSynchronizing;
        this.viewMode = ViewMode.Normal;
        this.progress = 0;
        this.currentStatusBar = null;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public SyncState getSyncState() {
       return syncState;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * Counts every sync tracker the application holds, finished or not; gives 0 when the
     * application or the map is missing.
     */
    public int getActiveCount(Context context) {
        int count = 0;
        LBApplication application = LBApplication.Companion.getApplication(context);
        if (application != null) {
            ConcurrentHashMap<String, LoadProgressTracker> trackers = application.getSyncTrackers();
            if (trackers != null) {
                count = trackers.size();
            }
        }
        return count;
    }
    public float getProgress() { return progress; }

    public boolean isFinished() {
        return isFinished;
    }

    public SyncState getPendingSyncState() { return pendingSyncState; }

    public StatusBar getCurrentStatusBar() { return currentStatusBar; }

    public float getLoadedRatio(Context context) {
        // Zero trackers give 0 instead of dividing by zero; otherwise 3 loaded over 4 trackers
        // gives 0.75.
        if(this.getActiveCount(context) == 0) {
            return 0;
        }

        return (float)this.loadedCount / this.getActiveCount(context);
    }

    public void incrementCompleted() {
        this.completedCount++;
    }

    public void incrementLoaded() {
        this.loadedCount++;
    }

    public void setLoading(boolean flag) {
        isLoading = flag;
    }

    public void setViewMode(ViewMode mode) {
        viewMode = mode;
    }

    public void setSyncState(SyncState state) {
        syncState = state;
    }

    public void setTotalCount(int count) {
        totalCount = count;
    }

    public void setPaused(boolean flag) {
        isPaused = flag;
    }

    public void setProgress(float p) { progress = p; }

    public void setFinished(boolean flag) {
        isFinished = flag;
    }

    public void attachStatusBar(StatusBar statusBar) {
        if (statusBar == null) {
            return;
        }

        ViewMode viewMode = ViewMode.Normal;
        LBApplication application = LBApplication.Companion.getApplication(statusBar.getContext());
        // Only a first bar uses these defaults; an offline or missing application starts at
        // noConnection.
        SyncState syncState = (application != null && application.isOnlineMode()) ? SyncState.metadataAreSynchronizing : SyncState.noConnection;
        boolean isNewBar = currentStatusBar == null;

        if(!isNewBar)
        {
            viewMode = this.viewMode;
            syncState = this.syncState;
        }

        LBApplication currentApplication = LBApplication.Companion.getApplication(statusBar.getContext());
        float syncProgress = 0;
        if (currentApplication != null) {
            DocumentSyncManager tracker = currentApplication.getUserTracker();
            if (tracker != null) {
                // Progress is read fresh from the user sync tracker on each attach, and is 0 when
                // the application or tracker is absent.
                syncProgress = tracker.progressRatio();
            }
        }
        // instance is this same object, since the constructor is private.
        ViewerState.instance.setProgress(syncProgress);

        ViewerState.instance.setSyncState(syncState);

        // The bar gets its design from the mode before it becomes the current bar.
        statusBar.setBarDesignStatus(viewMode);

        currentStatusBar = statusBar;
    }

    public void setPendingSyncState(SyncState state) {
        pendingSyncState = state;
    }
}
