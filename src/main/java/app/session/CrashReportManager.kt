/*
 * Stores crash data in two local tables through the inherited database: LBCrashReport holds a
 * queue of encrypted log events, which are written one at a time, read back in bulk and deleted by
 * their local id, while LBCrashInfo holds one throwable's message and stack trace. Every blob is
 * encrypted before it is inserted and is decrypted through LBSQLiteManager.decryptToString with
 * the cached helper when read. Callers reach one shared instance through the companion, so all of
 * them use the context given on the first call.
 */
package app.session

import android.content.ContentValues
import android.content.Context
import app.database.LBSQLiteManager
import app.security.AesGcmCipher
import app.util.ViewUtils
import com.alsavio.LB_Objects.CrashReport
import com.alsavio.LB_Objects.LogEvent
import java.util.Arrays

class CrashReportManager(context: Context) : LocalStore(context) {
    /**
     * Chooses how many rows retrieveCrashReports returns: PurgeOld stops once 30 events are
     * collected, and All reads the whole table.
     */
    enum class RetrieveLimit {
        PurgeOld,
        All
    }

    fun insertCrashReport(lbCrashReportEvent: LogEvent) {
        // Without a cached helper nothing is written, and the event is dropped without any log.
        if (cachedDbHelper == null) return

        val event = lbCrashReportEvent.event
        val timestamp = lbCrashReportEvent.timestamp

        val values = ContentValues()
        try {
            // Event and timestamp are encrypted with AesGcmCipher here, whereas saveCrashInfo uses
            // the helper's own encrypt.
            val encryptedReportEvent = AesGcmCipher.getInstance(context).encrypt(event.toByteArray())
            val encryptedReportDate = AesGcmCipher.getInstance(context).encrypt(if (timestamp == null) null else timestamp.toByteArray())

            values.put("reportDate", encryptedReportDate)
            values.put("reportEvent", encryptedReportEvent)

            database.insertRow("LBCrashReport", values)
        } catch (e: Exception) {
            ViewUtils.logEvent("CrashEventInsert", "Stack : " + Arrays.toString(e.stackTrace))
            ViewUtils.logException(e)
        }
    }

    fun deleteCrashReports(events: ArrayList<LogEvent>) {
        val length = events.size
        // An empty list skips the loop entirely, because the do-while style loop reads events[0]
        // before it checks the bound.
        if (length > 0) {
            var i = 0
            while (true) {
                val localIdAsString = events.get(i).index.toString()
                // Each event causes its own delete, keyed by its index, which retrieveCrashReports
                // fills from crashLocalId.
                database.deleteRows("LBCrashReport", "crashLocalId=?", arrayOf(localIdAsString))
                i++
                if (i >= length) break
            }
        }
    }

