/*
 * Holds one current meeting file and its detected kind, maps mime types to icon drawables, and
 * drives opening that file for a viewer. Callers set a document and a ViewerCallback, then start
 * retrieveDocument. On a background coroutine it either reports the stored copy as ready, asks for
 * a download while offline, or downloads through DocumentService, posting each outcome on the main
 * thread. The stored-copy helpers derive their local name from the current document's id, so
 * setDocument must run before them. obtainInstance hands out one shared object, so every caller of
 * it shares the document and callback.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.util.Log
import app.belvenor.DocumentService
import app.belvenor.NodeViewLogger
import app.meeting.FileDocument
import app.meeting.MeetingFile
import app.util.EncryptedFileStore
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 预览工具类
 */
class ViewerFileManager {

    companion object {
        /**
         * Created on the first obtainInstance call; getDecryptedFileName reads the document id
         * through it rather than through this.
         */
        private var instance: ViewerFileManager? = null

        /**
         * Maps a mime type or a short type word to a drawable; isActive picks the highlighted
         * variant only for the spreadsheet, word-processor, presentation and PDF groups.
         */
        fun getIconResource(
            mimeType: String?,
            isActive: Boolean
        ): Int {
            // A null type gets the generic doc icon and is not logged.
            if (mimeType == null) return R.drawable.doc
            Log.d("Mime", mimeType)
            // Exact strings are matched first, so "application/vnd.ms-excel" with isActive true
            // gives excel_active, while "audio/mpeg" falls through to the else branch.
            return when (mimeType) {
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "xlsx", "excel", "application/vnd.ms-excel",
                "application/vnd.ms-excel.sheet.macroEnabled.12",
                "application/vnd.oasis.opendocument.spreadsheet",
                "application/vnd.oasis.opendocument.spreadsheet-template",
                "application/vnd.stardivision.calc",
                "application/vnd.sun.xml.calc",
                "application/vnd.sun.xml.calc.template",
                "application/vnd.lotus-1-2-3",
                "application/x-applix-spreadsheet",
                "application/x-gnumeric",
                "application/x-kspread",
                "application/x-kspread-crypt" -> if (isActive) R.drawable.excel_active else R.drawable.excel

                "application/msword", "application/vnd.ms-word.document.macroEnabled.12",
                "application/vnd.oasis.opendocument.text-template",
                "application/vnd.oasis.opendocument.text-master",
                "application/vnd.oasis.opendocument.text-web",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.stardivision.writer",
                "application/vnd.sun.xml.writer",
                "application/vnd.sun.xml.writer.template",
                "application/vnd.sun.xml.writer.global",
                "application/vnd.wordperfect",
                "application/vnd.oasis.opendocument.text",
                "application/x-abiword",
                "application/x-applix-word",
                "application/x-kword",
                "application/x-kword-crypt" -> if (isActive) R.drawable.word_active else R.drawable.word


                "powerpoint",
                "pptx", "ppt", "pps",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-powerpoint.presentation.macroEnabled.12",
                "application/vnd.oasis.opendocument.presentation",
                "application/vnd.ms-powerpoint",
                "application/vnd.oasis.opendocument.presentation-template",
                "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                "application/vnd.stardivision.impress",
                "application/vnd.sun.xml.impress",
                "application/vnd.sun.xml.impress.template",
                "application/x-kpresenter" -> if (isActive) R.drawable.ppt_active else R.drawable.ppt


                "odp", "pdf", "application/pdf" -> if (isActive) R.drawable.pdf_active else R.drawable.pdf

                "document", "doc", "docx" -> R.drawable.doc

                "poll", "polls" -> R.drawable.vote_active

                "announcement" -> R.drawable.announcement
                else -> {
                    // Substring checks run in order, so a type containing both audio and video
                    // gets the audio icon.
                    if (mimeType.contains("audio")) {
                        return R.drawable.audio

                    }
                    if (mimeType.contains("video")) {
                        return R.drawable.video
                    }
                    // This if-else is the value of the else branch, so any remaining type ends as
                    // email or doc.
                    if (mimeType.contains("message/rfc822")) {
                        R.drawable.email
                    } else R.drawable.doc
                }
            }

        }

        /**
         * @return a single instance of this object
         */
        fun obtainInstance(): ViewerFileManager {
            // Creates the shared object on the first call; later calls return that same object.
            if (instance == null) instance = ViewerFileManager()
            return instance ?: ViewerFileManager()
        }
    }

    /**
     * Current file set by setDocument; getDocumentNid, and through it getDecryptedFileName, read
     * its fileId.
     */
    private var document: MeetingFile? = null
    /**
     * When non-null, getFileForDocument uses it as the source instead of fetching by name;
     * setDocument and clearDocument reset it to null.
     */
    private var decryptedFile: File? = null
    /**
     * Copied from the document's mediaType in setDocument and not reset by clearDocument.
     */
    private var fileType: FileType? = null
    // Callback for UI updates
    private var callback: ViewerCallback? = null

