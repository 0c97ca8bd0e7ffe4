/*
 * Wraps one SQLiteDatabase handle, taken from the helper's writable database when the manager is
 * built, behind insert, update, delete and raw-query methods. Those methods log failures and
 * return -1 or null instead of throwing. getManager caches a single instance in a static field, so
 * every caller shares that handle. recreateTables drops and rebuilds a fixed set of tables and
 * keeps the note table unless told to replace it. Companion helpers build SELECT strings from
 * filter maps and decrypt blob columns read from a Cursor with an AesGcmCipher, giving an empty
 * string when a value is null or cannot be decrypted.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.security.AesGcmCipher
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent

/**
 * Central manager for all local database operations
 * This class is a singleton
 *
 * Tables managements is made here (cleaning and creations) [recreateTables] function
 **/
class LBSQLiteManager(private val context: Context) {

    private val helper: DatabaseHelper = DatabaseHelper.getInstance(context)
    /**
     * The handle is nullable so the data methods can check it and reopen through the helper.
     * execQuery and recreateTables do not reopen it, and their ?. calls do nothing while it is
     * null.
     */
    private var database: SQLiteDatabase? = null

    enum class NidFilter {AllNids, NotNullNids, NullNids, NoteIsUpdated }

    //Method used to regenerate the database
    fun recreateTables(dropNotes: Boolean){
        //Delete old tables
        try {
            // All drops share one try block, so the first exception skips the remaining drops and
            // is swallowed. IF EXISTS keeps a missing table from raising.
            database?.execSQL("DROP TABLE IF EXISTS LBAMeeting");
            database?.execSQL("DROP TABLE IF EXISTS LBADocument");
            database?.execSQL("DROP TABLE IF EXISTS LBGroup");
            database?.execSQL("DROP TABLE IF EXISTS LBCrashReport");
            database?.execSQL("DROP TABLE IF EXISTS LBCrashInfo");
            database?.execSQL("DROP TABLE IF EXISTS OfflineDocumentation");
            database?.execSQL("DROP TABLE IF EXISTS DocumentationFolders");
            database?.execSQL("DROP TABLE IF EXISTS LBLocalNodeTable");
            // LBNote is dropped here only when dropNotes is true, so notes survive an ordinary
            // rebuild.
            if (dropNotes) database?.execSQL("DROP TABLE IF EXISTS LBNote");
            database?.execSQL("DROP TABLE IF EXISTS SurveyData");
        } catch (ignored: Exception) {}

        //Create tables
        try {
            // Creation also runs in one try block, so a statement that throws skips every
            // statement after it. The tables created without IF NOT EXISTS throw if the drops
            // above did not remove them.
            database?.execSQL(
                "create table LBAMeeting(_id integer primary key autoincrement, address blob ,completeDict blob ,isArchived blob ,isArchivedAllOffline varchar(255) ,lastSync blob ,meetingDescription blob ,nid blob ,nidStringEncrypted varchar(255) ,startDate blob ,startDateTimeStamp real ,endDateTimeStamp real ,title blob ,is_first_of_list blob ,userID blob ,MeetingSyncLifetime blob ,userIDStringEncrypted varchar(255) ,vcLink blob);"
            );
            database?.execSQL(
                "create table LBADocument(title blob ,path blob ,size blob ,dateSync blob ,canPrint blob ,date blob ,fileName blob ,localURL blob ,meetingID blob ,meetingIDStringEncrypted varchar(255) ,mime_type blob ,nid blob ,nidStringEncrypted varchar(255) ,userID blob ,lbIsNew blob ,userIDStringEncrypted varchar(255) ,lastViewedPageYp blob ,lastViewedPage blob ,contentHolderType blob ,contentHolderDocumentationTree blob ,documentHasBeenUnsyncedByUser blob ,DocumentSyncLifetime blob ,documentTid blob ,DocumentToolID blob ,documentHasWatermark blob ,documentWatermarkHash blob ,DocumentToolIDSHA varchar(255) ,contentHolderId blob);"
            );
            database?.execSQL(
                "create table LBGroup(_id integer primary key autoincrement, name blob ,canPrint blob ,nid blob ,groupLogoLocalName blob ,groupWeight blob ,disabledFeaturesJSON blob ,groupMission blob ,groupMissionTitle blob ,groupMemberJSONArray blob ,groupSyncLifeTime blob ,groupCanSync blob ,groupKPI blob ,nidEncryptedString varchar(255));"
            );
            // LBCrashReport, LBCrashInfo, LBLocalNodeTable and LBNote use IF NOT EXISTS, so these
            // statements succeed whether or not the table already exists. An LBNote kept because
            // dropNotes is false passes through unchanged.
            database?.execSQL(
                "create table if not exists LBCrashReport(crashLocalId integer primary key autoincrement, reportDate blob ,reportEvent blob);"
            );
            database?.execSQL(
                "create table if not exists LBCrashInfo(crashMessage blob ,crashStacktrace blob);"
            );
            database?.execSQL(
                "create table OfflineDocumentation(OfflineDocumentationAutoId integer primary key autoincrement, offlineDocumentationGroupID varchar(255) ,OfflineDocumentationLastSync blob ,offlineDocumentationGroupIDEncrypted blob ,OfflineDocumentationTree blob);"
            );
            database?.execSQL(
                "create table DocumentationFolders(OfflineDocumentationAutoId integer primary key autoincrement, FolderGroupIDSha varchar(255) ,FolderJSON blob ,FolderTidSHA varchar(255));"
            );
            database?.execSQL(
                "create table if not exists LBLocalNodeTable(LocalNodeNid blob ,LocalNodeNidSHA varchar(255) ,LocalNodeGroupNidSHA varchar(255) ,LocalNodeType blob ,LocalNodeTypeSHA256 varchar(255) ,LocalNodeTitle blob ,LocalNodeChanged blob ,LocalNodeAuthor blob ,LocalNodeCompleteJSON blob ,LocalNodeSyncLifetime blob ,LocalNodeLastSync blob ,LocalNodeCommentsJSON blob);"
            );
            database?.execSQL(
                "create table if not exists LBNote(localNoteId integer primary key autoincrement, changed blob ,height blob ,localName blob ,imagePath blob ,nid blob ,nidStringEncrypted varchar(255) ,isDeleted varchar(255) ,isUpdated varchar(255) ,documentID blob ,documentIDStringEncrypted varchar(255) ,is_saved_offline varchar(255) ,width blob ,shareNote blob ,localChanged blob ,page blob ,xPos blob ,yPos blob ,x blob ,y blob ,notePageWidth blob ,noteContent blob ,notesharerUsername blob ,noteType blob ,noteShareable blob ,noteRelativeWidth blob ,is_synced blob);"
            );
            database?.execSQL(
                "create table SurveyData(SurveysAutoId integer primary key autoincrement, SurveyID varchar(255) ,SurveyListChoicesHashMap blob ,SurveySubmissionDate blob ,SurveyTextChoicesHashMap blob);"
            );
        } catch (e: Exception) {}

        // When dropNotes is true, LBNote is dropped and recreated again in its own try block with
        // the same column list. Notes therefore get a fresh table even if an earlier creation
        // statement threw before reaching LBNote.
        if (dropNotes) {
            try {
                database?.execSQL("DROP TABLE IF EXISTS LBNote");
                database?.execSQL("create table LBNote(localNoteId integer primary key autoincrement, changed blob ,height blob ,localName blob ,imagePath blob ,nid blob ,nidStringEncrypted varchar(255) ,isDeleted varchar(255) ,isUpdated varchar(255) ,documentID blob ,documentIDStringEncrypted varchar(255) ,is_saved_offline varchar(255) ,width blob ,shareNote blob ,localChanged blob ,page blob ,xPos blob ,yPos blob ,x blob ,y blob ,notePageWidth blob ,noteContent blob ,notesharerUsername blob ,noteType blob ,noteShareable blob ,noteRelativeWidth blob ,is_synced blob);");
            } catch (ignored: Exception) {}
        }
    }

