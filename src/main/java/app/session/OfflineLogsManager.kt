/*
 * Persists a queue of node IDs in OfflineLogsData, storing each one encrypted along with an
 * encrypted creation timestamp in milliseconds. Rows are read back as OfflineLog objects that
 * carry their plain row id, which is the key deleteOfflineLog removes by. A failed delete is filed
 * as a crash report.
 */
package app.session

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.database.LBSQLiteManager
import app.meeting.OfflineLog
import com.alsavio.LB_Objects.LogEvent
import java.nio.charset.StandardCharsets

/**
 * Queue of node IDs to be logged when offline.
 */
class OfflineLogsManager(context: Context) : LocalStore(context) {

    /**
     * Returns all queued entries, decrypting node_id and time_stamp for each row; an empty or null
     * cursor gives an empty list.
     */
    fun getOfflineLogs(): ArrayList<OfflineLog> {
        val result = arrayListOf<OfflineLog>()
        val query = LBSQLiteManager.buildSelectAllQuery("OfflineLogsData", null)
        var cursor: Cursor? = database.rawQuery(query, null)
        if (cursor?.count ?: 0 > 0) {
            cursor!!.moveToFirst()
            do {
                val id = cursor.getString(cursor.getColumnIndex("id"))
                val nodeId = LBSQLiteManager.readDecryptedColumn(cursor, "node_id", getCachedDbHelper())
                val timeStamp = LBSQLiteManager.readDecryptedColumn(cursor, "time_stamp", getCachedDbHelper())
                result.add(OfflineLog(id, nodeId, timeStamp))
            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
        return result
    }

    /**
     * Returns the new row id from insertRow, or -1 when encryption or the insert throws.
     */
    fun addOfflineLog(nodeId: String): Long {
        return try {
            val enc = ContentValues()
            enc.put("node_id", getCachedDbHelper().encrypt(nodeId.toByteArray(StandardCharsets.UTF_8)))
            val timeStamp = System.currentTimeMillis().toString()
            enc.put("time_stamp", getCachedDbHelper().encrypt(timeStamp.toByteArray(StandardCharsets.UTF_8)))
            database.insertRow("OfflineLogsData", enc)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * nodeId appears only in the crash report message. A result of -1, whether from an exception
     * or from deleteRows, triggers the report, while zero deleted rows returns 0 without a report.
     */
    fun deleteOfflineLog(databaseRowId: String, nodeId: String): Long {
        var result: Long = -1
        try {
            val whereArgs = arrayOf(databaseRowId)
            result = database.deleteRows("OfflineLogsData", "id=?", whereArgs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (result == -1L) {
            val clearLogException = LogEvent("Could not delete local log for node id $nodeId")
            CrashReportManager.getInstance(context).insertCrashReport(clearLogException)
        }
        return result
    }
}
