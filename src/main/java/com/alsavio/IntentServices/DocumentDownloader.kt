/*
 * Downloads one document from the id, path and MIME type that writeExtras puts on the intent, and
 * reports progress by broadcast. onHandleIntent checks the app flags and the three extras, then
 * calls DocumentService.downloadDocument with a Handler callback that sends Int progress through
 * onProgressMessage. Whatever the outcome, progress 100 is broadcast and finishDownload takes the
 * id off the user tracker's download queue.
 */
package com.alsavio.IntentServices

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import app.belvenor.DocumentService
import app.session.LocalDocumentManager
import app.session.LocalMeetingsManager
import app.session.OfflineDocumentationStore
import app.util.DateUtils
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.ViewerState
import java.util.Date

class DocumentDownloader : IntentService("DocumentDownloader") {

    /**
     * Runs after every attempt, success or failure. A null or empty id skips the queue removal,
     * but the queue size is still logged, as the text null when there is no application or
     * tracker.
     */
    private fun finishDownload(context: Context, documentId: String?) {
        val utils = ViewUtils
        if (!utils.isNullOrEmpty(documentId)) {
            LBApplication.getApplication(context)?.userTracker?.removeFromQueue(documentId!!)
        }
        utils.logEvent(
            "documentsToDownloadHashMapSize",
            LBApplication.getApplication(context)?.userTracker?.downloadQueue?.size.toString()
        )
        if (ViewerState.instance.isLoading) {
            // Seconds under integer division: 5123 ms becomes 5. Meetings and offline
            // documentation get this same value.
            val now = System.currentTimeMillis() / 1000L
            LocalMeetingsManager.getInstance(context).updateAllLastSync(now)
            OfflineDocumentationStore(context).updateLastSyncForAll(now)
        }
    }

    /**
     * Receivers filter on the MESSAGE_TO_PROCESS action. The SentMsg extra names the extra that
     * holds the progress value.
     */
    private fun sendProgressBroadcast(progress: Int, documentID: String) {
        val intentProgress = Intent()
        intentProgress.action = "intent.action.MESSAGE_TO_PROCESS"
        intentProgress.addCategory(Intent.CATEGORY_DEFAULT)
        intentProgress.putExtra("SentMsg", "intent.action.PROGRESS_UPDATE")
        intentProgress.putExtra("intent.action.PROGRESS_UPDATE", progress)
        intentProgress.putExtra("intent.action.DOCUMENT_ID", documentID)
        sendBroadcast(intentProgress)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A missing application object passes both checks, because the null-safe comparisons are
        // then false.
        if (LBApplication.getApplication(baseContext)?.isOnlineMode == false ||
            LBApplication.getApplication(baseContext)?.isOfflineSyncDisabled == true
        ) {
            stopSelf()
            return
        }
        if (intent == null) {
            stopSelf()
            return
        }
        val docId = intent.getStringExtra(IntentExtraKeys.INSTANCE.docIdKey) ?: run {
            stopSelf()
            return
        }
        val pdfPath = intent.getStringExtra(IntentExtraKeys.INSTANCE.pdfPathKey) ?: run {
            stopSelf()
            return
        }
        val mimeType = intent.getStringExtra(IntentExtraKeys.INSTANCE.documentMimeKey) ?: run {
            stopSelf()
            return
        }
        try {
            // onProgressMessage returns false, so the Handler still treats each progress message
            // as unhandled.
            val handler = Handler.Callback { msg -> onProgressMessage(this, docId, msg) }
            val status = DocumentService.INSTANCE.downloadDocument(
                this,
                pdfPath,
                docId,
                docId,
                mimeType,
                handler,
                true,
                null
            )
            ViewUtils.logEvent(
                "download_document_return",
                "Document Nid : $docId status = $status"
            )
            // Only success records a last-sync date. Both branches send 100, so a listening
            // progress bar completes either way.
            if (status) {
                val dateString = DateUtils.dateToUnixString(Date())
                LocalDocumentManager.obtain(this).updateLastSync(this, docId, dateString)
                sendProgressBroadcast(100, docId)
            } else {
                sendProgressBroadcast(100, docId)
            }
            finishDownload(this, docId)
        } catch (ex: Exception) {
            val utils = ViewUtils
            utils.logAnalyticsEvent(this, "Failed To DL Doc With id : $docId")
            utils.logException(ex)
            sendProgressBroadcast(100, docId)
            finishDownload(this, docId)
        }
    }

    companion object {
        /**
         * Writes the extras that onHandleIntent reads. The meeting id is optional and is skipped
         * when equalsIgnoreCase matches it to the empty string.
         */
        fun writeExtras(
            intent: Intent,
            baseUrl: String,
            docId: String,
            pdfPath: String,
            documentMime: String,
            meetingId: String
        ) {
            intent.putExtra(IntentExtraKeys.INSTANCE.baseUrlKey, baseUrl)
            intent.putExtra(IntentExtraKeys.INSTANCE.docIdKey, docId)
            intent.putExtra(IntentExtraKeys.INSTANCE.pdfPathKey, pdfPath)
            intent.putExtra(IntentExtraKeys.INSTANCE.documentMimeKey, documentMime)
            val utils = ViewUtils
            if (!utils.equalsIgnoreCase(meetingId, "")) {
                intent.putExtra(IntentExtraKeys.INSTANCE.meetingIdKey, meetingId)
            }
        }

        private fun onProgressMessage(
            downloader: DocumentDownloader,
            documentId: String,
            msg: Message
        ): Boolean {
            // Only an Int payload is forwarded as progress. Other messages are ignored, and false
            // is always returned.
            if (msg.obj is Int) {
                val i = msg.obj as Int
                downloader.sendProgressBroadcast(i, documentId)
            }
            return false
        }
    }
}