    /**
     * insertRow, rawQuery, updateRows and deleteRows call this when the handle is null.
     */
    private fun reopenDatabase() {
        database = helper.writableDatabase
    }

    /**
     * Property initialisers run before this block, so database is always null here and the handle
     * is fetched once at construction.
     */
    init {
        if(database == null) {
            database = helper.writableDatabase
        }
    }

    companion object {
        /**
         * Set on the first getManager call with the context passed then. Later calls reuse it,
         * whatever context they pass.
         */
        private var instance: LBSQLiteManager? = null

        /**
         * Gives an empty string for null input and the UTF-8 text of the decrypted bytes on
         * success. If decryption or decoding throws, it prints the stack trace and also gives an
         * empty string, so callers cannot tell a missing value from one that failed to decrypt.
         */
        fun decryptToString(bytes: ByteArray?,  lb_aes_encryption: AesGcmCipher): String {
            var decrypted_string = ""
            if (bytes == null) {
                return "";
            }
            try {
                val uncrypted_bytes: ByteArray = lb_aes_encryption.decrypt(bytes)
                decrypted_string = String(uncrypted_bytes, Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return decrypted_string
        }

        /**
         * Builds the manager only while instance is null and otherwise returns the cached object.
         */
        fun getManager(context: Context): LBSQLiteManager {
            if (instance == null) {
                instance = LBSQLiteManager(context)
            }
            return instance ?: throw NullPointerException("null cannot be cast to non-null type com.alsavio.LB_Database_Module.LB_SQLite_Manager")
        }

        /**
         * Reads the named column as a blob and decrypts it. Any exception while reading from the
         * cursor is logged and yields an empty string, the same result as a null blob.
         */
        fun readDecryptedColumn(cursor: Cursor, column_name: String,  lb_aes_encryption: AesGcmCipher): String {
            try {
                val blob: ByteArray? = cursor.getBlob(cursor.getColumnIndex(column_name))
                return decryptToString(blob, lb_aes_encryption)
            } catch (e: java.lang.Exception) {
                ViewUtils.logException(e);
                return ""
            }
        }

        /**
         * With no options it selects only columnName. With options the query starts from SELECT *
         * and columnName is not used. Example: table LBNote with options {nid=5} gives SELECT *
         * FROM LBNote WHERE nid='5';
         */
        fun buildSelectColumnQuery(table_name: String, options: HashMap<String, String>?, columnName: String): String {
            if (options == null) {
                return "SELECT $columnName FROM $table_name;"
            }
            // Keys follow the HashMap's iteration order, so several filters may appear in any
            // order. Because they are joined with AND, the order does not change which rows match.
            // Keys go into the SQL unquoted as column names.
            val filterValuesList: List<String> = ArrayList(options.keys)
            //create query string
            var query = "SELECT * FROM $table_name"
            var index = 0
            for (key in filterValuesList) {
                val filterValue: String? = options.get(key)
                // index separates the first condition, which gets WHERE, from the rest, which get
                // AND. Example: {nid=1, isDeleted=0} gives WHERE nid='1' AND isDeleted='0', in map
                // order.
                query += if (index == 0) " WHERE " else " AND "
                // single quotes are doubled so a value cannot close the SQL literal
                query += key + "=" + "'" + filterValue?.replace("'", "''") + "'"
                index++
            }
            //finalise query
            query += ";"
            return query
        }

        /**
         * Builds the same WHERE chain as buildSelectColumnQuery but selects all columns in both
         * branches.
         */
        fun buildSelectAllQuery(table_name: String, options: HashMap<String, String>?): String {
            if (options == null) {
                return "SELECT * FROM $table_name;"
            }
            val filterValuesList: List<String> = ArrayList(options.keys)
            //create query string
            var query = "SELECT * FROM $table_name"
            var index = 0
            for (key in filterValuesList) {
                val filterValue = options.get(key)
                query += if (index == 0) " WHERE " else " AND "
                // single quotes are doubled so a value cannot close the SQL literal
                query += key + "=" + "'" + filterValue?.replace("'", "''") + "'"
                index++
            }
            //finalise query
            query += ";"
            return query
        }

        /**
         * Only the value is escaped; table and column names are inserted as given. Example: value
         * O'Neil becomes 'O''Neil'.
         */
        fun buildSelectWhereQuery(table_name: String, columnName: String, value: String): String {
            return "SELECT * FROM $table_name WHERE $columnName='${value.replace("'", "''")}';"
        }
    }

    /**
     * Accepts null so callers can pass a cursor that rawQuery returned as null.
     */
    fun closeCursor(cursor: Cursor?) {
        if (cursor != null) {
            cursor.close()
        }
    }

    /**
     * Unlike readDecryptedColumn, this returns the raw bytes and reports a failure through the
     * application log and reportError, returning null instead of an empty string.
     */
    fun readBlob(cursor: Cursor, column_name: String): ByteArray? {
        return try {
            cursor.getBlob(cursor.getColumnIndex(column_name))
        } catch (e: Exception) {
            LBApplication.getApplication(context)?.addLog(LogEvent("Could not read column " + column_name + " from Cursor"))
            ViewUtils.reportError(context, e)
            null
        }
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which itself returns -1 when the row is
     * rejected. This method also returns -1 when the call throws or the handle is still null, so
     * -1 covers every failure.
     */
    fun insertRow(table_name: String, values_to_insert: ContentValues): Long {
        if(database == null) {
            reopenDatabase();
        }

        var database_out_id: Long? = null
        try {
            database_out_id = database?.insert(table_name, null, values_to_insert)
        } catch (e:Exception)
        {
            LBApplication.getApplication(context)?.addLog(LogEvent("ErrorInsertingInDb" + " : " + table_name + " StackTrace : " + e.localizedMessage));
            ViewUtils.logEvent("ErrorInsertingInDb", "ErrorInsertingInDb" + " : " + table_name + " StackTrace : " + e.localizedMessage);
        }
        if (database_out_id != null) {
            return database_out_id
        }
        else {
            return -1
        }
    }

    /**
     * Unlike the other data methods, this neither reopens a null handle nor catches exceptions.
     * SQL errors reach the caller, and a null handle makes the call do nothing.
     */
    fun execQuery(query: String) {
        database?.execSQL(query)
    }

    /**
     * Returns null when the query throws or the handle is null. The caller owns the returned
     * cursor and must close it, as getLastLocalNoteId does through closeCursor.
     */
    fun rawQuery(query: String, args: Array<String?>?): Cursor? {
        if(database == null) {
            reopenDatabase();
        }
        try {
            return database?.rawQuery(query, args);
        } catch (e:Exception)
        {
            ViewUtils.reportError(context, e);
        }
        return null;
    }

    /**
     * Returns the number of affected rows, or -1 on an exception or a null handle. So 0 means no
     * row matched, while -1 means the update did not run.
     */
    fun updateRows(table_name: String, values_to_update: ContentValues, where: String, where_args: Array<String?>?): Int {
        if(database == null) {
            reopenDatabase();
        }
        var database_out_id: Int? = null
        try {
            database_out_id =  database?.update(table_name, values_to_update, where, where_args);
        } catch (e:Exception)
        {
            LBApplication.getApplication(context)?.addLog(LogEvent("ErrorUpdatingInDb" + " : " + table_name + " StackTrace : " + e.localizedMessage));
            ViewUtils.reportError(context, e);
        }
        if (database_out_id != null) {
            return database_out_id
        }
        else {
            return -1
        }
    }

    /**
     * A null where deletes every row of the table, as SQLiteDatabase.delete does. The Int count is
     * widened to Long, and -1 means the call threw or the handle was null.
     */
    fun deleteRows(table_name: String, where: String?, where_args: Array<String>?): Long {
        if(database == null) {
            reopenDatabase();
        }
        val rowsDeleted: Int?
        try {
            rowsDeleted =  database?.delete(table_name, where, where_args)
        } catch (e:Exception)
        {
            LBApplication.getApplication(context)?.addLog(LogEvent("ErrorDeletingInDb" + " : " + table_name + " StackTrace : " + e.localizedMessage));
            ViewUtils.reportError(context, e);
            return -1
        }
        return rowsDeleted?.toLong() ?: -1
    }

    /**
     * ORDER BY DESC LIMIT 1 leaves at most one row, so moveToLast lands on the highest
     * localNoteId. That id is returned as text, or an empty string when the table is empty or
     * rawQuery returned null.
     */
    fun getLastLocalNoteId(): String {
        val query: String = "SELECT localNoteId FROM LBNote ORDER BY localNoteId DESC LIMIT 1;"
        val cursor = rawQuery(query, null)
        if (cursor != null && cursor.count >0 ) {
            cursor.moveToLast();
            val localNoteId: String = cursor.getString(cursor.getColumnIndex("localNoteId"))
            closeCursor(cursor);
            return localNoteId
        }
        closeCursor(cursor);
        return "";
    }
}
