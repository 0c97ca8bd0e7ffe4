/*
 * Receives broadcasts about document download progress and moves the matching progress circle to
 * the reported percentage. At 100 percent it counts the document as completed and sends a local
 * status broadcast with the download count. After each progress message, if ViewerState reports
 * everything complete, it also broadcasts the all-downloaded status. Circles are looked up by
 * document id, first in the user tracker's circle fills and then in its document fills.
 */
package com.alsavio.IntentServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ViewUtils;

import com.alsavio.LB_Custom_Views.Circle_Fill;
import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.LB_Objects.ViewerState;

/**
 * Broadcast receiver for document download progress updates
 */
public class ProgressUpdateReceiver extends BroadcastReceiver {

    /**
     * Returns null when the application context is not an LBApplication or the tracker or its
     * circle map is null. An id present in both maps gets the circle-fill entry, because that map
     * is checked first.
     */
    private Circle_Fill findProgressCircle(Context context, String documentId) {
        if (!(context.getApplicationContext() instanceof LBApplication)) {
            return null;
        }

        LBApplication lbAppState = (LBApplication) context.getApplicationContext();
        if (lbAppState != null &&
                lbAppState.getUserTracker() != null &&
                lbAppState.getUserTracker().getCircleFills() != null) {

            // First try to find in regular circles
            Circle_Fill circle = (Circle_Fill) lbAppState.getUserTracker().getCircleFills().get(documentId);

            // If not found, try pending circles
            if (circle == null && lbAppState.getUserTracker().getDocumentFills() != null) {
                circle = (Circle_Fill) lbAppState.getUserTracker().getDocumentFills().get(documentId);
            }

            return circle;
        }
        return null;
    }

    private void sendDocumentDownloadStatus(Context context) {
        // Both status broadcasts use this action name through LocalBroadcastManager, so only
        // receivers in this process registered for it get them. They differ only in the
        // StatusBarStatus value.
        Intent broadcastIntent = new Intent("BroadcastStatusBarReceiverName");
        broadcastIntent.putExtra("StatusBarStatus", ViewerState.SyncState.documentDownloadCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static void sendAllDownloadedStatus(Context context) {
        Intent broadcastIntent = new Intent("BroadcastStatusBarReceiverName");
        broadcastIntent.putExtra("StatusBarStatus", ViewerState.SyncState.allDocumentsDownloaded);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Nothing is recorded when no application is found. Otherwise the completed count goes up
     * before the status broadcast, so listeners see the new count.
     */
    private void writeProgress(Context context) {
        // Save progress
        if (LBApplication.Companion.getApplication(context) != null) {
            LBApplication.Companion.getApplication(context).getUserTracker().incrementCompleted();
            ViewUtils.INSTANCE.logEvent("UpdateProgress", "Update Progress Have been written");

            // Send document download status update
            sendDocumentDownloadStatus(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without the SentMsg extra are ignored entirely.
        final String sentMessage = intent.getStringExtra("SentMsg");

        // Mandatory check
        if (sentMessage == null)
            return;

        // Read the document ID from the intent
        final String docId = intent.getStringExtra("intent.action.DOCUMENT_ID");

        // Only process document download progress messages
        if (sentMessage.equals("intent.action.PROGRESS_UPDATE")) {
            // A missing progress extra reads as 0, which moves the circle to zero and never counts
            // as completion.
            int progress = intent.getIntExtra("intent.action.PROGRESS_UPDATE", 0);

            // Find the appropriate progress circle
            Circle_Fill circleFill = findProgressCircle(context, docId);

            // Update the circle if found
            if (circleFill != null) {
                circleFill.setPercentage(progress);
            }

            // If download is complete (100%)
            if (progress == 100) {
                // Only an exact 100 counts as done, and each such message increments the completed
                // count once.
                ViewUtils.INSTANCE.logEvent("UpdateProgress", "Update Progress for Doc : " + docId);
                // Save progress
                writeProgress(context);
            }

            // Send all downloaded status if applicable
            if (context.getApplicationContext() instanceof LBApplication && ViewerState.instance.isComplete()) {
                // This check runs on every progress message, not only at 100, so the
                // all-downloaded status is sent again for each message while isComplete stays
                // true.
                sendAllDownloadedStatus(context);
            }
        }
    }
}
