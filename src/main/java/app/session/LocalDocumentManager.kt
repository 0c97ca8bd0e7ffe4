package app.session

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.database.LBSQLiteManager
import app.meeting.MeetingFile
import app.meeting.FileDocument
import app.security.AesGcmCipher
import app.util.DateUtils
import app.util.EncryptedFileStore
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication

/**
 * Keeps document rows in the LBADocument table. Every stored value is encrypted, and each id also
 * gets a SHA-256 hex copy that all lookups match on. Most methods return a default or write
 * nothing while the application key bytes are null.
 */
class LocalDocumentManager : LocalStore {

    constructor(context: Context) : super(context) {}

    /**
     * Checks if the encrypted date timestamp of a cached document is older than the
     * timestamp of the document fetched from the server. Returns true if the cached version is
     * outdated or if one of the two dates is missing, false otherwise.
     */
    private fun isRemoteNewer(
        context: Context,
        cursor: Cursor,
        document: MeetingFile
    ): Boolean {
        val inputDate = document.date
        val cachedDate: String = LBSQLiteManager.decryptToString(
            cursor.getBlob(cursor.getColumnIndex("date")),
            AesGcmCipher.getInstance(context)
        )
        // Both dates are still parsed when this is false, but the parsed values are only used when
        // it is true.
        val appropriateDateCheck = inputDate != null && inputDate.isNotEmpty() && cachedDate.isNotEmpty()
        val inputCacheDate = DateUtils.unixStringToDateOrNow(cachedDate)
        val inputFetchDate = DateUtils.unixStringToDateOrNow(inputDate)
        // Returns true when either date is missing, so a document without dates is always treated
        // as outdated. Otherwise the comparison is strict: cached "100" and fetched "200" give
        // true, while two equal values give false.
        return if (appropriateDateCheck) inputFetchDate.after(inputCacheDate) else true
    }

