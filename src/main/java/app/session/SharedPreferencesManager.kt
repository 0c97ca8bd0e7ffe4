/*
 * Stores group selection and other settings in one named shared preferences file. Group ids are
 * encrypted with the AES-GCM cipher and stored as Base64 text. Readers decrypt with the same
 * cipher and return an empty string on any exception, so callers see a failure only as an empty
 * value. getCurrentGroup prefers the last viewed group when the saveLastUsedGroup flag allows it,
 * and otherwise uses the user default group.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.security.AesGcmCipher
import app.util.ViewUtils

class SharedPreferencesManager private constructor(context: Context) : LocalStore(context) {

    private val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences(
            "lbSharedPreferencesFileTag",
            Context.MODE_PRIVATE
        )
    }

    /**
     * This reverses encrypt: Base64 text becomes bytes, which are decrypted and read as UTF-8. Bad
     * Base64 or a failed decryption returns an empty string.
     */
    fun decrypt(toDecrypt: String): String {
        try {
            val decoded = Base64.decode(toDecrypt.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            val result = AesGcmCipher.getInstance(context).decrypt(decoded)
            return String(result, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun clearLastViewedGroup() {
        val preferences = context.getSharedPreferences(
            "lbSharedPreferencesFileTag",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        // Unlike setLastViewedGroup, this writes the empty value without encrypting it.
        editor.putString("lastViewedGroup", "")
        editor.apply()
    }

    fun encrypt(toEncrypt: String): String {
        try {
            val encrypted = AesGcmCipher.getInstance(context)
                .encrypt(toEncrypt.toByteArray(Charsets.UTF_8))
            // Base64.DEFAULT output contains line breaks, which the DEFAULT decoder used on the
            // read side accepts.
            return Base64.encodeToString(encrypted, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * The editor is not committed; changes take effect only when the caller calls apply or commit.
     */
    fun getEditor(): SharedPreferences.Editor {
        val preferences = context.getSharedPreferences(
            "lbSharedPreferencesFileTag",
            Context.MODE_PRIVATE
        )
        return preferences.edit()
    }

    fun getCurrentGroup(): String {
        // The last viewed group is used only when saving is enabled and it decrypts to a non-empty
        // id. Otherwise the default group is returned, which may itself be empty.
        if (isSaveLastUsedGroupEnabled()) {
            val gid = getLastViewedGroup()
            if (!ViewUtils.isNullOrEmpty(gid)) {
                return gid
            }
        }
        return getUserDefaultGroup()
    }

    fun getLastViewedGroup(): String {
        try {
            val preferences = context.getSharedPreferences(
                "lbSharedPreferencesFileTag",
                Context.MODE_PRIVATE
            )
            val lastViewedGroup = preferences.getString("lastViewedGroup", "")
            // This follows the same decode-and-decrypt path as decrypt, applied to the stored
            // lastViewedGroup value.
            val decoded = Base64.decode(lastViewedGroup, Base64.DEFAULT)
            val result = AesGcmCipher.getInstance(context).decrypt(decoded)
            return String(result, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun getUserDefaultGroup(): String {
        try {
            val preferences = context.getSharedPreferences(
                "lbSharedPreferencesFileTag",
                Context.MODE_PRIVATE
            )
            val persistent = preferences.getString("field_user_default_group", "")
            val decoded = Base64.decode(persistent, Base64.DEFAULT)
            val result = AesGcmCipher.getInstance(context).decrypt(decoded)
            return String(result, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun getPreference(name: String): String {
        // Missing keys and stored nulls both come back as an empty string.
        return preferences.getString(name, "") ?: ""
    }

    fun setUserDefaultGroup(udg: String?) {
        try {
            val encrypted =
                AesGcmCipher.getInstance(context).encrypt(udg?.toByteArray(Charsets.UTF_8))
            val encoded = Base64.encodeToString(encrypted, Base64.DEFAULT)
            val preferences = context.getSharedPreferences(
                "lbSharedPreferencesFileTag",
                Context.MODE_PRIVATE
            )
            val editor = preferences.edit()
            editor.putString("field_user_default_group", encoded)
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setLastViewedGroup(activity: Activity, gid: String?) {
        // When saving is disabled the call does nothing, so the earlier stored value stays in
        // place.
        if (!isSaveLastUsedGroupEnabled()) {
            return
        }
        try {
            val cipher = AesGcmCipher.getInstance(context)
            val encrypted =
                cipher.encrypt(gid!!.toByteArray(Charsets.UTF_8))
            val encoded = Base64.encodeToString(encrypted, Base64.DEFAULT)
            // This uses the activity's context but the same file name, so it writes the file that
            // the getters read.
            val preferences = activity.getSharedPreferences(
                "lbSharedPreferencesFileTag",
                Context.MODE_PRIVATE
            )
            val editor = preferences.edit()
            editor.putString("lastViewedGroup", encoded)
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isSaveLastUsedGroupEnabled(): Boolean {
        // The flag defaults to true, so the last group is saved until the flag is stored as false.
        return preferences.getBoolean("saveLastUsedGroup", true)
    }

    companion object {
        private var instance: SharedPreferencesManager? = null

        /**
         * The context passed on the first call is kept for the life of the process.
         */
        fun getInstance(context: Context): SharedPreferencesManager {
            if (instance == null) {
                instance = SharedPreferencesManager(context)
            }
            return instance!!
        }
    }
}
