/*
 * Keeps a user's identity on the device in two forms: encrypted plain files (username, password,
 * user id, e-mail) and PBKDF2 hash files of the username, e-mail and password, all encrypted with
 * dbHelper and written through KeyStoreHelper. storeCredentials writes the hash files, and
 * validateCredentials hashes the entered values and compares them against those files. It tries
 * the shared hasher first and then a SHA-1 variant; after a SHA-1 match it can rewrite the hashes
 * with the shared hasher. updateStoredUser writes the plain files only when the user is
 * remembered. One instance is shared through getOrCreate.
 */
package app.session

import android.content.Context
import app.security.CredentialHasher
import app.security.KeyStoreHelper
import app.security.Pbkdf2CredentialHasher
import app.util.EncryptedFileStore
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent

/**
 * The context and dbHelper used below are inherited from LocalStore; the private constructor
 * leaves getOrCreate as the only way to obtain an instance.
 */
class CredentialsManager private constructor(context: Context) : LocalStore(context) {

    /**
     * Filled by getStoredUsername; an empty value is stored but treated as a miss, so the file is
     * read again on the next call.
     */
    private var cachedUsername: String? = null

    fun clearCachedUsername() {
        cachedUsername = null
    }

    /**
     * Each save catches its own exceptions, so a failure writing the e-mail hash does not stop the
     * username and password hashes from being written.
     */
    fun storeCredentials(username: String, password: String, userEmail: String) {
        LBApplication.getApplication(context)?.addLog(LogEvent("Create and store PBKDF2 files"))
        saveEmailHash(userEmail)
        saveUsernameHash(username)
        savePasswordHash(password)
    }

    fun hasStoredPassword(): Boolean {
        // Checks the password hash file, not the plain password file; whitespace-only content
        // counts as absent.
        return EncryptedFileStore.loadText(context, "lb_u_p_pbkdf", dbHelper).trim().isNotEmpty()
    }

    fun validateCredentials(username: String, password: String): Boolean {
        val primary = Pbkdf2CredentialHasher.getInstance()
        if (matchesStoredHashes(context, username, password, primary)) {
            return true
        }

        // Fall back to the weaker hasher; on a match, re-hash the stored credentials with the current one
        val hadSha256Support = primary.supportsSha256Pbkdf2()
        val legacy = Pbkdf2CredentialHasher().useSha1()
        val matchedToLegacy = matchesStoredHashes(context, username, password, legacy)
        if (matchedToLegacy && hadSha256Support) {
            val email = getStoredEmail()
            val storedUsername = getStoredUsername()
            // Empty stored values fall back to the entered username, so a user with no stored
            // username or e-mail gets both of those hashes rebuilt from what they typed.
            storeCredentials(
                storedUsername.ifEmpty { username },
                password,
                email.ifEmpty { username }
            )
        }

        // The result reflects only the legacy comparison, whether or not the hashes were
        // rewritten.
        return matchedToLegacy
    }

    fun getStoredUserId(): String {
        return EncryptedFileStore.loadText(context, "lb_u_id", dbHelper)
    }

    fun saveUserId(userId: String) {
        writeEncryptedFile(userId, "lb_u_id")
    }

    /**
     * Looks at the plain files lb_u_p and lb_u_u, which are written only when the user chose to be
     * remembered; both must be non-blank.
     */
    fun hasValidStoredCredentials(): Boolean {
        val storedPassword = EncryptedFileStore.loadText(context, "lb_u_p", dbHelper).trim()
        val storedUsername = EncryptedFileStore.loadText(context, "lb_u_u", dbHelper).trim()

        return !(ViewUtils.isNullOrEmpty(storedPassword) || ViewUtils.isNullOrEmpty(storedUsername))
    }