    /**
     * Builds the database row with encrypted columns for the passed document
     *
     * @param document the document to save on database., as received from the server
     * @param userId   the user id to put on database.
     * @param meetingId the meeting ID to put on database
     * @return the row to insert on database
     */
    private fun buildContentValues(
        context: Context,
        document: MeetingFile,
        userId: String,
        meetingId: String
    ): ContentValues {
        val docRow: ContentValues = ContentValues()
        val app: LBApplication = context?.getApplicationContext() as LBApplication
        // With no key the row comes back empty. saveDocument checks the key itself before calling,
        // so this path is only reached by other callers.
        if (app.keyBytes == null) {
            // Global key not yet initialized - do not write anything
            return docRow
        }

        val cipher: AesGcmCipher = AesGcmCipher.getInstance(context)

        val date: String = ViewUtils.nullToEmpty(document.getDate())
        val mime_type: String = ViewUtils.nullToEmpty(document.getMimeType())
        val nid: String = ViewUtils.nullToEmpty(document.fileId)
        val size: String = ViewUtils.nullToEmpty(document.size)
        val title: String = ViewUtils.nullToEmpty(document.title)
        // The pinned state is stored in the "canPrint" column; hasWatermark here is only a local
        // name.
        val hasWatermark: String = ViewUtils.nullToEmpty(document.isPinned).toString()
        val previewUrl: String = ViewUtils.nullToEmpty(document.previewUrl)
        val tid: String = ViewUtils.nullToEmpty(document.documentTid)
        val toolId: String = ViewUtils.nullToEmpty(document.subtitle)
        var lifetime: String? = null
        if (document.lifetime != null)
            lifetime = document.lifetime.toString()
        var label = ""
        var type = ""
        if (document.attachment != null) {
            label = ViewUtils.nullToEmpty(document.attachment?.getLabel())
            type = ViewUtils.nullToEmpty(document.attachment?.getType()?.name)
        }
        val isEditable: Boolean? = ViewUtils.nullToEmpty(document.isEditable) as? Boolean
        val documentWatermarkHash: String = ViewUtils.nullToEmpty(document.kind)


        try {
            // All values are encrypted first; the row is only filled once every value succeeded
            val encDate = cipher.encrypt(date.toByteArray(Charsets.UTF_8))
            val encTitle = cipher.encrypt(title.toByteArray(Charsets.UTF_8))
            val encMimeType = cipher.encrypt(mime_type.toByteArray(Charsets.UTF_8))
            val encSize = cipher.encrypt(size.toByteArray(Charsets.UTF_8))
            val encCanPrint = cipher.encrypt(hasWatermark.toByteArray(Charsets.UTF_8))
            // localURL and path are written as encrypted empty strings. Updating an existing row
            // through saveDocument therefore also resets them. updateFileInfo is what fills path
            // afterwards.
            val encLocalUrl = cipher.encrypt("".toByteArray(Charsets.UTF_8))
            val encPath = cipher.encrypt("".toByteArray(Charsets.UTF_8))
            // The preview URL is written to the "lbIsNew" column. clearNewFlag later overwrites
            // that column with "0".
            val encIsNew = cipher.encrypt(previewUrl.toByteArray(Charsets.UTF_8))
            val encTid = cipher.encrypt(tid.toByteArray(Charsets.UTF_8))

            val encMeetingId = cipher.encrypt(meetingId.toByteArray(Charsets.UTF_8))
            // Each id is stored twice: encrypted for reading back, and as SHA-256 hex for matching
            // in WHERE clauses. Queries in this class only ever match the hex columns.
            val hashedMeetingId: String = EncryptedFileStore.sha256Hex(meetingId)

            val encNid = cipher.encrypt(nid.toByteArray(Charsets.UTF_8))
            val shanid: String = EncryptedFileStore.sha256Hex(nid)

            val encUserId = cipher.encrypt(userId.toByteArray(Charsets.UTF_8))
            val hashedUserId: String = EncryptedFileStore.sha256Hex(userId)

            val encLabel = cipher.encrypt(label.toByteArray(Charsets.UTF_8))
            val encType = cipher.encrypt(type.toByteArray(Charsets.UTF_8))
            val encLifetime = cipher.encrypt(lifetime?.toByteArray(Charsets.UTF_8))

            val encToolId = cipher.encrypt(toolId.toByteArray(Charsets.UTF_8))
            val hashedDocTool = EncryptedFileStore.sha256Hex(toolId)

            // A null isEditable becomes the text "null". isWatermarkStale treats that like neither
            // "true" nor "false" and reports no change.
            val encIsEditable = cipher.encrypt(java.lang.String.valueOf(isEditable).toByteArray(Charsets.UTF_8))
            val encWatermarkHash = cipher.encrypt(documentWatermarkHash.toByteArray(Charsets.UTF_8))

            docRow.put("DocumentToolID", encToolId)
            docRow.put("DocumentToolIDSHA", hashedDocTool)
            docRow.put("contentHolderType", encType)
            docRow.put("DocumentSyncLifetime", encLifetime)
            docRow.put("documentTid", encTid)
            docRow.put("contentHolderDocumentationTree", encLabel)
            docRow.put("canPrint", encCanPrint)
            docRow.put("lbIsNew", encIsNew)
            docRow.put("date", encDate)
            docRow.put("localURL", encLocalUrl)
            docRow.put("meetingID", encMeetingId)
            docRow.put("meetingIDStringEncrypted", hashedMeetingId)
            docRow.put("mime_type", encMimeType)
            docRow.put("nid", encNid)
            docRow.put("nidStringEncrypted", shanid)
            docRow.put("path", encPath)
            docRow.put("size", encSize)
            docRow.put("title", encTitle)
            docRow.put("userID", encUserId)
            docRow.put("userIDStringEncrypted", hashedUserId)
            // isEditable goes into "documentHasWatermark", which isWatermarkStale compares against
            // "true", "false" and "".
            docRow.put("documentHasWatermark", encIsEditable)
            docRow.put("documentWatermarkHash", encWatermarkHash)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return docRow
    }

    /**
     * Changes the date of the last synchronization between device and server database and the document
     * and saving the date and sync status in encrypted values.
     *
     * @param nid      the document id
     * @param lastSync the timestamp of the last sync for the database entry, in  Unix timestamp
     */
    fun updateLastSync(context: Context,nid: String?, lastSync: String) {
        val docRow: ContentValues = ContentValues()

        var encData: ByteArray?

        var hashedNid: String?

        val app: LBApplication = context?.getApplicationContext() as LBApplication

        if (app.keyBytes == null)    // Prevents crash if key not yet generated
        {
            return
        }

        try {
// The hashed nid is used in queries instead of the plain nid
            hashedNid = EncryptedFileStore.sha256Hex(nid)

            val cipher: AesGcmCipher = AesGcmCipher.getInstance(context)
            // getLastSync reads this back as a Float. Large values lose precision there: 16777217
            // comes back as 16777216.0.
            encData = cipher.encrypt(lastSync.toByteArray(Charsets.UTF_8))
            docRow.put("dateSync", encData)

            // Only a non-empty nid leads to an update; updateRows matches every row with that
            // hash.
            if (nid != null && nid != "") {
// The hashed nid locates the row of the document
                val doc_uid = database.updateRows("LBADocument", docRow, "nidStringEncrypted='" + hashedNid + "'", null)
                ViewUtils.logEvent("UpdateDocLastSync", doc_uid.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Changes the entry, marking a document as not new, provided the document exists and can be
     * found at the database
     *
     * @param nid the ID (in clear text) of the document to update
     */
    fun clearNewFlag(context: Context, nid: String?) {
        val docRow: ContentValues = ContentValues()

        var encData: ByteArray

        val app: LBApplication = context?.getApplicationContext() as LBApplication

        if (app.keyBytes == null)    // Prevents crash if key not yet generated
        {
            return
        }

// Setting the new flag to false
        try {
// The hashed nid is used in queries instead of the plain nid
            val hashedNid = EncryptedFileStore.sha256Hex(nid)

            val cipher: AesGcmCipher = AesGcmCipher.getInstance(context)
            // The flag is stored as the encrypted text "0", not as a boolean.
            encData = cipher.encrypt("0".toByteArray(Charsets.UTF_8))
            docRow.put("lbIsNew", encData)

            if (nid != null && nid != "") {
                database.updateRows("LBADocument",docRow, "nidStringEncrypted='" + hashedNid + "'", null)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Changes the path, size and MIME type of a document entry.
     *
     * @param nid        the document nid, in plain text
     * @param newFilepath the path of the file (in plain text)
     * @param newFilesize the new file size
     * @param newFilemime the mime type
     */
    fun updateFileInfo(nid: String?, newFilepath: String, newFilesize: String, newFilemime: String) {
        val docRow: ContentValues = ContentValues()

        try {
// The hashed nid is used in queries instead of the plain nid
            val hashedNid: String = EncryptedFileStore.sha256Hex(nid)

// Save the url or path into database
            var encData: ByteArray = AesGcmCipher.getInstance(context).encrypt(newFilepath.toByteArray(Charsets.UTF_8))
            docRow.put("path", encData)

// Save the filesize into database
            encData = AesGcmCipher.getInstance(context).encrypt(newFilesize.toByteArray(Charsets.UTF_8))
            docRow.put("size", encData)

// Save the MIME type into database
            encData = AesGcmCipher.getInstance(context).encrypt(newFilemime.toByteArray(Charsets.UTF_8))
            docRow.put("mime_type", encData)

// Update the existing row with the searched nid
            if (nid != null && nid != "") {
                database.updateRows("LBADocument", docRow, "nidStringEncrypted='" + hashedNid + "'", null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Saves the last seen page of a document, to retrieve position on the document when opened again.
     * @param nid the document ID
     * @param pageYp the position of the page to remember as relative values in pixels (when split by
     * the height of the view containing the document).
     * @param page the actual page to mark
     */
    fun updateLastViewedPage(context: Context,nid: String?, pageYp: Float, page: Int) {
        val docRow: ContentValues = ContentValues()

        var encData: ByteArray

        var hashedNid: String?

        val app: LBApplication = context?.getApplicationContext() as LBApplication

        if (app.keyBytes == null)    // Prevents crash if key not yet generated
        {
            return
        }

        try {
// The hashed nid is used in queries instead of the plain nid
            hashedNid = EncryptedFileStore.sha256Hex(nid)
            val cipher: AesGcmCipher = AesGcmCipher.getInstance(context)
            // The values are stored as text, e.g. 0.5f as "0.5" and page 3 as "3". The getters
            // accept them only if they parse back as a number.
            encData = cipher.encrypt(pageYp.toString().toByteArray(Charsets.UTF_8))
            docRow.put("lastViewedPageYp", encData)

            encData = cipher.encrypt(page.toString().toByteArray(Charsets.UTF_8))
            docRow.put("lastViewedPage", encData)

// The hashed nid locates the row of the document
            if (nid != null && nid != "") {
                database.updateRows("LBADocument", docRow, "nidStringEncrypted='" + hashedNid + "'", null)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Stores a Document object to database, updating the existing entry of the same document
     * or inserting a new one.
     * @param context  (application context)
     * @param document to save on database
     * @param userId the user id, as plain text, to cipher and to store
     * @param meetingId the meeting ID, as plain text, to cipher and to store
     *
     * @return the result of the update, or the id of the inserted row; -1 if the key is not ready
     */
    fun saveDocument(context: Context,document: MeetingFile, userId: String, meetingId: String): Long {
        // Check if global key is ready before writing anything
        val app: LBApplication = context?.getApplicationContext() as LBApplication
        if (app.keyBytes == null) {
            return -1
        }
        // build content for this row
        val docRow: ContentValues = buildContentValues(context,document, userId, meetingId)
        var result: Long = -1
        // Check if updating or inserting a new entry
        if (obtain(context).hasDocument(context, document.fileId)) {
            val whereClause: String =
                "nidStringEncrypted='" + EncryptedFileStore.sha256Hex(document.fileId) + "'"
            result = database.updateRows("LBADocument", docRow,whereClause, null).toLong()
        } else {
            result = database.insertRow("LBADocument", docRow)
        }
        return result
    }

    /**
     *  Checks if there is a document fitting that id in cache, and does not handles
     *  any optional filter argument.
     *
     *  @param id The id of the document to search.
     * */
    fun hasDocument(context: Context, id: String?): Boolean {
        // The key is read, but the lookup does not depend on it
        (context.getApplicationContext() as LBApplication).keyBytes

        var checkResult = false
        var cursor: Cursor? = null

        val hAlgo: String = EncryptedFileStore.sha256Hex(id)

        val sqlQuery: String = "SELECT * FROM LBADocument WHERE nidStringEncrypted='" + hAlgo + "';"

// Only if the document line is found will the result be true.
        cursor = database.rawQuery(sqlQuery, null)

        // The cursor is closed on both branches: directly when a row was found, through
        // closeCursor otherwise.
        if (cursor != null && cursor!!.getCount() > 0) {
            cursor.close()
            checkResult = true
        } else {
            database.closeCursor(cursor)
        }
        return checkResult
    }

    /**
     * Removes the database entry of the document when the local storage manager reports a file for it
     */
    fun deleteIfPending(docId: String) {
        if (LocalStorageManager.fileExistsInFilesDir(context, docId)) {
            obtain(context).deleteDocument(context, docId)
        }
    }

    /**
     *
     * Deletes the database entry for the document with the provided id
     *
     * @param documentId the document id in plain text
     * @return the number of affected lines. Shall be 1, if the function is correctly called and a
     * database entry is initially present for the document.
     */
    fun deleteDocument(context: Context, documentId: String): Long {
        val app: LBApplication = context?.getApplicationContext() as LBApplication

        if (app.keyBytes == null)
        {
            return -1
        }

        // The hash is passed as a bound argument here rather than concatenated into the clause.
        val where: String = "nidStringEncrypted=?"
        val whereArgs = arrayOf(EncryptedFileStore.sha256Hex(documentId))
        // Returns the number of deleted rows: 0 when nothing matched, or more than 1 if several
        // rows share the hash.
        return database.deleteRows("LBADocument", where, whereArgs).toLong()
    }

/**
 * Returns true if there is a watermark value at database, and false otherwise
 */
    fun hasWatermark(documentNid: String): Boolean {
        var checkResult = false
        var cursor: Cursor? = null

        val hAlgo = EncryptedFileStore.sha256Hex(documentNid)

        val sqlQuery = ("SELECT * FROM LBADocument WHERE nidStringEncrypted='" + hAlgo + "';")

        try {
            // Only if the document line is found will the result be true.
            cursor = database.rawQuery(sqlQuery, null)

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst()

                // getColumnIndex returns -1 for an absent column, which leaves the result false.
                val idx: Int = cursor.getColumnIndex("documentWatermarkHash")

                if (idx > 0) {
                    val existingEnc = cursor.getBlob(idx)

                    val existing = LBSQLiteManager.decryptToString(existingEnc,
                        AesGcmCipher.getInstance(context))

                    checkResult = !ViewUtils.isNullOrEmpty(existing)
                }
            }
        } catch (ex: Exception) {
            ViewUtils.logException(ex)
        } finally {
            // The cursor is closed on every path, including when decryption throws.
            database.closeCursor(cursor)
        }
        return checkResult
    }

    /*
     * Test if existing document does need an update, comparing its watermark state and its
     * last modification date
     * @param document the document received from the server
     * @return true if update is needed
     */
    fun isUpdateNeeded(document: MeetingFile): Boolean {
        val app: LBApplication = context?.getApplicationContext() as LBApplication
        if (app.keyBytes == null) {
            return false
        }
        var dirty = false
        val sqlQuery = ("SELECT * FROM LBADocument WHERE nidStringEncrypted='" + EncryptedFileStore.sha256Hex(document.fileId) + "';")
        val cursor: Cursor? = database.rawQuery(sqlQuery, null)
        try {
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()

            // File documents are also checked for a changed watermark
            if (document is FileDocument) {
                val hasWatermark: Boolean = isWatermarkStale(context, cursor, document)
                if (hasWatermark)
                    dirty = true
            }

            val remoteNewer = isRemoteNewer(context, cursor, document)
            if (remoteNewer)
                dirty = true
        }
        } finally {
            database.closeCursor(cursor)
        }
        return dirty
    }

    /**
     * Returns true when the stored "documentHasWatermark" text and the incoming signed state
     * disagree. Stored "false" or "" with a true state is stale, and so is stored "true" with a
     * false state. When they agree and the stored text is "true", the row is stale only if the
     * annotation is non-null and differs from the stored "documentWatermarkHash".
     */
    private fun isWatermarkStale(
        context: Context,
        cursor: Cursor,
        document: FileDocument
    ): Boolean {
        val inputCompare: String? = document.annotation
        val inputUnsigned: Boolean = document.isSignedState()

        // 1 - Check if the incoming document watermark status is different from the existing.
        val hasWatermark =
            LBSQLiteManager.decryptToString(
                cursor.getBlob(cursor.getColumnIndex("documentHasWatermark")),
                AesGcmCipher.getInstance(context)
            )

        var miscond1 = (hasWatermark.equals("false") || hasWatermark.equals("")) &&
                inputUnsigned

        var miscond2 = hasWatermark.equals("true") &&
                !inputUnsigned

        // 2 - If the annotation does not match, update the document
        if (!miscond1 && !miscond2) {
            // Covers stored "false" or "" with a false state, plus any other stored text such as
            // "null". None of these is stale.
            if (!hasWatermark.equals("true")) {
                return false
            }

            try {
                val retrievedCompare = LBSQLiteManager.decryptToString(
                    cursor.getBlob(cursor.getColumnIndex("documentWatermarkHash")),
                    AesGcmCipher.getInstance(context)
                )

                // If there is no annotation, no update needed
                if (inputCompare == null || retrievedCompare.equals(inputCompare)) {
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A decryption failure counts as not stale, so the document is not refetched
                // because of it.
                return false
            }
        }
        return true
    }

    /*
    * Get all saved documents
    * @return document list
    * */
    fun getAllDocuments(): ArrayList<FileDocument> {
        val cursor: Cursor? = database.rawQuery("SELECT * FROM LBADocument;", null)

        if (cursor != null) {
            cursor.moveToFirst()
        }

        val result = ArrayList<FileDocument>()

        if (null != cursor && cursor!!.getCount() >= 1) {
            cursor!!.moveToFirst()
            do {
                try {
                    result.add(FileDocument(cursor, AesGcmCipher.getInstance(context)))
                } catch (e: IllegalStateException) { // Just in case there are no columns
                    e.printStackTrace()
                }
            } while ((cursor!!.moveToNext()))
        }

        database.closeCursor(cursor)

        return result
    }

    /**
     *  Returns the ids of all documents saved in the document table, followed by the ids of
     *  documents which only have notes.
     * @return nids list of all document ids listed in the database
     */
    fun getAllNids(context: Context): ArrayList<String> {
        var cursor: Cursor? = database.rawQuery("SELECT DISTINCT nid FROM LBADocument;", null)

        if (cursor != null) {
            cursor!!.moveToFirst()
        }

        val result: ArrayList<String> = ArrayList()

        if (null != cursor && cursor!!.getCount() >= 1) {
            cursor!!.moveToFirst()

            do {
// The stored nid is encrypted and must be decrypted
                val idxResult: Int = cursor!!.getColumnIndex("nid")
                val existingNid: ByteArray = cursor!!.getBlob(idxResult)
                val retrievedNid: String = LBSQLiteManager.decryptToString(existingNid, AesGcmCipher.getInstance(context))
                result.add(retrievedNid)
            } while ((cursor!!.moveToNext()))
        }

        database.closeCursor(cursor)

        // Adds the document ids referenced by notes
        cursor =  database.rawQuery("SELECT DISTINCT documentID FROM LBNote;",        null)

        if (null != cursor) {
            cursor!!.moveToFirst()
        }

        if (null != cursor && cursor!!.getCount() >= 1) {
            cursor!!.moveToFirst()

            do {
// Note document ids are stored encrypted as well and must be decrypted
                val existingNid: ByteArray = cursor !!.getBlob(cursor !!.getColumnIndex("documentID"))
                val retrievedNid: String = LBSQLiteManager.decryptToString(existingNid, AesGcmCipher.getInstance(context))

// Document does only belong to notes: Take only those document not yet existing as document
                if (!result.contains(retrievedNid)) {
                    result.add(retrievedNid)
                }
            } while ((cursor!!.moveToNext()))
        }

        database.closeCursor(cursor)
        return result
    }

    /**
     * Returns a FileDocument object to the document with the requested file id,
     * if it does exist in the database.
     *
     * @param context the application context
     * @param fileNid the file identifier in plain text
     * @return the searched Document object
     */
    fun getDocumentByNid(context: Context, fileNid: String): FileDocument? {
        val hashedNidToQuery = EncryptedFileStore.sha256Hex(fileNid)

        var sqlQuery =
            LBSQLiteManager.buildSelectWhereQuery("LBADocument", "nidStringEncrypted", hashedNidToQuery)

        val cursor: Cursor? = database.rawQuery(sqlQuery, null)
        if (cursor != null) {
            cursor!!.moveToFirst()
        }

        if (null != cursor && cursor!!.getCount() >= 1) {
            cursor!!.moveToFirst()

            do {
                try {
                    val iDocument = FileDocument(cursor, AesGcmCipher.getInstance(context))
                    database.closeCursor(cursor)
                    return iDocument
                } catch (e: IllegalStateException) { // Just in case there are no columns
                    e.printStackTrace()
                }
            } while ((cursor!!.moveToNext()))
        }

        database.closeCursor(cursor)
        return null
    }

    /*
     * Read last sync
     */
    fun getLastSync(context: Context, nid: String?): Float {
        var result = 0.0f

        val app: LBApplication = context?.getApplicationContext() as LBApplication
        if (app.keyBytes == null)
            return result

        try {
            val sqlQuery: String = "SELECT * FROM LBADocument WHERE nidStringEncrypted='" + EncryptedFileStore.sha256Hex(nid) + "';"

// Looks for the document line to return the last sync
            var cursor: Cursor? = null
            cursor = database.rawQuery(sqlQuery, null)

            try {
            if (cursor != null && cursor!!.getCount() > 0) { // Moving to first visible row at cursor
                cursor!!.moveToFirst()
                val idx: Int = cursor!!.getColumnIndex("dateSync")
                val enc = cursor!!.getBlob(idx)
                val decResult = LBSQLiteManager.decryptToString(enc ,AesGcmCipher.getInstance(context))

                // The text is checked with isDouble but parsed as a Float, so values beyond Float
                // precision are rounded.
                if (ViewUtils.isDouble(decResult)) {
                    result = java.lang.Float.parseFloat(decResult)
                }
            }
            } finally {
                database.closeCursor(cursor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    /*
     * Get last viewed page
     */
    fun getLastViewedPage(context: Context, nid: String?): Int {
        var result = 0

        val app: LBApplication = context?.getApplicationContext() as LBApplication
        if (app.keyBytes == null)
            return result

        try {
            val sqlQuery: String = "SELECT * FROM LBADocument WHERE nidStringEncrypted='" + EncryptedFileStore.sha256Hex(nid) + "';"
// Looks for the document line to return the last viewed page
            var cursor: Cursor? = null
            cursor = database.rawQuery(sqlQuery, null)

            if (cursor != null && cursor!!.getCount() > 0) { // Moving to first visible row at cursor
                cursor!!.moveToFirst()
                val idx: Int = cursor!!.getColumnIndex("lastViewedPage")
                val enc = cursor!!.getBlob(idx)
                val decResult = LBSQLiteManager.decryptToString(enc ,AesGcmCipher.getInstance(context))

                if (ViewUtils.isInteger(decResult)) {
                    result = Integer.parseInt(decResult)
                }
                database.closeCursor(cursor)
                return result
            }
            database.closeCursor(cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    /*
     * Get last viewed position (scroll)
     */
    fun getLastViewedPageYp(context: Context, nid: String?): Float {
        var result = 0.0f
        val app: LBApplication = context?.getApplicationContext() as LBApplication
        if (app.keyBytes == null)
            return result

        try {
            val sqlQuery: String =
                "SELECT * FROM LBADocument WHERE nidStringEncrypted='" + EncryptedFileStore.sha256Hex(nid) + "';"

// Looks for the document line to return the last viewed scroll position
            var cursor: Cursor? = null
            cursor = database.rawQuery(sqlQuery, null)
            if (cursor != null && cursor .getCount() > 0) { // Moving to first visible row at cursor
                cursor.moveToFirst()
                val idx: Int = cursor!!.getColumnIndex("lastViewedPageYp")
                val enc = cursor!!.getBlob(idx)
                val decResult = LBSQLiteManager.decryptToString(enc ,AesGcmCipher.getInstance(context))

                if (ViewUtils.isDouble(decResult)) {
                    result = java.lang.Float.parseFloat(decResult)
                }
            }
            database.closeCursor(cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    companion object {
        private var instance: LocalDocumentManager? = null

        /*
        * Accesses the shared LocalDocumentManager instance, creating it on first use
        * @param context
        * @return LocalDocumentManager instance
        */
        fun obtain(context: Context): LocalDocumentManager {
            if (instance == null) {
                instance = LocalDocumentManager(context)
            }
            return instance!!
        }
    }
}
