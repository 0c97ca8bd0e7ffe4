/*
 * Stores user profiles as encrypted JSON rows in MemberTable, keyed by the SHA-256 hex of the user
 * id. Each avatar is kept separately as a bitmap file named from the id. loadUser and saveUser are
 * the only paths to the table. The public methods build on them to get the current user, save a
 * profile and its picture, merge server profile edits into the stored JSON, and match server user
 * lists to stored profiles. The database and the cipher helper come from LocalStore and are
 * dereferenced with !!, so both must be present.
 */
package app.session

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import app.database.LBSQLiteManager
import app.meeting.UserProfile
import app.util.EncryptedFileStore
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Objects.CountryContacts
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserRepository(context: Context) : LocalStore(context) {

    private fun hasMember(uid: String): Boolean {
        return hasRow("MemberTable", "memberUIDEncryptedColumn", uid)
    }

    private fun loadUser(uid: String): UserProfile? {
        // Rows are looked up by the hashed id, so the raw id never appears in the query, and only
        // the first matching row is read.
        val query = ("SELECT * FROM MemberTable WHERE memberUIDEncryptedColumn='"
                + EncryptedFileStore.sha256Hex(uid)
                + "';")
        val cursor =
            database!!.rawQuery(query, null)
        cursor?.moveToFirst()
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val encryptedJson = cursor.getBlob(cursor.getColumnIndex("memberJSONColumn"))
            // The stored blob is decrypted with the cached helper before it is parsed as JSON.
            val json = LBSQLiteManager.decryptToString(encryptedJson, cachedDbHelper!!)
            try {
                val rawJson = JSONObject(json)
                val profile: UserProfile = UserProfile.load(rawJson) as UserProfile
                // The avatar is loaded from app storage under getPictureKey and attached to the
                // profile before it is returned.
                val picture = LocalStorageManager.getStorageManager(context)
                    .loadBitmap("", this.getPictureKey(profile.getUid()), CountryContacts.StorageLocation.AppDirectory)
                profile.applyAvatar(context, picture)
                // The cursor is closed on the success path and again on the fallthrough below; a
                // JSONException falls through and returns null.
                database!!.closeCursor(cursor)
                return profile
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        database!!.closeCursor(cursor)
        return null
    }

    private fun saveUser(profile: UserProfile): Long {
        val row = ContentValues()
        val uid = ViewUtils.nullToEmpty(profile.getUid())
        val encryptedUid = EncryptedFileStore.sha256Hex(uid)
        val json = ViewUtils.nullToEmpty(profile.getRawJson()).toString()
        try {
            // Only the hashed id and the encrypted JSON are written to the row.
            val encryptedJson = cachedDbHelper!!.encrypt(json.toByteArray(Charsets.UTF_8))
            row.put("memberJSONColumn", encryptedJson)
            row.put("memberUIDEncryptedColumn", encryptedUid)
            // Inserts when no row exists for the id and otherwise updates the row with the same
            // hash. The result is the insert result or the updated-row count, or -1 if encryption
            // or the write throws.
            if (!hasMember(profile.getUid())) {
                return database!!.insertRow("MemberTable", row)
            }
            return database!!.updateRows(
                "MemberTable",
                row,
                "memberUIDEncryptedColumn='$encryptedUid'",
                null
            ).toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * Copies sourceRoot[sourceName].und[0].value into targetRoot[targetName], but only when the
     * target key already exists, so no keys are added. Example: a source of
     * {user_phone:{und:[{value:'555'}]}} sets field_profile_phone to '555' when that key is
     * present. A missing array, an empty array or a non-object first element leaves the target
     * unchanged.
     */
    private fun copyLocalizedValue(
        sourceRoot: JSONObject,
        targetRoot: JSONObject?,
        sourceName: String,
        targetName: String,
    ) {
        val sourceNode = MeetingJsonParser.getJsonObject(sourceRoot, sourceName)
        val values = MeetingJsonParser.getJsonArray(sourceNode, "und")
        if (values == null) {
            return
        }
        try {
            if (values.length() > 0 && values[0] is JSONObject) {
                val value = MeetingJsonParser.getString2(values[0] as JSONObject, "value", true)
                if (targetRoot!!.has(targetName)) {
                    targetRoot.put(targetName, value)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Example: the uid 'u42' gives 'u42_user_picture'. loadUser, loadPicture and savePicture all
     * use this key.
     */
    fun getPictureKey(userUID: String): String {
        return "${userUID}_user_picture"
    }

    fun loadPicture(profile: UserProfile?): Bitmap? {
        if (profile == null) {
            return null
        }
        val picture = LocalStorageManager.getStorageManager(context)
            .loadBitmap("", this.getPictureKey(profile.getUid()), CountryContacts.StorageLocation.AppDirectory)
        // The loaded bitmap is also attached to the profile, so the call changes its argument as
        // well as returning the bitmap.
        profile.applyAvatar(context, picture)
        return picture
    }

    fun getCurrentUser(): UserProfile {
        // The current id comes from an encrypted local file. When no row exists for it, a bare
        // profile is built from two stored text files, so a profile is always returned.
        val uid = EncryptedFileStore.loadText(context, "lb_u_id", cachedDbHelper)
        var profile = loadUser(uid)
        if (profile == null) {
            profile = UserProfile(
                EncryptedFileStore.loadText(context, "lb_u_u", cachedDbHelper),
                EncryptedFileStore.loadText(context, "lb_u_id", cachedDbHelper)
            )
        }
        return profile!!
    }

    fun persistUser(user: UserProfile) {
        // The picture is saved whenever saveUser did not return -1, so an update that matched zero
        // rows still counts as success.
        if (saveUser(user) != -1L) {
            savePicture(user.getUid(), user.getAvatar())
        }
    }

    fun savePicture(uid: String?, bitmap: Bitmap?) {
        // Null or empty ids are ignored, and the picture is written only when hasMember reports a
        // row for the id.
        if (uid == null || uid.isEmpty()) {
            return
        }
        if (hasMember(uid)) {
            LocalStorageManager.getStorageManager(context).saveBitmapToFiles("", getPictureKey(uid), bitmap)
        }
    }

    @Throws(JSONException::class)
    fun updateUser(user: UserProfile, updateResponseJSONObject: JSONObject) {
        // A stored row for the user is required; without one, the !! below throws.
        val storedUser = loadUser(user.getUid())
        val rawJson = storedUser!!.getRawJson()

        // Each call maps one server field onto a stored profile key, using the existing-key rule
        // of copyLocalizedValue.
        copyLocalizedValue(updateResponseJSONObject, rawJson, "field_profile_organization", "user_organization")
        copyLocalizedValue(updateResponseJSONObject, rawJson, "user_occupation", "field_profile_occupation")
        copyLocalizedValue(updateResponseJSONObject, rawJson, "user_global_title", "field_profile_title")
        copyLocalizedValue(updateResponseJSONObject, rawJson, "user_biography", "field_profile_biography")
        copyLocalizedValue(updateResponseJSONObject, rawJson, "user_address", "field_profile_address")
        copyLocalizedValue(updateResponseJSONObject, rawJson, "user_phone", "field_profile_phone")

        var firstName = ""
        // The first and last names follow the same und[0].value path as copyLocalizedValue, and
        // each stays empty on any miss.
        val firstNames =
            MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(updateResponseJSONObject, "field_firstname"), "und")
        if (firstNames != null) {
            try {
                if (firstNames.length() > 0 && firstNames[0] is JSONObject) {
                    firstName = MeetingJsonParser.getString2(firstNames[0] as JSONObject, "value", true)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        var lastName = ""
        val lastNames =
            MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(updateResponseJSONObject, "field_lastname"), "und")
        if (lastNames != null) {
            try {
                if (lastNames.length() > 0 && lastNames[0] is JSONObject) {
                    lastName = MeetingJsonParser.getString2(lastNames[0] as JSONObject, "value", true)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The name is replaced only when both parts are non-empty and the stored JSON already has
        // a name key. Example: first 'X' and last 'Y' give 'X Y'.
        if (!ViewUtils.isNullOrEmpty(firstName) && !ViewUtils.isNullOrEmpty(lastName)) {
            if (rawJson!!.has("name")) {
                rawJson.put("name", "$firstName $lastName")
            }
        }

        storedUser.setRawJson(rawJson)
        // Only the JSON is saved: the picture is left as it is, and the save result is not
        // checked.
        saveUser(storedUser)
    }

    fun loadUsersFromJson(items: JSONArray): ArrayList<UserProfile> {
        // A null parse result gives an empty list.
        val parsed = MeetingJsonParser.parseUserItems(items) ?: return ArrayList()
        val users: ArrayList<UserProfile> = ArrayList()
        for (profile in parsed) {
            // Only users already stored locally are returned, each read from its row rather than
            // from the parsed item. Unknown ids are dropped, and the order follows the parsed
            // list.
            val entity = loadUser(profile.getUid())
            if (entity != null) {
                users.add(entity)
            }
        }
        return users
    }
}