    fun saveCrashInfo(e: Throwable?) {
        if (e == null) {
            return
        }

        // The table is cleared before the helper check, so earlier crash info is removed even when
        // the new one cannot be stored. Together with the single insert below, this keeps the
        // table at no more than one row per successful call.
        database.execQuery("delete from LBCrashInfo")

        val dbHelper = cachedDbHelper ?: return
        val crashMessage = org.apache.commons.lang3.exception.ExceptionUtils.getMessage(e)
        val stracktrace = org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e)
        val values = ContentValues()
        try {
            val encryptedCrashMessage = dbHelper.encrypt(crashMessage.toByteArray())
            val encryptedCrashStacktrace = dbHelper.encrypt(stracktrace.toByteArray())
            values.put("crashMessage", encryptedCrashMessage)
            values.put("crashStacktrace", encryptedCrashStacktrace)
            database.insertRow("LBCrashInfo", values)
        } catch (exc: Exception) {
            // A failure here leaves LBCrashInfo empty, because it was cleared above.
            exc.printStackTrace()
        }
    }

    fun loadCrashInfo(): CrashReport? {
        var crashMessage: String
        var crashStacktrace: String
        // Every row is decoded, and each success replaces the previous result, so the last
        // readable row wins. An empty table, a null cursor or rows that all fail to decode give
        // null.
        val c = database.rawQuery("SELECT * FROM LBCrashInfo;", null)
        c?.moveToFirst()
        var crashReport: CrashReport? = null
        if (c != null && c.count > 0) {
            c.moveToFirst()

            do {
                try {
                    val blob = c.getBlob(c.getColumnIndexOrThrow("crashMessage"))
                    crashMessage = LBSQLiteManager.decryptToString(blob, cachedDbHelper)

                    val blobTwo = c.getBlob(c.getColumnIndexOrThrow("crashStacktrace"))
                    crashStacktrace = LBSQLiteManager.decryptToString(blobTwo, cachedDbHelper)
                    crashReport = CrashReport(crashMessage, crashStacktrace)
                } catch (illegalStateException: IllegalStateException) {
                    illegalStateException.printStackTrace()
                } catch (exc: IllegalArgumentException) {
                    ViewUtils.logException(exc)
                }
            } while (c.moveToNext())
        }

        database.closeCursor(c)

        return crashReport
    }

    fun deleteCrashReport(crashLocalId: Int): Long {
        val localIdAsString = crashLocalId.toString()

        val row = "crashLocalId=?"
        val clause = arrayOf(localIdAsString)
        // Returns the count that deleteRows reports, which is 0 when no row has that id.
        val nRemoved = database.deleteRows("LBCrashReport", row, clause)
        return nRemoved
    }

    fun retrieveCrashReports(retrieveLimit: RetrieveLimit): ArrayList<LogEvent> {
        val c = database.rawQuery("SELECT * FROM LBCrashReport;", null)
        val events = ArrayList<LogEvent>()
        if (c != null) {
            try {
                if (c.count > 0) {
                    c.moveToFirst()

                    do {
                        try {
                            // Errors in a single row are reported with a tag and that row is
                            // skipped. Any exception outside this inner try reaches the outer
                            // catch, which closes the cursor and returns whatever was collected.
                            val event = c.getBlob(c.getColumnIndexOrThrow("reportEvent"))
                            val reportMessage = LBSQLiteManager.decryptToString(event, cachedDbHelper)

                            val date = c.getBlob(c.getColumnIndexOrThrow("reportDate"))
                            val strReportTimestamp = LBSQLiteManager.decryptToString(date, cachedDbHelper)

                            var localId = c.getInt(c.getColumnIndexOrThrow("crashLocalId"))
                            var newStrReportTimestamp = strReportTimestamp
                            // A timestamp that does not parse as a long, for example a decrypted
                            // "abc", is stored as "0", so toLong below cannot throw.
                            if (!ViewUtils.isLong(newStrReportTimestamp)) {
                                newStrReportTimestamp = "0"
                            }

                            var report = LogEvent(newStrReportTimestamp.toLong(), reportMessage)
                            report.index = localId

                            events.add(report)

                            // With PurgeOld, adding the 30th event breaks out of the do-while. The
                            // cursor is then closed and those 30 are returned.
                            if (retrieveLimit == RetrieveLimit.PurgeOld && events.size >= 30) {
                                break
                            }
                        } catch (exc: IllegalStateException) {
                            ViewUtils.reportErrorWithTag(context, exc, javaClass.name + " retrieveCrashEventsListFromDatabase")
                        } catch (illegalArgumentException: IllegalArgumentException) {
                            ViewUtils.reportErrorWithTag(context, illegalArgumentException, javaClass.name + " retrieveCrashEventsListFromDatabase")
                        }
                    } while (c.moveToNext())

                    c.close()

                    return events
                } else {
                    c.close()
                }
            } catch (exc: Exception) {
                c.close()
            }
        }

        return events
    }
    
    companion object InstanceProvider {
        private var instance: CrashReportManager? = null

        /**
         * Creates the instance on the first call and keeps it, so the context passed in later
         * calls is ignored.
         */
        fun getInstance(context: Context): CrashReportManager {
            if (instance == null) {
                instance = CrashReportManager(context)
            }

            return this.instance!!
        }
    }
}