    fun updateStoredUser(
        rememberUser: Boolean,
        username: String,
        password: String?,
        userId: String,
        userEmail: String
    ) {
        // When the user is not remembered, only the id is written and any earlier username, e-mail
        // or password files are left as they are.
        if (rememberUser) {
            try {
                saveUserFiles(username, password, userId, userEmail)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            saveUserId(userId)
        }
    }

    private fun saveUserFiles(
        username: String,
        password: String?,
        userId: String,
        userEmail: String
    ) {
        LBApplication.getApplication(context)?.addLog(LogEvent("Saving user credentials in files"))
        try {
            writeEncryptedFile(username, "lb_u_u")
            writeEncryptedFile(userId, "lb_u_id")
            writeEncryptedFile(userEmail, "lb_u_mail")
            // A null password leaves an existing lb_u_p file unchanged.
            if (password != null) {
                writeEncryptedFile(password, "lb_u_p")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getStoredUsername(): String {
        val cached = cachedUsername
        // Only a non-empty cached value short-circuits the file read.
        if (!cached.isNullOrEmpty()) {
            return cached
        }
        val stored = EncryptedFileStore.loadText(context, "lb_u_u", dbHelper).trim()
        cachedUsername = stored
        return stored
    }

    fun getStoredEmail(): String {
        val stored = EncryptedFileStore.loadText(context, "lb_u_mail", dbHelper).trim()
        return stored
    }

    fun getStoredPassword(): String {
        return EncryptedFileStore.loadText(context, "lb_u_p", dbHelper).trim()
    }

    fun savePasswordHash(password: String) {
        try {
            val hashed =
                Pbkdf2CredentialHasher.getInstance()
                    .hashCredentials(LBApplication.getApplication(context), dbHelper, password)
            val dat = hashed.toByteArray(Charsets.UTF_8)
            // The hash text is stored as UTF-8 bytes and read back by EncryptedFileStore.loadText
            // with the same dbHelper in hasStoredPassword and matchesStoredHashes.
            KeyStoreHelper.writeFile("lb_u_p_pbkdf", dbHelper.encrypt(dat), LBApplication.getApplication(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false for null data or when encryption or writing throws, and true otherwise.
     */
    fun writeEncryptedFile(data: String?, fileName: String): Boolean {
        if (data == null) {
            return false
        }

        return try {
            KeyStoreHelper.writeFile(fileName, dbHelper.encrypt(data.toByteArray(Charsets.UTF_8)), context)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun saveUsernameHash(username: String) {
        try {
            val hashed =
                Pbkdf2CredentialHasher.getInstance()
                    .hashCredentials(LBApplication.getApplication(context), dbHelper, username)
            val dat = hashed.toByteArray(Charsets.UTF_8)
            KeyStoreHelper.writeFile("lb_u_u_pbkdf", dbHelper.encrypt(dat), LBApplication.getApplication(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveEmailHash(email: String) {
        try {
            val hashed =
                Pbkdf2CredentialHasher.getInstance()
                    .hashCredentials(LBApplication.getApplication(context), dbHelper, email)
            val dat = hashed.toByteArray(Charsets.UTF_8)
            KeyStoreHelper.writeFile("lb_mail_pbkdf2", dbHelper.encrypt(dat), LBApplication.getApplication(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both inputs are hashed with the given hasher and compared by exact string equality against
     * the stored hash files, so a login with the e-mail address passes through the lb_mail_pbkdf2
     * comparison.
     */
    private fun matchesStoredHashes(
        context: Context,
        username: String,
        password: String,
        hasher: CredentialHasher
    ): Boolean {
        val cipher = dbHelper
        val usernameHash = hasher.hashCredentials(context, cipher, username)
        val passwordHash = hasher.hashCredentials(context, cipher, password)
        val storedUsernameHash = EncryptedFileStore.loadText(context, "lb_u_u_pbkdf", cipher)
        val storedPasswordHash = EncryptedFileStore.loadText(context, "lb_u_p_pbkdf", cipher)

        // The username may match either the stored username hash or the stored e-mail hash
        val matches =
            (usernameHash == storedUsernameHash ||
                usernameHash == EncryptedFileStore.loadText(context, "lb_mail_pbkdf2", cipher)) &&
                passwordHash == storedPasswordHash

        return matches
    }

    companion object {
        private var instance: CredentialsManager? = null

        /**
         * Created lazily on the first call; later calls ignore their context argument and return
         * that first instance.
         */
        fun getOrCreate(context: Context): CredentialsManager {
            if (instance == null) {
                instance = CredentialsManager(context)
            }
            return instance as CredentialsManager
        }
    }
}
