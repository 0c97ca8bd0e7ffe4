/*
 * Models a node record that can be built from a server JSON object, a decrypted database row,
 * another node, or plain values. Each path fills id, title, author, type and change value, and
 * turns a numeric change value into display text with DateUtils. applyJson later stores the full
 * JSON and derives uploads and the comment count from it, stamping each upload with this node's
 * lifetime and id. updateCommentsJson fetches the comments string and parses it into files. The
 * companion parses upload arrays on their own, so they can be read without building a node.
 */
package app.node

import android.content.Context
import android.database.Cursor
import app.database.LBSQLiteManager
import app.belvenor.SurveyWebService
import app.meeting.MeetingFile
import app.meeting.SyncRecord
import app.security.AesGcmCipher
import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * The sync lifetime belongs to SyncRecord; each constructor passes it up, or hands the cursor and
 * cipher to SyncRecord to read it.
 */
open class LocalNode : SyncRecord {
    var nodeId: String? = null
    var title: String? = null
    /**
     * The value constructors set this from their input, the cursor constructor forces false, and
     * the copy constructor copies it.
     */
    var isNew: Boolean? = null
        private set
    var author: String? = null
        private set
    var type: String? = null
        private set
    /**
     * Raw change value; changedText is set only when this parses as a long, and otherwise stays
     * null.
     */
    var changed: String? = null
        private set
    var changedText: String? = null
        private set
    var completeJson: JSONObject? = null
        private set
    var commentsJson: String? = null
        private set
    var uploads: ArrayList<MeetingFile>? = null
        private set
    /**
     * Taken from comment_count in applyJson; the other constructors leave it at zero, except the
     * copy constructor.
     */
    var commentCount: Int = 0
        protected set
    /**
     * Filled by parseFiles from the comments string through Comment.parse.
     */
    var files: ArrayList<Comment>? = null
        private set
    var changeDate: Date? = null

    companion object UploadParser {
        /**
         * Walks upload, then und, in the node JSON, and marks every parsed file with toolNid as
         * its meeting id.
         */
        fun parseNodeUploads(jsonObject: JSONObject, toolNid: String): ArrayList<MeetingFile> {
            val uploadObj = MeetingJsonParser.getJsonObject(
                jsonObject,
                "upload"
            )
            val uploadArr = MeetingJsonParser.getJsonArray(
                uploadObj,
                "und"
            )
            return parseUploadArray(uploadArr, toolNid)
        }

        /**
         * Returns an empty list for a null array. Entries that are not objects are skipped, and a
         * JSONException is logged and skipped, so the result can be shorter than the array. For
         * example, three entries whose second is a string give two files.
         */
        private fun parseUploadArray(array: JSONArray?, toolNid: String): ArrayList<MeetingFile> {
            val uploads: ArrayList<MeetingFile> = ArrayList()
            if (array == null) {
                return uploads
            }
            var index = 0
            val length = array.length()
            while (index < length) {
                var docFile: MeetingFile?
                try {
                    // Entries that are not JSON objects are skipped
                    if (array[index] is JSONObject) {
                        val fileJson = array[index] as JSONObject
                        docFile = MeetingJsonParser.parseFile(fileJson)
                        docFile.setMeetingId(toolNid)
                        uploads.add(docFile)
                    }
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                }
                index++
            }
            return uploads
        }
    }

    /**
     * Builds a node from plain values; changed is formatted only when numeric, so "123" gets
     * display text while "soon" leaves changedText null.
     */
    constructor(
        context: Context,
        nid: String,
        title: String,
        changed: String,
        isNew: Boolean,
        author: String,
        type: String,
        lifetime: Long? = null
    ) : super(lifetime) {
        this.nodeId = nid
        this.title = title
        this.isNew = isNew
        this.author = author
        this.type = type
        this.changed = changed
        if (ViewUtils.isLong(changed)) {
            this.changedText = DateUtils.formatUnixDateTime(
                context,
                java.lang.Long.valueOf(changed)
            )
        }
    }