    /**
     * Outcomes of retrieveDocument, each posted on Dispatchers.Main; the same callback is also
     * handed to DocumentService.downloadDocument.
     */
    interface ViewerCallback {
        fun onDocumentLoaded(document: MeetingFile, isEncrypted: Boolean)
        fun onDocumentOpened(document: MeetingFile)
        fun onRetrieveFailed(documentId: String)
        fun onDownloadRequired(documentId: String)
        fun onPageChanged(newPage: Int)
        fun onFileNameKnown(fileName: String)
        fun onNoDocument()
    }

    /**
     * True only when the kind is Document and the file is a FileDocument whose printFlag equals 1;
     * other MeetingFile types give false.
     */
    fun isSinglePageDocument(): Boolean {
        return fileType == FileType.Document && document?.let { doc ->
            (doc as? FileDocument)?.printFlag == 1
        } == true
    }

    /**
     * True only for a Document-kind FileDocument whose canSign is true; a null document gives
     * false through the == true check.
     */
    fun isEncryptedDocument(): Boolean {
        return document?.let {
            (fileType == FileType.Document) && ((document as? FileDocument)?.canSign == true )
        } == true
    }

    /**
     * Get the name of the decrypted file
     */
    fun getDecryptedFileName(): String {
        // For a Document with fileId "42" this gives "dec_pdf42", and other kinds get the bare id;
        // if the id is null, string concatenation appends the word null.
        val typePrefix = if (fileType == FileType.Document) "dec_pdf" else ""
        return typePrefix + instance?.getDocumentNid()
    }

    /**
     * Save document to storage
     */
    fun saveDecryptedDocument(mContext: Context?, nameOfDocumentToStore: String): Boolean {
        if (mContext == null) return false
        try {
            // Opens the stream under the derived local name and hands it to EncryptedFileStore
            // under the caller's name.
            val localDecFileName = getDecryptedFileName()
            val storage = LocalStorageManager
            val nodeStream = storage.openFileStream(mContext,localDecFileName, false)
            val hasBeenSaved = EncryptedFileStore.saveEncryptedStream(true, nameOfDocumentToStore, nodeStream, mContext)
            // Runs before saveDocumentRecord, so any change it makes to the object is included in
            // the saved record.
            document?.updateLastSync()
            val id = document?.let {
                storage.saveDocumentRecord(
                    mContext,
                    it,
                    LBApplication.getApplication(mContext)?.groupModel?.nid ?: "",
                    ""
                )
            }
            LocalGroupsManager.getInstance(mContext).saveGroup(LBApplication.getApplication(mContext)?.groupModel)
            // With no document there is no record id and only the stream result counts; otherwise
            // a record id of -1 also makes the result false. Any exception gives false.
            return if(id == null) hasBeenSaved else (hasBeenSaved&& id != -1L)
        } catch (exc: Exception) {
            exc.printStackTrace()
            return false
        }
    }

    /**
     * Check if decrypted file exists
     */
    fun hasDecryptedFile(mContext: Context?): Boolean {
        // Looks up the same derived name that saveDecryptedDocument reads from; a null context
        // gives false.
        val localDecFileName = getDecryptedFileName()
        return mContext != null && LocalStorageManager.fileExists(mContext, false, "", localDecFileName)
    }

    /**
     * Get file extension for the document
     */
    fun getFileExtension(): String  {
        // No document or a null mime type gives "pdf"; for example "video/mp4" gives "video".
        val currentMime = document?.mimeType ?: return "pdf"
        return when {
            currentMime.contains("audio") -> "audio"
            currentMime.contains("video") -> "video"
            else -> "pdf"
        }
    }

    fun hasDocument(): Boolean {
        return  document != null
    }
    fun getDocument(): MeetingFile? {
        return document
    }

    fun getDocumentNid(): String? {
        return document?.fileId
    }

    fun getCallback(): ViewerCallback? {
        return callback
    }

    /**
     * Detect file type from mime type
     */
     fun getFileType(document: MeetingFile): FileType? {
        // A null mime type returns null rather than Document; a type containing both audio and
        // video maps to Audio because that check comes first.
        return   document.mimeType?.let { mimeType ->
            when {
                mimeType.contains("audio") -> FileType.Audio
                mimeType.contains("video") -> FileType.Video
                mimeType.contains("message/rfc822") -> FileType.Email
                else -> FileType.Document
            }
        }
    }
    /**
     * Set the current document
     */
    fun setDocument(d: MeetingFile?) {
        // Null goes through clearDocument, which keeps the previous fileType.
        if (d == null) {
            clearDocument()
            return
        }
        // The kind comes from mediaType, not from getFileType.
        fileType = d.mediaType
        document = d
        // Dropped so getFileForDocument doesn't reuse a file belonging to the previous document.
        decryptedFile = null
    }

    fun clearDocument() {
        document = null
        decryptedFile = null
    }

