/*
 * Keeps app data on disk as encrypted files under the app's files and cache directories and prunes
 * it against stored records. Bitmaps are turned into Base64 text, encrypted and written by
 * writeFile; loading reverses this through readDecryptedString and decodeBitmap.
 * deleteLoneDocuments checks each document record against the meeting, folder and tool stores and
 * calls deleteDocument. deleteDocument removes the file named by the nid and then its LBADocument
 * row, keyed by the SHA-256 hex of that nid. The companion holds the shared instance from
 * getStorageManager, along with path helpers, deletion and reset routines, and setup of the server
 * URL from the encrypted lb_u file.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Log
import app.database.LBSQLiteManager
import app.meeting.MeetingFile
import app.belvenor.WebServiceClient
import app.security.AesGcmCipher
import app.security.KeyStoreHelper
import app.util.EncryptedFileStore
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Built only through getStorageManager, so the context passed to the first call is the one the
 * shared instance keeps.
 */
class LocalStorageManager private constructor(context: Context) : LocalStore(context) {

    /**
     * Read errors and decryption failures are not caught here and reach the caller; loadBitmap and
     * loadBitmapFrom catch them and return null.
     */
    private fun decodeBitmap(file: File): Bitmap? {
        val decoded = readDecryptedString(file)

        val utils = ViewUtils
        val bitmap = utils.decodeBase64Bitmap(decoded.orEmpty())

        utils.logEvent("RetrievingFile", "decoded file path $file")

        return bitmap
    }

    private fun readDecryptedString(file: File): String {
        // The buffer matches the file's length in bytes; a missing file makes inputStream throw
        // FileNotFoundException, which the callers catch.
        val bytes = ByteArray(file.length().toInt())
        file.inputStream().use { stream ->
            stream.read(bytes)
        }

        // Decrypts with the AesGcmCipher instance for this context and reads the plaintext back as
        // UTF-8, which matches how saveBitmapToCache encodes before encrypting.
        val decrypted = AesGcmCipher.getInstance(context).decrypt(bytes)
        return String(decrypted, Charsets.UTF_8)
    }

    /**
     * Removes documents whose owner no longer exists. A document with no meeting id, no folder id
     * (documentTid) and no tool id (subtitle) is deleted outright. Otherwise each id that is
     * present is checked against its own store, and a missing owner for any one of them deletes
     * the document. Example: meetingId is set and stored, but folderId is set and not stored, so
     * the folder check deletes it.
     */
    fun deleteLoneDocuments() {
        val documents = LocalDocumentManager.obtain(context).getAllDocuments()
        val utils = ViewUtils
        // Returns early on an empty list, so the folder and tool stores are never created.
        if (!utils.isNotEmpty(documents)) return

        val folderStore = OfflineDocumentationStore(context)
        val tools = ToolsManager(context)

        utils.logEvent("DeletingLoneDocuments", "All stored documents list size = ${documents.size}")

        for (document in documents) {
            val meetingId = document.meetingId
            val folderId = document.documentTid
            val toolId = document.subtitle

            val hasMeeting = !utils.isNullOrEmpty(meetingId)
            val hasFolder = !utils.isNullOrEmpty(folderId)
            val hasTool = !utils.isNullOrEmpty(toolId)

            if (!hasMeeting && !hasFolder && !hasTool) {
                getStorageManager(context).deleteDocument(document.fileId)
                utils.logEvent(
                    "DeletingLoneDocuments",
                    "Deleted document which has no meeting $meetingId, folder $folderId or tool id $toolId Doc id = ${document.fileId}"
                )
                // Skips the owner checks, which would all be false anyway for a document with no
                // ids.
                continue
            }

            // The three checks are independent rather than else-if. A later deleteDocument call
            // for the same fileId finds no file, so it leaves the table untouched.
            if (hasMeeting) {
                val meetingStored = LocalMeetingsManager.getInstance(context).meetingExists(meetingId)
                utils.logEvent("DeletingLoneDocuments", "Checking if meeting $meetingId is still stored = $meetingStored")
                if (!meetingStored) {
                    getStorageManager(context).deleteDocument(document.fileId)
                    utils.logEvent("DeletingLoneDocuments", "Deleted document of  meeting = $meetingId")
                }
            }

            if (hasFolder) {
                val folderStored = folderStore.isFolderStored(folderId.orEmpty())
                utils.logEvent("DeletingLoneDocuments", "Checking if folder $folderId is still stored = $folderStored")
                if (!folderStored) {
                    getStorageManager(context).deleteDocument(document.fileId)
                    utils.logEvent("DeletingLoneDocuments", "Deleted document of folder = $folderId")
                }
            }

            if (hasTool) {
                val toolStored = tools.isNodeStored(toolId.orEmpty())
                utils.logEvent("DeletingLoneDocuments", "Checking if tool $toolId is still stored = $toolStored")
                if (!toolStored) {
                    getStorageManager(context).deleteDocument(document.fileId)
                    utils.logEvent("DeletingLoneDocuments", "Deleted document of tool = $toolId")
                }
            }
        }
    }