    /**
     * Each column is read with readDecryptedColumn using the given cipher. Display text for the
     * change value is built only when a context is supplied.
     */
    constructor(context: Context?, cursor: Cursor, lbAesEncryption: AesGcmCipher) : super(
        cursor,
        lbAesEncryption
    ) {
        this.nodeId = LBSQLiteManager.readDecryptedColumn(
            cursor,
            "LocalNodeNid",
            lbAesEncryption
        )
        this.title = LBSQLiteManager.readDecryptedColumn(
            cursor,
            "LocalNodeTitle",
            lbAesEncryption
        )
        this.isNew = false

        this.author = LBSQLiteManager.readDecryptedColumn(
            cursor,
            "LocalNodeAuthor",
            lbAesEncryption
        )
        this.type = LBSQLiteManager.readDecryptedColumn(
            cursor,
            "LocalNodeType",
            lbAesEncryption
        )
        this.changed = LBSQLiteManager.readDecryptedColumn(
            cursor,
            "LocalNodeChanged",
            lbAesEncryption
        )
        if (ViewUtils.isLong(this.changed)) {
            if (context != null) {
                this.changedText = DateUtils.formatUnixDateTime(context, java.lang.Long.valueOf(changed ?: ""))
            }
        }


        val completeJSON = LBSQLiteManager.readDecryptedColumn(
            cursor,
            "LocalNodeCompleteJSON",
            lbAesEncryption
        )

        // A missing or malformed stored string throws inside the JSONObject constructor; the catch
        // leaves completeJson null and keeps the rest of the row.
        try {
            this.completeJson = JSONObject(completeJSON)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        this.commentsJson = LBSQLiteManager.readDecryptedColumn(
            cursor,
            "LocalNodeCommentsJSON",
            lbAesEncryption
        )
    }

    /**
     * Lifetime comes from sync_lifetime, author from author.user_name, and the change value from
     * date; type is supplied by the caller.
     */
    constructor(context: Context, jsonObject: JSONObject, type: String) : super(MeetingJsonParser.getLong(jsonObject, "sync_lifetime")) {
        this.title = MeetingJsonParser.getString2(jsonObject, "title", true)
        this.nodeId = MeetingJsonParser.getString2(jsonObject, "nid", true)
        val is_new_str = MeetingJsonParser.getString2(jsonObject, "is_new", true)
        // is_new wins when non-empty, otherwise lb_is_new is used; both go through
        // parseBooleanSafe.
        this.isNew = if (ViewUtils.isNullOrEmpty(is_new_str))
            ViewUtils.parseBooleanSafe(MeetingJsonParser.getString2(jsonObject, "lb_is_new", true))
                else
                    ViewUtils.parseBooleanSafe(is_new_str)
        this.author = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObject(jsonObject, "author"), "user_name", true)
        this.changed = MeetingJsonParser.getString2(jsonObject, "date", true)
        if (ViewUtils.isLong(changed)) {
            changedText = DateUtils.formatUnixDateTime(
                context,
                java.lang.Long.valueOf(changed ?: "")
            )
        }
        this@LocalNode.type = type
    }

    /**
     * Assigns references, so uploads, files and completeJson are shared with the source node;
     * changeDate is left null.
     */
    constructor(node: LocalNode) : super(node.lifetime) {
        this.nodeId = node.nodeId
        this.title = node.title
        this.changed = node.changed
        this.changedText = node.changedText
        this.isNew = node.isNew
        this.author = node.author
        this.type = node.type
        this.uploads = node.uploads
        this.commentCount = node.commentCount
        this.files = node.files
        this.completeJson = node.completeJson
        this.commentsJson = node.commentsJson
    }

    /**
     * Minimal node with only id, title and the new flag; every other field keeps its default.
     */
    constructor(nid: String, title: String, isNew: Boolean, lifetime: Long?) : super(lifetime) {
        this.nodeId = nid
        this.title = title
        this.isNew = isNew
    }

    /**
     * Fetches comments for this node id, or for an empty id when none is set, and passes b through
     * unchanged. It stores the raw string and rebuilds files from it.
     */
    fun updateCommentsJson(b: Boolean) {
        val commentsStr = SurveyWebService.instance.fetchComments(
            nodeId ?: "",
            b
        )
        commentsJson = commentsStr
        parseFiles(commentsStr)
    }

    fun parseFiles(commentsString: String) {
        files = Comment.parse(commentsString)
    }

    /**
     * Replaces completeJson and rebuilds uploads from upload.und on every call, so earlier uploads
     * are dropped. Each file gets this node's id as meeting id and documentTid, plus this node's
     * lifetime.
     */
    open fun applyJson(jsonObject: JSONObject?) {
        completeJson = jsonObject
        val uploadObj = MeetingJsonParser.getJsonObject(
            jsonObject,
            "upload"
        )
        val count = MeetingJsonParser.getInt(
            jsonObject,
            "comment_count"
        )
        val uploadsArray: JSONArray? = MeetingJsonParser.getJsonArray(
            uploadObj,
            "und"
        )
        uploads = parseUploadArray(uploadsArray, nodeId ?: "")
        uploads?.forEach { it.apply {
            lifetime = this@LocalNode.lifetime
            documentTid = this@LocalNode.nodeId
        }}
        commentCount = count
    }

    /**
     * Gives an empty string when no complete JSON is held, as for nodes built from plain values.
     */
    fun completeJsonString(): String = completeJson?.toString() ?: ""
}
