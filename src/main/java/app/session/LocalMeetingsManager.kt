/*
 * Keeps meetings in the local LBAMeeting SQLite table, encrypting most columns with cachedDbHelper
 * and adding SHA-256 hex copies of the meeting id and group id so rows can be found without
 * decrypting. Reads turn cursor rows into Meeting2 objects, and the per-group lists read by
 * getMeetings and loadGroupMeetings are also cached in two in-memory maps that getNextMeetings and
 * getArchivedMeetings return. Writes go through storeMeeting, which inserts or updates a whole
 * row, or writeEncryptedField, which rewrites one column of an existing row. Deleting a meeting
 * removes its row, can also remove its LBADocument rows, files and notes, and then asks
 * LocalGroupsManager to drop the group if unused.
 */
package app.session

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.database.LBSQLiteManager
import app.meeting.Meeting
import app.meeting.Meeting2
import app.meeting.MeetingFile
import app.meeting.SessionGroups
import app.util.DateUtils
import app.util.EncryptedFileStore
import app.util.ViewUtils
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication

/**
 * Built only through getInstance, because the constructor is private.
 */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
class LocalMeetingsManager private constructor(context: Context) : LocalStore(context) {

    /**
     * Non-archived meetings per plain group id, filled by setNextMeetings; stays null until the
     * first set, which getNextMeetings treats differently from a missing group.
     */
    private var nextMeetingsByGroup: HashMap<String, ArrayList<Meeting2>>? = null
    /**
     * Archived meetings per plain group id, filled by setArchivedMeetings with the same
     * null-until-first-set rule.
     */
    private var archivedMeetingsByGroup: HashMap<String, ArrayList<Meeting2>>? = null

    companion object {
        /**
         * Created on the first getInstance call and reused; the context passed to later calls is
         * not used.
         */
        private var sharedInstance: LocalMeetingsManager? = null

        fun getInstance(context: Context): LocalMeetingsManager {
            if (sharedInstance == null) {
                sharedInstance = LocalMeetingsManager(context)
            }
            return sharedInstance as LocalMeetingsManager
        }

        /**
         * Only attachments holding a meeting are stored. updateFlags runs first, so the stored
         * row reflects the refreshed fields.
         */
        fun handleMeetingContent(activityContext: Context, documentFile: MeetingFile) {
            val holder = documentFile.attachment ?: return
            if (holder.getType() !== CountryContacts.ContentHolderType.MeetingContentHolder) {
                return
            }
            // A null holder skips both updateFlags and storing.
            val meetingHolder: Meeting2? = holder.holder
            if (meetingHolder != null) {
                meetingHolder.updateFlags()
            }
            if (meetingHolder != null) {
                val localManager = getInstance(activityContext)
                localManager.storeMeeting(meetingHolder)
            }
        }
    }

    /**
     * Selects every row of the group whatever its archive flag and returns all of them, but caches
     * only the matching subset, compared case-insensitively on meeting.archived. Example: rows
     * flagged "true", "false" and "" with fetchArchived=false return 3 meetings and cache 1; the
     * "" row goes into neither cache.
     */
    private fun loadGroupMeetings(groupId: String, fetchArchived: Boolean): ArrayList<Meeting2> {
        val whereConditions = HashMap<String, String>()
        // The group id is stored only as a hash in userIDStringEncrypted, so the filter compares
        // hashes rather than the plain id.
        val hashedGroupId = EncryptedFileStore.sha256Hex(groupId)
        whereConditions.put("userIDStringEncrypted", hashedGroupId)

        val query = LBSQLiteManager.buildSelectAllQuery("LBAMeeting", whereConditions)
        val cursor = database.rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }

        val results = ArrayList<Meeting2>()
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            // The count check guarantees a first row; a row whose Meeting2 cannot be built is
            // logged and skipped, and the loop goes on.
            do {
                try {
                    results.add(Meeting2(context, cursor, cachedDbHelper))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } while (cursor.moveToNext())
        }