    /**
     * Deletes the file named by the nid at the top of filesDir. Only if that file existed is its
     * LBADocument row removed, matched on nidStringEncrypted, which holds the SHA-256 hex of the
     * nid. The query over all rows only checks that the table is not empty; nothing is read from
     * it.
     */
    fun deleteDocument(nid: String?) {
        val manager = LBSQLiteManager.getManager(context)
        val cursor = manager.rawQuery("SELECT * FROM LBADocument;", null)
        cursor?.moveToFirst()

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val encrypted = EncryptedFileStore.sha256Hex(nid)

            if (deleteFileIfExists(context, nid)) {
                manager.deleteRows("LBADocument", "nidStringEncrypted=?", arrayOf(encrypted))
            }

        }
        // The cursor is closed through the manager whether or not rows were found.
        if (cursor != null) manager.closeCursor(cursor)
    }

    /**
     * Encodes the bitmap as Base64 UTF-8 text, encrypts it with cachedDbHelper and writes it under
     * filesDir. Any exception, including a missing subfolder, gives false instead of propagating.
     */
    fun saveBitmapToFiles(subFolderName: String, bitmapName: String?, bitmap: Bitmap?): Boolean {
        try {
            val encoded = ViewUtils.bitmapToBase64(bitmap)
            val encrypted = cachedDbHelper.encrypt(encoded.toByteArray(Charsets.UTF_8))

            writeFile(context, true, subFolderName, bitmapName, encrypted)
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Same steps as saveBitmapToFiles, but encrypts with AesGcmCipher and writes under cacheDir.
     */
    fun saveBitmapToCache(subFolderName: String, bitmapName: String?, bitmap: Bitmap?): Boolean {
        try {
            val encoded = ViewUtils.bitmapToBase64(bitmap)
            val encrypted = AesGcmCipher.getInstance(context).encrypt(encoded.toByteArray(Charsets.UTF_8))

            writeFile(context, false, subFolderName, bitmapName, encrypted)
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Reads from the top level of filesDir. The empty subfolder makes the child path start with a
     * slash, and File resolves that under filesDir.
     */
    fun getBitmap(bitmapName: String?): Bitmap? {
        return loadBitmap("", bitmapName, CountryContacts.StorageLocation.AppDirectory)
    }

    /**
     * Resolves the file under filesDir for AppDirectory and under cacheDir for any other location.
     * A missing file or failed decryption is logged and gives null.
     */
    fun loadBitmap(subFolderName: String, bitmapName: String?, fileRootDirectory: CountryContacts.StorageLocation): Bitmap? {
        return try {
            val file = if (fileRootDirectory == CountryContacts.StorageLocation.AppDirectory) {
                File(context.filesDir, "$subFolderName/$bitmapName")
            } else {
                File(context.cacheDir, "$subFolderName/$bitmapName")
            }
            decodeBitmap(file)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Loads from the top level of filesDir and scales to the given width with ViewHelper. A null
     * original is passed on to scaleBitmapToWidth unchanged.
     */
    fun loadScaledBitmap(bitmapName: String?, width: Int): Bitmap? {
        val original = loadBitmap("", bitmapName, CountryContacts.StorageLocation.AppDirectory)
        return ViewHelper.scaleBitmapToWidth(original, width)
    }

    /**
     * Boolean form of loadBitmap: true selects filesDir and false selects cacheDir. Every
     * exception gives null.
     */
    fun loadBitmapFrom(filesDirectory: Boolean, subFolderName: String, bitmapName: String?): Bitmap? {
        return try {
            val file = if (filesDirectory) {
                File(context.filesDir, "$subFolderName/$bitmapName")
            } else {
                File(context.cacheDir, "$subFolderName/$bitmapName")
            }
            decodeBitmap(file)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the decrypted UTF-8 text of the named file at the top level of filesDir. It gives
     * null when the file is missing or fails to decrypt.
     */
    fun readDecryptedText(bitmapName: String): String? {
        return try {
            val file = File(context.filesDir, "/$bitmapName")
            readDecryptedString(file)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        /**
         * Set once by getStorageManager and never cleared in this class.
         */
        private var instance: LocalStorageManager? = null

        /**
         * Joins the base directory, the subfolder plus a slash, and the file name as plain
         * strings. Any separator between the base and the subfolder must therefore come from
         * subFolderName itself. FileOutputStream creates or overwrites the file but does not
         * create missing folders.
         */
        private fun writeFile(context: Context, filesDirectory: Boolean, subFolderName: String, fileName: String?, content: ByteArray) {
            val directory = "$subFolderName/"
            val basePath = if (filesDirectory) context.filesDir else context.cacheDir
            val filePath = "${basePath}${directory}${fileName}"

            FileOutputStream(filePath).use { stream ->
                stream.write(content)
            }

            ViewUtils.logEvent("SavingFile", "decoded file path $filePath")
        }

        /**
         * Counts every entry in the subfolder, files and directories alike. A missing folder or
         * unreadable listing gives 0.
         */
        fun countFiles(context: Context, filesDirectory: Boolean, subFolderName: String): Int {
            val folder = if (filesDirectory) File(context.filesDir, subFolderName) else File(context.cacheDir, subFolderName)
            val files = folder.listFiles() ?: return 0

            return files.size
        }

        /**
         * Uses the same string-joined path as fileFor, so subFolderName needs its own leading
         * slash to land inside the base directory.
         */
        fun fileExists(context: Context, filesDirectory: Boolean, subFolderName: String, fileName: String?): Boolean {
            return fileFor(context, filesDirectory, subFolderName, fileName).exists()
        }

        /**
         * Deletes the named file and its dec_-prefixed copy from both filesDir and cacheDir, four
         * paths in all; with the default name this covers pdf and dec_pdf. Missing files are
         * skipped, and delete results are ignored.
         */
        fun deleteFileEverywhere(context: Context, fileName: String = "pdf") {
            val filesPdf = "${context.filesDir}/$fileName"
            val cachePdf = "${context.cacheDir}/$fileName"
            val filesDecryptedPdf = "${context.filesDir}/dec_$fileName"
            val cacheDecryptedPdf = "${context.cacheDir}/dec_$fileName"

            val fileInFiles = File(filesPdf)
            val fileInCache = File(cachePdf)
            val decryptedFileInFiles = File(filesDecryptedPdf)
            val decryptedFileInCache = File(cacheDecryptedPdf)

            if (fileInFiles.exists()) fileInFiles.delete()
            if (fileInCache.exists()) fileInCache.delete()
            if (decryptedFileInFiles.exists()) decryptedFileInFiles.delete()
            if (decryptedFileInCache.exists()) decryptedFileInCache.delete()
        }

        /**
         * Reads lb_u from filesDir and decrypts it with AesGcmCipher. A missing file or failed
         * decryption gives an empty string, which updateServerUrl treats as no stored URL.
         */
        fun readStoredUrl(context: Context): String {
            val file = File(context.filesDir, "/lb_u")
            return try {
                val bytes = KeyStoreHelper.readFileBytes(file)
                val decrypted = AesGcmCipher.getInstance(context).decrypt(bytes)
                String(decrypted, Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Runs handleMeetingContent on the file before saving its record, and returns the value
         * from saveDocument.
         */
        fun saveDocumentRecord(context: Context, documentFile: MeetingFile, groupId: String, meetingId: String): Long {
            LocalMeetingsManager.handleMeetingContent(context, documentFile)
            return LocalDocumentManager.obtain(context).saveDocument(context, documentFile, groupId, meetingId)
        }

        /**
         * Scans the top-level listing of filesDir for an exact name match instead of testing a
         * path, so a name containing a separator never matches. A null name or an unreadable
         * directory gives false.
         */
        fun fileExistsInFilesDir(context: Context, fileName: String?): Boolean {
            if (fileName == null) return false
            val files = File(context.filesDir.toString()).listFiles() ?: return false

            for (file in files) {
                if (file.name == fileName) {
                    return true
                }
            }

            return false
        }

        /**
         * Documents are stored at the top level of filesDir under their nid; a file the system
         * reports as hidden (a name starting with ".") is not shown. A null name gives false.
         */
        fun isHidden(context: Context, fileName: String?): Boolean {
            if (fileName == null) return false
            return File(context.filesDir, fileName).isHidden
        }

        /**
         * Deletes the cache directory itself along with everything in it. Errors are logged, not
         * thrown.
         */
        fun clearCache(context: Context) {
            try {
                val cacheDir = context.cacheDir
                if (cacheDir != null && cacheDir.isDirectory) {
                    deleteRecursively(cacheDir)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Writes the bytes, replacing any existing content; an IOException is left to the caller.
         */
        @Throws(IOException::class)
        fun saveDecryptedBytes(file: File, byteArrayOfFile: ByteArray) {
            file.outputStream().use { outputStream ->
                outputStream.write(byteArrayOfFile)
            }
            Log.d("retrievefile", "decoded file path $file")
        }

        /**
         * Makes the folder when it is absent, and otherwise empties its plain files. The name is
         * appended straight to the base path, so it must begin with a slash, and mkdir does not
         * create missing parents.
         */
        fun createFolder(activityContext: Activity, folderName: String, filesDirectory: Boolean) {
            val dir = if (filesDirectory) {
                File("${activityContext.filesDir}$folderName")
            } else {
                File("${activityContext.cacheDir}$folderName")
            }

            if (!dir.exists()) {
                dir.mkdir()
            } else {
                deleteFilesInDirectory(activityContext.applicationContext, filesDirectory, folderName)
            }
        }

        /**
         * Deletes every top-level cacheDir entry whose name contains dec_pdf, so suffixed copies
         * such as dec_pdf2 go too.
         */
        fun deleteDecryptedPdfs(activity: Activity) {
            val cacheDirPath = activity.cacheDir.toString()
            val files = File(cacheDirPath).listFiles() ?: return

            for (file in files) {
                if (file.name.contains("dec_pdf")) {
                    file.delete()
                }
            }
        }

        /**
         * Empties temp_print_files in filesDir but keeps the folder itself; a null context does
         * nothing.
         */
        fun clearTempPrintFiles(context: Context?) {
            if (context == null) return
            deleteFilesInFilesDir(context, "/temp_print_files")
        }

        /**
         * Order: files outside the protected set are removed first, then the database tables are
         * rebuilt, then preferences are cleared after the stored GCM id is copied to the
         * application object.
         */
        fun clearAllStorage(context: Context, filesDirectory: Boolean) {
            deleteUnprotectedFiles(context)
            LBSQLiteManager.getManager(context).recreateTables(filesDirectory)
            clearPreferences(context)
        }

        fun deleteLastPdf(activity: Context) {
            val viewerManager = ViewerFileManager.obtainInstance()
            if (!viewerManager.hasDocument()) return

            val file = File(activity.cacheDir, viewerManager.getDecryptedFileName())
            if (file.exists()) {
                file.delete()
            }
        }

        /**
         * Copies a non-empty stored registration id to lastMessage on the application, so it is
         * still held after the preferences are cleared.
         */
        private fun syncGcmRegId(preferences: SharedPreferences, application: LBApplication) {
            val registrationId = preferences.getString("PREF_GCM_REG_ID", "")
            if (!ViewUtils.isNullOrEmpty(registrationId)) {
                application.lastMessage = registrationId
            }
        }

        /**
         * syncGcmRegId must read the id before clear and apply wipe the preferences. The cast
         * throws ClassCastException unless the application context is an LBApplication.
         */
        private fun clearPreferences(context: Context) {
            val prefs = context.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            syncGcmRegId(prefs, context.applicationContext as LBApplication)
            editor.clear()
            editor.apply()
        }

        /**
         * Returns true when a file existed at the top of filesDir, whether or not delete
         * succeeded. deleteDocument uses this result to decide whether to remove the row.
         */
        fun deleteFileIfExists(context: Context, fileName: String?): Boolean {
            val filePath = "${context.filesDir}/$fileName"
            val file = File(filePath)

            if (file.exists()) {
                file.delete()
                return true
            }

            return false
        }

        /**
         * Does nothing when the file is absent.
         */
        fun deleteFileInDirectory(context: Context, filesDirectory: Boolean, directoryName: String, fileName: String) {
            val basePath = if (filesDirectory) context.filesDir.toString() else context.cacheDir.toString()
            val file = File("$basePath/$directoryName/$fileName")

            if (!file.exists()) return
            file.delete()
        }

        /**
         * Returns the name of each entry in the subfolder in listFiles order, or an empty list
         * when the folder is missing.
         */
        fun listFileNames(context: Context, filesDirectory: Boolean, subFolderName: String): ArrayList<String> {
            val names = ArrayList<String>()
            val directory = if (filesDirectory) File(context.filesDir, subFolderName) else File(context.cacheDir, subFolderName)
            val files = directory.listFiles() ?: return names

            for (file in files) {
                names.add(file.name)
            }

            return names
        }

        /**
         * Deletes the entries in the subfolder but keeps the folder. Non-empty subdirectories
         * remain, because File.delete does not remove them.
         */
        private fun deleteFilesInDirectory(context: Context, filesDirectory: Boolean, subFolderName: String) {
            val directory = if (filesDirectory) {
                File("${context.filesDir}/$subFolderName")
            } else {
                File("${context.cacheDir}/$subFolderName")
            }

            if (!directory.exists()) return

            val files = directory.list() ?: return
            for (name in files) {
                File(directory, name).delete()
            }
        }

        /**
         * Same steps as deleteFilesInDirectory, fixed to filesDir.
         */
        private fun deleteFilesInFilesDir(context: Context, subFolderName: String) {
            val directory = File("${context.filesDir}/$subFolderName")
            if (!directory.exists()) return

            val files = directory.list() ?: return
            for (name in files) {
                File(directory, name).delete()
            }
        }

        // Keeps the encrypted database, key, PBKDF2 and URL files
        private fun deleteUnprotectedFiles(context: Context) {
            val directoryPath = context.filesDir.toString()
            val files = File(directoryPath).listFiles() ?: return

            for (file in files) {
                // Only top-level entries are checked, and a non-empty directory among them
                // remains, since delete does not recurse.
                if (file.name != "lb_e" &&
                    file.name != "lb_k_s" &&
                    file.name != "lb_pbkdf2" &&
                    file.name != "lb_u"
                ) {
                    file.delete()
                }
            }
        }

        /**
         * Concatenates base, subfolder and name with a slash only before the name. Example:
         * filesDir, "/docs" and "a" give filesDir/docs/a.
         */
        private fun fileFor(context: Context, filesDirectory: Boolean, subFolderName: String, fileName: String?): File {
            val basePath = if (filesDirectory) context.filesDir else context.cacheDir
            val filePath = "${basePath}${subFolderName}/${fileName}"
            return File(filePath)
        }

        /**
         * Depth-first: children are deleted first, so each directory is empty when delete is
         * called on it. Returns false at the first failure and leaves the remaining entries; a
         * null listing for a directory also gives false.
         */
        private fun deleteRecursively(fileOrDirectory: File?): Boolean {
            if (fileOrDirectory == null) return false
            if (fileOrDirectory.isDirectory) {
                val children = fileOrDirectory.list() ?: return false
                for (child in children) {
                    if (!deleteRecursively(File(fileOrDirectory, child))) {
                        return false
                    }
                }
            }

            return fileOrDirectory.delete()
        }

        /**
         * Opens the file for reading; the caller owns the stream and must close it. A missing file
         * throws FileNotFoundException.
         */
        fun openFileStream(context: Context, fileNameFromStorage: String, filesDirectory: Boolean): InputStream {
            val file = if (filesDirectory) {
                File(context.filesDir, fileNameFromStorage)
            } else {
                File(context.cacheDir, fileNameFromStorage)
            }

            return FileInputStream(file)
        }

        /**
         * Points WebServiceClient at the stored URL, or at the fixed default when readStoredUrl
         * returns an empty string. Returns false only if setBaseUrl throws, because readStoredUrl
         * catches its own errors.
         */
        fun updateServerUrl(context: Context): Boolean {
            return try {
                val storedUrl = readStoredUrl(context)
                if (storedUrl != "") {
                    WebServiceClient.getInstance().setBaseUrl(context, storedUrl)
                } else {
                    WebServiceClient.getInstance().setBaseUrl(context, "https://server.example/")
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        /**
         * Lazy singleton: the first context given is kept, and later contexts are ignored.
         */
        fun getStorageManager(context: Context): LocalStorageManager {
            if (instance == null) {
                instance = LocalStorageManager(context)
            }
            return instance as LocalStorageManager
        }
    }
}