    /**
     * Get the file for the current document
     */
    fun getFileForDocument(mContext: Context?, localDecFileName: String?, fileName: String): File? {
        var file: File? = null
        // Any exception is printed and the method returns null, so callers must handle a null
        // file.
        try {
            file = if (decryptedFile != null ) {
                EncryptedFileStore.decryptFileToCache(
                    decryptedFile,
                    mContext,
                    localDecFileName
                )
            } else {
                // Fetches by name with a leading slash added, so "42" becomes "/42", passing this
                // manager along.
                EncryptedFileStore.retrieveDecryptedFile(
                    mContext,
                    "/$fileName",
                    localDecFileName, this
                )
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
        return file
    }

    fun retrieveDocument(
        mContext: Context?,
        file: MeetingFile?,
        offlineMode: Boolean,
        logEvent : Boolean): Job {

        // Runs in GlobalScope, not tied to any screen lifecycle; the returned Job lets a caller
        // cancel it.
        return GlobalScope.launch {
            if (mContext == null) return@launch
            // For a null file or a null id, logs which case occurred, reports onNoDocument and
            // stops.
            if (file?.fileId == null) {
                ViewUtils.logAnalyticsEvent(mContext, if (file == null) "Tried to open null document" else "Tried to open document with null nid")

                withContext(Dispatchers.Main) {
                        getCallback()?.onNoDocument()
                }
                return@launch
            }
            // The id, already checked non-null above, serves as both file name and document id
            // below.
            val fileName: String = (file.fileId)?: ""
            ViewUtils.logAnalyticsEvent(mContext, "Retrieving file : $fileName")

            val storage = LocalStorageManager
            val nodeViewLogger = NodeViewLogger.instance
            val encFileExists = storage.fileExistsInFilesDir(mContext,fileName)

            // Offline with a stored copy, the view is logged and the file opened, but only a
            // FileDocument triggers onDocumentOpened; other types get no callback.
            if (offlineMode && encFileExists) {
                nodeViewLogger.recordNodeViewed(mContext, file.fileId ?: "")
                if (file is FileDocument) {
                    withContext(Dispatchers.Main) {
                            getCallback()?.onDocumentOpened(file)
                    }
                }
                return@launch
            }
            // Offline without a stored copy, asks for a download and stops, so onFileNameKnown is
            // not sent.
            if (offlineMode) {
                withContext(Dispatchers.Main) {
                        getCallback()?.onDownloadRequired(fileName)
                }
                return@launch
            }


            // Online views are logged only when logEvent is set, while the offline open above logs
            // regardless.
            if (logEvent)
                nodeViewLogger.recordNodeViewed(mContext, fileName)

            val updateNeeded = LocalDocumentManager.obtain(mContext).isUpdateNeeded(file)
            val cFileExists = storage.fileExists(mContext, false, "", getDecryptedFileName())

            // Either stored file counts as present, but only when isUpdateNeeded returns false.
            if (!updateNeeded && (encFileExists || cFileExists)) {
                withContext(Dispatchers.Main) {
                        getCallback()?.onDocumentOpened(file)
                }
            } else {
                try {
                    withContext(Dispatchers.Main) {
                            // Posted before the download starts.
                            getCallback()?.onRetrieveFailed(fileName)
                    }

                    // A null mime type skips the download and leaves the result null, so neither
                    // the record nor onDocumentLoaded follows.
                    val decryptedSuccessfully: Boolean? = file.mimeType?.let {
                        DocumentService.INSTANCE.downloadDocument(
                            mContext,
                            file.pathOrEmpty,
                            fileName,
                            fileName,
                            it,
                            getCallback(),
                            false,
                            if (file is FileDocument) file.label else null
                        )
                    }
                    // The stored copy gets its document record (read by isUpdateNeeded, the last
                    // viewed page, the notes sync and the My annotations tab).
                    if (decryptedSuccessfully == true) LocalDocumentManager.obtain(mContext)
                        .saveDocument(mContext, file, LBApplication.getApplication(mContext)?.groupModel?.nid ?: "", "")

                    withContext(Dispatchers.Main) {

                        // A false result still reaches onDocumentLoaded, passed as its isEncrypted
                        // flag.
                        if (decryptedSuccessfully != null) {
                                getCallback()?.onDocumentLoaded(file, decryptedSuccessfully)
                        }
                    }
                } catch (exc: Exception) {
                    // Exceptions in this branch are logged, and execution continues to
                    // onFileNameKnown.
                    ViewUtils.logException(exc)
                }
            }
            // Sent on every path that reaches here, whether the file was opened, downloaded or the
            // download threw.
            withContext(Dispatchers.Main) {
                    getCallback()?.onFileNameKnown(fileName)
            }

        }


    }



    /**
     * Load the decrypted file, falling back to the stored file if that fails
     */
    fun loadFileWithFallback(mContext: Activity?, localDecFileName: String?, fileName: String?): File {
        val file: File = try {
            EncryptedFileStore.retrieveDecryptedFile(
                mContext,
                fileName,
                localDecFileName, this
            )
        } catch (exc: Exception) {
            // Reached only if retrieveDecryptedFile throws; resolveFile is asked for the same name
            // with true as its second argument, and a throw here propagates.
            EncryptedFileStore.resolveFile(
                mContext,
                true,
                fileName
            )
        }

        return file
    }

    /**
     * Set callback for UI updates
     */
    fun setCallback(callback: ViewerCallback?) {
        // retrieveDocument reads this at each post through getCallback, so the most recently set
        // callback receives each later event.
        this.callback = callback
    }

}
