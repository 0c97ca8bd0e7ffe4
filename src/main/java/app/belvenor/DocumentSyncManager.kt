/*
 * Downloads meeting and group documentation files for offline use, through one shared instance
 * obtained from getInstance. Meetings go through syncMeeting, which collects agenda documents that
 * need a download and either downloads them at once in a background task or adds them to
 * downloadQueue. Group documentation goes through replaceDocumentationTree or
 * startGroupDocumentSync, which walk the folder tree with buildDocumentList and then either run
 * SyncTask or queue the files. startDownloads later hands each queued file to the
 * DocumentDownloader service. Per-meeting and per-group flag maps stop a second sync of the same
 * id while one runs, and finished syncs are announced by local broadcast.
 */
package app.belvenor

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alsavio.IntentServices.DocumentDownloader
import com.alsavio.IntentServices.GroupIntentService
import com.alsavio.IntentServices.ProgressUpdateReceiver
import com.alsavio.LB_Custom_Views.Circle_Fill
import com.alsavio.LB_Custom_Views.ProgressCircleHolder
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LoadProgressTracker
import com.alsavio.LB_Objects.UserSession
import com.alsavio.LB_Objects.ViewerState
import app.meeting.MeetingFile
import app.meeting.DocumentItem
import app.meeting.FileDocument
import app.meeting.Folder
import app.meeting.Meeting2
import app.meeting.Mission
import app.session.LocalDocumentManager
import app.session.LocalGroupsManager
import app.session.LocalMeetingsManager
import app.session.LocalStorageManager
import app.session.NotesManager
import app.session.OfflineDocumentationStore
import app.session.ToolsManager
import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.ViewHelper
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The constructor is private, so callers share the instance kept in the companion; resetInstance
 * swaps it for a fresh one, while references obtained earlier keep pointing at the old manager and
 * its maps.
 */
class DocumentSyncManager private constructor(private val application: LBApplication) {

    /**
     * cancelRunningTasks cancels every entry here whose status is not yet FINISHED.
     */
    val asyncTasks: ArrayList<AsyncTask<*, *, *>>? = ArrayList()
    /**
     * Keyed by file id. enqueueDocument keeps the first document seen for an id, removeFromQueue
     * drops one, and startDownloads starts one DocumentDownloader service per entry.
     */
    val downloadQueue: ConcurrentHashMap<String, MeetingFile>? = ConcurrentHashMap()

    /**
     * Progress circles read by SyncTask's download callback, looked up by file id.
     */
    var circleFills = ConcurrentHashMap<String, Circle_Fill>()
    /**
     * Filled by registerThumbnails (document id to thumbnail) and read by syncDocumentsAsync to
     * show meeting download progress.
     */
    val documentFills = ConcurrentHashMap<String, Circle_Fill>()
    /**
     * A key is present while a sync of that meeting id is running; syncMeeting ignores calls for a
     * present key.
     */
    private val meetingSyncFlags = ConcurrentHashMap<String, Boolean>()
    /**
     * Same guard for group documentation, checked and set in startGroupDocumentSync.
     */
    private val documentationSyncFlags = ConcurrentHashMap<String, Boolean>()
    /**
     * Records which kind of sync last finished for a meeting or group id.
     */
    val syncTypes = ConcurrentHashMap<String, SyncType>()
    /**
     * Raised when a download task starts and lowered in its onPostExecute or onCancelled, so the
     * value counts tasks still running.
     */
    var activeSyncCount = 0

