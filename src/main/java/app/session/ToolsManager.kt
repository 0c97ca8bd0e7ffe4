/*
 * Keeps a local cache of a group's tools (surveys, polls and announcements) in step with what the
 * server returns, and stores each survey's answers and submission date. loadToolsForGroup fetches
 * each enabled kind through SurveyWebService and passes the list to removeStaleTools.
 * removeStaleTools saves every returned node through saveNodeWithDocuments and saveNodeToDb, then
 * deletes each local row whose nid the server no longer listed. LBLocalNodeTable rows are matched
 * through SHA-256 hex hashes of the nid, type and group nid, while readable values go through
 * cachedDbHelper.encrypt before storage. getInstance hands out one shared instance built on the
 * application context.
 */
package app.session

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.view.View
import app.callbacks.ResultCallback
import app.database.LBSQLiteManager
import app.dialogs.CommentDialog
import app.belvenor.SurveyWebService
import app.belvenor.WebServiceClient
import app.meeting.FileDocument
import app.node.AnnouncementNode
import app.node.LocalNode
import app.node.SurveyNode
import app.node.VoteNode
import app.security.AesGcmCipher
import app.util.DateUtils
import app.util.EncryptedFileStore
import app.util.ViewUtils
import com.alsavio.IntentServices.GroupIntentService
import com.alsavio.LB_Activities.LB_Activity_WebView
import com.alsavio.LB_Objects.CountryContacts.VoteKind
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.LoadProgressTracker
import com.alsavio.R
import org.json.JSONException
import org.json.JSONObject

class ToolsManager(context: Context) : LocalStore(context) {
    /**
     * Reconciles one kind of tool for a group with the server list. Every stored nid of that kind
     * starts in a deletion set, and each nid seen in the list is taken out of it. Whatever is left
     * was stored locally but not returned, so it is deleted. Example: local rows A, B and C with a
     * server list of A and C saves A and C and deletes B.
     */
    private fun removeStaleTools(tools: ArrayList<*>?, groupNid: String, kind: VoteKind, offline: Boolean) {
        // The feature id is used only when the server list is null or empty.
        val disabledId = when (kind) {
            VoteKind.poll -> "polls_feature"
            VoteKind.announcement -> "announcements_feature"
            VoteKind.survey -> "surveys_feature"
        }

        // An empty or null list returns before any local query, so no stored tool of this kind is
        // deleted in that case.
        if (tools == null || tools.isEmpty()) {
            handleDisabledFeature(groupNid, disabledId)
            return
        }

        // Built from the local table before any node from this list is saved.
        val localNids = getLocalToolNids(groupNid, kind)
        // The list is untyped, and any entry that is not a LocalNode is skipped without touching
        // the deletion set.
        for (nodeObject in tools) {
            if (nodeObject is LocalNode) {
                val node = nodeObject
                val changed = DateUtils.unixStringToDateOrNow(node.changed)
                val groupService: GroupIntentService.Companion = GroupIntentService.Companion
                // When offline and shouldRefresh says no refresh is due, the stored row is kept
                // exactly as it is. Its nid leaves the deletion set, but nothing is loaded or
                // saved.
                if (offline && !groupService.shouldRefresh(context, changed)) {
                    localNids.remove(node.nodeId)
                    continue
                }

                // Loads the extra details for each subtype before saving. A LocalNode that matches
                // none of these branches is saved as it came from the list.
                when (node) {
                    is SurveyNode -> SurveyWebService.instance.submitSurvey(context, node, offline)
                    is VoteNode -> SurveyWebService.instance.loadVote(node, offline)
                    is AnnouncementNode -> SurveyWebService.instance.loadAnnouncement(node, offline)
                }

                // Saved before its nid leaves the deletion set. A failed save still removes the
                // nid, so the old row is kept rather than deleted.
                saveNodeWithDocuments(node, groupNid)
                localNids.remove(node.nodeId)
            }
        }

        if (localNids.size > 0) {
            for (toolId in localNids) {
                // deleteToolNode also removes the tool's stored documents. The logged status is
                // whatever deleteRows returned.
                val removeStatus = deleteToolNode(toolId)
                ViewUtils.logEvent("DeletingToolFromDB", "Tool is no longer stored on the server $toolId status = $removeStatus")
            }
        }
    }

