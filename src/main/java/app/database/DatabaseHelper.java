/*
 * Creates and upgrades the app's local SQLite schema through Android's SQLiteOpenHelper.
 * getInstance hands out one shared helper built on the application context. The framework calls
 * onCreate when no database file exists, and it creates every table in its latest form. When the
 * stored version is below DATABASE_VERSION, the framework calls onUpgrade instead, which runs
 * numbered steps from 3 to 22 in ascending order. A step runs only if the upgrade crosses its
 * number, and most steps go through migrate, which logs a failing statement and moves on. A schema
 * change therefore needs both a new create statement in onCreate and a new step in onUpgrade.
 */
package app.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Because the constructor is private, callers reach the database only through getInstance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "LB_DATABASE.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file and passes
     * both to onUpgrade. A step numbered above this value never runs, because migrate requires
     * newVersion to reach the step's number.
     */
    private static final int DATABASE_VERSION = 22;


    /**
     * Filled on the first getInstance call and returned on every later one, so all callers share
     * one open-helper object.
     */
    private static DatabaseHelper instance = null;

    /**
     * Passing a null cursor factory makes queries use SQLiteOpenHelper's default cursors.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds one ALTER TABLE statement for a column of declared type blob. For example,
     * ("LBGroup", "groupKPI") gives "ALTER TABLE LBGroup ADD COLUMN groupKPI blob". Names are
     * concatenated as given, so they must be valid SQL identifiers.
     */
    private String addBlobColumn(String table, String column) {
        return "ALTER TABLE " + table + " ADD COLUMN " + column + " blob";
    }

    /**
     * Same statement as addBlobColumn but with varchar(255). SQLite gives this declared type text
     * affinity and does not enforce the length.
     */
    private String addVarcharColumn(String table, String column) {
        return "ALTER TABLE " + table + " ADD COLUMN " + column + " varchar(255)";
    }

    /**
     * Runs the statements when the upgrade crosses the given version.
     * A failing statement is logged and the remaining ones still run.
     */
    private void migrate(SQLiteDatabase db, int newVersion, int oldVersion, int version, String[] statements) {
        // The step runs only when its number lies in (oldVersion, newVersion]. Upgrading from 19
        // to 22 runs step 20 (22 >= 20 and 19 < 20), but skips step 19 (19 < 19 is false). Each
        // step therefore runs at most once per upgrade.
        if (newVersion >= version && oldVersion < version) {
            for (String statement : statements) {
                try {
                    db.execSQL(statement);
                } catch (SQLException e) {
                    // SQLiteException extends android.database.SQLException, so errors such as a
                    // duplicate column are caught here instead of leaving onUpgrade.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used to get the unique instance of this object
     *
     * @param context the context
     * @return the instance of DatabaseHelper
     */
    public static DatabaseHelper getInstance(Context context) {
        // Only the first caller's context is used; the context passed on later calls is ignored.
        if (instance == null) {
            // The static field keeps the long-lived application context rather than the caller's
            // context, so a short-lived component passed in is not retained.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a new database file, and onUpgrade is not called then, so every
        // column added by upgrade steps must also appear here. Most columns are declared blob, and
        // SQLite's dynamic typing lets them hold any value.
        db.execSQL("create table LBAMeeting(_id integer primary key autoincrement, address blob ,completeDict blob ,isArchived blob ,isArchivedAllOffline varchar(255) ,lastSync blob ,meetingDescription blob ,nid blob ,nidStringEncrypted varchar(255) ,startDate blob ,startDateTimeStamp real ,endDateTimeStamp real ,title blob ,is_first_of_list blob ,userID blob ,MeetingSyncLifetime blob ,userIDStringEncrypted varchar(255) ,vcLink blob);");

        db.execSQL("create table LBADocument(title blob ,path blob ,size blob ,dateSync blob ,canPrint blob ,date blob ,fileName blob ,localURL blob ,meetingID blob ,meetingIDStringEncrypted varchar(255) ,mime_type blob ,nid blob ,nidStringEncrypted varchar(255) ,userID blob ,lbIsNew blob ,userIDStringEncrypted varchar(255) ,lastViewedPageYp blob ,lastViewedPage blob ,contentHolderType blob ,contentHolderDocumentationTree blob ,documentHasBeenUnsyncedByUser blob ,DocumentSyncLifetime blob ,documentTid blob ,DocumentToolID blob ,documentHasWatermark blob ,documentWatermarkHash blob ,DocumentToolIDSHA varchar(255) ,contentHolderId blob);");
        db.execSQL("create table LBNote(localNoteId integer primary key autoincrement, changed blob ,height blob ,localName blob ,imagePath blob ,nid blob ,nidStringEncrypted varchar(255) ,isDeleted varchar(255) ,isUpdated varchar(255) ,documentID blob ,documentIDStringEncrypted varchar(255) ,is_saved_offline varchar(255) ,width blob ,shareNote blob ,localChanged blob ,page blob ,xPos blob ,yPos blob ,x blob ,y blob ,notePageWidth blob ,noteContent blob ,notesharerUsername blob ,noteType blob ,noteShareable blob ,noteRelativeWidth blob ,is_synced blob);");
        db.execSQL("create table LBGroup(_id integer primary key autoincrement, name blob ,canPrint blob ,nid blob ,groupLogoLocalName blob ,groupWeight blob ,disabledFeaturesJSON blob ,groupMission blob ,groupMissionTitle blob ,groupMemberJSONArray blob ,groupSyncLifeTime blob ,groupCanSync blob ,groupKPI blob ,nidEncryptedString varchar(255));");

        db.execSQL("create table if not exists LBCrashReport(crashLocalId integer primary key autoincrement, reportDate blob ,reportEvent blob);");
        db.execSQL("create table if not exists LBCrashInfo(crashMessage blob ,crashStacktrace blob);");
        db.execSQL("create table OfflineDocumentation(OfflineDocumentationAutoId integer primary key autoincrement, offlineDocumentationGroupID varchar(255) ,OfflineDocumentationLastSync blob ,offlineDocumentationGroupIDEncrypted blob ,OfflineDocumentationTree blob);");
        db.execSQL("create table DocumentationFolders(OfflineDocumentationAutoId integer primary key autoincrement, FolderGroupIDSha varchar(255) ,FolderJSON blob ,FolderTidSHA varchar(255));");
        db.execSQL("create table if not exists MemberTable(_id integer primary key autoincrement, memberUIDEncryptedColumn varchar(255) ,memberGroupSHAColumn varchar(255) ,memberJSONColumn blob);");
        db.execSQL("create table if not exists LBLatestActivitiesTable(LatestActivityGroupNid blob ,LatestActivityLastSync blob ,LatestActivityGroupNidSHA varchar(255) ,LatestActivityJSON blob);");
        db.execSQL("create table if not exists LBLocalNodeTable(LocalNodeNid blob ,LocalNodeNidSHA varchar(255) ,LocalNodeGroupNidSHA varchar(255) ,LocalNodeType blob ,LocalNodeTypeSHA256 varchar(255) ,LocalNodeTitle blob ,LocalNodeChanged blob ,LocalNodeAuthor blob ,LocalNodeCompleteJSON blob ,LocalNodeSyncLifetime blob ,LocalNodeLastSync blob ,LocalNodeCommentsJSON blob);");
        db.execSQL("create table SurveyData(SurveysAutoId integer primary key autoincrement, SurveyID varchar(255) ,SurveyListChoicesHashMap blob ,SurveySubmissionDate blob ,SurveyTextChoicesHashMap blob);");
        db.execSQL("create table OfflineLogsData(id integer primary key autoincrement, node_id varchar(255) ,time_stamp blob);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All step statements are built up front as plain strings; nothing runs until a version
        // check below passes.
        String sql_Content_Holder_Type = "ALTER TABLE LBADocument ADD COLUMN contentHolderType blob";
        String sql_Content_Holder_Documentation_Tree = "ALTER TABLE LBADocument ADD COLUMN contentHolderDocumentationTree blob";
        String sql_Document_has_been_unsynced_by_user = "ALTER TABLE LBADocument ADD COLUMN documentHasBeenUnsyncedByUser blob";
        String sql_Document_Tid = "ALTER TABLE LBADocument ADD COLUMN documentTid blob";
        String sql_Note_Page_Width = "ALTER TABLE LBNote ADD COLUMN notePageWidth blob";
        String sql_Group_Logo_Local_Name = addBlobColumn("LBGroup", "groupLogoLocalName");
        String sql_Disabled_Group_Features = addBlobColumn("LBGroup", "disabledFeaturesJSON");
        String sql_Group_Weight = addBlobColumn("LBGroup", "groupWeight");
        String sql_Offline_Group_ID = addBlobColumn("OfflineDocumentation", "offlineDocumentationGroupIDEncrypted");
        String sql_Meeting_Sync_Lifetime = addBlobColumn("LBAMeeting", "MeetingSyncLifetime");
        String sql_Document_Sync_Lifetime = addBlobColumn("LBADocument", "DocumentSyncLifetime");
        String sql_Meeting_Archived_All_Offline = addBlobColumn("LBAMeeting", "isArchivedAllOffline");
        String sql_Group_Mission = addBlobColumn("LBGroup", "groupMission");
        String sql_Group_Mission_Title = addBlobColumn("LBGroup", "groupMissionTitle");
        String sql_Group_Member_JSON_Array = addBlobColumn("LBGroup", "groupMemberJSONArray");
        String sql_Start_Date_Time_Stamp = addBlobColumn("LBAMeeting", "startDateTimeStamp");
        String sql_Meeting_End_Date_Time_Stamp = addBlobColumn("LBAMeeting", "endDateTimeStamp");
        String sql_Document_Tool_ID = addBlobColumn("LBADocument", "DocumentToolID");
        String sql_Document_Tool_ID_SHA = addVarcharColumn("LBADocument", "DocumentToolIDSHA");
        String sql_Local_Changed = addVarcharColumn("LBNote", "localChanged");
        String sql_Group_Sync_lifetime = addBlobColumn("LBGroup", "groupSyncLifeTime");
        String sql_Group_Can_Sync = addBlobColumn("LBGroup", "groupCanSync");
        String sql_Group_KPI = addBlobColumn("LBGroup", "groupKPI");
        String sql_Note_Content = addBlobColumn("LBNote", "noteContent");
        String sql_Note_Sharer_Username = addBlobColumn("LBNote", "notesharerUsername");
        String sql_Note_Type = addBlobColumn("LBNote", "noteType");
        String sql_Note_Shareable = addBlobColumn("LBNote", "noteShareable");
        String sql_Note_Relative_Width = addBlobColumn("LBNote", "noteRelativeWidth");
        String sql_Document_Has_Watermark = addBlobColumn("LBADocument", "documentHasWatermark");
        String sql_Document_Hash_Watermark = addVarcharColumn("LBADocument", "documentWatermarkHash");
        String sql_Meeting_Virtual_Cube_Link = addBlobColumn("LBAMeeting", "vcLink");
        // This step checks only oldVersion and has no catch, so an SQLException here leaves
        // onUpgrade, unlike in the steps after it.
        if (oldVersion < 3) {
            String sql_LBNoteSynched = "ALTER TABLE LBNote ADD COLUMN is_synced blob";
            db.execSQL(sql_LBNoteSynched);
        }
        // Steps 4 to 7 inline migrate's version check but wrap the whole step in one try.
        if (newVersion >= 4 && oldVersion < 4) {
            try {
                String sql_LBDocumentIsNotified = "ALTER TABLE LBADocument ADD COLUMN lbIsNew blob";
                db.execSQL(sql_LBDocumentIsNotified);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 5 && oldVersion < 5) {
            try {
                // If this ALTER fails, the shared try skips the lastViewedPageYp statement that
                // follows.
                String sql_LBDocumentLastViewedPage = "ALTER TABLE LBADocument ADD COLUMN lastViewedPage blob";
                db.execSQL(sql_LBDocumentLastViewedPage);

                String sql_LBDocumentLastViewedPageYp = "ALTER TABLE LBADocument ADD COLUMN lastViewedPageYp blob";
                db.execSQL(sql_LBDocumentLastViewedPageYp);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (newVersion >= 6 && oldVersion < 6) {
            try {
                // This is the same statement as in onCreate, and "if not exists" makes it a no-op
                // when the table is already there.
                db.execSQL("create table if not exists LBCrashReport(crashLocalId integer primary key autoincrement, reportDate blob ,reportEvent blob);");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 7 && oldVersion < 7) {
            try {
                db.execSQL("create table if not exists LBCrashInfo(crashMessage blob ,crashStacktrace blob);");
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        // From here on each step goes through migrate, in ascending order, because later ALTERs
        // expect tables created by earlier steps.
        migrate(db, newVersion, oldVersion, 8, new String[]{sql_Content_Holder_Type,
                sql_Content_Holder_Documentation_Tree,
                sql_Document_has_been_unsynced_by_user});
        // A plain "create table" fails if the table exists; migrate logs that failure and runs the
        // second statement anyway.
        migrate(db, newVersion, oldVersion, 9, new String[]{
                "create table OfflineDocumentation(OfflineDocumentationAutoId integer primary key autoincrement, offlineDocumentationGroupID varchar(255) ,OfflineDocumentationLastSync blob ,offlineDocumentationGroupIDEncrypted blob ,OfflineDocumentationTree blob);",
                "create table DocumentationFolders(OfflineDocumentationAutoId integer primary key autoincrement, FolderGroupIDSha varchar(255) ,FolderJSON blob ,FolderTidSHA varchar(255));"});
        migrate(db, newVersion, oldVersion, 10, new String[]{sql_Document_Tid});
        migrate(db, newVersion, oldVersion, 11, new String[]{sql_Note_Page_Width});
        // Take an upgrade from 8. Step 9 creates OfflineDocumentation already holding
        // offlineDocumentationGroupIDEncrypted, so sql_Offline_Group_ID fails here as a duplicate
        // column, and migrate logs it and continues with the rest of step 12.
        migrate(db, newVersion, oldVersion, 12, new String[]{sql_Group_Logo_Local_Name,
                sql_Disabled_Group_Features,
                sql_Group_Weight,
                sql_Offline_Group_ID,
                "create table if not exists MemberTable(_id integer primary key autoincrement, memberUIDEncryptedColumn varchar(255) ,memberGroupSHAColumn varchar(255) ,memberJSONColumn blob);",
                "create table if not exists LBLatestActivitiesTable(LatestActivityGroupNid blob ,LatestActivityLastSync blob ,LatestActivityGroupNidSHA varchar(255) ,LatestActivityJSON blob);",
                sql_Meeting_Archived_All_Offline,
                "create table if not exists LBLocalNodeTable(LocalNodeNid blob ,LocalNodeNidSHA varchar(255) ,LocalNodeGroupNidSHA varchar(255) ,LocalNodeType blob ,LocalNodeTypeSHA256 varchar(255) ,LocalNodeTitle blob ,LocalNodeChanged blob ,LocalNodeAuthor blob ,LocalNodeCompleteJSON blob ,LocalNodeSyncLifetime blob ,LocalNodeLastSync blob ,LocalNodeCommentsJSON blob);",
                sql_Meeting_Sync_Lifetime,
                sql_Group_Mission,
                sql_Group_Mission_Title,
                sql_Group_Member_JSON_Array,
                sql_Start_Date_Time_Stamp,
                sql_Meeting_End_Date_Time_Stamp,
                sql_Document_Sync_Lifetime});
        migrate(db, newVersion, oldVersion, 13, new String[]{sql_Document_Tool_ID, sql_Document_Tool_ID_SHA});
        migrate(db, newVersion, oldVersion, 14, new String[]{sql_Local_Changed});
        migrate(db, newVersion, oldVersion, 15, new String[]{
                "create table SurveyData(SurveysAutoId integer primary key autoincrement, SurveyID varchar(255) ,SurveyListChoicesHashMap blob ,SurveySubmissionDate blob ,SurveyTextChoicesHashMap blob);"});
        migrate(db, newVersion, oldVersion, 16, new String[]{sql_Group_Sync_lifetime, sql_Group_Can_Sync});
        migrate(db, newVersion, oldVersion, 17, new String[]{sql_Group_KPI});
        migrate(db, newVersion, oldVersion, 18, new String[]{sql_Note_Content,
                sql_Note_Sharer_Username,
                sql_Note_Type,
                sql_Note_Shareable});
        migrate(db, newVersion, oldVersion, 19, new String[]{sql_Note_Relative_Width});
        migrate(db, newVersion, oldVersion, 20, new String[]{sql_Document_Has_Watermark, sql_Document_Hash_Watermark});
        migrate(db, newVersion, oldVersion, 21, new String[]{sql_Meeting_Virtual_Cube_Link});
        // This step's number equals DATABASE_VERSION, so a new step goes after it together with a
        // higher DATABASE_VERSION.
        migrate(db, newVersion, oldVersion, 22, new String[]{
                "create table OfflineLogsData(id integer primary key autoincrement, node_id varchar(255) ,time_stamp blob);"});

    }

}
