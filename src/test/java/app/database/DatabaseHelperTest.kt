/*
 * Checks, under Robolectric, that opening the local SQLite store through DatabaseHelper's shared
 * instance on a new application gives schema version 22 and creates all the tables the app uses.
 */
package app.database

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    @Test
    fun newInstallOpensTheLocalStoreWithItsTables() {
        val db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).writableDatabase
        assertEquals(22, db.version)
        val tables = mutableSetOf<String>()
        db.rawQuery("select name from sqlite_master where type = 'table'", null).use { c ->
            while (c.moveToNext()) tables.add(c.getString(0))
        }
        // containsAll lets the store hold extra tables, such as SQLite's or Android's own; only a
        // missing name fails the test.
        assertTrue(tables.containsAll(listOf("LBAMeeting", "LBADocument", "LBNote", "LBGroup", "LBCrashReport",
            "LBCrashInfo", "OfflineDocumentation", "DocumentationFolders", "MemberTable", "LBLatestActivitiesTable",
            "LBLocalNodeTable", "SurveyData", "OfflineLogsData")))
    }
}
