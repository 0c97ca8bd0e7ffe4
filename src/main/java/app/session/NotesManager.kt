/*
 * Keeps notes in the LBNote table and reconciles them with the remote note service. Most columns
 * hold ciphertext made with cachedDbHelper, so rows are found through SHA-256 hex digests of the
 * nid or document ID. Instance methods turn rows into Note2 objects with readNote and build column
 * values with buildNoteValues, buildLocalNoteValues and buildMeetingNoteValues. The companion's
 * syncNotesForDocuments runs two passes: FirstCall pushes local deletions, creations and edits,
 * then calls itself with SecondCall, which pulls newer or missing remote notes and drops notes of
 * documents no longer stored. The plain-text isDeleted and isUpdated columns and the raw is_synced
 * bytes carry state between these steps.
 */
package app.session

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.View
import android.widget.ProgressBar
import app.database.LBSQLiteManager
import app.database.LBSQLiteManager.NidFilter
import app.belvenor.DocumentService.CallOrder
import app.belvenor.DocumentService.SyncTrigger
import app.belvenor.NoteService
import app.belvenor.WebServiceClient
import app.belvenor.WebServiceClient.HttpVerb
import app.meeting.FootPrint
import app.meeting.MeetingNote
import app.meeting.Note
import app.meeting.Note2
import app.security.AesGcmCipher
import app.util.EncryptedFileStore.sha256Hex
import app.util.MeetingJsonParser
import app.util.NotePageLayout
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.PostItView
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.R
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets

/**
 * Takes database, context and cachedDbHelper from LocalStore. Most methods return early or yield
 * an empty result when cachedDbHelper is null, since reading and writing the encrypted columns
 * goes through it.
 */
class NotesManager(context: Context) : LocalStore(context) {

