/*
 * Keeps an encrypted local copy of each group's documentation folder tree, its folder records and
 * its last-sync value in the SQLite tables OfflineDocumentation and DocumentationFolders. Group
 * and folder ids are stored as sha256Hex hashes and used as lookup keys. The tree, the folder
 * paths, the sync values and a second copy of the group id are stored encrypted and decrypted when
 * read. saveOfflineTree and saveFolder write the rows that the getters, the last-sync updaters and
 * downloadGroup read later. The companion turns tree JSON into nested Folder objects and fetches a
 * folder's documents from the web service.
 */
package app.session

import android.content.ContentValues
import android.content.Context
import app.database.LBSQLiteManager
import app.belvenor.WebServiceClient
import app.meeting.Folder
import app.security.AesGcmCipher
import app.util.EncryptedFileStore
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Every table access goes through database, and cipher calls use either cachedDbHelper or
 * AesGcmCipher.getInstance; database, cachedDbHelper and hasRow are inherited, not declared here.
 */
class OfflineDocumentationStore(context: Context) : LocalStore(context) {

    // Returns the decrypted last sync value, or false when the group has no row
    fun getLastSyncValue(group_id: String): Any {
        val query = "SELECT * FROM OfflineDocumentation WHERE offlineDocumentationGroupID=\'" + EncryptedFileStore.sha256Hex(group_id) + "\';"
        val cursor = database.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val ciphertext = database.readBlob(cursor, "OfflineDocumentationLastSync")
            database.closeCursor(cursor)
            return LBSQLiteManager.Companion.decryptToString(ciphertext, AesGcmCipher.getInstance(this.context))
        }
        database.closeCursor(cursor)
        return false
    }

    /**
     * Unlike getLastSyncValue, this decrypts with cachedDbHelper and always returns a number: a
     * stored "12.5" gives 12.5f, while a missing row or text that ViewUtils.isFloat rejects gives
     * 0.0f.
     */
    fun getLastSync(group_id: String): Float {
        var lastSyncString = ""
        val query = "SELECT * FROM OfflineDocumentation WHERE offlineDocumentationGroupID=\'" + EncryptedFileStore.sha256Hex(group_id) + "\';"
        val cursor = database.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val ciphertext = database.readBlob(cursor, "OfflineDocumentationLastSync")
            lastSyncString = LBSQLiteManager.Companion.decryptToString(ciphertext, cachedDbHelper)
        }
        database.closeCursor(cursor)
        return if (ViewUtils.isFloat(lastSyncString)) {
            java.lang.Float.valueOf(lastSyncString).toFloat()
        } else {
            0.0f
        }
    }

    /**
     * A row must match both the hashed folder tid and the hashed group id, so the same folder
     * saved under two groups is kept apart; with no match the result is "".
     */
    fun getSavedFolderJson(tid: String, group_id: String): String {
        val folderTidEncrypted = EncryptedFileStore.sha256Hex(tid)
        val groupIdEncrypted = EncryptedFileStore.sha256Hex(group_id)
        val query = "SELECT * FROM DocumentationFolders WHERE FolderTidSHA=\'" + folderTidEncrypted + "\' AND FolderGroupIDSha=\'" + groupIdEncrypted + "\';"
        var cipherFolder = ""
        val cursor = database.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val ciphertext = database.readBlob(cursor, "FolderJSON")
            cipherFolder = LBSQLiteManager.Companion.decryptToString(ciphertext, AesGcmCipher.getInstance(this.context))
        }
        database.closeCursor(cursor)
        return cipherFolder
    }

    /**
     * Returns "" when the group has no row, which downloadGroup then fails to parse as JSON.
     */
    fun getSavedTree(group_id: String): String {
        var savedTree = ""
        val query = "SELECT * FROM OfflineDocumentation WHERE offlineDocumentationGroupID=\'" + EncryptedFileStore.sha256Hex(group_id) + "\';"
        val cursor = database.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val cipherTree = database.readBlob(cursor, "OfflineDocumentationTree")
            savedTree = LBSQLiteManager.Companion.decryptToString(cipherTree, AesGcmCipher.getInstance(this.context))
        }
        database.closeCursor(cursor)
        return savedTree
    }

    fun deleteOfflineGroup(group_id: String) {
        val groupIdEncrypted = EncryptedFileStore.sha256Hex(group_id)
        database.deleteRows("OfflineDocumentation", "offlineDocumentationGroupID=?", arrayOf(groupIdEncrypted))
    }

    fun deleteFoldersForGroup(group_id: String) {
        val groupIdEncrypted = EncryptedFileStore.sha256Hex(group_id)
        val query = "delete from DocumentationFolders WHERE FolderGroupIDSha=\'" + groupIdEncrypted + "\';"
        val cursor = database.rawQuery(query, null)
        cursor?.moveToFirst()
        database.closeCursor(cursor)
    }

    /**
     * Matches on the folder tid alone, so a folder stored under any group counts as stored.
     */
    fun isFolderStored(tid: String): Boolean {
        val folderTidEncrypted = EncryptedFileStore.sha256Hex(tid)
        val query = "SELECT * FROM DocumentationFolders WHERE FolderTidSHA=\'" + folderTidEncrypted + "\';"
        val cursor = database.rawQuery(query, null)
        return if (cursor != null && cursor.count > 0) {
            cursor.close()
            true
        } else {
            database.closeCursor(cursor)
            false
        }
    }

    /**
     * Only the folder path is encrypted into FolderJSON, and getSavedFolderJson later hands it to
     * MeetingJsonParser.parseFiles. Any exception is printed and swallowed, leaving no row
     * inserted.
     */
    fun saveFolder(documentation_folder: Folder, group_id: String) {
        val values = ContentValues()
        try {
            val folderId = documentation_folder.id
            val path = documentation_folder.path
            val cipherFolder = AesGcmCipher.getInstance(this.context).encrypt(path?.toByteArray(Charsets.UTF_8))
            val folderIdSha = EncryptedFileStore.sha256Hex(folderId)
            values.put("FolderGroupIDSha", EncryptedFileStore.sha256Hex(group_id))
            values.put("FolderJSON", cipherFolder)
            values.put("FolderTidSHA", folderIdSha)
            database.insertRow("DocumentationFolders", values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The group id is stored twice: hashed as the lookup key and encrypted so that
     * updateLastSyncForAll can recover the plain id. A null lastSync leaves the sync column out of
     * the row.
     */
    fun saveOfflineTree(folder_tree: String, group_id: String, lastSync: String?) {
        val values = ContentValues()
        try {
            val cipherTree = AesGcmCipher.getInstance(this.context).encrypt(folder_tree.toByteArray(Charsets.UTF_8))
            val groupIdSha = EncryptedFileStore.sha256Hex(group_id)
            val cipherGroupId = AesGcmCipher.getInstance(this.context).encrypt(group_id.toByteArray(Charsets.UTF_8))
            values.put("OfflineDocumentationTree", cipherTree)
            values.put("offlineDocumentationGroupIDEncrypted", cipherGroupId)
            values.put("offlineDocumentationGroupID", groupIdSha)
            if (lastSync != null) {
                val cipherSync = AesGcmCipher.getInstance(this.context).encrypt(lastSync.toByteArray(Charsets.UTF_8))
                values.put("OfflineDocumentationLastSync", cipherSync)
            }
            database.insertRow("OfflineDocumentation", values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Order matters: downloadGroup reads the saved tree and folder rows to find each document's
     * files, so it must run before the two deletes remove those rows.
     */
    fun removeGroup(groupId: String) {
        downloadGroup(groupId)
        deleteFoldersForGroup(groupId)
        deleteOfflineGroup(groupId)
    }


    /**
     * Returns -1 for a null group id, and otherwise the number of rows updated or -1 from
     * updateEncryptedColumn.
     */
    fun updateLastSync(groupId: String?, lastSync: String): Long {
        return if (groupId == null) {
            -1L
        } else updateEncryptedColumn(
            groupId,
            "OfflineDocumentationLastSync",
            lastSync
        )
    }


    /**
     * Walks every stored group, decrypts its plain id and gives it the same sync value, for
     * example 42 stored as "42". A failure on one row is printed and the loop goes on to the next.
     */
    fun updateLastSyncForAll(lastSync: Long) {
        val query = "SELECT * FROM OfflineDocumentation;"
        val cursor = database.rawQuery(query, null)
        cursor?.moveToFirst()
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                try {
                    val encryptedGroupId =
                        database.readBlob(
                            cursor,
                            "offlineDocumentationGroupIDEncrypted"
                        )
                    val groupId = LBSQLiteManager.Companion.decryptToString(
                        encryptedGroupId,
                        AesGcmCipher.getInstance(this.context)
                    )
                    updateLastSync(groupId, lastSync.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } while (cursor.moveToNext())
        }
        database.closeCursor(cursor)
    }


    /**
     * Encrypts with cachedDbHelper and returns the updated row count from updateRows. It returns
     * -1 when the id is empty, no row exists for the group, the helper is null or encryption or
     * the update throws.
     */
    private fun updateEncryptedColumn(groupId: String, column: String, lastSyncValue: String): Long {
        // Only groups that already have a stored row can be updated
        if (ViewUtils.isNullOrEmpty(groupId)) {
            return -1
        } else if (!hasGroup(groupId)) {
            return -1
        } else if (cachedDbHelper == null) {
            return -1
        }
        val values = ContentValues()
        val safeValue = ViewUtils.nullToEmpty(lastSyncValue)
        try {
            val encrypted = cachedDbHelper!!.encrypt(safeValue.toByteArray(Charsets.UTF_8))
            val documentationGroupID = EncryptedFileStore.sha256Hex(groupId)
            values.put(column, encrypted)
            return database.updateRows(
                "OfflineDocumentation",
                values,
                "offlineDocumentationGroupID='" + documentationGroupID + "'",
                null
            ).toLong()
        } catch (exception: Exception) {
            exception.printStackTrace()
            return -1
        }
    }

    /**
     * An empty or malformed saved tree throws JSONException, which is caught, so nothing is
     * deleted. Despite the method's name, it only deletes the local copies of the documents the
     * tree lists, as done in downloadDocuments.
     */
    fun downloadGroup(group_id: String) {
        val offlineTree = getSavedTree(group_id)
        try {
            val jarray = JSONArray(offlineTree)
            val parsedArray = parseFolderTree(jarray, ArrayList(), 0, null)
            if (ViewUtils.isNotEmpty(parsedArray)) {
                downloadDocuments(offlineTree, parsedArray, group_id)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * For each folder it parses the saved folder data into files and deletes each file from local
     * storage and from LocalDocumentManager; a null file id is passed as "".
     */
    private fun downloadDocuments(folderTree: String, foldersList: ArrayList<Folder>, groupId: String) {
        val context = this.context
        for (folder in foldersList) {
            val json = getSavedFolderJson(folder.getId(), groupId)
            try {
                val app = LBApplication.getApplication(context)
                val online = app != null && app.isOnlineMode
                val filesList = MeetingJsonParser.parseFiles(
                    json,
                    folderTree,
                    folder.getId(),
                    groupId,
                    false,
                    online
                )
                if (ViewUtils.isNotEmpty(filesList)) {
                    for (file in filesList) {
                        val fileId = file.getFileId()
                        LocalStorageManager.deleteFileIfExists(context, fileId)
                        val documentManager = LocalDocumentManager.obtain(context)
                        documentManager.deleteDocument(context, fileId ?: "")
                    }
                }
                // isExpanded is true only for folders that had children in the tree JSON, so the
                // recursion follows exactly the parsed nesting.
                if (folder.isExpanded) {
                    downloadDocuments(folderTree, folder.getSubFolders(), groupId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }


    private fun hasGroup(groupId: String): Boolean {
        return hasRow(
            "OfflineDocumentation",
            "offlineDocumentationGroupID",
            groupId
        )
    }

    companion object {

        /**
         * Adds to the list it is given and returns that same list. Entries that are not objects
         * are skipped, and an object without data, title, attr or tid throws. For example,
         * [{"data":{"title":"A","attr":{"tid":"1"}},"children":[{"data":{"title":"B","attr":{"tid":"2"}}}]}]
         * gives A at position 0, expanded, holding B at position 1 with parent id "1".
         */
        @Throws(JSONException::class)
        fun parseFolderTree(
            jsonArray: JSONArray,
            folderTestArrayList: ArrayList<Folder>,
            level: Int,
            parent: Folder?
        ): ArrayList<Folder> {
            var i = 0
            if (jsonArray.length() > 0) {
                do {
                    if (jsonArray.get(i) is JSONObject) {
                        val parentFolderTest = Folder()
                        val item = jsonArray.get(i) as JSONObject
                        val dataObject = item.getJSONObject("data")
                        val title = dataObject.getString("title")
                        val tid = dataObject.getJSONObject("attr").getString("tid")
                        parentFolderTest.name = title
                        parentFolderTest.id = tid
                        parentFolderTest.setPosition(level)
                        if (parent != null) {
                            parentFolderTest.setParentId(parent.getId())
                        }
                        parentFolderTest.setExpanded(false)
                        // Folders with children are marked expanded and parsed one level deeper
                        if (item.has("children")) {
                            parentFolderTest.setExpanded(true)
                            val childrenTests = ArrayList<Folder>()
                            val children = item.getJSONArray("children")
                            parseFolderTree(children, childrenTests, level + 1, parentFolderTest)
                            parentFolderTest.setSubFolders(childrenTests)
                        }
                        folderTestArrayList.add(parentFolderTest)
                    }
                    i++
                } while (i < jsonArray.length())
            }
            return folderTestArrayList
        }

        /**
         * Sends a GET to the group's getTermDocuments path for one folder and returns the response
         * body on success. A failed response is logged with its code and message, and both that
         * case and an IOException give "".
         */
        fun fetchFolderDocuments(
            context: Context,
            group_id: String,
            folder_tid: String,
            online: Boolean
        ): String {
            val apiUrl =
                "api/app_service/documentation/" + group_id + "/getTermDocuments/" + folder_tid
            try {
                val resp = WebServiceClient.getInstance().callApi(
                    WebServiceClient.HttpVerb.Get,
                    apiUrl,
                    null,
                    online,
                    false
                )
                val isValid = WebServiceClient.isSuccessful(resp)
                return if (isValid) {
                    ViewUtils.responseToBodyString(resp)
                } else {
                    if (resp != null) {
                        ViewUtils.logAnalyticsEvent(
                            context,
                            "Failed to retrieve folder with tid : " + folder_tid + " with code " + resp.code + " and message " + resp.message
                        )
                    }
                    ""
                }
            } catch (exception: IOException) {
                ViewUtils.logException(exception)
            }

            return ""
        }
    }
}
