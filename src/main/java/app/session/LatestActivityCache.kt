/*
 * Caches the latest activities of each group as one row in LBLatestActivitiesTable, through the
 * getDatabase inherited from LocalStore. Each row stores the group id AES-GCM encrypted and as a
 * SHA-256 hex, which serves as the lookup key, along with the encrypted activity JSON and an
 * encrypted sync time in epoch seconds. saveActivities inserts or updates the row, getActivities
 * decrypts and parses the JSON, getLastSyncTime decrypts the timestamp, and deleteGroup removes
 * rows by the hash.
 */
package app.session

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.database.LBSQLiteManager
import app.meeting.ActivityItem
import app.security.AesGcmCipher
import app.util.EncryptedFileStore
import app.util.ViewUtils

/**
 * Local cache of the latest activities of each group, stored encrypted.
 */
class LatestActivityCache(context: Context) : LocalStore(context) {


    private fun existsForGroup(s:String):Boolean{
        return hasRow("LBLatestActivitiesTable", "LatestActivityGroupNidSHA", s)
    }

    /**
     * Returns -1 for a null id, and otherwise the result of deleteRows. Callers pass the raw id,
     * and it is hashed here to match the stored key.
     */
    fun deleteGroup(s: String?) : Long {
        return if(s == null){
            -1
        }else{
            val whereArgs = arrayOf(EncryptedFileStore.sha256Hex(s))
            val whereClause = "LatestActivityGroupNidSHA"+"=?"
            getDatabase().deleteRows("LBLatestActivitiesTable", whereClause, whereArgs)
        }
    }

    /**
     * Returns an empty list when no row matches; when there is a match, only the first row is
     * decrypted and parsed.
     */
    fun getActivities(groupId:String): java.util.ArrayList<ActivityItem> {
        var items = java.util.ArrayList<ActivityItem>()
        val hashed = EncryptedFileStore.sha256Hex(groupId)
        val query = "SELECT * FROM LBLatestActivitiesTable WHERE LatestActivityGroupNidSHA='$hashed';"
        val cursor = getDatabase().rawQuery(query, null)
        cursor?.moveToFirst()
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val activities = cursor.getBlob(cursor.getColumnIndex("LatestActivityJSON"))
            val activitiesString = LBSQLiteManager.decryptToString(activities, AesGcmCipher.getInstance(context))
            items = ActivityItem.parseList(context, true, activitiesString)
        }
        getDatabase().closeCursor(cursor)
        return items
    }

    /**
     * Returns 0 when there is no database, no row, or decrypted text that is not a float. For
     * example, a stored "1234" gives 1234.0.
     */
    fun getLastSyncTime(groupId: String) : Float {
        var returnValue: Float = 0f
        val database = getDatabase()
        if (database == null) {
            return 0f
        }
        var timeStampString = ""
        val hashed = EncryptedFileStore.sha256Hex(groupId)
        val query = "SELECT * FROM LBLatestActivitiesTable WHERE LatestActivityGroupNidSHA='$hashed';"
        val cursor: Cursor? = getDatabase().rawQuery(query, null)
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            val timeBlob: ByteArray? = cursor.getBlob(cursor.getColumnIndex("LatestActivityLastSync"))
            timeStampString = LBSQLiteManager.decryptToString(timeBlob, AesGcmCipher.getInstance(context))
            // A found cursor is closed directly, while the other branch closes it through
            // closeCursor.
            cursor.close()
        } else {
            getDatabase().closeCursor(cursor)
        }
        if(ViewUtils.isFloat(timeStampString)) {
            returnValue = timeStampString.toFloat()
        }
        return returnValue
    }

    /**
     * A null json is ignored. Any encryption or database exception is printed and leaves the
     * existing row unchanged.
     */
    fun saveActivities(groupId:String, json: String?) {
        if (json == null) {
            return
        }

        val events = ContentValues()
        // Whole seconds since the epoch as a decimal string; for example, 1234567 ms becomes
        // "1234".
        val timeStamp = (System.currentTimeMillis()/1000).toString()
        val hashedGroup = EncryptedFileStore.sha256Hex(groupId)

        try {
            val encJSON: ByteArray = AesGcmCipher.getInstance(context).encrypt(json.toByteArray(Charsets.UTF_8))
            val groupBytes: ByteArray = AesGcmCipher.getInstance(context).encrypt(groupId.toByteArray(Charsets.UTF_8))
            val timeBytes: ByteArray = AesGcmCipher.getInstance(context).encrypt(timeStamp.toByteArray(Charsets.UTF_8))

            events.put("LatestActivityLastSync",    timeBytes)
            events.put("LatestActivityGroupNid",    groupBytes)
            events.put("LatestActivityGroupNidSHA", hashedGroup)
            events.put("LatestActivityJSON",        encJSON)

            // An insert creates the group's row the first time, and later saves overwrite that row
            // in place.
            if (!existsForGroup(groupId)) {
                getDatabase().insertRow("LBLatestActivitiesTable", events)
            } else {
                getDatabase().updateRows("LBLatestActivitiesTable", events, "LatestActivityGroupNidSHA='$hashedGroup'", null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