    /**
     * Returns the first row whose nidStringEncrypted equals the digest of nid, decrypted into a
     * Note2. It returns null when there is no cipher, no match, or any exception while querying or
     * decrypting. The nid column holds ciphertext, so the digest column serves as the lookup key.
     * syncExistingNotes relies on this to pair a remote footprint with its local row.
     */
    private fun findNoteByNid(nid: String?): Note2? {
        val helper = cachedDbHelper ?: return null
        var note: Note2? = null

        try {
            val query = "SELECT * FROM LBNote WHERE nidStringEncrypted='" + sha256Hex(nid) + "';"
            val cursor = database.rawQuery(query, null)
            // A count of zero leaves note null. Only the first row is read, even if several rows
            // share the digest.
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                note = readNote(cursor, helper)
            }
            database.closeCursor(cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return note
    }

    /**
     * Lists soft-deleted rows, the ones markNoteDeleted flagged with the plain text 'true'. The
     * first sync pass hands them to deleteRemoteNotes. Returns an empty list when the cipher is
     * missing or nothing matches.
     */
    private fun getDeletedNotes(): ArrayList<Note2> {
        val helper = cachedDbHelper ?: return ArrayList()
        val notes = ArrayList<Note2>()
        val cursor = database.rawQuery("SELECT * FROM LBNote WHERE isDeleted='true';", null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                notes.add(readNote(cursor, helper))
            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
        return notes
    }

    /**
     * Both arguments go through readSyncedValue, which hashes its argument and looks it up in
     * nidStringEncrypted, so the localNoteId is matched against that digest column too. Either
     * lookup finding "1" is enough, and a missing row reads as "0". createLocalNotes uses this to
     * skip notes already marked synced.
     */
    private fun hasSyncFlag(nid: String?, localNoteId: String?): Boolean {
        val bySync = readSyncedValue(localNoteId) == "1"
        val byNid = readSyncedValue(nid) == "1"
        return bySync || byNid
    }

    /**
     * Only NoteIsUpdated narrows the SQL; the nid tests run in Kotlin after decryption. NullNids
     * keeps notes whose nid is "" or "0", NotNullNids keeps the rest, and any other filter keeps
     * every row returned. Example: a note with nid "0" lands in NullNids and is dropped from
     * NotNullNids; one with nid "4521" does the opposite.
     */
    fun getNotesByFilter(filter: NidFilter): ArrayList<Note2> {
        val notes = ArrayList<Note2>()
        // isUpdated is kept as plain text, so it can be tested in the WHERE clause.
        val query = if (filter == NidFilter.NoteIsUpdated) {
            "SELECT * FROM LBNote WHERE isUpdated='true';"
        } else {
            "SELECT * FROM LBNote;"
        }

        val cursor = database.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val note = readNote(cursor, cachedDbHelper)
                var include = true
                val note_consume_array_value = note

                when (filter) {
                    NidFilter.NullNids -> {
                        if (!ViewUtils.equalsIgnoreCase(note_consume_array_value.nid, "") &&
                            !ViewUtils.equalsIgnoreCase(note_consume_array_value.nid, "0")
                        ) {
                            include = false
                        }
                    }

                    NidFilter.NotNullNids -> {
                        if (ViewUtils.equalsIgnoreCase(note_consume_array_value.nid, "") ||
                            ViewUtils.equalsIgnoreCase(note_consume_array_value.nid, "0")
                        ) {
                            include = false
                        }
                    }

                    else -> include = true

                }
                if (include) {
                    notes.add(note_consume_array_value)
                }
            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
        return notes
    }

    /**
     * Returns the notes that are not soft-deleted, newest first, or an empty list when the cipher
     * is missing.
     */
    fun getActiveNotes(): ArrayList<Note2> {
        val helper = cachedDbHelper ?: return ArrayList()
        val notes = ArrayList<Note2>()
        val cursor = database.rawQuery("SELECT * FROM LBNote WHERE isDeleted='false';", null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                notes.add(readNote(cursor, helper))
            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
        // Sort by the "changed" value, descending, ignoring case
        notes.sortWith { a, b ->
            b.changedTime?.compareTo(a.changedTime ?: "", ignoreCase = true) ?: 0
        }
        // The ordering compares changedTime as text, so it matches numeric order only when the
        // values have the same number of digits: "1700" sorts above "1650", but "900" also sorts
        // above "1000". When the second lambda argument has a null changedTime, the pair compares
        // as equal.
        return notes
    }

    /**
     * Returns the non-deleted notes of one document, matched on the digest of documentID. The
     * encrypt call acts as a gate: when it or the hashing throws, or encrypt yields null, the
     * method returns an empty list. Unlike getActiveNotes, the rows come back in query order,
     * unsorted.
     */
    fun getActiveNotesForDocument(documentID: String): ArrayList<Note2> {
        if (cachedDbHelper == null) return ArrayList()
        val results = ArrayList<Note2>()

        var encrypted: ByteArray? = null
        val encHasID: String? = try {
            encrypted = cachedDbHelper!!.encrypt(documentID.toByteArray(StandardCharsets.UTF_8))
            sha256Hex(documentID)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (encrypted == null) {
            return results
        }

        val query =
            "SELECT * FROM LBNote WHERE documentIDStringEncrypted='" + encHasID + "' AND isDeleted='false';"

        val cursor = database.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {

            cursor.moveToFirst()

            do {
                results.add(readNote(cursor, cachedDbHelper))
            } while (cursor.moveToNext())
        }

        database.closeCursor(cursor)

        return results
    }

    /**
     * Uses the same lookup as getActiveNotesForDocument but without the isDeleted condition, so
     * soft-deleted notes are included. cleanupDocuments uses it to learn which files belong to a
     * document before its rows are removed.
     */
    fun getAllNotesForDocument(documentID: String): ArrayList<Note2> {
        if (cachedDbHelper == null) return ArrayList()

        val results = ArrayList<Note2>()

        var encrypted: ByteArray? = null
        val encHexID: String? = try {
            encrypted = cachedDbHelper!!.encrypt(documentID.toByteArray(StandardCharsets.UTF_8))
            sha256Hex(documentID)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (encrypted == null) {
            return results
        }

        val query =
            "SELECT * FROM LBNote WHERE documentIDStringEncrypted='" + encHexID + "';"


        val cursor = database.rawQuery(query, null)

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                results.add(readNote(cursor, cachedDbHelper))
            } while (cursor.moveToNext())
        }

        database.closeCursor(cursor)
        return results
    }

    /**
     * A nid that is non-empty and not "0" selects the row by its digest; otherwise the row is
     * found by localNoteId, taken from sentinelValue. Example: a note with nid "0" and
     * sentinelValue "17" updates the row whose localNoteId is '17'. Any exception from encryption
     * or the update is printed, and the row stays as it was.
     */
    fun updateMeetingNote(lb_notes: MeetingNote, set_is_updated: String, is_note_synced: String) {
        cachedDbHelper ?: return

        try {
            val encNoteId = sha256Hex(lb_notes.nid)
            val values = buildMeetingNoteValues(lb_notes, set_is_updated, is_note_synced)

            if (!ViewUtils.isNullOrEmpty(lb_notes.nid) && lb_notes.nid != "0") {
                database.updateRows("LBNote", values, "nidStringEncrypted='" + encNoteId + "'", null)
            } else {
                database.updateRows(
                    "LBNote",
                    values,
                    "localNoteId='" + lb_notes.sentinelValue + "'",
                    null
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Soft delete: sets isDeleted to 'true' so getDeletedNotes returns the row in the next first
     * pass, where the server copy is deleted. The local file named by localName is removed first,
     * even when the cipher is missing and no row changes. A non-empty nid selects by digest;
     * otherwise localNoteId is used unless it is null or the text "null". With neither, nothing is
     * updated.
     */
    fun markNoteDeleted(nid: String?, localNoteId: String?, localName: String?) {
        if (!ViewUtils.isNullOrEmpty(localName)) {
            LocalStorageManager.deleteFileIfExists(context, localName)
        }
        val cv = ContentValues()
        cachedDbHelper ?: return
        try {
            val encNoteId = sha256Hex(nid)
            cv.put("isDeleted", "true")
            // An empty nid falls through to localNoteId here, while deleteNote treats "" as a nid.
            if (nid != null && nid != "") {
                database.updateRows("LBNote", cv, "nidStringEncrypted='" + encNoteId + "'", null)
            } else if (localNoteId != null && localNoteId != "null") {
                database.updateRows("LBNote", cv, "localNoteId='" + localNoteId + "'", null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rewrites the row whose localNoteId equals sentinelValue. It stores the nid and changed time
     * the server returned after a create, together with the digests used for later lookups.
     * changedTime goes into both changed and localChanged. category and status are unwrapped with
     * !!, so a null in either throws inside the try and the row is left unchanged.
     */
    fun updateLocalNote(lb_database_note: Note2, is_note_synced: String) {
        val cv = ContentValues()
        val helper = cachedDbHelper ?: return
        val fileNid = ViewUtils.nullToEmpty(lb_database_note.fileNid)
        val nid_string = ViewUtils.nullToEmpty(lb_database_note.nid)

        try {
            // category is stored in the height column and status in the width column; the sync
            // code fills them with thumbnail height and width strings.
            val encHeight = helper.encrypt(lb_database_note.category!!.toByteArray(StandardCharsets.UTF_8))
            val encName = helper.encrypt(lb_database_note.body?.toByteArray(StandardCharsets.UTF_8))
            val encContent = helper.encrypt(lb_database_note.content?.toByteArray(StandardCharsets.UTF_8))
            val encWidth = helper.encrypt(lb_database_note.status!!.toByteArray(StandardCharsets.UTF_8))
            val encXPos = helper.encrypt(lb_database_note.pageX?.toByteArray(StandardCharsets.UTF_8))
            val encYPos = helper.encrypt(lb_database_note.pageY?.toByteArray(StandardCharsets.UTF_8))
            val encChanged = helper.encrypt(lb_database_note.changedTime?.toByteArray(StandardCharsets.UTF_8))
            val encPage = helper.encrypt(lb_database_note.pageNumber?.toByteArray(StandardCharsets.UTF_8))
            val encNotePageWidth = helper.encrypt(lb_database_note.location?.toByteArray(StandardCharsets.UTF_8))

            val encRelativeWidth = helper.encrypt(lb_database_note.relativeWidth?.toString()?.toByteArray(StandardCharsets.UTF_8))

            val encNid = helper.encrypt(nid_string!!.toByteArray(StandardCharsets.UTF_8))
            val encNidStringEncrypted = sha256Hex(nid_string)
            val encDocumentId = helper.encrypt(fileNid!!.toByteArray(StandardCharsets.UTF_8))
            val encDocumentIdStringEncrypted = sha256Hex(fileNid)

            cv.put("changed", encChanged)
            cv.put("localChanged", encChanged)
            cv.put("height", encHeight)
            cv.put("notePageWidth", encNotePageWidth)
            cv.put("localName", encName)
            cv.put("documentIDStringEncrypted", encDocumentIdStringEncrypted)
            cv.put("documentID", encDocumentId)
            cv.put("nid", encNid)
            cv.put("nidStringEncrypted", encNidStringEncrypted)
            cv.put("noteContent", encContent)
            cv.put("width", encWidth)
            cv.put("xPos", encXPos)
            cv.put("yPos", encYPos)
            cv.put("page", encPage)
            cv.put("is_synced", is_note_synced)
            cv.put("noteRelativeWidth", encRelativeWidth)

            database.updateRows(
                "LBNote",
                cv,
                "localNoteId='" + lb_database_note.sentinelValue + "'",
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the update values for a MeetingNote and needs cachedDbHelper to be non-null;
     * updateMeetingNote checks this before calling. is_synced is stored as raw UTF-8 bytes rather
     * than ciphertext, so readSyncedValue can decode it without the cipher. isUpdated stays plain
     * text so the NoteIsUpdated query can filter on it. A null location is written as the
     * encryption of "".
     */
    fun buildMeetingNoteValues(
        lb_notes: MeetingNote,
        set_is_updated: String,
        is_note_synced: String
    ): ContentValues {
        val cv = ContentValues()
        val helper = cachedDbHelper!!

        val encContent = helper.encrypt(lb_notes.content?.toByteArray(StandardCharsets.UTF_8))
        val encPageX = helper.encrypt(lb_notes.pageX?.toByteArray(StandardCharsets.UTF_8))
        val encPageNumber = helper.encrypt(lb_notes.pageNumber?.toByteArray(StandardCharsets.UTF_8))
        val encPageY = helper.encrypt(lb_notes.pageY?.toByteArray(StandardCharsets.UTF_8))
        val encChanged = helper.encrypt(lb_notes.changedTime?.toByteArray(StandardCharsets.UTF_8))
        val encImagePath = helper.encrypt(lb_notes.imagePath?.toByteArray(StandardCharsets.UTF_8))
        val encLocalName = helper.encrypt(lb_notes.body?.toByteArray(StandardCharsets.UTF_8))
        val encShareableFlag = helper.encrypt(lb_notes.shareableFlag?.toString()?.toByteArray(StandardCharsets.UTF_8))
        val encRelativeWidth = helper.encrypt(lb_notes.relativeWidth?.toString()?.toByteArray(StandardCharsets.UTF_8))
        val encNotePageWidth = helper.encrypt((lb_notes.location ?: "").toByteArray(StandardCharsets.UTF_8))

        // height and width (category and status) are written only when set, so a null keeps the
        // stored values.
        if (lb_notes.category != null) {
            cv.put("height", helper.encrypt(lb_notes.category!!.toByteArray(StandardCharsets.UTF_8)))
        }
        if (lb_notes.status != null) {
            cv.put("width", helper.encrypt(lb_notes.status!!.toByteArray(StandardCharsets.UTF_8)))
        }

        cv.put("noteContent", encContent)
        cv.put("xPos", encPageX)
        cv.put("yPos", encPageY)
        cv.put("changed", encChanged)
        cv.put("imagePath", encImagePath)
        cv.put("isUpdated", set_is_updated)
        cv.put("page", encPageNumber)
        cv.put("is_synced", is_note_synced.toByteArray(StandardCharsets.UTF_8))
        cv.put("notePageWidth", encNotePageWidth)
        cv.put("noteShareable", encShareableFlag)
        cv.put("noteRelativeWidth", encRelativeWidth)

        // A null body is not equal to "", so it still writes localName; only an empty body leaves
        // the stored file name in place.
        if (lb_notes.body != "") {
            cv.put("localName", encLocalName)
        }

        return cv
    }

    /**
     * Inserts a new row and returns the id from insertRow, or -1 when the cipher is missing or any
     * step throws. isDeleted is stored as plain 'false', so the row counts as active for
     * getActiveNotes and not for getDeletedNotes. A null category or status makes
     * buildLocalNoteValues throw, which lands in the catch with id still -1.
     */
    fun insertNote(database_note: Note2, postItView: PostItView?, is_synced: String): Long {
        val helper = cachedDbHelper ?: return -1
        var id = -1L

        try {
            val values = buildLocalNoteValues(database_note)
            values.put("is_saved_offline", helper.encrypt("true".toByteArray(StandardCharsets.UTF_8)))
            values.put("is_synced", is_synced.toByteArray(StandardCharsets.UTF_8))
            values.put("isDeleted", "false")

            // The value insertRow gives back is returned as is, and the readback below uses it as
            // the rowid.
            id = database.insertRow("LBNote", values)

            // The localNoteId of the row just inserted is read by its rowid. It is written back to
            // the note and the view, so later updates by localNoteId reach this row.
            val latestCursor = database.rawQuery(
                "SELECT localNoteId FROM LBNote WHERE rowid=?;",
                arrayOf(id.toString())
            )
            // rowid is unique, so this loop runs at most once.
            if (latestCursor != null && latestCursor.count > 0) {
                latestCursor.moveToFirst()
                do {
                    val localNoteId = latestCursor.getString(
                        latestCursor.getColumnIndex("localNoteId")
                    )
                    database_note.sentinelValue = localNoteId
                    postItView?.local_note_id = localNoteId
                } while (latestCursor.moveToNext())
            }

            database.closeCursor(latestCursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return id
    }

    /**
     * Adds the layout columns to the shared values from buildNoteValues: category goes to height,
     * status to width, body to localName and location to notePageWidth. category and status are
     * unwrapped with !!, so either being null throws to the caller.
     */
    private fun buildLocalNoteValues(lb_database_note: Note2): ContentValues {
        val values = buildNoteValues(lb_database_note)

        val encHeight = cachedDbHelper!!.encrypt(lb_database_note.category!!.toByteArray(StandardCharsets.UTF_8))
        val encWidth = cachedDbHelper!!.encrypt(lb_database_note.status!!.toByteArray(StandardCharsets.UTF_8))
        val encLocalName = cachedDbHelper!!.encrypt(lb_database_note.body?.toByteArray(StandardCharsets.UTF_8))
        val encNotePageWidth = cachedDbHelper!!.encrypt(lb_database_note.location?.toByteArray(StandardCharsets.UTF_8))

        values.put("height", encHeight)
        values.put("notePageWidth", encNotePageWidth)
        values.put("localName", encLocalName)
        values.put("width", encWidth)

        return values
    }

    /**
     * Clears LBNote with a null where clause; stored note files are not removed here.
     */
    fun deleteAllNotes() {
        database.deleteRows("LBNote", null, null)
    }

    /**
     * Hard delete. A non-null nid wins, even when empty, and selects by digest; a null nid falls
     * back to localNoteId. When both are null the where clause is null and every LBNote row is
     * removed. If the digest comes back null, the method returns without deleting.
     */
    fun deleteNote(nid: String?, localNoteId: String?, localName: String?) {
        if (!ViewUtils.isNullOrEmpty(localName)) {
            LocalStorageManager.deleteFileIfExists(context, localName)
        }

        var where: String?
        var args: Array<String>?

        if (nid != null) {
            val encNoteId = sha256Hex(nid) ?: return
            where = "nidStringEncrypted=?"
            args = arrayOf(encNoteId)
        } else if (localNoteId != null) {
            where = "localNoteId=?"
            args = arrayOf(localNoteId)
        } else {
            where = null
            args = null
        }

        database.deleteRows("LBNote", where, args)
    }

    /**
     * Removes every row of one document, deleted or not, by the document-ID digest. Note files
     * stay; cleanupNotes removes the synced ones afterwards.
     */
    fun deleteNotesForDocument(document_id: String) {
        val encHexID = sha256Hex(document_id)
        val where = "documentIDStringEncrypted=?"
        val args = arrayOf(encHexID)
        database.deleteRows("LBNote", where, args)
    }

    /**
     * Writes is_synced as raw UTF-8 bytes to the row with this nid's digest; a null or empty nid
     * changes nothing. handleNoteUpdateResponse sets "1" after a 200, so later passes skip the
     * note.
     */
    private fun setSyncedStatus(nid: String?, syncedValue: String) {
        val cv = ContentValues()
        cachedDbHelper ?: return

        val encNoteId = sha256Hex(nid)
        cv.put("is_synced", syncedValue.toByteArray(StandardCharsets.UTF_8))

        if (nid != null && nid != "") {
            database.updateRows("LBNote", cv, "nidStringEncrypted='" + encNoteId + "'", null)
        }
    }

    /**
     * Sets the plain-text isUpdated flag. A non-null nid, even "", selects by digest. Otherwise
     * localNoteId is used, unless it is null or the text "null", in which case the method returns.
     * pushLocalNotes calls this with false after handling each note.
     */
    private fun setUpdatedStatus(nid: String?, localNoteId: String?, value: Boolean) {
        cachedDbHelper ?: return
        var where: String?

        val cv = ContentValues()
        try {
            val encNoteId = sha256Hex(nid)
            cv.put("isUpdated", if (value) "true" else "false")

            where = if (nid != null) {
                "nidStringEncrypted='" + encNoteId + "'"
            } else if (localNoteId == null || localNoteId == "null") {
                return
            } else {
                "localNoteId='" + localNoteId + "'"
            }
            database.updateRows("LBNote", cv, where, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the is_synced text of the first row matching the nid digest, or "0" when no row
     * matches. The bytes are decoded as UTF-8, the same encoding the writers use, since this
     * column is not encrypted.
     */
    private fun readSyncedValue(nid: String?): String {
        val cursor = queryNoteCursor(nid)
        var is_synced: String? = null

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            val decBlob = cursor.getBlob(cursor.getColumnIndex("is_synced"))

            try {
                is_synced = String(decBlob, StandardCharsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                is_synced = ""
            }

            cursor.close()
            return is_synced!!
        }

        database.closeCursor(cursor)
        return "0"
    }

    /**
     * The caller owns the returned cursor and must close it; readSyncedValue does so on both
     * paths.
     */
    private fun queryNoteCursor(nid: String?): Cursor? {
        val encNoteId = sha256Hex(nid)
        val query = "SELECT * FROM LBNote WHERE nidStringEncrypted='" + encNoteId + "';"
        return database.rawQuery(query, null)
    }

    /**
     * Decrypts the row at the cursor's current position into a Note2; the cursor is neither moved
     * nor closed here. The constructor arguments are positional, so their order must follow
     * Note2's parameter list. sentinelValue is set to localNoteId so that later updates and
     * deletes by localNoteId reach this row.
     */
    private fun readNote(cursor: Cursor, helper: AesGcmCipher): Note2 {
        val encodedChangedTime = LBSQLiteManager.readDecryptedColumn(cursor, "changed", helper)
        val localChangedTime = LBSQLiteManager.readDecryptedColumn(cursor, "localChanged", helper)
        val localNoteId = cursor.getString(cursor.getColumnIndex("localNoteId"))
        val height = LBSQLiteManager.readDecryptedColumn(cursor, "height", helper)
        val name = LBSQLiteManager.readDecryptedColumn(cursor, "localName", helper)
        val note_nid_string = LBSQLiteManager.readDecryptedColumn(cursor, "nid", helper)
        val description = LBSQLiteManager.readDecryptedColumn(cursor, "text", helper)
        val width = LBSQLiteManager.readDecryptedColumn(cursor, "width", helper)
        val ypos = LBSQLiteManager.readDecryptedColumn(cursor, "yPos", helper)
        val xpos = LBSQLiteManager.readDecryptedColumn(cursor, "xPos", helper)
        val yPositionOrnull = LBSQLiteManager.readDecryptedColumn(cursor, "y", helper)
        val xPositionOrulnull = LBSQLiteManager.readDecryptedColumn(cursor, "x", helper)
        val page = LBSQLiteManager.readDecryptedColumn(cursor, "page", helper)
        val imagePath = LBSQLiteManager.readDecryptedColumn(cursor, "imagePath", helper)
        val notePageWidth = LBSQLiteManager.readDecryptedColumn(cursor, "notePageWidth", helper)
        val fileNid = LBSQLiteManager.readDecryptedColumn(cursor, "documentID", helper)
        val shareNotes = LBSQLiteManager.readDecryptedColumn(cursor, "shareNote", helper)
        val encryptedNoteContent = LBSQLiteManager.readDecryptedColumn(cursor, "noteContent", helper)
        // An empty noteContent falls back to the text column. Example: noteContent "" and text
        // "Budget" give "Budget".
        val noteContent = if (encryptedNoteContent.isEmpty()) description else encryptedNoteContent
        val noteSharerUsername = LBSQLiteManager.readDecryptedColumn(cursor, "notesharerUsername", helper)
        val noteType = LBSQLiteManager.readDecryptedColumn(cursor, "noteType", helper)
        val decryptedShareable = LBSQLiteManager.readDecryptedColumn(cursor, "noteShareable", helper)
        val decRelativeWidth = LBSQLiteManager.readDecryptedColumn(cursor, "noteRelativeWidth", helper)
        // A stored "0.5" becomes 0.5f; an empty or non-numeric value becomes 1f.
        val relativeWidth = if (ViewUtils.isFloat(decRelativeWidth)) decRelativeWidth.toFloat() else 1f
        val isSyncedBlob = cursor.getBlob(cursor.getColumnIndex("is_synced"))

        // is_synced holds raw bytes, not ciphertext, so it is decoded directly. A null blob reads
        // as "0", the same value readSyncedValue gives for a missing row.
        val isSyncedValue = if (isSyncedBlob != null) {
            try {
                String(isSyncedBlob, StandardCharsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                "0"
            }
        } else "0"

        val decryptedSharedError = ViewUtils.parseBooleanSafe(shareNotes)

        // noteShareable becomes true only when the decrypted text is "true" in any letter case;
        // anything else, including an empty value, gives false.
        val note = Note2(
            note_nid_string,
            description,
            xpos,
            ypos,
            xPositionOrulnull,
            yPositionOrnull,
            page,
            encodedChangedTime,
            imagePath,
            name,
            localNoteId,
            notePageWidth,
            height,
            width,
            fileNid,
            isSyncedValue,
            localChangedTime,
            decryptedSharedError,
            noteContent,
            noteSharerUsername,
            noteType,
            decryptedShareable.toBoolean(),
            relativeWidth
        )
        note.sentinelValue = localNoteId

        return note
    }

    /**
     * Builds the columns shared by inserts, encrypting each value with cachedDbHelper, which must
     * be non-null. pageX and pageY go to xPos and yPos, while xPosition and yPosition go to x and
     * y. localChanged is filled from defaultValue. The two digests are computed from the
     * nullToEmpty results rather than from nid and fileNid directly.
     */
    private fun buildNoteValues(note: Note2): ContentValues {
        val values = ContentValues()

        val fileNidStr = ViewUtils.nullToEmpty(note.fileNid)
        val nidStr = ViewUtils.nullToEmpty(note.nid)

        val helper = cachedDbHelper!!
        helper.encrypt(note.defaultContent?.toByteArray(StandardCharsets.UTF_8))
        val encPageX = helper.encrypt(note.pageX?.toByteArray(StandardCharsets.UTF_8))
        val encPageY = helper.encrypt(note.pageY?.toByteArray(StandardCharsets.UTF_8))
        val encXPos = helper.encrypt(note.xPosition?.toByteArray(StandardCharsets.UTF_8))
        val encYPos = helper.encrypt(note.yPosition?.toByteArray(StandardCharsets.UTF_8))
        val encPageNum = helper.encrypt(note.pageNumber?.toByteArray(StandardCharsets.UTF_8))
        val encImagePath = helper.encrypt(note.imagePath?.toByteArray(StandardCharsets.UTF_8))
        val encChanged = helper.encrypt(note.changedTime?.toByteArray(StandardCharsets.UTF_8))
        val encShareNote = helper.encrypt(note.shareNotes.toString().toByteArray(StandardCharsets.UTF_8))
        val encLocalChanged = helper.encrypt(note.defaultValue?.toByteArray(StandardCharsets.UTF_8))
        val encNid = helper.encrypt(note.nid?.toByteArray(StandardCharsets.UTF_8))
        val encFileNid = helper.encrypt(note.fileNid?.toByteArray(StandardCharsets.UTF_8))
        val encType = helper.encrypt(note.type?.toByteArray(StandardCharsets.UTF_8))
        val encContent = helper.encrypt(note.content?.toByteArray(StandardCharsets.UTF_8))
        val encSharer = helper.encrypt(note.sharerUsername?.toByteArray(StandardCharsets.UTF_8))
        val encShareableFlag = helper.encrypt(note.shareableFlag?.toString()?.toByteArray(StandardCharsets.UTF_8))
        val encRelWidth = helper.encrypt(note.relativeWidth?.toString()?.toByteArray(StandardCharsets.UTF_8))

        val documentIDHasedValue = sha256Hex(fileNidStr)
        val nidHasedValue = sha256Hex(nidStr)

        values.put("changed", encChanged)
        values.put("localChanged", encLocalChanged)
        values.put("shareNote", encShareNote)
        values.put("imagePath", encImagePath)
        values.put("documentID", encFileNid)
        values.put("documentIDStringEncrypted", documentIDHasedValue)
        values.put("nid", encNid)
        values.put("nidStringEncrypted", nidHasedValue)
        values.put("page", encPageNum)
        values.put("xPos", encPageX)
        values.put("yPos", encPageY)
        values.put("x", encXPos)
        values.put("y", encYPos)
        values.put("noteType", encType)
        values.put("noteShareable", encShareableFlag)
        values.put("noteContent", encContent)
        values.put("notesharerUsername", encSharer)
        values.put("noteRelativeWidth", encRelWidth)
        return values
    }

    companion object {

        /**
         * Sends an update for one note synchronously on the calling thread and hands the result to
         * handleNoteUpdateResponse. A null payload, which buildNoteJson returns on a JSON error,
         * skips the request; the null response then makes the handler return false without
         * touching the row. A null nid is sent as "".
         */
        private fun sendNoteJson(
            context: Context,
            nid: String?,
            obj: JSONObject?,
            lb_database_note: Note2,
            notesManager: NotesManager,
            refresh_token: Boolean
        ) {
            val response = if (obj == null) {
                null
            } else {
                NoteService.INSTANCE.updateAnnotation(nid ?: "", obj, refresh_token)
            }
            handleNoteUpdateResponse(context, nid ?: "", response, null, lb_database_note, notesManager)
        }

        /**
         * Deletes one note that was found empty. When the app is online, the server delete runs
         * asynchronously in SingleNoteSyncTask, whose result decides the local delete. Offline, a
         * note with a real nid is only soft-deleted, so a later first pass sends the delete. A
         * note with nid "" or "0" has no server nid and is removed locally by localNoteId.
         */
        private fun syncSingleNote(
            context: Context,
            nid: String?,
            localNoteId: String?,
            notesManager: NotesManager,
            localName: String?,
            refresh_token: Boolean
        ) {
            val tmpApp: LBApplication? = LBApplication.getApplication(context)
            if (tmpApp != null && tmpApp.isOnlineMode) {
                runSingleNoteSync(nid, NotesManager(context), localNoteId, localName, refresh_token)
            } else if (nid != "0" && nid != "") {
                notesManager.markNoteDeleted(nid, localNoteId, localName)
            } else {
                NotesManager(context).deleteNote(null, localNoteId, localName)
            }
        }

        /**
         * Acts only when the document is no longer stored locally. All its rows are hard-deleted
         * by document digest. Then the files of notes in the list captured beforehand are removed,
         * but only for notes with a non-empty body and syncState "1"; files of unsynced notes stay
         * on disk.
         */
        private fun cleanupNotes(context: Context, doc_id: String, all_local_document_notes: ArrayList<Note2>?, notesManager: NotesManager) {
            val documentExists = LocalDocumentManager.obtain(context).hasDocument(context, doc_id)
            if (!documentExists) {
                notesManager.deleteNotesForDocument(doc_id)
                if (all_local_document_notes != null && all_local_document_notes.size > 0) {
                    for (note in all_local_document_notes) {
                        val localName = note.body
                        val syncState = note.syncState

                        val hasLocalName = localName != null && localName != ""
                        val isSynced = syncState != null && syncState == "1"

                        if (hasLocalName && isSynced) {
                            LocalStorageManager.deleteFileIfExists(context, localName)
                        }
                    }
                }
            }
        }

        /**
         * Starts the server delete on the thread-pool executor and returns at once; removal or
         * flagging of the row waits for onPostExecute.
         */
        private fun runSingleNoteSync(nid: String?, notesManager: NotesManager, localNoteId: String?, localName: String?, refresh_token: Boolean) {
            SingleNoteSyncTask(
                nid,
                notesManager,
                refresh_token,
                localNoteId,
                localName
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        /**
         * Acts only for a logged-in-user sync. Null ids are skipped, and each document is handled
         * on its own, so an exception on one is printed and the loop moves on.
         */
        private fun cleanupDocuments(context: Context, notesManager: NotesManager, sync_logged_in_user: Boolean, all_local_document_ids: List<String?>) {
            if (sync_logged_in_user) {
                for (doc_id in all_local_document_ids) {
                    if (doc_id == null) continue
                    try {
                        cleanupNotes(context, doc_id, notesManager.getAllNotesForDocument(doc_id), notesManager)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Downloads the note image, scales it to a width of note_width_dim times thumbnail_weight,
         * truncated to Int, and saves it under cropName. Example: 400 and 0.25 give 100; a null
         * weight gives 400. On an exception, the return value is whatever source held: null if the
         * download failed, the unscaled image if scaling failed, or the scaled one if saving
         * failed.
         */
        private fun createThumbnail(context: Context,
                                    remote_filePath: String,
                                    cropName: String?,
                                    note_width_dim: Int,
                                    need_to_refresh_token: Boolean,
                                    thumbnail_weight: Float?): Bitmap? {
            val w = (note_width_dim * (thumbnail_weight ?: 1f)).toInt()
            var source: Bitmap? = null
            try {
                source = NoteService.INSTANCE.getAnnotationBitmap(remote_filePath, need_to_refresh_token)
                source = ViewHelper.scaleBitmapToWidth(source, w)
                LocalStorageManager.getStorageManager(context).saveBitmapToFiles("", cropName, source)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return source
        }

        /**
         * For each remote footprint that has a local row, compares the integer change times. It
         * pushes the local copy when it is strictly newer and shouldRemoveFile allows. Example:
         * remote 100 and local 120 send the local note; remote 120 and local 120 send nothing. A
         * non-integer value on either side skips the footprint.
         */
        private fun syncExistingNotes(context: Context, remote_notes_from_server_list: ArrayList<FootPrint>, notesManager: NotesManager, currentGroupId: String?) {
            if (!ViewUtils.isNotEmpty(remote_notes_from_server_list)) {
                return
            }

            for (remoteNote in remote_notes_from_server_list) {
                // Footprints with no local row are skipped here; the second pass inserts those
                // through fetchFootprints.
                val localNote = notesManager.findNoteByNid(remoteNote.nid) ?: continue

                // Skip local notes without a change time
                if (ViewUtils.isNullOrEmpty(localNote.changedTime)) continue

                val localChanged = localNote.changedTime
                val remoteChanged = remoteNote.changed

                if (!ViewUtils.isInteger(remoteChanged) || !ViewUtils.isInteger(localChanged)) continue

                val remoteVal = Integer.valueOf(remoteChanged)
                val localVal = Integer.valueOf(localChanged ?: "")

                // Push the local version when it is newer than the remote one
                if (remoteVal < localVal && localNote.shouldRemoveFile(context)) {
                    val decrypted_note_name = decryptNoteName(context, localNote.body)
                    val filePath = localNote.fileNid
                    val payload = buildNoteJson(context, localNote, decrypted_note_name, localNote.nid, filePath, currentGroupId)
                    sendNoteJson(context, localNote.nid, payload, localNote, notesManager, false)
                }
            }
        }

        /**
         * Collects the nid of every footprint in order; cleanupRemovedNotes tests local nids
         * against this list.
         */
        private fun extractNids(remote_notes_from_server_list: ArrayList<FootPrint>): ArrayList<String> {
            val nids = ArrayList<String>()
            for (footPrint in remote_notes_from_server_list) {
                nids.add(footPrint.nid)
            }
            return nids
        }

        /**
         * Returns null for a null name and "" for an empty one; otherwise it hands the name to the
         * storage manager's readDecryptedText and returns its result.
         */
        private fun decryptNoteName(context: Context, encryptedName: String?): String? {
            if (encryptedName == null || encryptedName == "") return if (encryptedName == null) null else ""

            val storageHelper = LocalStorageManager.getStorageManager(context)
            return storageHelper.readDecryptedText(encryptedName)
        }

        /**
         * Returns the remote footprints whose integer change time is strictly greater than that of
         * the local note with the same nid. Remote notes with no local match are left to
         * filterRemoteNotes. Example: remote 150 against local 120 gives 30, so the note is
         * updated; equal times or a non-integer side are skipped. It also adds any missing nid to
         * the caller's remote_notes_id_list.
         */
        private fun findNotesToUpdate(
            remote_notes_from_server_list: ArrayList<FootPrint>,
            remote_notes_id_list: ArrayList<String>, notesManager: NotesManager
        ): ArrayList<FootPrint> {
            val all_local_notes = notesManager.getNotesByFilter(NidFilter.AllNids)
            val notes_to_update = ArrayList<FootPrint>()
            for (obj in remote_notes_from_server_list) {
                val nid = obj.nid
                if (!remote_notes_id_list.contains(nid)) {
                    remote_notes_id_list.add(nid)
                }
                val noteOpt: Any = findMatchingNote(all_local_notes, nid)
                // findMatchingNote returns Boolean.FALSE when nothing matches, so only a Note2
                // result is compared.
                if (noteOpt is Note2) {
                    val localChanged = noteOpt.changedTime
                    val remoteChanged = obj.changed
                    if (ViewUtils.isInteger(localChanged) && ViewUtils.isInteger(remoteChanged)) {
                        val remoteVal = Integer.valueOf(obj.changed)
                        val localVal = Integer.valueOf(localChanged ?: "")
                        if (remoteVal - localVal > 0) notes_to_update.add(obj)
                    }
                }
            }
            return notes_to_update
        }

        /**
         * Picks the remote footprints that have no local note, since isLocallyPresent is true
         * exactly when findMatchingNote returned Boolean.FALSE. On syncOnLogin, such a footprint
         * is kept when its document is stored locally; in other modes, when its fileNid equals a
         * non-empty documentId. The kept footprints go to fetchFootprints to be inserted.
         */
        private fun filterRemoteNotes(
            context: Context, remote_notes_from_server_list: ArrayList<FootPrint>, remote_notes_id_list: ArrayList<String>,
            sync_mode: SyncTrigger, documentId: String, notesManager: NotesManager
        ): ArrayList<FootPrint> {
            val filtered = ArrayList<FootPrint>()
            val all_local_notes = notesManager.getNotesByFilter(NidFilter.AllNids)

            for (remoteNote in remote_notes_from_server_list) {
                val remoteNid: String? = remoteNote.fileNid
                val nid = remoteNote.nid
                remote_notes_id_list.add(nid)

                val localMatch: Any = findMatchingNote(all_local_notes, nid)
                val isLocallyPresent = localMatch is Boolean

                val condition: Boolean = when (sync_mode) {
                    SyncTrigger.syncOnLogin -> {
                        // hasDocument is asked about the footprint's own fileNid, so at login only
                        // notes of documents on the device are fetched.
                        LocalDocumentManager.obtain(context).hasDocument(context, remoteNid) && isLocallyPresent
                    }

                    else -> {
                        val matches = if (isLocallyPresent && !ViewUtils.isNullOrEmpty(documentId) && remoteNote.fileNid == documentId) {
                            true
                        } else {
                            false
                        }
                        ViewUtils.logEvent("TestSyncNoteForDocs", "$matches Opend Doc Nid : $documentId remoteNotenid : ${remoteNote.fileNid}")
                        matches
                    }
                }

                if (condition) filtered.add(remoteNote)
            }
            return filtered
        }

        /**
         * Requests the full notes for the given footprints in one GET built by buildNidsUrl. It
         * inserts each returned note that belongs to the list and has a fileNid, through a fresh
         * NotesManager, with is_synced "1". A failed status returns without changes; any exception
         * is printed and ends the loop.
         */
        private fun fetchFootprints(
            context: Context,
            notes_to_fetch: ArrayList<FootPrint>,
            note_width: Int,
            need_to_refresh_token: Boolean
        ) {
            val notesList = FootPrint.Factory.buildNidsUrl(notes_to_fetch)
            try {
                val response = WebServiceClient.getInstance()
                    .callApi(HttpVerb.Get, notesList, null, need_to_refresh_token, false)
                val ok = WebServiceClient.isSuccessful(response)
                if (!ok) return

                val body = ViewUtils.responseToBodyString(response)
                val remote_notes_response: ArrayList<MeetingNote> = MeetingJsonParser.parseFolderItems(body)

                for (noteJson in remote_notes_response) {
                    val meetingNote = MeetingNote(noteJson)
                    var note_nid_string = meetingNote.nid
                    if (note_nid_string == null) note_nid_string = ""
                    if (FootPrint.Factory.containsNid(notes_to_fetch, note_nid_string)) {
                        val filePathFull = meetingNote.imagePath
                        var filePathCrypted: String? = null
                        if (filePathFull != null) {
                            filePathCrypted = ViewUtils.fileNameFromPath(filePathFull)
                        }
                        // body is set to the name fileNameFromPath gives, the same name
                        // createThumbnail saves the bitmap under, so later deletes by body target
                        // that file.
                        meetingNote.body = filePathCrypted

                        val fileNid = meetingNote.fileNid

                        // A note without a document id is skipped, since document queries find
                        // rows by the document digest.
                        if (ViewUtils.isNullOrEmpty(fileNid)) continue

                        var thumbnailWidth: String?
                        var thumbnailHeight: String?

                        val dbNote: Note2
                        // With an image, the thumbnail's pixel height and width go to Note2 as
                        // strings, empty when the download failed, with a last argument of "1".
                        // Without an image, both are "" and the last argument is "0".
                        if (filePathFull != "" && filePathFull != "null") {
                            val thumbnailBmp = createThumbnail(context, filePathFull ?: "", filePathCrypted ?: "", note_width, need_to_refresh_token, meetingNote.relativeWidth)
                            thumbnailHeight = if (thumbnailBmp != null) thumbnailBmp.height.toString() else ""
                            thumbnailWidth = if (thumbnailBmp != null) thumbnailBmp.width.toString() else ""
                            dbNote = Note2(meetingNote, thumbnailHeight, thumbnailWidth, fileNid ?: "", "1")
                        } else {
                            dbNote = Note2(meetingNote, "", "", fileNid ?: "", "0")
                        }

                        val insertId = NotesManager(context).insertNote(dbNote, null, "1")

                        ViewUtils.logEvent("Local Note Created", "Insertion : $insertId Note nid : ${dbNote.nid}")
                    }
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Hard-deletes local notes whose server nid is absent from the remote list, so notes
         * missing from the server response disappear locally, and removes their files. deleteNote
         * gets "" as localName, so it skips the file, which is removed here after the row. Notes
         * with nid "" or "0" are skipped, because they have no server nid yet.
         */
        private fun cleanupRemovedNotes(context: Context, remote_notes_id_list: ArrayList<String>, notesManager: NotesManager) {
            val all_local_notes = notesManager.getNotesByFilter(NidFilter.NotNullNids)
            for (localNote in all_local_notes) {
                if (localNote.nid == "") continue

                val nid = localNote.nid
                if (ViewUtils.equalsIgnoreCase(nid, "") || ViewUtils.equalsIgnoreCase(nid, "0")) continue

                val localName = localNote.body
                if (remote_notes_id_list.contains(nid)) continue

                notesManager.deleteNote(localNote.nid, null, "")
                if (localName != null && localName != "") {
                    LocalStorageManager.deleteFileIfExists(context, localName)
                }
            }
        }

        /**
         * Fetches the full data of notes that are newer on the server and overwrites each local
         * row through updateMeetingNote with isUpdated "false" and is_synced "1". As a result,
         * pushLocalNotes neither lists nor sends them. A failed status returns without changes,
         * and an IOException is printed.
         */
        private fun updateRemoteNotes(context: Context, notes_to_update: ArrayList<FootPrint>, note_width: Int, notesManager: NotesManager, need_to_refresh_token: Boolean) {
            val notesList = FootPrint.Factory.buildNidsUrl(notes_to_update)
            try {
                val response = WebServiceClient.getInstance().callApi(HttpVerb.Get, notesList, null, need_to_refresh_token, false)
                val notes_response_body: String?
                val ok = WebServiceClient.isSuccessful(response)
                if (!ok) return

                notes_response_body = ViewUtils.responseToBodyString(response)

                val existing_notes = MeetingJsonParser.parseFolderItems(notes_response_body)
                for (meeting_note in existing_notes) {
                    val remote_nid = meeting_note.nid ?: ""
                    if (FootPrint.Factory.containsNid(notes_to_update, remote_nid)) {
                        val filePathFull = meeting_note.imagePath
                        val filePathCrypted = ViewUtils.fileNameFromPath(filePathFull ?: "")
                        meeting_note.body = filePathCrypted
                        var thumbnailWidth = ""
                        var thumbnailHeight = ""
                        // Without an image, height and width are not set here, so
                        // buildMeetingNoteValues writes the "0" defaults of category and status.
                        if (filePathFull != "" && filePathFull != "null") {
                            val thumbnailBmp = createThumbnail(context, filePathFull ?: "", filePathCrypted, note_width, need_to_refresh_token, meeting_note.relativeWidth)
                            thumbnailHeight = if (thumbnailBmp != null) thumbnailBmp.height.toString() else ""
                            thumbnailWidth = if (thumbnailBmp != null) thumbnailBmp.width.toString() else ""
                            meeting_note.category = thumbnailHeight
                            meeting_note.status = thumbnailWidth
                        }

                        notesManager.updateMeetingNote(meeting_note, "false", "1")
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        // Returns the matching local note, or false when none matches
        private fun findMatchingNote(notes: ArrayList<Note2>, remoteNid: String?): Any {
            if (!ViewUtils.isNotEmpty(notes)) {
                return java.lang.Boolean.FALSE
            }
            // The comparison ignores case, and the first match wins; callers tell the two results
            // apart with is Note2 or is Boolean.
            for (localNote in notes) {
                if (ViewUtils.equalsIgnoreCase(localNote.nid, remoteNid)) {
                    return localNote
                }
            }
            return java.lang.Boolean.FALSE
        }

        /**
         * Creates on the server the local notes that have no server nid yet. A note flagged
         * synced, or one whose nid is already real, is skipped. A note with no content and no
         * decrypted name is deleted through syncSingleNote, and its file removed, instead of being
         * created. Otherwise, the payload is sent without a nid, and the nid createNoteOnline
         * returns is kept on the in-memory note.
         */
        private fun createLocalNotes(context: Context, notes_to_create: ArrayList<Note2>, notesManager: NotesManager, currentGroupId: String?, need_to_refresh_token: Boolean) {
            for (localNote in notes_to_create) {
                // hasSyncFlag looks at both the nid and the localNoteId; either one marked "1"
                // skips the note.
                if (notesManager.hasSyncFlag(localNote.nid, localNote.sentinelValue)) continue

                if (localNote.nid != "0" && localNote.nid != "") continue

                var decrypted_note_name: String? = ""
                if (localNote.body != "null" && localNote.body != "") {
                    decrypted_note_name = LocalStorageManager.getStorageManager(context).readDecryptedText(localNote.body ?: "")
                }

                // defaultContent wins when non-empty. Example: defaultContent null and content
                // "Call back" give "Call back".
                val creation_note_checker_name: String? = if (localNote.defaultContent.isNullOrEmpty()) {
                    localNote.content
                } else {
                    localNote.defaultContent
                }

                // Both values empty means the note holds nothing to create.
                if (ViewUtils.equalsIgnoreCase(creation_note_checker_name, "") &&
                    ViewUtils.equalsIgnoreCase(decrypted_note_name, "")
                ) {
                    syncSingleNote(context, localNote.nid, localNote.sentinelValue, notesManager, localNote.body, need_to_refresh_token)
                    LocalStorageManager.deleteFileIfExists(context, localNote.body)
                    continue
                }

                try {
                    ViewUtils.logEvent("CreateNoteTest", "Node nid created is : " + localNote.nid)
                    // The nid argument is "", so buildNoteJson leaves nid out of the payload.
                    val payload = buildNoteJson(context, localNote, decrypted_note_name, "", localNote.fileNid, currentGroupId)
                    localNote.nid = createNoteOnline(payload, localNote, notesManager, need_to_refresh_token)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Sends a server delete for each soft-deleted note, passing "" for a null nid; the local
         * rows are not changed here.
         */
        private fun deleteRemoteNotes(deleted_notes: ArrayList<Note2>, notesManager: NotesManager, need_to_refresh_token: Boolean) {
            for (note in deleted_notes) {
                NoteService.INSTANCE.deleteAnnotation(note.nid ?: "", notesManager, "", need_to_refresh_token)
            }
        }

        /**
         * Sends edited notes that have a server nid and are not marked synced, then clears
         * isUpdated on each note it handled. The list is read after createLocalNotes has run, so
         * notes it created already carry their server nid. A note with an empty nid only has its
         * flag cleared.
         */
        private fun pushLocalNotes(context: Context,
                                   notes_to_push: ArrayList<Note2>,
                                   notesManager: NotesManager,
                                   currentGroupId: String?,
                                   need_to_refresh_token: Boolean) {
            for (localNote in notes_to_push) {
                val fileName = localNote.body
                var filePath: String?
                val nid = localNote.nid

                // readSyncedValue returns "0" when no row matches the nid digest, so such notes
                // still go ahead.
                val nidIsSynced = notesManager.readSyncedValue(nid)
                if (nidIsSynced == "1") {
                    continue
                }

                if (nid != null && nid != "") {

                    val decrypted_note_name = decryptNoteName(context, fileName)

                    filePath = localNote.fileNid

                    val payload = buildNoteJson(context, localNote, decrypted_note_name, localNote.nid, filePath, currentGroupId)
                    sendNoteJson(context, nid, payload, localNote, notesManager, need_to_refresh_token)
                }
                // This runs whether or not a request was sent or succeeded.
                notesManager.setUpdatedStatus(nid, localNote.sentinelValue, false)
            }
        }

        /**
         * Returns "" when shouldRemoveFile says the note may not be saved or when the request did
         * not succeed, and the new server nid on success. It returns null only when success is
         * reported for a null response. A null payload skips the request.
         */
        private fun createNoteOnline(obj: JSONObject?, lb_database_note: Note2, notesManager: NotesManager, need_to_refresh_token: Boolean): String? {
            val is_note_saveable = lb_database_note.shouldRemoveFile(notesManager.context)

            // The "" result is still assigned to the in-memory note by createLocalNotes.
            if (!is_note_saveable) return ""

            ViewUtils.logEvent("CreatingNoteOnlineWithNid", "CreatingNoteOnlineWithLocalNid " + lb_database_note.sentinelValue)

            val response = if (obj == null) null else NoteService.INSTANCE.createAnnotation(obj, need_to_refresh_token)

            return if (WebServiceClient.isSuccessful(response)) {
                if (response != null) handleCreateResponse(response, lb_database_note, notesManager) else null
            } else {
                ""
            }
        }

        /**
         * Reads the new nid and changed time from the create response. When the note has a
         * localNoteId, it writes them into the row with is_synced "1" through updateLocalNote. The
         * nid is returned even when no row was updated.
         */
        private fun handleCreateResponse(response: Response, lb_database_note: Note2, notesManager: NotesManager): String? {
            val response_str = ViewUtils.responseToBodyString(response)

            val note_nid = MeetingJsonParser.parseSaveNoteId(response_str)
            val should_update_note_local_db = MeetingJsonParser.parseChanged(response_str)

            if (lb_database_note.sentinelValue != null) {
                lb_database_note.nid = note_nid
                lb_database_note.changedTime = should_update_note_local_db
                notesManager.updateLocalNote(lb_database_note, "1")
            }

            return note_nid
        }

        /**
         * Builds the payload for a create or an update. The text prefers defaultContent over
         * content, and page goes through parseIntOrZero. relative_width, image and nid are added
         * only when positive or non-empty, so a create leaves nid out. Returns null on a
         * JSONException.
         */
        fun buildNoteJson(context: Context, databaseNote: Note2, image: String?, nid: String?, fileNid: String?, groupId: String?): JSONObject? {
            val obj = JSONObject()
            val pageX = databaseNote.pageX
            val pageY = databaseNote.pageY
            val xPosition = databaseNote.xPosition
            val yPosition = databaseNote.yPosition
            val pageNumber = databaseNote.pageNumber
            val pageNum = ViewUtils.parseIntOrZero(pageNumber ?: "")

            val noteContent = if (databaseNote.defaultContent.isNullOrEmpty()) {
                databaseNote.content
            } else {
                databaseNote.defaultContent
            }

            val noteWidth = databaseNote.location
            val noteRelativeWidth = databaseNote.relativeWidth
            val noteType = databaseNote.type
        try {
            var xpx = pageX ?: ""

            // When pageX parses as a number, xp is recomputed by NotePageLayout from xPosition,
            // the post-it width dimension in pixels truncated to Int, and the note's location; a
            // null xPosition leaves a null ratio.
            if (ViewUtils.isDouble(xpx)) {
                val xpos: Double? = if (xPosition == null) {
                    null
                } else {
                    NotePageLayout.INSTANCE.normalizeRatio(
                        context,
                        xPosition,
                            (context.resources.getDimension(R.dimen.post_it_width_dim)).toInt(),
                        xpx.toDouble(),
                        noteWidth
                    )
                }
                xpx = xpos.toString()
            }
            val xpos = ViewUtils.parseAbsDouble(xpx).toString()
            val x = ViewUtils.parseAbsDouble(xPosition ?: "").toString()
            obj.put("text", noteContent)
            obj.put("xp", xpos)
            obj.put("yp", pageY)
            obj.put("x", x)
            obj.put("y", yPosition)
            obj.put("fid", fileNid.toString())
            obj.put("group_id", groupId)
            obj.put("page", pageNum)
            obj.put("note_type", noteType)

            // A null, zero or negative relative width is left out of the payload.
            if (noteRelativeWidth != null && noteRelativeWidth > 0f) {
                obj.put("relative_width", noteRelativeWidth)
            }

            if (image != null && image != "") obj.put("image", image)
            if (nid != null && nid != "") obj.put("nid", nid)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
            return obj
        }

        /**
         * Returns true at once for an empty list. It returns false when no user is logged in, no
         * group is set or the annotation request fails, and true otherwise, even after an
         * IOException. The FirstCall pass pushes local changes, then calls itself with SecondCall,
         * which requests the annotations again, so it sees the result of those pushes before
         * pulling remote changes.
         */
        fun syncNotesForDocuments(
            activity_context: Context,
            note_width: Int,
            all_local_document_ids: List<String?>,
            remote_note_call_count: CallOrder,
            sync_mode: SyncTrigger,
            refresh_token: Boolean,
            sync_logged_in_user: Boolean
        ): Boolean {
            if (all_local_document_ids.isEmpty()) {
                return true
            }

            val user = LBApplication.getApplication(activity_context)?.userSession?.loggedUser
            if (user == null) {
                return false
            }

            // A missing group aborts the sync with a log entry before any request is made.
            if (LBApplication.getApplication(activity_context)?.groupModel == null) {
                LBApplication.getApplication(activity_context)?.addLog(LogEvent("Group is null from sync note, sync aborted"))
                ViewUtils.logEvent("SyncingNotes", "SyncingNotes current group is null")
                return false
            }

            ViewUtils.logEvent(
                "SyncingNotes",
                "SyncingNotes for documents list of size : " + all_local_document_ids.size + " : " + all_local_document_ids
            )

            val currentGroupId = LBApplication.getApplication(activity_context)?.groupModel?.nid

            try {
                val response = NoteService.INSTANCE.getAnnotations(all_local_document_ids, refresh_token)
                if (!WebServiceClient.isSuccessful(response)) {
                    return false
                }

                val remote_notes_response_body = if (response == null) null else ViewUtils.responseToBodyString(response)
                var documentId = ""
                // documentId is set only for syncForDocument, from the first id; filterRemoteNotes
                // then accepts new remote notes only for that document.
                if (sync_mode == SyncTrigger.syncForDocument && all_local_document_ids[0] != null) {
                    val firstDocId = all_local_document_ids[0]
                    if (firstDocId != null) {
                        documentId = firstDocId
                    }
                }

                val notesManager = NotesManager(activity_context)
                val remote_notes_from_server_list: ArrayList<FootPrint>? =
                    if (remote_notes_response_body != null) MeetingJsonParser.parseFootPrints(
                        remote_notes_response_body
                    ) else null
                // A null body becomes an empty list; with an empty list, cleanupRemovedNotes in
                // the first pass treats every local note with a server nid as removed.
                val remote_notes_id_list = extractNids(remote_notes_from_server_list ?: ArrayList())


                // cleanupRemovedNotes runs first, so rows dropped on the server are gone before
                // deletions, creations and edits are sent. createLocalNotes runs before
                // pushLocalNotes reads its list, so new nids are in place.
                if (remote_note_call_count == CallOrder.FirstCall) {
                    cleanupRemovedNotes(activity_context, remote_notes_id_list, notesManager)
                    deleteRemoteNotes(notesManager.getDeletedNotes(), notesManager, refresh_token)
                    createLocalNotes(activity_context, notesManager.getNotesByFilter(NidFilter.NullNids), notesManager, currentGroupId, refresh_token)
                    pushLocalNotes(activity_context, notesManager.getNotesByFilter(NidFilter.NoteIsUpdated), notesManager, currentGroupId, refresh_token)
                    syncExistingNotes(activity_context, remote_notes_from_server_list ?: ArrayList(), notesManager, currentGroupId)
                    syncNotesForDocuments(activity_context, note_width, all_local_document_ids, CallOrder.SecondCall, sync_mode, refresh_token, sync_logged_in_user)
                } else if (remote_note_call_count == CallOrder.SecondCall) {
                    // The second pass pulls from the server: newer remote versions overwrite local
                    // rows, missing remote notes are inserted, and documents no longer stored lose
                    // their notes.
                    val notes_to_update = findNotesToUpdate(remote_notes_from_server_list ?: ArrayList(), remote_notes_id_list, notesManager)
                    updateRemoteNotes(activity_context, notes_to_update, note_width, notesManager, refresh_token)
                    val remote_notes_from_server_list_filtered = filterRemoteNotes(activity_context, remote_notes_from_server_list ?: ArrayList(), remote_notes_id_list, sync_mode, documentId, notesManager)
                    fetchFootprints(activity_context, remote_notes_from_server_list_filtered, note_width, refresh_token)
                    cleanupDocuments(activity_context, notesManager, sync_logged_in_user, all_local_document_ids)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return true
        }

        /**
         * Collects the document nids that getAllNids returns and starts the background sync; an
         * exception while starting is printed.
         */
        fun syncAllNotes(activity_context: Activity, refresh_token: Boolean) {
            val accessChecker = LocalDocumentManager.obtain(activity_context)
            val applicationContext = activity_context.applicationContext
            val all_local_document_ids = accessChecker.getAllNids(applicationContext)
            try {
                startSyncTask(activity_context, all_local_document_ids, refresh_token)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Runs SyncAllNotesTask on the thread-pool executor and returns at once.
         */
        fun startSyncTask(context: Context, all_local_document_ids: ArrayList<String>, refresh_token: Boolean) {
            SyncAllNotesTask(
                context, all_local_document_ids,
                refresh_token
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        /**
         * Works like handleCreateResponse but takes the body as a string. It stores the parsed nid
         * and changed time through updateLocalNote when the note has a localNoteId, and returns
         * the nid.
         */
        fun processNoteResponse(
            response: String,
            lb_database_note: Note2,
            notesManager: NotesManager
        ): String? {
            val note_nid = MeetingJsonParser.parseSaveNoteId(response)
            val should_update_note_local_db = MeetingJsonParser.parseChanged(response)

            if (lb_database_note.sentinelValue != null) {
                lb_database_note.nid = note_nid
                lb_database_note.changedTime = should_update_note_local_db
                notesManager.updateLocalNote(lb_database_note, "1")
            }

            return note_nid
        }

        /**
         * Hides the progress bar, then returns whether the status was 200; a null response gives
         * false. On 200, the note is flagged synced, its changed time is replaced when the body
         * carries an integer, share_note is read, and the row is rewritten through
         * updateMeetingNote with isUpdated "true" and is_synced "1". Otherwise, an Activity
         * context shows an error dialog on the UI thread.
         */
        fun handleNoteUpdateResponse(
            context: Context?,
            nid: String,
            response: Response?,
            bar: ProgressBar?,
            lb_database_note: Note2,
            notesManager: NotesManager
        ): Boolean {
            if (bar != null) bar.visibility = View.GONE
            // A null response stands for a skipped request, which sendNoteJson passes for a null
            // payload.
            if (response == null) return false

            val statusCode = response.code

            // Only a code value of 200 counts as success, and the return value uses the same test.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                notesManager.setSyncedStatus(nid, "1")

                val response_str = ViewUtils.responseToBodyString(response)
                val should_update_note_local_db = MeetingJsonParser.parseChanged(response_str)

                // A missing or non-integer changed value keeps the local time, so later
                // comparisons in syncExistingNotes or findNotesToUpdate use the old one.
                if (should_update_note_local_db != null && ViewUtils.isInteger(should_update_note_local_db)) {
                    lb_database_note.changedTime = should_update_note_local_db
                }

                lb_database_note.shareNotes = MeetingJsonParser.getBoolean(JSONObject(response_str), "share_note")
                notesManager.updateMeetingNote(MeetingNote(lb_database_note), "true", "1")
            } else if (context is Activity) {
                context.runOnUiThread { ViewUtils.showUnknownErrorDialog(context) }
            }
            // Responses other than 200 are closed here; the body of a 200 was read above.
            if (statusCode != HttpURLConnection.HTTP_OK) response.close()

            return statusCode == HttpURLConnection.HTTP_OK
        }

        /**
         * Deletes one note on the server off the main thread, then removes or flags the local row
         * on the main thread according to the status code.
         */
        class SingleNoteSyncTask(
            private val nid: String?,
            private val notesManager: NotesManager,
            private val forceSync: Boolean,
            private val localNoteId: String?,
            private val localName: String?
        ) : AsyncTask<Void?, Void?, Int?>() {

            /**
             * Returns the status from deleteAnnotation, or null without a request when nid is
             * null.
             */
            override fun doInBackground(vararg params: Void?): Int? {
                val res = if (nid == null) null else NoteService.INSTANCE.deleteAnnotation(nid, notesManager, "", forceSync)
                return res
            }

            /**
             * null means no request was made (nid was null: the note never reached the server), and
             * the row is removed by localNoteId. 200
             * removes the row by localNoteId; any other result marks it deleted, so the next first
             * pass retries it.
             */
            override fun onPostExecute(res: Int?) {
                if (res == null) {
                    if (localNoteId != null) notesManager.deleteNote(null, localNoteId, localName)
                    return
                }

                if (res == HttpURLConnection.HTTP_OK) {
                    notesManager.deleteNote(null, localNoteId, localName)
                } else {
                    notesManager.markNoteDeleted(nid, localNoteId, localName)
                }
            }
        }

        /**
         * Runs the first sync pass for the given documents on a background thread, with
         * syncOnLogin and sync_logged_in_user set to true, so notes of documents no longer stored
         * are cleaned up in the second pass.
         */
        class SyncAllNotesTask(
            private val taskContext: Context,
            private val documents: ArrayList<String>,
            private val refreshToken: Boolean
        ) : ContextTask(taskContext) {

            override fun doInBackground(vararg params: Any): Boolean {
                super.doInBackground(*params)
                // The tab content width from ViewHelper serves as the note width for thumbnails.
                val h = ViewHelper.getTabContentWidth(taskContext, false)
                NotesManager.syncNotesForDocuments(
                        taskContext,
                        h,
                        documents,
                        CallOrder.FirstCall,
                        SyncTrigger.syncOnLogin,
                        refreshToken,
                        true
                )
                return java.lang.Boolean.TRUE
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                val app = LBApplication.getApplication(taskContext)
                if (app != null && app.activityCount > 0) {
                    LBApplication.getApplication(taskContext)?.activityCount
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                val app = LBApplication.getApplication(taskContext)
                if (app != null) {
                    app.activityCount
                }
            }
        }
    }
}
