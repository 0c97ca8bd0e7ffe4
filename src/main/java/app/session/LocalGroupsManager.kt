/*
 * Keeps an encrypted local copy of groups in the LBGroup table. Each row is keyed by the SHA-256
 * hex of the group's nid in nidEncryptedString, so a row can be found without decrypting anything.
 * Writers encrypt each field through getCachedDbHelper() and then insert or update by that hash,
 * while readers build GroupInfo objects from cursor rows with AesGcmCipher. Removing a group first
 * clears the meeting, documentation, tools and latest-activity stores before touching the group
 * row. getInstance hands out a shared instance, and getGroupsSnapshot combines the stored groups
 * with the current web session.
 */
package app.session

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import app.database.LBSQLiteManager
import app.belvenor.WebServiceClient
import app.meeting.GroupInfo
import app.meeting.Mission
import app.meeting.SessionGroups
import app.security.AesGcmCipher
import app.util.EncryptedFileStore
import app.util.ViewUtils
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class LocalGroupsManager(context: Context) : LocalStore(context) {

    /**
     * Builds a SessionGroups from every stored group, keyed by nid in table order, and uses an
     * empty string when the session has no base URL.
     */
    fun getGroupsSnapshot(): SessionGroups {
        val groups = getAllGroups()
        val groupStore = linkedMapOf<String, GroupInfo>()
        val session = WebServiceClient.getInstance().getSession(context)
        if (groups == null) {
            val url = session.getBaseUrl() ?: ""
            return SessionGroups(groupStore, session, url)
        }
        for (g in groups) {
            // Rows with a null nid are dropped, and when two rows share a nid the later row wins
            // because the map entry is overwritten.
            val key = g.getNid() ?: continue
            groupStore[key] = g
        }
        val url = session.getBaseUrl() ?: ""
        return SessionGroups(groupStore, session, url)
    }

    /**
     * A null nid is reported as absent without querying the table.
     */
    fun existsGroup(groupNid: String?): Boolean =
        groupNid != null && hasRow("LBGroup", "nidEncryptedString", groupNid)

    /**
     * Clears the group's data in the other local stores first. Then it either deletes the LBGroup
     * row or keeps the row with its mission and member list blanked, so the group stays listed.
     */
    fun deleteGroupData(groupNid: String?, removeGroupRow: Boolean) {
        if (groupNid == null) return
        LocalMeetingsManager.getInstance(context).deleteMeetingsForGroup(groupNid)
        OfflineDocumentationStore(context).removeGroup(groupNid)
        ToolsManager.getInstance(context).deleteNodesOfGroup(groupNid)
        val removed = LatestActivityCache(context).deleteGroup(groupNid)
        // The count returned by the latest-activity store is only logged, not checked.
        ViewUtils.logEvent("CleanGroupData", "CleanGroupData LA = $removed")
        if (removeGroupRow) {
            deleteGroupRow(groupNid)
        } else {
            clearGroupMission(groupNid)
            clearGroupMembers(groupNid)
        }
    }

    /**
     * Wipes every stored group whose nid is not a key of the online map, row included. For
     * example, stored groups {A, B} with online groups {A} removes B.
     */
    fun removeInaccessibleGroups(onlineAccessibleGroups: LinkedHashMap<String, GroupInfo>) {
        for (localGroup in getAllGroups()) {
            if (!onlineAccessibleGroups.containsKey(localGroup.getNid())) {
                deleteGroupData(localGroup.getNid(), true)
                ViewUtils.logEvent("GroupIsNotAccessibleOnline", "GroupIsNotAccessibleOnline " + localGroup.getTitle())
            }
        }
    }

    /**
     * Deletes only the LBGroup row, and only when isGroupInUse finds no referencing rows; the
     * other stores are left as they are.
     */
    fun removeGroupIfUnused(groupNid: String?) {
        if (groupNid == null) return
        if (!isGroupInUse(groupNid)) {
            deleteGroupRow(groupNid)
        }
    }

    /**
     * Stores the members array as encrypted UTF-8 JSON text, and a null array stores an encrypted
     * empty string. Only the row matching the nid hash changes, so with no matching row nothing is
     * written.
     */
    fun setGroupMembers(groupId: String, membersJSONArray: JSONArray?) {
        val enc = ContentValues()
        val hash = EncryptedFileStore.sha256Hex(groupId)
        try {
            val json = membersJSONArray?.toString() ?: ""
            enc.put("groupMemberJSONArray", getCachedDbHelper().encrypt(json.toByteArray(StandardCharsets.UTF_8)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        database.updateRows("LBGroup", enc, "nidEncryptedString='$hash'", null)
    }

    fun clearGroupMembers(groupId: String) = setGroupMembers(groupId, null)

    /**
     * Uses the same encrypt-and-update path as setGroupMembers, writing the KPI array into
     * groupKPI.
     */
    fun setGroupKpi(groupId: String, kpiJSONArray: JSONArray?) {
        val enc = ContentValues()
        val hash = EncryptedFileStore.sha256Hex(groupId)
        try {
            val json = kpiJSONArray?.toString() ?: ""
            enc.put("groupKPI", getCachedDbHelper().encrypt(json.toByteArray(StandardCharsets.UTF_8)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        database.updateRows("LBGroup", enc, "nidEncryptedString='$hash'", null)
    }

    /**
     * Does nothing for a group that has no row. A null mission writes encrypted empty strings to
     * both mission columns, which is how clearGroupMission blanks them.
     */
    fun saveMission(groupId: String, mission: Mission?) {
        if (!existsGroup(groupId)) return
        val enc = ContentValues()
        try {
            val desc = if (mission == null) "" else mission.getDescription()
            val title = if (mission == null) "" else mission.getTitle()
            val descEnc = getCachedDbHelper().encrypt(desc?.toByteArray(StandardCharsets.UTF_8))
            val titleEnc = getCachedDbHelper().encrypt(title?.toByteArray(StandardCharsets.UTF_8))
            enc.put("groupMission", descEnc)
            enc.put("groupMissionTitle", titleEnc)
            val hash = EncryptedFileStore.sha256Hex(groupId)
            database.updateRows("LBGroup", enc, "nidEncryptedString='$hash'", null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearGroupMission(groupId: String) = saveMission(groupId, null)

    /**
     * Decodes every LBGroup row into a GroupInfo, and an empty table gives an empty list. If
     * reading throws, the message goes to analytics and the groups read before the failure are
     * still returned. The cursor is closed in every case.
     */
    fun getAllGroups(): ArrayList<GroupInfo> {
        val groupCursor: Cursor? = database.rawQuery("SELECT * FROM LBGroup;", null)
        groupCursor?.moveToFirst()
        val groupList = arrayListOf<GroupInfo>()
        if (groupCursor != null) {
            try {
                if (groupCursor.count > 0) {
                    groupCursor.moveToFirst()
                    do {
                        groupList.add(GroupInfo(groupCursor, AesGcmCipher.getInstance(context)))
                    } while (groupCursor.moveToNext())
                }
            } catch (e: Exception) {
                ViewUtils.logAnalyticsEvent(context, e.localizedMessage ?: "")
            }
        }
        database.closeCursor(groupCursor)
        return groupList
    }

    /**
     * Looks up a row by the hash of the nid and decodes the first match, returning null when no
     * row matches.
     */
    fun getGroup(groupNid: String): GroupInfo? {
        val hash = EncryptedFileStore.sha256Hex(groupNid)
        val query = LBSQLiteManager.buildSelectWhereQuery("LBGroup", "nidEncryptedString", hash)
        val groupCursor: Cursor? = database.rawQuery(query, null)
        var group: GroupInfo? = null
        if (groupCursor != null && groupCursor.count > 0) {
            groupCursor.moveToFirst()
            group = GroupInfo(groupCursor, AesGcmCipher.getInstance(context))
        }
        database.closeCursor(groupCursor)
        return group
    }

    /**
     * Encrypts each group attribute and stores it with the plain nid hash. It inserts when no row
     * exists for the nid and updates otherwise. The logo column always gets the name derived from
     * the nid, for example nid "42" stores "42_logo", whether or not a logo file exists.
     */
    fun saveGroup(group: GroupInfo?) {
        if (group == null) return
        // Only groups that are allowed to sync are stored locally
        if (group.getCanSync() == null || group.getCanSync() == false) return
        val enc = ContentValues()
        val groupNameVal = ViewUtils.nullToEmpty(group.getTitle())
        val groupNidVal = ViewUtils.nullToEmpty(group.getNid())
        val groupLogoName = LocalGroupsManager.getLogoName(group.getNid())
        val disabledFeatures = group.getDisabledFeatures().toString()
        val groupWeight = group.getWeight()
        val canPrint = group.getPrintFlag().toString()
        val lifeTime = group.getSyncLifeTime().toString()
        val canSync = group.getCanSync().toString()
        // The hash is taken of the null-to-empty nid, matching the key that the other lookups
        // compute.
        val hash = EncryptedFileStore.sha256Hex(groupNidVal)
        try {
            val nameEnc = getCachedDbHelper().encrypt(groupNameVal!!.toByteArray(StandardCharsets.UTF_8))
            val nidEnc = getCachedDbHelper().encrypt(groupNidVal!!.toByteArray(StandardCharsets.UTF_8))
            val logoEnc = getCachedDbHelper().encrypt(groupLogoName.toByteArray(StandardCharsets.UTF_8))
            val disabledEnc = getCachedDbHelper().encrypt(disabledFeatures.toByteArray(StandardCharsets.UTF_8))
            val weightEnc = getCachedDbHelper().encrypt(groupWeight?.toByteArray(StandardCharsets.UTF_8))
            val lifeEnc = getCachedDbHelper().encrypt(lifeTime.toByteArray(StandardCharsets.UTF_8))
            val canSyncEnc = getCachedDbHelper().encrypt(canSync.toByteArray(StandardCharsets.UTF_8))
            val printEnc = getCachedDbHelper().encrypt(canPrint.toByteArray(StandardCharsets.UTF_8))
            enc.put("name", nameEnc)
            enc.put("nid", nidEnc)
            enc.put("groupLogoLocalName", logoEnc)
            enc.put("disabledFeaturesJSON", disabledEnc)
            enc.put("groupSyncLifeTime", lifeEnc)
            enc.put("groupCanSync", canSyncEnc)
            enc.put("canPrint", printEnc)
            enc.put("nidEncryptedString", hash)
            enc.put("groupWeight", weightEnc)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The values are built before this check so that one ContentValues serves both the insert
        // and the update.
        if (!existsGroup(group.getNid())) {
            database.insertRow("LBGroup", enc)
        } else {
            database.updateRows("LBGroup", enc, "nidEncryptedString='$hash'", null)
        }
    }

    /**
     * Writes the bitmap under the derived logo name only when saveLogoName reports exactly one
     * updated row. A missing row or a failed update therefore leaves no file.
     */
    fun saveGroupLogo(groupNid: String, bitmap: Bitmap?) {
        if (!existsGroup(groupNid)) return
        val saved = saveLogoName(groupNid)
        if (saved == 1L) {
            LocalStorageManager.getStorageManager(context)
                .saveBitmapToFiles("", LocalGroupsManager.getLogoName(groupNid), bitmap)
        }
    }

    /**
     * Saves each group in the snapshot, and a null snapshot does nothing. Groups that fail the
     * sync check in saveGroup are skipped without notice.
     */
    fun saveGroups(id: SessionGroups?) {
        val groupMap = id?.getGroups() ?: return
        for (gid in groupMap.keys) {
            val group = groupMap[gid] ?: continue
            saveGroup(group)
        }
    }

    /**
     * A null JSON leaves the row untouched. Besides the features JSON, this also rewrites nid, its
     * hash and groupCanSync: {"offline_syncing": ...} stores "false", while {} stores "true". It
     * only updates an existing row.
     */
    fun saveDisabledFeatures(groupId: String, disabledFeaturesJSON: JSONObject?) {
        if (disabledFeaturesJSON == null) return
        val enc = ContentValues()
        val hash = EncryptedFileStore.sha256Hex(groupId)
        try {
            val nidEnc = getCachedDbHelper().encrypt(groupId.toByteArray(StandardCharsets.UTF_8))
            val disabledEnc = getCachedDbHelper().encrypt(disabledFeaturesJSON.toString().toByteArray(StandardCharsets.UTF_8))
            // Syncing is allowed unless the offline syncing feature is disabled
            val canSync = disabledFeaturesJSON.has("offline_syncing").not()
            val canSyncEnc = getCachedDbHelper().encrypt(canSync.toString().toByteArray(StandardCharsets.UTF_8))
            enc.put("nid", nidEnc)
            enc.put("nidEncryptedString", hash)
            enc.put("disabledFeaturesJSON", disabledEnc)
            enc.put("groupCanSync", canSyncEnc)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        database.updateRows("LBGroup", enc, "nidEncryptedString='$hash'", null)
    }

    /**
     * Returns the count of updated rows, or -1 when the group has no row or when encryption or the
     * update throws.
     */
    private fun saveLogoName(groupNid: String?): Long {
        val logoName = LocalGroupsManager.getLogoName(groupNid)
        if (!existsGroup(groupNid)) return -1
        val enc = ContentValues()
        return try {
            val logoEnc = getCachedDbHelper().encrypt(logoName.toByteArray(StandardCharsets.UTF_8))
            enc.put("groupLogoLocalName", logoEnc)
            val hash = EncryptedFileStore.sha256Hex(groupNid)
            database.updateRows("LBGroup", enc, "nidEncryptedString='$hash'", null).toLong()
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    // A group is in use while any document or meeting still references it
    private fun isGroupInUse(groupNid: String): Boolean {
        // Both queries filter on the group hash. Only the row counts decide the result; the cursor
        // that is moved to its first row is never read. Both cursors are closed before returning.
        val hash = EncryptedFileStore.sha256Hex(groupNid)
        val userNoteJoins = "SELECT * FROM LBADocument WHERE userIDStringEncrypted='$hash';"
        val meetingJoins = "SELECT * FROM LBAMeeting WHERE userIDStringEncrypted='$hash';"
        val documentCursor = database.rawQuery(userNoteJoins, null)
        val meetingCursor = database.rawQuery(meetingJoins, null)
        if (documentCursor?.count ?: 0 > 0) {
            documentCursor!!.moveToFirst()
        } else if (meetingCursor?.count ?: 0 > 0) {
            meetingCursor!!.moveToFirst()
        } else {
            database.closeCursor(documentCursor)
            database.closeCursor(meetingCursor)
            return false
        }
        database.closeCursor(documentCursor)
        database.closeCursor(meetingCursor)
        return true
    }

    /**
     * Deletes by the nid hash passed as a bound argument, and leaves the rows of other stores
     * untouched.
     */
    private fun deleteGroupRow(groupNid: String?) {
        val hash = EncryptedFileStore.sha256Hex(groupNid)
        val whereArgs = arrayOf(hash)
        database.deleteRows("LBGroup", "nidEncryptedString=?", whereArgs)
    }

    companion object {

        private var instance: LocalGroupsManager? = null

        /**
         * Builds the logo file name by appending "_logo" to the nid; through the string template,
         * a null nid gives "null_logo".
         */
        fun getLogoName(nid: String?): String = "${nid}_logo"

        /**
         * Creates the shared instance from the first context passed in, and later calls ignore
         * their context argument.
         */
        fun getInstance(context: Context): LocalGroupsManager {
            if (instance == null) {
                instance = LocalGroupsManager(context)
            }
            return instance!!
        }
    }
}
