/*
 * Base class that gives subclasses such as DeviceInfo a Context, the shared SQLite manager and an
 * AesGcmCipher, all obtained in the constructor. It also offers a row check on hashed values.
 */
package app.session;

import android.content.Context;
import android.database.Cursor;

import app.database.LBSQLiteManager;
import app.security.AesGcmCipher;
import app.util.EncryptedFileStore;

public class LocalStore {
    private final Context context;
    private final LBSQLiteManager database;
    private AesGcmCipher dbHelper;

    public LocalStore(Context context) {
        this.context = context;
        this.database = LBSQLiteManager.Companion.getManager(context);
        AesGcmCipher instance = AesGcmCipher.getInstance(context);
        this.dbHelper = instance;
    }

    /**
     * Asks AesGcmCipher for its instance on each call, while getCachedDbHelper returns the one
     * fetched in the constructor.
     */
    public final AesGcmCipher getDbHelper() {
        AesGcmCipher instance = AesGcmCipher.getInstance(getContext());
        return instance;
    }

    /**
     * Matches rows whose column equals the sha256Hex hash of the given value, so the table has to
     * hold hashed values. The cursor is closed on both the found and the not-found path.
     */
    public final boolean hasRow(String tableName, String columnName, String columnToCheckInSha) {
        String str = "SELECT * FROM " + tableName + " WHERE " + columnName + "='" + EncryptedFileStore.sha256Hex(columnToCheckInSha) + "';";
        Cursor cursor = getDatabase().rawQuery(str, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        getDatabase().closeCursor(cursor);
        return false;
    }

    public final Context getContext() {
        return context;
    }

    public final AesGcmCipher getCachedDbHelper() {
        return dbHelper;
    }

    public final LBSQLiteManager getDatabase() {
        return database;
    }
}