    /**
     * Thin wrapper over queryLocalToolNids.
     */
    private fun getLocalToolNids(groupNid: String, kind: VoteKind): ArrayList<String> {
        return queryLocalToolNids(groupNid, kind)
    }

    /**
     * Selects only the nid column of rows whose hashed group nid and hashed type match. Polls map
     * to the string "vote" because rows are keyed on sha256Hex(node.type), so only stored types
     * equal to "vote", "announcement" or "survey" are ever found.
     */
    private fun queryLocalToolNids(groupNid: String, kind: VoteKind): ArrayList<String> {
        val groupHash = EncryptedFileStore.sha256Hex(groupNid)
        val kindHash = when (kind) {
            VoteKind.poll -> EncryptedFileStore.sha256Hex("vote")
            VoteKind.announcement -> EncryptedFileStore.sha256Hex("announcement")
            VoteKind.survey -> EncryptedFileStore.sha256Hex("survey")
        }

        val whereColumns = HashMap<String, String>()
        whereColumns["LocalNodeGroupNidSHA"] = groupHash
        if (!ViewUtils.isNullOrEmpty(kindHash)) {
            whereColumns["LocalNodeTypeSHA256"] = kindHash
        }

        val query = LBSQLiteManager.buildSelectColumnQuery(
            "LBLocalNodeTable",
            whereColumns,
            "LocalNodeNid"
        )
        val cursor = LBSQLiteManager.getManager(context).rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        val localNids = ArrayList<String>()
        // An empty cursor yields an empty list, and then removeStaleTools deletes nothing.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                // The nid column is encrypted, so each value is decrypted with cachedDbHelper.
                localNids.add(LBSQLiteManager.readDecryptedColumn(cursor, "LocalNodeNid", cachedDbHelper))
            } while (cursor.moveToNext())
        }

        // The cursor is closed in every path, including when it returned no rows.
        LBSQLiteManager.getManager(context).closeCursor(cursor)
        return localNids
    }

    /**
     * Inserts or updates one LBLocalNodeTable row for the node. Each text field is UTF-8 encoded
     * and encrypted. The nid, type and group nid are also stored as SHA-256 hex, so WHERE clauses
     * can match them without decrypting. Returns -1 when cachedDbHelper is null or any step
     * throws. Otherwise it returns insertRow's result for a new nid or the updated row count.
     */
    private fun saveNodeToDb(node: LocalNode, groupNid: String): Long {
        val values = ContentValues()
        // Checked before any field is read, so a missing helper writes nothing.
        if (cachedDbHelper == null) return -1

        val nid = ViewUtils.nullToEmpty(node.nodeId)
        val type = ViewUtils.nullToEmpty(node.type)
        val completeJson = ViewUtils.nullToEmpty(node.completeJsonString())
        val comments = ViewUtils.nullToEmpty(node.commentsJson)
        val title = ViewUtils.nullToEmpty(node.title)
        val author = ViewUtils.nullToEmpty(node.author)
        // LocalNodeSyncLifetime and LocalNodeChanged both receive the node's changed value.
        val lifetime = ViewUtils.nullToEmpty(node.changed).toString()
        val changedStr = ViewUtils.nullToEmpty(node.changed)
        // Current time in whole seconds since the epoch, stored as a decimal string.
        val lastSync = ViewUtils.nullToEmpty(System.currentTimeMillis() / 1000L).toString()

        try {
            val nidBytes = nid!!.toByteArray(Charsets.UTF_8)
            val encryptedNid = cachedDbHelper.encrypt(nidBytes)
            val nidHash = EncryptedFileStore.sha256Hex(nid)

            val typeBytes = type!!.toByteArray(Charsets.UTF_8)
            val encryptedType = cachedDbHelper.encrypt(typeBytes)
            val typeHash = EncryptedFileStore.sha256Hex(type)

            val completeJsonBytes = completeJson!!.toByteArray(Charsets.UTF_8)
            val encryptedCompleteJson = cachedDbHelper.encrypt(completeJsonBytes)

            val commentsBytes = comments!!.toByteArray(Charsets.UTF_8)
            val encryptedComments = cachedDbHelper.encrypt(commentsBytes)

            val titleBytes = title!!.toByteArray(Charsets.UTF_8)
            val encryptedTitle = cachedDbHelper.encrypt(titleBytes)

            val authorBytes = author!!.toByteArray(Charsets.UTF_8)
            val encryptedAuthor = cachedDbHelper.encrypt(authorBytes)

            val changedBytes = changedStr!!.toByteArray(Charsets.UTF_8)
            val encryptedChanged = cachedDbHelper.encrypt(changedBytes)

            val lifetimeBytes = lifetime.toByteArray(Charsets.UTF_8)
            val encryptedLifetime = cachedDbHelper.encrypt(lifetimeBytes)

            val lastSyncBytes = lastSync.toByteArray(Charsets.UTF_8)
            val encryptedLastSync = cachedDbHelper.encrypt(lastSyncBytes)

            // The group is stored only as its hash, so rows can be found by group but the group
            // nid cannot be read back from them.
            val groupNidHash = EncryptedFileStore.sha256Hex(groupNid)

            values.put("LocalNodeChanged", encryptedChanged)
            values.put("LocalNodeSyncLifetime", encryptedLifetime)
            values.put("LocalNodeLastSync", encryptedLastSync)
            values.put("LocalNodeAuthor", encryptedAuthor)
            values.put("LocalNodeNid", encryptedNid)
            values.put("LocalNodeNidSHA", nidHash)
            values.put("LocalNodeTitle", encryptedTitle)
            values.put("LocalNodeType", encryptedType)
            values.put("LocalNodeTypeSHA256", typeHash)
            values.put("LocalNodeCompleteJSON", encryptedCompleteJson)
            values.put("LocalNodeCommentsJSON", encryptedComments)
            values.put("LocalNodeGroupNidSHA", groupNidHash)

            // Upsert keyed on the nid. An existing row has every column overwritten with the new
            // values.
            if (!isNodeStored(node.nodeId ?: "")) {
                return LBSQLiteManager.getManager(context).insertRow("LBLocalNodeTable", values)
            } else {
                // updateRows returns a count, so an update that matched no row gives 0, not -1,
                // and callers treat it as success.
                return LBSQLiteManager.getManager(context).updateRows(
                    "LBLocalNodeTable",
                    values,
                    "LocalNodeNidSHA='" + nidHash + "'",
                    null
                ).toLong()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Failures log only the value -1. The stack trace goes to printStackTrace.
            ViewUtils.logEvent("InsertNodeInDB", (-1).toLong().toString())
        }
        return -1
    }

    /**
     * Returns one group's stored tools of the given kind, newest first. It uses the same hashed
     * group and type filter as queryLocalToolNids but reads whole rows into LocalNode objects.
     */
    fun getToolsOfCategory(groupNid: String?, toolsCategory: VoteKind): ArrayList<LocalNode> {
        val groupHash = EncryptedFileStore.sha256Hex(groupNid)
        val kindHash = when (toolsCategory) {
            VoteKind.poll -> EncryptedFileStore.sha256Hex("vote")
            VoteKind.announcement -> EncryptedFileStore.sha256Hex("announcement")
            VoteKind.survey -> EncryptedFileStore.sha256Hex("survey")
        }

        val whereColumns = HashMap<String, String>()
        whereColumns["LocalNodeGroupNidSHA"] = groupHash
        if (!ViewUtils.isNullOrEmpty(kindHash)) {
            whereColumns["LocalNodeTypeSHA256"] = kindHash
        }

        val query = LBSQLiteManager.buildSelectAllQuery("LBLocalNodeTable", whereColumns)
        val cursor = LBSQLiteManager.getManager(context).rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        val tools = ArrayList<LocalNode>()
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val tool = LocalNode(context, cursor, cachedDbHelper)
                val app = LBApplication.getApplication(context)
                // Checked for each row. A missing application object counts as online, so nothing
                // is hidden.
                val offline = app != null && !app.isOnlineMode
                // Offline, only tools with a stored server JSON are listed. Local-only ones are logged and
                // hidden.
                if (!offline || tool.completeJson != null) {
                    tools.add(tool)
                } else {
                    ViewUtils.logEvent("LocalData", "Not displaying local meeting " + tool.title)
                }
            } while (cursor.moveToNext())
        }

        try {
            // Most recently changed first
            tools.sortWith { o1: LocalNode, o2: LocalNode ->
                val leftChanged = java.lang.Long.valueOf(o2.changed ?: "")
                // The comparator compares o2 to o1, which gives descending order. Example: changed
                // values "100" and "200" sort as 200, then 100.
                val rightChanged = java.lang.Long.valueOf(o1.changed ?: "")
                leftChanged.compareTo(rightChanged)
            }
        } catch (e: Exception) {
            // A null or non-numeric changed value makes valueOf throw NumberFormatException. The
            // error is logged, and the list is returned without a completed sort.
            ViewUtils.logException(e)
        }

        // Closed after sorting, since every row has already been copied into LocalNode objects.
        LBSQLiteManager.getManager(context).closeCursor(cursor)
        return tools
    }

    /**
     * Saves the node row, then handles its uploads. The upload list goes to the user tracker, and
     * only PDF uploads, detected by the MIME type of their path, are also saved through
     * LocalDocumentManager. Non-PDF uploads reach only the tracker.
     */
    fun saveNodeWithDocuments(node: LocalNode, groupNid: String) {
        val saveStatus = saveNodeToDb(node, groupNid)
        // A failed row save skips all document handling, so no document is stored for a tool
        // without a row.
        if (saveStatus == -1L) return

        val uploads = node.uploads
        if (!ViewUtils.isNotEmpty(uploads)) return

        val app = LBApplication.getApplication(context)
        if (app != null) {
            val tracker = app.userTracker
            if (tracker != null) {
                tracker.addTeamDocuments(uploads)
            }
        }

        // Already known to be non-empty here. The fallback only satisfies nullability.
        val docs = uploads ?: ArrayList()
        for (doc in docs) {
            val isPdf = ViewUtils.equalsIgnoreCase(ViewUtils.mimeTypeFromPath(doc.getPath() ?: ""), "application/pdf")
            if (isPdf) {
                val documentManager = LocalDocumentManager.obtain(context)
                val addStatus = documentManager.saveDocument(context, FileDocument(doc), groupNid, "")
                ViewUtils.logEvent("AddingDocumentInDB", "Adding document with nid = " + doc.getFileId() + " addStatus = " + addStatus)
            }
        }
    }

    /**
     * Upserts the encrypted answer blobs for one survey in SurveyData, keyed on the plain
     * SurveyID, unlike the hashed keys of the node table. A null array leaves its column out of
     * the values. An update then keeps the stored value, and an insert leaves the column at its
     * default.
     */
    fun saveSurveyData(surveyIdArgs: String, surveyListChoices: ByteArray?, surveyTextChoices: ByteArray?): Long {
        val values = ContentValues()
        if (cachedDbHelper == null) return -1

        val nid = ViewUtils.nullToEmpty(surveyIdArgs)
        try {
            values.put("SurveyID", nid)
            if (surveyListChoices != null) {
                values.put("SurveyListChoicesHashMap", cachedDbHelper.encrypt(surveyListChoices))
            }
            if (surveyTextChoices != null) {
                values.put("SurveyTextChoicesHashMap", cachedDbHelper.encrypt(surveyTextChoices))
            }

            if (!isSurveyStored(nid)) {
                return LBSQLiteManager.getManager(context).insertRow("SurveyData", values)
            } else {
                return LBSQLiteManager.getManager(context).updateRows(
                    "SurveyData",
                    values,
                    "SurveyID=?",
                    arrayOf(nid)
                ).toLong()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ViewUtils.logEvent("InsertNodeInDB", (-1).toLong().toString())
        }
        return -1
    }

    /**
     * Upserts only the encrypted submission date for a survey. A null date writes nothing and
     * returns -1.
     */
    fun saveSurveySubmissionDate(surveyIdArgs: String, dateString: String?): Long {
        val values = ContentValues()
        if (cachedDbHelper == null) return -1

        val nid = ViewUtils.nullToEmpty(surveyIdArgs)
        try {
            values.put("SurveyID", nid)
            if (dateString != null) {
                val dateBytes = dateString.toByteArray(Charsets.UTF_8)
                values.put("SurveySubmissionDate", cachedDbHelper.encrypt(dateBytes))
                if (!isSurveyStored(nid)) {
                    return LBSQLiteManager.getManager(context).insertRow("SurveyData", values)
                } else {
                    return LBSQLiteManager.getManager(context).updateRows(
                        "SurveyData",
                        values,
                        "SurveyID=?",
                        arrayOf(nid)
                    ).toLong()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached both when dateString is null and when an exception was thrown. Success paths
        // return before this line.
        ViewUtils.logEvent("InsertNodeInDB", (-1).toLong().toString())
        return -1
    }

    /**
     * Processes surveys, then polls, then announcements. A kind listed in disabledToolsArrayList
     * is not fetched, and removeStaleTools is not called for it, so its local rows are left in
     * place. A null groupNid becomes "" for the fetches and removeStaleTools.
     */
    fun loadToolsForGroup(context: Context, disabledToolsArrayList: ArrayList<String>, groupNid: String?, offline: Boolean) {
        if (disabledToolsArrayList.contains("surveys_feature")) {
            handleDisabledFeature(groupNid, "surveys_feature")
        } else {
            val surveys = SurveyWebService.instance.fetchSurveys(context, groupNid ?: "", offline)
            removeStaleTools(surveys, groupNid ?: "", VoteKind.survey, offline)
        }

        if (disabledToolsArrayList.contains("polls_feature")) {
            handleDisabledFeature(groupNid, "polls_feature")
        } else {
            val polls = SurveyWebService.instance.fetchPolls(context, groupNid ?: "", offline, false)
            removeStaleTools(polls, groupNid ?: "", VoteKind.poll, offline)
        }

        if (disabledToolsArrayList.contains("announcements_feature")) {
            handleDisabledFeature(groupNid, "announcements_feature")
        } else {
            val announcements = SurveyWebService.instance.fetchAnnouncements(
                context,
                groupNid ?: "",
                offline
            )
            removeStaleTools(announcements, groupNid ?: "", VoteKind.announcement, offline)
        }

        // Runs once after all three kinds, whether or not any were disabled. groupNid.toString()
        // turns a null group into the string "null" here.
        if (context.applicationContext is LBApplication) {
            (context.applicationContext as LBApplication).syncGroupData(groupNid.toString(), LoadProgressTracker.SectionType.Tools)
        }
    }

    private fun handleDisabledFeature(groupNid: String?, disabledToolType: String?) {
        if (!ViewUtils.isNullOrEmpty(groupNid) && ViewUtils.isNullOrEmpty(disabledToolType)) {
        }
    }

    /**
     * @param toolNid              The nid of the Tool on which comments should be added
     * @param sendCommentsCallback The ResultCallback Object on which you want to pass the result back
     */
    fun showAddCommentWindow(toolNid: String, sendCommentsCallback: ResultCallback) {
        // Skips the dialog when the context is an Activity that is finishing. Non-Activity
        // contexts always pass this check.
        if (context is Activity && (context as Activity).isFinishing) return

        val app = LBApplication.getApplication(context)
        if (app != null) {
            app.addLog(LogEvent("showToolsAddCommentWindow"))
        }
        // The result reaches the caller only through sendCommentsCallback, which the dialog
        // receives.
        val commentsCallBack = CommentDialog(context, toolNid, sendCommentsCallback)
        commentsCallBack.show()
    }

    /**
     * Uses a bound argument for SurveyID and is true when at least one row matches.
     */
    private fun isSurveyStored(surveyID: String): Boolean {
        val query = "SELECT * FROM SurveyData WHERE SurveyID=?;"
        val cursor = database.rawQuery(query, arrayOf(surveyID))
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            return true
        }
        database.closeCursor(cursor)
        return false
    }

    /**
     * A null group returns -1 without touching the database. It deletes rows of every kind for the
     * group, but unlike deleteToolNode it does not delete their documents.
     */
    fun deleteNodesOfGroup(groupNid: String?): Long {
        if (groupNid == null) return -1
        val groupHash = EncryptedFileStore.sha256Hex(groupNid)
        val selectionArgs = arrayOf(groupHash)
        return database.deleteRows("LBLocalNodeTable", "LocalNodeGroupNidSHA=?", selectionArgs)
    }

    /**
     * Upsert check used by saveNodeToDb before choosing between insert and update.
     */
    fun isNodeStored(nodeNid: String): Boolean {
        return hasRow("LBLocalNodeTable", "LocalNodeNidSHA", nodeNid)
    }

    /**
     * Returns what deleteRows returns for the nid's hash.
     */
    fun deleteToolNode(tool_id: String): Long {
        val nidHash = EncryptedFileStore.sha256Hex(tool_id)
        val selectionArgs = arrayOf(nidHash)
        // Must run before the row is deleted, because the documents are found through the row's
        // complete JSON. After deletion, getCompleteJson would return "".
        deleteToolDocuments(tool_id)
        return LBSQLiteManager.getManager(context).deleteRows(
            "LBLocalNodeTable",
            "LocalNodeNidSHA=?",
            selectionArgs
        )
    }

    /**
     * Parses the stored complete JSON for upload entries and deletes each one from
     * LocalStorageManager. With no stored row the JSON is "", JSONObject throws JSONException, the
     * error is reported and nothing is deleted.
     */
    private fun deleteToolDocuments(nodeNid: String) {
        val completeJson = getCompleteJson(nodeNid)
        try {
            val json = JSONObject(completeJson)
            val documents = LocalNode.parseNodeUploads(json, nodeNid)
            for (meetingFile in documents) {
                LocalStorageManager.getStorageManager(context).deleteDocument(meetingFile.getFileId())
            }
        } catch (e: JSONException) {
            ViewUtils.reportError(context, e)
        }
    }

    /**
     * Opens the server edit page in the web view. It acts only when the view's tag is a LocalNode,
     * but the URL is built from the node argument. Example: a SurveyNode with nid 42 gives base
     * URL + "node/42/survey/edit", and any other subtype gives base URL + "node/42/edit".
     */
    fun openEditTool(v: View, node: LocalNode) {
        if (v.tag is LocalNode) {
            val nid = node.nodeId ?: ""
            var type = "undefined"
            if (node is SurveyNode) {
                type = "survey"
            } else if (node is VoteNode) {
                type = "vote"
            } else if (node is AnnouncementNode) {
                type = "announcement"
            }
            val toolsEditUrl = when {
                type != "undefined" -> WebServiceClient.getInstance().getBaseUrl() + "node/" + nid + "/" + type + "/edit"
                else -> WebServiceClient.getInstance().getBaseUrl() + "node/" + nid + "/edit"
            }
            val backButtonText = context.resources.getString(R.string.BACK)
            // raw is true because the URL already includes the base URL.
            startWebViewActivity(context, backButtonText, toolsEditUrl, true, false)
        }
    }

    /**
     * Starts LB_Activity_WebView with the url and back-button extras. When raw is false, the base
     * URL is put in front of url. The print extra is added only when printPage is true.
     */
    private fun startWebViewActivity(context: Context, button: String?, url: String, raw: Boolean, printPage: Boolean) {
        // Uses the manager's own context for logging and the context parameter to start the
        // activity.
        val app = LBApplication.getApplication(this.context)
        if (app != null) {
            app.addLog(LogEvent("ToolsManager startWebViewActivity"))
        }
        val intent = Intent(context, LB_Activity_WebView::class.java)
        val resolvedUrl = if (!raw) {
            WebServiceClient.getInstance().getBaseUrl() + url
        } else {
            url
        }
        intent.putExtra("url", resolvedUrl)
        intent.putExtra("back_button_text", button)
        if (printPage) {
            intent.putExtra("print_web_page", true)
        }
        context.startActivity(intent)
    }

    /**
     * Reads every row across all groups and kinds, with no offline filter and no sort.
     */
    fun getAllTools(): ArrayList<LocalNode> {
        val selectQuery = "SELECT * FROM LBLocalNodeTable;"
        val cursor = LBSQLiteManager.getManager(context).rawQuery(selectQuery, null)
        ViewUtils.logAnalyticsEvent(
            context,
            "retrieveAllToolsOfGroupFromDB: Trying to read cursor with row count : " + cursor?.count
        )
        val tools = ArrayList<LocalNode>()
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val tool = LocalNode(context, cursor, cachedDbHelper)
                tools.add(tool)
            } while (cursor.moveToNext())
        }
        LBSQLiteManager.getManager(context).closeCursor(cursor)
        return tools
    }

    /**
     * Returns the decrypted list-choices blob of the first matching SurveyData row, or null when
     * there is no row or reading or decrypting fails.
     */
    fun getSurveyListChoices(surveyID: String): ByteArray? {
        val whereColumns = HashMap<String, String>()
        whereColumns["SurveyID"] = surveyID
        val query = LBSQLiteManager.buildSelectAllQuery("SurveyData", whereColumns)
        val cursor = LBSQLiteManager.getManager(context).rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            try {
                val cipherBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("SurveyListChoicesHashMap"))
                // Closed before decrypting, since the blob has already been copied out of the
                // cursor.
                cursor.close()
                return cachedDbHelper.decrypt(cipherBytes)
            } catch (e: Exception) {
                ViewUtils.reportError(context, e)
                cursor.close()
            }
        } else {
            LBSQLiteManager.getManager(context).closeCursor(cursor)
        }
        LBSQLiteManager.getManager(context).closeCursor(cursor)
        return null
    }

    /**
     * Same lookup as getSurveyListChoices but reads the text-choices column.
     */
    fun getSurveyTextChoices(surveyID: String): ByteArray? {
        val whereColumns = HashMap<String, String>()
        whereColumns["SurveyID"] = surveyID
        val query = LBSQLiteManager.buildSelectAllQuery("SurveyData", whereColumns)
        val cursor = LBSQLiteManager.getManager(context).rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            try {
                val cipherBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("SurveyTextChoicesHashMap"))
                cursor.close()
                return cachedDbHelper.decrypt(cipherBytes)
            } catch (e: Exception) {
                ViewUtils.reportError(context, e)
                cursor.close()
            }
        } else {
            LBSQLiteManager.getManager(context).closeCursor(cursor)
        }
        LBSQLiteManager.getManager(context).closeCursor(cursor)
        return null
    }

    /**
     * Returns the decrypted submission date of the first matching row, or null when there is no
     * row or an error occurs.
     */
    fun getSurveySubmissionDate(surveyID: String): String? {
        val whereColumns = HashMap<String, String>()
        whereColumns["SurveyID"] = surveyID
        val query = LBSQLiteManager.buildSelectAllQuery("SurveyData", whereColumns)
        val cursor = LBSQLiteManager.getManager(context).rawQuery(query, null)
        if (cursor != null) {
            cursor.moveToFirst()
        }
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            try {
                val submissionDate = LBSQLiteManager.readDecryptedColumn(cursor, "SurveySubmissionDate", cachedDbHelper)
                cursor.close()
                return submissionDate
            } catch (e: Exception) {
                ViewUtils.reportError(context, e)
                cursor.close()
            }
        } else {
            LBSQLiteManager.getManager(context).closeCursor(cursor)
        }
        LBSQLiteManager.getManager(context).closeCursor(cursor)
        return null
    }

    /**
     * Returns the decrypted complete JSON of the node whose nid hash matches. It returns "" rather
     * than null when no row exists or the blob cannot be read, so callers must treat "" as not
     * found.
     */
    fun getCompleteJson(toolNid: String): String {
        val nidHash = EncryptedFileStore.sha256Hex(toolNid)
        val selectQuery = "SELECT * FROM LBLocalNodeTable WHERE LocalNodeNidSHA='" + nidHash + "';"
        val sqlManager = LBSQLiteManager.getManager(context)
        var encryptedBytes: ByteArray? = null
        val cursor = sqlManager.rawQuery(selectQuery, null)
        var decryptedStr = ""
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            try {
                encryptedBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("LocalNodeCompleteJSON"))
            } catch (e: Exception) {
                ViewUtils.reportError(context, e)
            }
            if (encryptedBytes != null) {
                // Decrypts with AesGcmCipher.getInstance rather than cachedDbHelper.
                val cipher = AesGcmCipher.getInstance(context)
                decryptedStr = LBSQLiteManager.decryptToString(encryptedBytes, cipher)
            }
            cursor.close()
        } else {
            LBSQLiteManager.getManager(context).closeCursor(cursor)
        }
        return decryptedStr
    }

    /**
     * Lazily creates one shared instance on the first call, using that caller's application
     * context. Later calls ignore their context argument.
     */
    companion object {
        private var instance: ToolsManager? = null

        fun getInstance(context: Context): ToolsManager {
            if (instance == null) {
                instance = ToolsManager(context.applicationContext)
            }
            return instance as ToolsManager
        }
    }
}