    /**
     * Downloads a meeting's files one after another on the thread pool. The counter is raised here
     * on the caller's thread, before the task is queued, and lowered when the task finishes or is
     * cancelled.
     */
    private fun syncDocumentsAsync(documents: ArrayList<MeetingFile>, meeting: Meeting2, firstCall: Boolean) {
        val groupId = meeting.nodeId
        val capturedDocs = documents
        activeSyncCount += 1

        object : ContextTask(application) {
            override fun doInBackground(vararg params: Any?): Boolean {
                super.doInBackground(*params)

                for (doc in capturedDocs) {
                    // Each document is tied to the meeting id first; a null meeting id binds an
                    // empty string.
                    doc.bindMeeting(groupId ?: "")
                    val fileId = doc.fileId
                    val fill = documentFills[fileId]

                    // DocumentService reports progress through this callback, with msg.obj holding
                    // the percentage as an Int; publishProgress moves it to the UI thread, where
                    // onProgressUpdate fills the circle. Documents with no registered fill get no
                    // progress updates.
                    val handler = Handler.Callback { msg ->
                        if (fill != null) {
                            val progress = msg.obj as Int
                            publishProgress(ProgressCircleHolder(fill, progress))
                        }
                        false
                    }

                    // A null context skips the download, leaving success null, so the document is
                    // neither marked synced nor stamped.
                    val success = context?.let {
                        DocumentService.INSTANCE.downloadDocument(it, doc.pathOrEmpty, fileId ?: "", fileId ?: "", doc.mimeType ?: "", handler, firstCall, null)
                    }

                    // Only a download that returned true updates the document's in-memory and
                    // stored last-sync time.
                    if (success == true) {
                        doc.updateLastSync()
                        val ts = DateUtils.dateToUnixString(Date())
                        context?.let { LocalDocumentManager.obtain(it).updateLastSync(it, doc.fileId, ts) }
                    }
                }
                return true
            }

            override fun onPostExecute(success: Any?) {
                super.onPostExecute(success)
                activeSyncCount -= 1
                // The meeting's sync time is stored in whole Unix seconds, e.g. 1700000000123 ms
                // becomes "1700000000".
                context?.let { LocalMeetingsManager.getInstance(it)?.updateLastSync(groupId, (System.currentTimeMillis() / 1000).toString()) }
                syncTypes[groupId ?: ""] = SyncType.Meeting
                // Removing the flag lets a later syncMeeting call for this meeting run again.
                meetingSyncFlags.remove(groupId)
                broadcastSyncDone(SyncType.Meeting)
            }

            /**
             * A cancelled run records no sync time and sends no broadcast, but still lowers the
             * counter and clears the flag.
             */
            override fun onCancelled() {
                super.onCancelled()
                activeSyncCount -= 1
                meetingSyncFlags.remove(groupId)
            }

            override fun onProgressUpdate(vararg values: Any?) {
                if (values[0] is ProgressCircleHolder) {
                    val holder = values[0] as ProgressCircleHolder
                    holder.circleFill.setPercentage(holder.progress)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Maps document ids to their thumbnail fills so syncDocumentsAsync can show progress. A null
     * meeting or agenda tree leaves the map unchanged.
     */
    fun registerThumbnails(meeting: Meeting2?) {
        val agendaMap = meeting?.agendaTree ?: return
        for ((topDoc, children) in agendaMap) {
            // An entry whose top document has details is skipped with all its children
            if (topDoc.details != null) continue
            topDoc.thumbnail?.let { documentFills[topDoc.docId] = it }
            for (child in children) {
                // A child with details is skipped on its own; its siblings are still registered.
                if (child.details != null) continue
                child.thumbnail?.let { documentFills[child.docId] = it }
            }
        }
    }

    /**
     * Queues only the PDF documents of a list; every other MIME type is logged and dropped. A null
     * or empty list does nothing.
     */
    fun addTeamDocuments(documents: ArrayList<MeetingFile>?) {
        if (documents == null || documents.isEmpty()) return

        for (doc in documents) {
            if (!ViewUtils.equalsIgnoreCase(doc.mimeType, "application/pdf")) {
                ViewUtils.logEvent("AddingDocumentsToDL", "Tool document is not a pdf, mimeType is = ${doc.mimeType}")
                continue
            }
            enqueueDocument(doc)
        }
    }

    /**
     * True while a download batch is part-way done: the completed count must lie between 1 and
     * total minus 1. With a total of 5, counts 1 to 4 give true, while 0 and 5 give false; a total
     * of 0 or 1 always gives false.
     */
    val isDownloadPending: Boolean
        get() {
            val count = ViewerState.instance.completedCount
            val total = LBApplication.getApplication(application)?.userTracker?.downloadQueue?.size ?: 0
            return count in 1..total - 1
        }

    /**
     * Cancels with interruption allowed, then clears the application's sync-in-progress flag
     * whether or not any task was running.
     */
    fun cancelRunningTasks() {
        val tasks = asyncTasks ?: return
        for (task in tasks) {
            if (task.status != AsyncTask.Status.FINISHED) {
                task.cancel(true)
            }
        }
        LBApplication.getApplication(application)?.isSyncInProgress = false
    }

    fun resetInstance() {
        instance = DocumentSyncManager(application)
    }

    /**
     * True only when the id is a key of downloadQueue.
     */
    fun isQueued(lbDocumentDescriptionNid: String): Boolean {
        return downloadQueue?.containsKey(lbDocumentDescriptionNid) == true
    }

    /**
     * Starts the background download of every queued file. Only an application that forbids auto
     * sync stops this; if getApplication returns null the downloads still start.
     */
    fun startDownloads() {
        val lbApp = LBApplication.getApplication(application)
        if (lbApp != null && !lbApp.isAutoSyncAllowed) return

        val queueSize = downloadQueue?.size ?: 0
        // An empty queue reports everything as downloaded at once and starts nothing.
        if (queueSize == 0) {
            ProgressUpdateReceiver.sendAllDownloadedStatus(application)
            return
        }

        broadcastDocumentDownloadCount()
        // Notes of every queued document are deleted before their downloads begin.
        deleteQueuedNotes()
        ViewUtils.logEvent("DocumentToDownloadCount", "DocumentToDownloadCount : $queueSize")

        // The total is set before any service starts, so progressRatio and isDownloadPending count
        // against the full queue size.
        ViewerState.instance.setTotalCount(queueSize)

        for (key in downloadQueue?.keys ?: ArrayList<String>()) {
            val doc = downloadQueue?.get(key)
            // A key whose document is gone by now is counted as completed, so the completed count
            // can still reach the total.
            if (doc == null) {
                incrementCompleted()
                broadcastDocumentDownloadCount()
                continue
            }

            val fileId = doc.fileId ?: ""
            val intent = Intent(application, DocumentDownloader::class.java)
            // The current session token goes into each intent's extras.
            val token = WebServiceClient.getInstance().getSession(application).sessionToken ?: ""
            DocumentDownloader.writeExtras(intent, token, fileId, doc.pathOrEmpty, doc.mimeType ?: "", doc.meetingId)
            application.startService(intent)
            // Overwritten for each file, so after the loop this holds the intent of the last
            // service started.
            application.syncServiceIntent = intent
        }
    }

    /**
     * Syncs one group's documentation folders. With shouldDownload the files are downloaded by a
     * SyncTask; otherwise they are added to downloadQueue. A group id already flagged returns at
     * once.
     */
    fun startGroupDocumentSync(groupId: String, folderTreeArrayList: ArrayList<Folder>, shouldDownload: Boolean, firstCall: Boolean) {
        if (documentationSyncFlags.containsKey(groupId)) return
        documentationSyncFlags[groupId] = true
        // Only the downloading path raises the counter here; the SyncTask started below lowers it
        // when it finishes or is cancelled.
        if (shouldDownload) activeSyncCount += 1

        val documents = ArrayList<MeetingFile>()
        val nids = ArrayList<String>()

        object : ContextTask(application) {
            override fun doInBackground(vararg params: Any?): Boolean {
                super.doInBackground(*params)
                // Fills documents and nids; for a large tree this can block this background thread
                // for up to 30 seconds per top-level folder.
                buildDocumentList(groupId, folderTreeArrayList, documents, nids, shouldDownload, firstCall)

                if (shouldDownload) {
                    startSyncTask(documents, groupId, firstCall)
                    val width = context?.let { ViewHelper.getTabContentWidth(it, false) }
                    // Notes are synced for every collected nid, including documents that needed no
                    // download; the tab content width falls back to 0 when there is no context.
                    context?.let { NotesManager.syncNotesForDocuments(it, width ?: 0, nids, DocumentService.CallOrder.FirstCall, DocumentService.SyncTrigger.syncOnLogin, firstCall, true) }
                } else {
                    addDocumentsToDownloadQueue(documents)
                }
                return true
            }

            override fun onPostExecute(v: Any?) {
                super.onPostExecute(v)
                val ctx = context
                // Progress for the documentation section is reported only when the task's context
                // is the application object.
                if (ctx is LBApplication) {
                    ctx.syncGroupData(groupId, LoadProgressTracker.SectionType.Documentation)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Syncs the agenda documents of one meeting; nothing happens while the application is in
     * offline mode. With syncImmediately the work runs in background tasks, otherwise it runs on
     * the caller's thread and only queues the files.
     */
    fun syncMeeting(currentMeeting: Meeting2, syncImmediately: Boolean, firstCall: Boolean) {
        val lbApp = LBApplication.getApplication(application)
        if (lbApp != null && !lbApp.isOnlineMode) return

        // The flag is cleared when the meeting's sync finishes (onPostExecute of
        // syncDocumentsAsync, or the empty-items path of syncMeetingDocuments) or once its
        // documents are queued. Until then repeat calls are ignored.
        if (meetingSyncFlags.containsKey(currentMeeting.nodeId)) return
        // A null node id is stored under the empty string.
        meetingSyncFlags[currentMeeting.nodeId ?: ""] = true

        if (syncImmediately) {
            val source = currentMeeting
            object : ContextTask(application) {
                /**
                 * Collecting the documents also saves a record for each, so this disk work stays
                 * off the UI thread.
                 */
                override fun doInBackground(vararg params: Any?): ArrayList<DocumentItem> {
                    return collectMeetingDocuments(source)
                }

                @Suppress("UNCHECKED_CAST")
                override fun onPostExecute(docs: Any?) {
                    super.onPostExecute(docs)
                    // The counter raised in onPreExecute is lowered before syncMeetingDocuments,
                    // which raises it again in syncDocumentsAsync for the download task.
                    activeSyncCount -= 1
                    // A null result returns without clearing the meeting flag.
                    if (docs == null) return
                    try {
                        syncMeetingDocuments(source, docs as ArrayList<DocumentItem>, true, firstCall)
                    } catch (ex: Exception) {
                        // An exception from starting the sync is reported, and the flag set above
                        // stays in place.
                        ViewUtils.reportError(context, ex)
                    }
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    activeSyncCount += 1
                }

                override fun onCancelled() {
                    super.onCancelled()
                    activeSyncCount -= 1
                    meetingSyncFlags.remove(source.nodeId)
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // The non-immediate path collects on the caller's thread and ends with the documents
            // queued and the flag cleared.
            syncMeetingDocuments(currentMeeting, collectMeetingDocuments(currentMeeting), false, firstCall)
        }
    }

    /**
     * Returns the agenda items whose files are missing or out of date, parents and children alike,
     * in agenda order. Unlike registerThumbnails, a parent that is left out does not drop its
     * children.
     */
    private fun collectMeetingDocuments(meeting: Meeting2): ArrayList<DocumentItem> {
        val agendaMap = meeting.agendaTree ?: return ArrayList()
        val items = ArrayList<DocumentItem>()

        for ((parent, children) in agendaMap) {
            if (attachDocument(meeting, parent) != null) {
                items.add(parent)
            }
            for (child in children) {
                if (attachDocument(meeting, child) != null) {
                    items.add(child)
                }
            }
        }
        return items
    }

    /**
     * Returns the item when its file has to be fetched, after saving a document record for it, or
     * null when the item has no metadata, cannot be wrapped as a FileDocument, or is already
     * stored and current.
     */
    private fun attachDocument(meeting: Meeting2, doc: DocumentItem): DocumentItem? {
        if (!doc.hasMetadata()) return null
        val meetingId = meeting.nodeId

        val fileDoc = try {
            FileDocument(doc, meeting)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        fileDoc.bindMeeting(meetingId ?: "")

        val storage = LocalStorageManager.Companion
        val fileExists = storage.fileExistsInFilesDir(application, fileDoc.fileId)
        val needsUpdate = LocalDocumentManager.obtain(application).isUpdateNeeded(fileDoc)

        // Already stored and up to date
        if (fileExists && !needsUpdate) return null

        // The record is saved under the current group model's nid, or an empty string when there
        // is none.
        storage.saveDocumentRecord(application, fileDoc, application.groupModel?.nid ?: "", meetingId ?: "")
        // The original agenda item is returned, not the FileDocument built from it.
        return doc
    }

    /**
     * Walks the folders in order and adds to results each parsed document that needs a download,
     * and to collectedNids every document id considered. Expanded folders are walked recursively
     * from inside their own worker, so a subtree runs within its parent folder's 30-second wait.
     */
    private fun buildDocumentList(groupId: String, folders: List<Folder>, results: MutableList<MeetingFile>, collectedNids: ArrayList<String>, shouldDownload: Boolean, firstCall: Boolean) {
        val docManager = OfflineDocumentationStore(application)

        for (i in folders.indices) {
            // Each folder is processed on its own pool and given at most 30 seconds
            val service = Executors.newCachedThreadPool()
            val future = service.submit(Runnable {
                val folder = folders[i]
                var path = folder.path
                val tid = folder.id
                ViewUtils.logEvent("RetrievingDocumentation", "Tid is : $tid")

                val pathEmpty = ViewUtils.isNullOrEmpty(path)
                // Folders are skipped entirely unless the session is logged in online.
                if (application.userSession?.loginStatus != UserSession.LoginStatus.LoggedOnline) {
                    return@Runnable
                }

                // A folder without a path gets one from OfflineDocumentationStore, and the
                // resolved path is written back to the folder and saved before parsing.
                path = resolveDocumentPath(application, groupId, tid, pathEmpty, path, firstCall)
                folder.path = path
                docManager.saveFolder(folder, groupId)

                try {
                    val docs = MeetingJsonParser.parseFiles(path, path, tid, groupId, false, LBApplication.getApplication(application)?.isOnlineMode ?: false)
                    val groupService: GroupIntentService.Companion = GroupIntentService.Companion
                    for (doc in docs) {
                        val stamp = DateUtils.unixStringToDateOrNow(doc.date)
                        // On the first call only documents due a refresh are taken. Later calls
                        // consider every parsed document. The nid is collected before the storage
                        // check, so notes sync for documents that need no download too.
                        if (!firstCall || groupService.shouldRefresh(application, stamp)) {
                            // The lock on results also guards collectedNids, since nested calls
                            // write to the same lists.
                            synchronized(results) {
                                // A worker interrupted by a timeout cancel stops adding documents
                                // at this point.
                                if (Thread.currentThread().isInterrupted) return@Runnable
                                collectedNids.add(doc.fileId ?: "")
                                val recordId = saveIfNeeded(groupId, doc)
                                // A result of -1 leaves the document out: saveIfNeeded returns it
                                // when the file is present and current.
                                if (recordId != -1L) {
                                    results.add(doc)
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                if (folder.isExpanded) {
                    buildDocumentList(groupId, folder.subFolders, results, collectedNids, shouldDownload, firstCall)
                }
            })

            try {
                // Waits for this folder before starting the next one, so folders are processed
                // strictly one at a time.
                future.get(30L, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: TimeoutException) {
                // cancel(true) interrupts the worker, which the interrupt check inside the lock
                // then notices.
                future.cancel(true)
            }
        }
    }

    private fun startSyncTask(documents: ArrayList<MeetingFile>, groupId: String, firstCall: Boolean) {
        val snapshot = documents
        // The task is handed the same list that buildDocumentList filled, not a copy.
        SyncTask(snapshot, this, firstCall, groupId, application)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun addDocumentsToDownloadQueue(documents: List<MeetingFile>?) {
        if (documents == null || documents.isEmpty()) return
        ViewUtils.logEvent("AddingDocumentsToDL", documents.size.toString())
        for (doc in documents) {
            enqueueDocument(doc)
        }
    }

    /**
     * Adds the document under its file id unless that id is already queued, so the first document
     * for an id wins. A null file id is stored under the empty string.
     */
    private fun enqueueDocument(doc: MeetingFile) {
        if (downloadQueue?.containsKey(doc.fileId) == false) {
            downloadQueue?.put(doc.fileId ?: "", doc)
        }
    }

    /**
     * Downloads a group's documentation files one at a time, each on its own pool with a 30-second
     * limit, then records the group's sync time and broadcasts a Documentation sync done.
     * manager.activeSyncCount is lowered once whether the task ends normally or is cancelled.
     */
    class SyncTask(
        private val documents: List<MeetingFile>,
        private val manager: DocumentSyncManager,
        private val firstCall: Boolean,
        private val groupId: String,
        application: LBApplication
    ) : ContextTask(application) {

        override fun doInBackground(vararg params: Any?): Boolean {
            for (doc in documents) {
                val service = Executors.newCachedThreadPool()
                val task = this
                val future = service.submit(Runnable {
                    val ctx = context
                    // If the application has gone offline, the task cancels itself. cancel(true)
                    // interrupts the thread waiting in future.get below, which ends up in the
                    // InterruptedException branch and stops the loop.
                    if (ctx is LBApplication && !ctx.isOnlineMode) {
                        task.cancel(true)
                        return@Runnable
                    }

                    // Looks up the circle on each progress message, so a circle registered during
                    // the download is picked up; the circle is made visible before its percentage
                    // is set.
                    val handler = Handler.Callback { msg ->
                        val filledCircle = manager.circleFills[doc.fileId]
                        if (filledCircle != null) {
                            ViewUtils.setVisibleOrGone(filledCircle, true)
                            val progress = msg.obj as Int
                            task.publishProgress(ProgressCircleHolder(filledCircle, progress))
                        }
                        false
                    }

                    val result = context?.let {
                        DocumentService.INSTANCE.downloadDocument(it, doc.pathOrEmpty, doc.fileId ?: "", doc.fileId ?: "", doc.mimeType ?: "", handler, firstCall, null)
                    }

                    // Only a download that returned true stamps the document's last sync.
                    if (result == true) {
                        DateUtils.dateToUnixString(Date())
                        doc.updateLastSync()
                        val stamp = DateUtils.dateToUnixString(Date())
                        context?.let { LocalDocumentManager.obtain(it).updateLastSync(it, doc.fileId, stamp) }
                    }
                })

                try {
                    future.get(30L, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    future.cancel(true)
                    // An interruption ends the whole loop, so the remaining documents are not
                    // downloaded.
                    break
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: TimeoutException) {
                    // A timeout abandons only the current document; the loop moves on to the next.
                    future.cancel(true)
                }
            }
            return true
        }

        /**
         * A cancelled task stores no sync time and no sync type, but still broadcasts, so
         * listeners hear of the end either way.
         */
        override fun onCancelled() {
            super.onCancelled()
            manager.activeSyncCount -= 1
            manager.broadcastSyncDone(SyncType.Documentation)
        }

        override fun onPostExecute(v: Any?) {
            super.onPostExecute(v)
            manager.activeSyncCount -= 1
            context?.let {
                // The group's documentation sync time is stored in whole Unix seconds.
                OfflineDocumentationStore(it).updateLastSync(groupId, (System.currentTimeMillis() / 1000).toString())
            }
            manager.syncTypes[groupId] = SyncType.Documentation
            manager.broadcastSyncDone(SyncType.Documentation)
        }

        override fun onProgressUpdate(vararg values: Any?) {
            if (values[0] is ProgressCircleHolder) {
                val holder = values[0] as ProgressCircleHolder
                holder.circleFill.setPercentage(holder.progress)
            }
        }
    }

    /**
     * Finishes a meeting sync with the collected items. An empty list completes it at once: time
     * stamped, type recorded, flag cleared, broadcast sent.
     */
    private fun syncMeetingDocuments(meeting: Meeting2, items: ArrayList<DocumentItem>, syncImmediately: Boolean, firstCall: Boolean) {
        if (!ViewUtils.isNotEmpty(items)) {
            val meetingId = meeting.nodeId
            LocalMeetingsManager.getInstance(application).updateLastSync(meetingId, (System.currentTimeMillis() / 1000).toString())
            syncTypes[meetingId ?: ""] = SyncType.Meeting
            meetingSyncFlags.remove(meetingId)
            broadcastSyncDone(SyncType.Meeting)
            return
        }

        val agendaDocs = ArrayList<MeetingFile>()
        val meetingId = meeting.nodeId ?: ""

        // Items that cannot be wrapped as a FileDocument are skipped and not downloaded.
        for (item in items) {
            val fileDoc = try {
                FileDocument(item, meeting)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: continue

            fileDoc.bindMeeting(meetingId)
            agendaDocs.add(fileDoc)
        }

        if (syncImmediately) {
            // Notes are synced for the ids of every item, including any skipped above.
            startSyncOfNids(collectDocIds(items), firstCall)
            syncDocumentsAsync(agendaDocs, meeting, firstCall)
        } else {
            addDocumentsToDownloadQueue(agendaDocs)
            // On the queueing path the flag is cleared once the files are queued, since no
            // download task runs here.
            meetingSyncFlags.remove(meetingId)
        }
    }

    /**
     * An empty folder path is replaced by the folder contents fetched from
     * OfflineDocumentationStore; otherwise the path is returned unchanged.
     */
    private fun resolveDocumentPath(context: Context, groupId: String, tid: String, pathEmpty: Boolean, path: String?, firstCall: Boolean): String? {
        return if (pathEmpty) {
            OfflineDocumentationStore.fetchFolderDocuments(context, groupId, tid, firstCall)
        } else {
            path
        }
    }

    private fun deleteQueuedNotes() {
        val nids = ArrayList<String>()
        // The keys are copied first, so the loop works on a fixed list while the queue may change.
        downloadQueue?.keys?.let { nids.addAll(it) }
        try {
            val notesManager = NotesManager(application)
            for (nid in nids) notesManager.deleteNotesForDocument(nid)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Saves a record for a document only if it needs a download, returning the id
     * saveDocumentRecord gives, or -1 when nothing was saved.
     */
    private fun saveIfNeeded(groupId: String, doc: MeetingFile): Long {
        return if (needsDownload(application, doc)) {
            LocalStorageManager.saveDocumentRecord(application, doc, groupId, "")
        } else {
            -1L
        }
    }

    /**
     * Receivers must register for this exact action string and read the SyncType from the named
     * extra; the enum is passed as a Serializable.
     */
    private fun broadcastSyncDone(syncType: SyncType) {
        val intent = Intent("syncDoneBroadCastTypeIntentName")
        intent.putExtra("syncDoneTypeIntentName", syncType)
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    private fun broadcastDocumentDownloadCount() {
        val intent = Intent("BroadcastStatusBarReceiverName")
        intent.putExtra("StatusBarStatus", ViewerState.SyncState.documentDownloadCount)
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    /**
     * Stores the raw tree with the current time before parsing, so a tree that fails to parse is
     * still saved and the method just returns.
     */
    private fun handleDocumentationTree(manager: OfflineDocumentationStore, groupId: String, tree: String, shouldDownload: Boolean, firstCall: Boolean) {
        val stamp = DateUtils.dateToUnixString(Date())
        manager.saveOfflineTree(tree, groupId, stamp)
        val folders: ArrayList<Folder>
        try {
            folders = OfflineDocumentationStore.parseFolderTree(JSONArray(tree), ArrayList(), 0, null)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        // With shouldDownload the folder walk runs on the calling thread and its files are queued,
        // not downloaded; without it the walk moves to startGroupDocumentSync's background task,
        // also in queueing mode.
        if (shouldDownload) {
            val docs = ArrayList<MeetingFile>()
            val nids = ArrayList<String>()
            buildDocumentList(groupId, folders, docs, nids, false, firstCall)
            addDocumentsToDownloadQueue(docs)

            val width = ViewHelper.getTabContentWidth(application, false)
            NotesManager.syncNotesForDocuments(application, width, nids, DocumentService.CallOrder.FirstCall, DocumentService.SyncTrigger.syncOnLogin, firstCall, true)
            application.syncGroupData(groupId, LoadProgressTracker.SectionType.Documentation)
        } else {
            startGroupDocumentSync(groupId, folders, false, firstCall)
        }
    }

    /**
     * Syncs notes for the given ids on the thread pool, ignoring the result.
     */
    private fun startSyncOfNids(nids: ArrayList<String>, firstCall: Boolean) {
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean {
                val width = ViewHelper.getTabContentWidth(application, false)
                NotesManager.syncNotesForDocuments(application, width, nids, DocumentService.CallOrder.FirstCall, DocumentService.SyncTrigger.syncOnLogin, firstCall, true)
                return true
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    enum class SyncType {
        Meeting,
        Documentation
    }

    fun incrementCompleted() {
        ViewerState.instance.incrementCompleted()
    }

    /**
     * Completed over total as a float, e.g. 3 of 4 gives 0.75. A total of 0 yields NaN or Infinity
     * under float division.
     */
    fun progressRatio(): Float {
        val viewer = ViewerState.instance
        return viewer.completedCount.toFloat() / viewer.totalCount.toFloat()
    }

    /**
     * Removing an id that is not queued does nothing.
     */
    fun removeFromQueue(docId: String) {
        if (downloadQueue?.containsKey(docId) == true) {
            downloadQueue?.remove(docId)
        }
    }

    /**
     * Fetches the group and saves its disabled features, mission, logo, tools, members and KPIs,
     * but only when the response has a disabled_tools object without an offline_syncing key. The
     * GroupData and Members sections are reported done in every case, including a null response or
     * a JSON error part-way through, which keeps whatever was saved before it.
     */
    fun applyGroupSettings(groupId: String) {
        val groupManager = LocalGroupsManager(application)
        val services = GroupWebServices.Factory
        val response = services.getInstance(application).fetchGroup(groupId, true)

        if (response != null) {
            try {
                val json = JSONObject(response)
                val disabledTools = MeetingJsonParser.getJsonObject(json, "disabled_tools")

                if (disabledTools != null && !disabledTools.has("offline_syncing")) {
                    groupManager.saveDisabledFeatures(groupId, disabledTools)
                    groupManager.saveMission(groupId, Mission(json))
                    groupManager.saveGroupLogo(groupId, services.getInstance(application).downloadImage(json))

                    val features = MeetingJsonParser.getFeatures(disabledTools)
                    ToolsManager(application).loadToolsForGroup(application, features, groupId, true)

                    val members = MeetingJsonParser.getJsonArray(json, "members")
                    groupManager.setGroupMembers(groupId, members)
                    services.getInstance(application).loadMembers(application, members, true, true)
                    groupManager.setGroupKpi(groupId, MeetingJsonParser.getJsonArray(json, "kpis"))
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }

        application.syncGroupData(groupId, LoadProgressTracker.SectionType.GroupData)
        application.syncGroupData(groupId, LoadProgressTracker.SectionType.Members)
    }

    /**
     * Deletes the group's stored offline data and folders before handling the new tree, so no
     * folders from the old tree remain.
     */
    fun replaceDocumentationTree(documentationManager: OfflineDocumentationStore, groupNid: String, documentationJSONTree: String, shouldDownload: Boolean, firstCall: Boolean) {
        documentationManager.deleteOfflineGroup(groupNid)
        documentationManager.deleteFoldersForGroup(groupNid)
        handleDocumentationTree(documentationManager, groupNid, documentationJSONTree, shouldDownload, firstCall)
    }

    companion object {
        private var instance: DocumentSyncManager? = null

        /**
         * Creates the instance on first use with the given application; later calls return it and
         * ignore their argument.
         */
        fun getInstance(context: LBApplication): DocumentSyncManager {
            if (instance == null) {
                instance = DocumentSyncManager(context)
            }
            return instance!!
        }

        /**
         * True when the file is absent from the files directory or the stored record says it needs
         * an update.
         */
        private fun needsDownload(application: LBApplication, document: MeetingFile): Boolean {
            val storage = LocalStorageManager.Companion
            val exists = storage.fileExistsInFilesDir(application, document.fileId)
            val updateNeeded = LocalDocumentManager.obtain(application).isUpdateNeeded(document)
            return !exists || updateNeeded
        }

        private fun collectDocIds(items: ArrayList<DocumentItem>): ArrayList<String> {
            if (!ViewUtils.isNotEmpty(items)) return ArrayList()

            val result = ArrayList<String>()
            for (item in items) {
                result.add(item.docId)
            }
            return result
        }

        /**
         * Joins the non-null ids as "[a;b;c]". A null in the middle is skipped, e.g. ["a", null,
         * "c"] gives "[a;c]". An empty list gives "".
         */
        fun joinNids(fileNidArrayList: List<String?>): String {
            if (fileNidArrayList.isEmpty()) return ""
            var result = StringBuilder("[")
            for (index in fileNidArrayList.indices) {
                val nid = fileNidArrayList[index]
                if (nid != null) {
                    val separator = if (index == fileNidArrayList.size - 1) ']' else ';'
                    result.append(nid).append(separator)
                }
            }
            // When the last entry is null, no closing bracket has been written yet: ["a", null]
            // has built "[a;", whose final ';' becomes ']' to give "[a]", while [null] has built
            // only "[", so ']' is appended to give "[]".
            if (fileNidArrayList.last() == null) {
                if (result.length > 1) result.setCharAt(result.length - 1, ']') else result.append(']')
            }
            return result.toString()
        }
    }
}