        if (fetchArchived) {
            val archivedList = ArrayList<Meeting2>()
            for (meeting in results) {
                val archivedFlag = meeting.archived
                if (ViewUtils.equalsIgnoreCase(archivedFlag, "true")) {
                    archivedList.add(meeting)
                }
            }
            setArchivedMeetings(groupId, archivedList)
        } else {
            val upcomingList = ArrayList<Meeting2>()
            for (meeting in results) {
                val archivedFlag = meeting.archived
                if (ViewUtils.equalsIgnoreCase(archivedFlag, "false")) {
                    upcomingList.add(meeting)
                }
            }
            setNextMeetings(groupId, upcomingList)
        }

        database.closeCursor(cursor)
        return results
    }

    /**
     * Updates one encrypted column of an existing row and never inserts, so the meeting must be
     * stored first. Returns -1 for an empty id, an unknown meeting, a null helper or a thrown
     * exception; otherwise it returns the count from updateRows. A null value is stored as the
     * encryption of an empty string.
     */
    private fun writeEncryptedField(meetingId: String, fieldName: String, value: String?): Long {
        if (ViewUtils.isNullOrEmpty(meetingId)) {
            return -1L
        }
        if (!meetingExists(meetingId)) {
            return -1L
        }
        val helper = cachedDbHelper ?: return -1L
        val cv = ContentValues()

        val safeValue = ViewUtils.nullToEmpty(value)
        return try {
            val valueCipher = helper.encrypt(safeValue.toByteArray(Charsets.UTF_8))
            val hashedNid = EncryptedFileStore.sha256Hex(meetingId)
            cv.put(fieldName, valueCipher)
            // Rows are matched by the SHA-256 hex of the meeting id, the same value storeMeeting
            // writes to nidStringEncrypted.
            val where = "nidStringEncrypted=\'$hashedNid\'"
            database.updateRows("LBAMeeting", cv, where, null).toLong()
        } catch (e: Exception) {
            e.printStackTrace()
            -1L
        }

    }

    /**
     * Scans every LBADocument row and decrypts both its nid and meetingID, because the owner is
     * compared as plain text. For each document of this meeting it deletes the file everywhere,
     * deletes the row by the document id's hash, and, when isRemote is true, deletes the
     * document's notes. A null database or helper returns without doing anything.
     */
    private fun deleteMeetingDocuments(context: Context, nid: String, isRemote: Boolean) {
        val db = database ?: return
        val helper = cachedDbHelper ?: return
        val query = "SELECT * FROM LBADocument;"
        val cursor = db.rawQuery(query, null)
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            do {
                val idBytes = db.readBlob(cursor, "nid")
                val id = LBSQLiteManager.decryptToString(idBytes, helper)
                val encryptedId = EncryptedFileStore.sha256Hex(id)
                val meetingIdBytes = db.readBlob(cursor, "meetingID")
                val meetingId = LBSQLiteManager.decryptToString(meetingIdBytes, helper)
                if (meetingId == nid) {
                    LocalStorageManager.deleteFileEverywhere(context, id)
                    val where = "nidStringEncrypted=?"
                    val whereArgs = arrayOf(encryptedId)
                    db.deleteRows("LBADocument", where, whereArgs)
                    if (isRemote) {
                        val notesManager = NotesManager(context)
                        notesManager.deleteNotesForDocument(id)
                    }
                }
            } while (cursor.moveToNext())
        }
        db.closeCursor(cursor)
    }

    /**
     * Decrypts the nid of every stored meeting; rows whose nid cannot be read are logged and left
     * out.
     */
    private fun getAllMeetingNids(): ArrayList<String> {
        val query = "SELECT * FROM LBAMeeting;"
        val cursor = database.rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        val nids = ArrayList<String>()
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            do {
                try {
                    val nid = LBSQLiteManager.readDecryptedColumn(cursor, "nid", cachedDbHelper)
                    nids.add(nid)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
        return nids
    }

    /**
     * Filters on both the hashed group id and the plain isArchivedAllOffline text, which
     * storeMeeting writes unencrypted so it can be queried.
     */
    private fun getMeetingNidsByArchived(groupId: String, isArchived: Boolean): ArrayList<String> {
        val whereConditions = HashMap<String, String>()
        val hashedGroupId = EncryptedFileStore.sha256Hex(groupId)
        whereConditions.put("userIDStringEncrypted", hashedGroupId)
        whereConditions.put("userIDStringEncrypted", hashedGroupId)
        val archivedFlag = if (isArchived) "true" else "false"
        whereConditions.put("isArchivedAllOffline", archivedFlag)
        val query = LBSQLiteManager.buildSelectAllQuery("LBAMeeting", whereConditions)
        val cursor = database.rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        val nids = ArrayList<String>()
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            do {
                try {
                    val nid = LBSQLiteManager.readDecryptedColumn(cursor, "nid", cachedDbHelper)
                    nids.add(nid)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
        return nids
    }

    /**
     * Returns null when the helper, the database or the id is null, when no row matches, when the
     * column cannot be read or when its text is not a float. storeMeeting writes this value as
     * whole Unix seconds.
     */
    fun getLastSync(meetingId: String?): Float? {
        val helper = cachedDbHelper
        var result: Float? = null
        if (helper != null && database != null && meetingId != null) {
            val hashedNid = EncryptedFileStore.sha256Hex(meetingId)
            val query = "SELECT * FROM LBAMeeting WHERE nidStringEncrypted=\'$hashedNid\';"
            val cursor = database.rawQuery(query, null)
            var lastSyncStr = ""
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst()
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column;
                    // it is logged and lastSyncStr stays empty, so the result is null.
                    val enc = cursor.getBlob(cursor.getColumnIndexOrThrow("lastSync"))
                    lastSyncStr = LBSQLiteManager.decryptToString(enc, helper)
                } catch (iae: IllegalArgumentException) {
                    ViewUtils.logException(iae)
                } catch (ise: IllegalStateException) {
                    ViewUtils.logException(ise)
                } finally {
                    // The cursor is closed here on the row path and through closeCursor on the
                    // empty path.
                    cursor.close()
                }
            } else {
                database.closeCursor(cursor)
            }
            if (ViewUtils.isFloat(lastSyncStr)) {
                result = java.lang.Float.parseFloat(lastSyncStr)
            }
        }
        return result
    }

    /**
     * The query does the archive split. In offline mode, meaning an application is present and
     * isOnlineMode is false, meetings with an empty completeJsonText are logged and left out. The
     * cache is set even with an empty list, and the fallback below then overwrites it with
     * loadGroupMeetings' flag-matched subset. In that case the returned list can hold meetings of
     * both archive states.
     */
    fun getMeetings(groupId: String, isArchived: Boolean): ArrayList<Meeting2> {
        val whereConditions = HashMap<String, String>()
        val hashedGroupId = EncryptedFileStore.sha256Hex(groupId)
        whereConditions.put("userIDStringEncrypted", hashedGroupId)

        val archivedFlag = if (isArchived) "true" else "false"
        whereConditions.put("isArchivedAllOffline", archivedFlag)
        val query = LBSQLiteManager.buildSelectAllQuery("LBAMeeting", whereConditions)
        val cursor = database.rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        val results = ArrayList<Meeting2>()
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            do {
                try {
                    val meeting = Meeting2(context, cursor, cachedDbHelper)
                    // The application is looked up once per row, so the offline check reflects the
                    // mode at the moment each row is read.
                    val app = LBApplication.getApplication(context)
                    val isOffline = app != null && !app.isOnlineMode
                    if (isOffline && ViewUtils.isNullOrEmpty(meeting.completeJsonText)) {
                        ViewUtils.logEvent("LocalData", "Not displaying local meeting " + meeting.title)
                    } else {
                        results.add(meeting)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
        if (isArchived) {
            setArchivedMeetings(groupId, results)
        } else {
            setNextMeetings(groupId, results)
        }
        // Nothing matched the archive flag: load all meetings of the group instead
        return if (results.size == 0) {
            loadGroupMeetings(groupId, isArchived)
        } else results
    }

    /**
     * Reconciles the stored meetings of one group and archive state with an incoming list. Each
     * incoming meeting is stored, and its nid is struck from the stored nids. Any nid left over is
     * deleted together with its documents. Example: stored {A, B, C} and incoming {A, C} deletes
     * B. An empty incoming list returns early, so nothing is deleted.
     */
    fun removeMissingMeetings(meetingsArrayList: ArrayList<Meeting2>, groupId: String, isArchived: Boolean) {
        if (!ViewUtils.isNotEmpty(meetingsArrayList)) {
            return
        }
        // The nids are read before storing, so meetings that storeMeeting newly inserts are never
        // candidates for deletion.
        val nids = getMeetingNidsByArchived(groupId, isArchived)
        for (meeting in meetingsArrayList) {
            storeMeeting(meeting)
            meeting.nodeId?.let { nids.remove(it) }
        }
        if (nids.size > 0) {
            nids.forEach { meetingNid ->
                val status = deleteMeeting(meetingNid, false, true, groupId)
                ViewUtils.logEvent("DeletingMeetingFromDB", "DeletingMeetingFromDB Nid = $meetingNid Status = $status")
            }
        }
    }

    /**
     * Creates the map on first use and replaces any list already held for the group.
     */
    fun setArchivedMeetings(groupId: String, archivedMeetingsArrayList: ArrayList<Meeting2>) {
        if (archivedMeetingsByGroup == null) {
            archivedMeetingsByGroup = HashMap<String, ArrayList<Meeting2>>()
        }
        archivedMeetingsByGroup?.put(groupId, archivedMeetingsArrayList)
    }

    /**
     * Creates the map on first use and replaces any list already held for the group.
     */
    fun setNextMeetings(groupId: String, nextMeetingsArrayList: ArrayList<Meeting2>) {
        if (nextMeetingsByGroup == null) {
            nextMeetingsByGroup = HashMap<String, ArrayList<Meeting2>>()
        }
        nextMeetingsByGroup?.put(groupId, nextMeetingsArrayList)
    }

    /**
     * A missing or unparsable lastSync is passed to DateUtils.isSyncStale as 0.0.
     */
    fun isSyncExpired(meetingNid: String): Boolean {
        val lastSync = getLastSync(meetingNid)
        return DateUtils.isSyncStale(lastSync ?: 0.0f)
    }

    /**
     * Writes the given value as a decimal string into lastSync of every stored meeting, one update
     * per nid, and logs each returned count.
     */
    fun updateAllLastSync(lastSync: Long) {
        val nids = getAllMeetingNids()
        if (!ViewUtils.isNotEmpty(nids)) {
            return
        }
        nids.forEach { meetingNid ->
            val status = updateLastSync(meetingNid, lastSync.toString())
            ViewUtils.logEvent("UpdatingMeetingLastSync", status.toString())
        }
    }

    /**
     * A null nodeId becomes "", which writeEncryptedField rejects with -1; the result is
     * discarded.
     */
    fun saveCompleteMeeting(meetingToStore: Meeting2?) {
        if (meetingToStore == null) {
            return
        }
        val nid = meetingToStore.nodeId
        val fullJson = meetingToStore.getCompleteJsonText()
        writeEncryptedField(nid ?: "", "completeDict", fullJson)
    }

    fun saveCompleteJson(meetingNid: String, meetingJSONTree: String) {
        if (ViewUtils.isNullOrEmpty(meetingNid)) {
            return
        }
        writeEncryptedField(meetingNid, "completeDict", meetingJSONTree)
    }

    /**
     * Returns -1 for a null nid, otherwise the result of writeEncryptedField.
     */
    fun updateLastSync(nid: String?, lastSync: String): Long {
        return if (nid == null) -1L else writeEncryptedField(nid, "lastSync", lastSync)
    }

    /**
     * Upserts the whole row. Null fields become "", and each text field is encrypted as UTF-8. The
     * archive flag stays plain, and the meeting id and group id are also stored as hashes for
     * lookups. It returns silently when the helper is null, and any exception is logged with
     * nothing written.
     */
    fun storeMeeting(meeting: Meeting2) {
        val cv = ContentValues()
        val helper = cachedDbHelper ?: return
        val address = ViewUtils.nullToEmpty(meeting.address)
        val completeJson = ViewUtils.nullToEmpty(meeting.completeJsonText)
        val archivedFlag = ViewUtils.nullToEmpty(meeting.archived)
        val description = ViewUtils.nullToEmpty(meeting.description)
        val meetingId = ViewUtils.nullToEmpty(meeting.nodeId)
        val startDate = ViewUtils.nullToEmpty(meeting.startDate)
        // startDate is stored as its converted Unix form, not as the original date string.
        val startDateUnix = DateUtils.dateStringToUnix(startDate)
        val title = ViewUtils.nullToEmpty(meeting.title)
        val userId = ViewUtils.nullToEmpty(meeting.groupId)
        val is_first_of_list = ViewUtils.nullToEmpty(meeting.firstOfList)
        // Storing always refreshes lastSync to the current Unix seconds, e.g. 1700000000123 ms
        // becomes "1700000000".
        val currTime = (System.currentTimeMillis() / 1000).toString()
        val syncLifetime = ViewUtils.nullToEmpty(meeting.lifetime).toString()
        val vclink = ViewUtils.nullToEmpty(meeting.vcLink)
        try {
            val addressCrypt = helper.encrypt(address.toByteArray(Charsets.UTF_8))
            val completeDictCrypt = helper.encrypt(completeJson.toByteArray(Charsets.UTF_8))
            val descriptionCrypt = helper.encrypt(description.toByteArray(Charsets.UTF_8))
            val vclinkCrypt = helper.encrypt(vclink.toByteArray(Charsets.UTF_8))
            val startDateUnixEncrypted = helper.encrypt(startDateUnix.toByteArray(Charsets.UTF_8))
            val titleCrypt = helper.encrypt(title.toByteArray(Charsets.UTF_8))
            val is_first_of_list_crypt = helper.encrypt(is_first_of_list.toByteArray(Charsets.UTF_8))
            val currTimeCrypt = helper.encrypt(currTime.toByteArray(Charsets.UTF_8))
            val syncLifetimeCrypt = helper.encrypt(syncLifetime.toByteArray(Charsets.UTF_8))
            val meetingIdCrypt = helper.encrypt(meetingId.toByteArray(Charsets.UTF_8))
            val meetingIdHash = EncryptedFileStore.sha256Hex(meetingId)
            val userIdCrypt = helper.encrypt(userId.toByteArray(Charsets.UTF_8))
            val userIdHash = EncryptedFileStore.sha256Hex(userId)
            cv.put("address", addressCrypt)
            cv.put("MeetingSyncLifetime", syncLifetimeCrypt)
            cv.put("completeDict", completeDictCrypt)
            cv.put("isArchivedAllOffline", archivedFlag)
            cv.put("lastSync", currTimeCrypt)
            cv.put("meetingDescription", descriptionCrypt)
            cv.put("nid", meetingIdCrypt)
            cv.put("nidStringEncrypted", meetingIdHash)
            cv.put("startDate", startDateUnixEncrypted)
            cv.put("title", titleCrypt)
            cv.put("userID", userIdCrypt)
            cv.put("userIDStringEncrypted", userIdHash)
            cv.put("is_first_of_list", is_first_of_list_crypt)
            cv.put("vcLink", vclinkCrypt)
            //START TIME STAMP
            if (ViewUtils.isLong(meeting.startTimestamp)) {
                cv.put("startDateTimeStamp", (meeting.startTimestamp ?: "").toLong())
            }
            //END TIME STAMP
            if (ViewUtils.isLong(meeting.endTimestamp)) {
                cv.put("endDateTimeStamp", (meeting.endTimestamp ?: "").toLong())
            }
            // The existence check decides between insert and update; the update matches on the
            // same hash that is written to nidStringEncrypted.
            if (!meetingExists(meeting.nodeId ?: "")) {
                database.insertRow("LBAMeeting", cv)
            } else {
                val whereClause = "nidStringEncrypted=\'$meetingIdHash\'"
                database.updateRows("LBAMeeting", cv, whereClause, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When the application context is not an LBApplication, only updateFlags runs and nothing is
     * saved.
     */
    fun saveMeetingAndSync(context: Context, meetingToStore: Meeting2) {
        meetingToStore.updateFlags()
        val applicationContext = context.applicationContext
        if (applicationContext is LBApplication) {
            val userTracker = applicationContext.userTracker
            userTracker.syncMeeting(meetingToStore, false, true)
        }
    }

    fun meetingExists(meeting_id: String): Boolean {
        // Passes the plain id together with the name of the hash column to hasRow.
        return hasRow("LBAMeeting", "nidStringEncrypted", meeting_id)
    }

    /**
     * Collects the group's meetings through getMeetings, so its offline filtering, its fallback
     * and its cache updates all apply here. Each meeting is deleted with its documents. A meeting
     * reached by both passes is deleted twice; the second time deleteRows finds no row.
     */
    fun deleteMeetingsForGroup(groupId: String) {
        val meetings = getMeetings(groupId, false)
        if (meetings.size > 0) {
            meetings.forEach { meeting ->
                deleteMeeting(meeting.nodeId ?: "", false, true, groupId)
            }
        }
        val archivedMeetings = getMeetings(groupId, true)
        if (archivedMeetings.size > 0) {
            archivedMeetings.forEach { meeting ->
                deleteMeeting(meeting.nodeId ?: "", false, true, groupId)
            }
        }
    }

    /**
     * Returns the number of LBAMeeting rows deleted. Documents are removed first only when
     * _isRemote is true. The group check runs after the row is deleted and receives groupId, which
     * may be null.
     */
    fun deleteMeeting(meeting_id: String, doNotify: Boolean, _isRemote: Boolean, groupId: String?): Long {
        val meetingIdHash = EncryptedFileStore.sha256Hex(meeting_id)
        val whereArgs = arrayOf(meetingIdHash)
        val isRemote = _isRemote
        if (isRemote) {
            deleteMeetingDocuments(context, meeting_id, doNotify)
        }
        val retVal = database.deleteRows("LBAMeeting", "nidStringEncrypted=?", whereArgs)
        LocalGroupsManager.getInstance(context).removeGroupIfUnused(groupId)
        return retVal
    }

    /**
     * Returns every stored meeting with no offline filtering and no caching. If the query or
     * iteration throws, the meetings built so far are returned.
     */
    fun getAllMeetings(): ArrayList<Meeting2> {
        val query = "SELECT * FROM LBAMeeting;"
        var cursor: Cursor? = null
        val results = ArrayList<Meeting2>()
        try {
            cursor = database.rawQuery(query, null)
            if (cursor != null) {
                cursor.moveToFirst()
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst()
                do {
                    try {
                        val ite = Meeting2(context, cursor, cachedDbHelper)
                        results.add(ite)
                    } catch (iae: Exception) {
                        iae.printStackTrace()
                    }
                } while (cursor.moveToNext())
            }
        } catch (ee: Exception) {
            if (cursor != null) {
                cursor.close()
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        return results
    }

    /**
     * Returns an empty list before any archived list was set. After that it returns null for a
     * group that was never set, e.g. after only "g1" is set, "g2" gives null.
     */
    fun getArchivedMeetings(groupId: String): ArrayList<Meeting2>? {
        if (archivedMeetingsByGroup == null) {
            return ArrayList<Meeting2>()
        }
        return archivedMeetingsByGroup?.get(groupId)
    }

    /**
     * Returns an empty list before any list was set. After that it returns null for a group that
     * was never set.
     */
    fun getNextMeetings(groupId: String): ArrayList<Meeting2>? {
        if (nextMeetingsByGroup == null) {
            return ArrayList<Meeting2>()
        }
        return nextMeetingsByGroup?.get(groupId)
    }

    /**
     * Returns the decrypted completeDict of the matching row, or "" when no row matches.
     */
    fun getCompleteDict(meetingNid: String): String {
        val hashedNid = EncryptedFileStore.sha256Hex(meetingNid)
        val query = "SELECT * FROM LBAMeeting WHERE nidStringEncrypted=\'$hashedNid\';"
        val cursor = database.rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        val data = if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            LBSQLiteManager.readDecryptedColumn(cursor, "completeDict", cachedDbHelper)
        } else ""
        database.closeCursor(cursor)
        return data
    }

    /**
     * Keeps a meeting when its start or its end falls in the half-open range [start, end), with
     * both timestamps in seconds. Example: for [100, 200), meetings 150–250 and 50–150 are kept,
     * while 50–250 and 200–300 are not. Meetings without two parseable long timestamps are
     * skipped. The group name is null when lb_user_groups lacks the meeting's group.
     */
    fun getMeetingsInRange(startTimeStampInSeconds: Long, endTimeStampInSeconds: Long, lb_user_groups: SessionGroups): ArrayList<Meeting> {
        val meetings = getAllMeetings()
        val meetingsInRange = ArrayList<Meeting>()
        for (i in meetings.indices) {
            val meeting = meetings[i]
            val meetingStartTimeStamp = meeting.startTimestamp
            val meetingEndTimeStamp = meeting.endTimestamp
            if (!ViewUtils.isLong(meetingStartTimeStamp) || !ViewUtils.isLong(meetingEndTimeStamp)) {
                continue
            }
            val meetingStartTimeStampInSeconds = ViewUtils.parseLongOrZero(meetingStartTimeStamp ?: "")
            val meetingEndTimeStampInSeconds = ViewUtils.parseLongOrZero(meetingEndTimeStamp ?: "")
            val startWithinRange = startTimeStampInSeconds <= meetingStartTimeStampInSeconds && meetingStartTimeStampInSeconds < endTimeStampInSeconds
            val endWithinRange = startTimeStampInSeconds <= meetingEndTimeStampInSeconds && meetingEndTimeStampInSeconds < endTimeStampInSeconds
            if (startWithinRange || endWithinRange) {
                val gi = lb_user_groups.getGroups().get(meeting.groupId)
                val groupName = gi?.title
                val _meeting = Meeting(context, meeting, groupName)
                meetingsInRange.add(_meeting)
            }
        }
        return meetingsInRange
    }

    /**
     * Builds a meeting from the first matching row only. It returns null when no row matches or
     * when construction throws.
     */
    fun getMeetingByNid(meetingNid: String): Meeting2? {
        val hashedNid = EncryptedFileStore.sha256Hex(meetingNid)
        val query = LBSQLiteManager.buildSelectWhereQuery("LBAMeeting", "nidStringEncrypted", hashedNid)
        val cursor = database.rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        var meeting: Meeting2? = null
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            try {
                meeting = Meeting2(context, cursor, cachedDbHelper)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        database.closeCursor(cursor)
        return meeting
    }
}
