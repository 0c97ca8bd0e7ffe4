/*
 * Models a document as a MeetingFile with extra flags for printing, signing and watermark, plus a
 * PDF path. Instances come from server JSON through the two factory functions or the JSON
 * constructor. They can also come from an encrypted database row, or be copied from another
 * FileDocument, MeetingFile, DocumentItem or SearchResult. The factories gather size, dates,
 * watermark and vote info and pass them to the long constructor. handleWsResponse can later
 * replace path, size and mime type and push them to LocalDocumentManager.
 */
package app.meeting

import android.content.Context
import android.database.Cursor
import app.database.LBSQLiteManager
import app.security.AesGcmCipher
import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.ViewUtils
import app.util.ValidationKt.isTrue
import app.util.ValidationKt.orFalse
import com.alsavio.LB_Objects.CountryContacts.ContentHolderType
import com.alsavio.LB_Objects.DocumentContentEntry
import org.json.JSONException
import org.json.JSONObject

open class FileDocument : MeetingFile{
    var canSign = false
    var label: String? = null
    var pageCount = 0
    var progress = 0f
    var printFlag: Int? = 0
    var hasSummary2: Boolean? = false
    private var pdfPath: String? = null
    private var signed = false
    var annotation: String? = null

    companion object FileDocumentFactory{
        /**
         * Reads every field from one JSON object. If the size cannot be formatted, readableSize
         * stays empty instead of failing. When changed is empty, the timestamp is rebuilt from
         * date through parseDate and dateToUnixString. Only this factory attaches folder_tid
         * through setDocumentTid.
         */
        @Throws(JSONException::class)
        fun parseDocument(
            jsonObject: JSONObject,
            file_content_holder: DocumentContentEntry,
            group_id: String,
            folder_tid: String
        ): FileDocument {
            val url = MeetingJsonParser.getFilePath(jsonObject)
            val pdfPath = MeetingJsonParser.getPdfPath(jsonObject)
            val fileType = MeetingJsonParser.getMimeType(jsonObject)

            val size = MeetingJsonParser.getFileSize(jsonObject)
            var readableSize = ""
            try {
                readableSize = ViewUtils.formatFileSize(size.toLong())
            } catch (ignored: Exception){}

            val id = MeetingJsonParser.getNid(jsonObject)
            val fileName = MeetingJsonParser.getFileName(jsonObject)
            val date = MeetingJsonParser.getString2(jsonObject, "date", true)
            val isPinned = MeetingJsonParser.getInt(jsonObject, "print_file")
            val isNew = MeetingJsonParser.getString2(jsonObject, "lb_is_new", true)
            val syncLifetime= MeetingJsonParser.getLong(jsonObject, "sync_lifetime")
            val voters = MeetingJsonParser.getJsonObject(jsonObject, "vote_info")
            // The result of canSign(jsonObject) becomes the canSign field. has_watermark becomes
            // the private signed flag behind isEditable.
            val hasSignatures = MeetingJsonParser.getBoolean(jsonObject, "has_watermark")
            val shaSum = MeetingJsonParser.getString2(jsonObject, "watermark_hash", true)
            val isSigned = MeetingJsonParser.canSign(jsonObject)
            var changeTimestamp = MeetingJsonParser.getString2(jsonObject, "changed", true)
            if(ViewUtils.isNullOrEmpty(changeTimestamp))
                changeTimestamp = DateUtils.dateToUnixString(DateUtils.parseDate(date))
            val doc = FileDocument(id, url, pdfPath, fileType, isSigned, fileName, readableSize, changeTimestamp,
                file_content_holder, isNew, group_id, syncLifetime, hasSignatures, shaSum, isPinned, voters
            )
            doc.setDocumentTid(folder_tid)
            return doc
        }

        /**
         * Path, PDF path, mime, size, date and timestamp come from fileFieldJson. Nid, name, print
         * flag, new flag, vote info and watermark fields come from nodeDocumentJson. Size
         * formatting is not guarded here, so a size that toLong cannot parse throws
         * NumberFormatException to the caller. No folder tid is set.
         */
        @Throws(JSONException::class)
        fun parseFromNode(nodeDocumentJson: JSONObject, fileFieldJson: JSONObject, file_content_holder: DocumentContentEntry, group_id: String, synLifetime: Long?): FileDocument {
            val url = MeetingJsonParser.getFilePath(fileFieldJson)
            val pdfPath = MeetingJsonParser.getPdfPath(fileFieldJson)
            val fileType = MeetingJsonParser.getMimeType(fileFieldJson)
            val size = MeetingJsonParser.getFileSize(fileFieldJson)
            val readableSize = ViewUtils.formatFileSize(size.toLong())
            val date = MeetingJsonParser.getString2(fileFieldJson, "date", true)
            var timestamp = MeetingJsonParser.getString2(fileFieldJson, "timestamp", true)
            if(ViewUtils.isNullOrEmpty(timestamp))
                timestamp = DateUtils.dateToUnixString(DateUtils.parseDate(date))
            val id = MeetingJsonParser.getNid(nodeDocumentJson)

            val fileName = MeetingJsonParser.getFileName(nodeDocumentJson)
            val isPinned = MeetingJsonParser.getInt(nodeDocumentJson, "print_file")
            val isNew = MeetingJsonParser.getString2(nodeDocumentJson, "lb_is_new", true)
            val voters = MeetingJsonParser.getJsonObject(nodeDocumentJson, "vote_info")
            val hasSignatures = MeetingJsonParser.getBoolean(nodeDocumentJson, "has_watermark")
            val shaSum = MeetingJsonParser.getString2(nodeDocumentJson, "watermark_hash", true)
            val isSigned = MeetingJsonParser.canSign(nodeDocumentJson)
            return FileDocument(id, url, pdfPath, fileType, isSigned, fileName, readableSize, timestamp,
                file_content_holder, isNew, group_id, synLifetime, hasSignatures, shaSum, isPinned, voters
            )
        }
    }

    constructor() : super("", "", "", "", "", "", null) {
        setDisplayName("")
        setLocalPath("")
        setPreviewUrl("")
    }

    /**
     * Restores a document from a row whose blobs are decrypted with the given cipher. The empty
     * local path and preview URL are set first and replaced only after all four columns are read.
     * So when a column is missing, getColumnIndexOrThrow throws IllegalArgumentException, which is
     * logged, and both values stay empty.
     */
    constructor(cursor: Cursor, lb_aes_encryption: AesGcmCipher) : super(cursor, lb_aes_encryption) {

        setLocalPath("")
        setPreviewUrl("")
        try {
            val userID = LBSQLiteManager.decryptToString(cursor.getBlob(cursor.getColumnIndexOrThrow("userID")), lb_aes_encryption)
            val packaged = LBSQLiteManager.decryptToString(cursor.getBlob(cursor.getColumnIndexOrThrow("lbIsNew")), lb_aes_encryption)
            val dateSync = LBSQLiteManager.decryptToString(cursor.getBlob(cursor.getColumnIndexOrThrow("dateSync")), lb_aes_encryption)
            val meetingTid = LBSQLiteManager.decryptToString(cursor.getBlob(cursor.getColumnIndexOrThrow("meetingID")), lb_aes_encryption)

            setLocalPath(userID)
            setPreviewUrl(packaged)
            // A meeting is bound only when the decrypted meetingID is neither null nor empty.
            if (meetingTid != null && meetingTid != "") {
                bindMeeting(meetingTid)
            }

        } catch (e: IllegalArgumentException) {
            ViewUtils.logException(e)
        }
    }

    /**
     * Mapping: signed becomes canSign, signatures the private signed flag, shaSum the annotation,
     * isPinned the printFlag, is_new goes to setPreviewUrl and groupId to setLocalPath. setPdfPath
     * runs after the superclass constructor, so the PDF path is kept only if mimeType is
     * application/pdf at that point.
     */
    @Throws(JSONException::class)
    constructor(
        nid: String, path: String, pdfPath: String, mime_type: String, signed: Boolean, title: String,
        size: String, date_unix_time_stamp: String, file_content_holder: DocumentContentEntry, is_new: String, groupId: String,
        synLifetime: Long?, signatures: Boolean, shaSum: String?, isPinned: Int, voters: JSONObject?
    ) : super(nid, path, mime_type, title, size, date_unix_time_stamp, synLifetime) {
        setPdfPath(pdfPath)
        this.printFlag = isPinned
        this.canSign = signed
        this.setPreviewUrl(is_new)
        this.setAttachment(file_content_holder)
        this.setLocalPath(groupId)
        this.signed = signatures
        this.annotation = shaSum

        // When vote_info is present without vote_nid, voteNid is "" (as in MeetingFile).
        if (voters != null) {
            this.downloadTask = Vote.create(voters, "")
            this.voteNid = voters.optString("vote_nid")
        }
    }

    /**
     * A can_print value of true gives printFlag 1, so isPinned is true. False gives 0.
     */
    constructor(jsonObject: JSONObject): super(jsonObject) {
        setPdfPath(MeetingJsonParser.getPdfPath(jsonObject))
        hasSummary2 = MeetingJsonParser.getBoolean(jsonObject, "has_summary")
        canSign = MeetingJsonParser.getBoolean(jsonObject, "can_sign")
        printFlag = if (MeetingJsonParser.getBoolean(jsonObject, "can_print")) 1 else 0
    }

    /**
     * Copies the core fields from another FileDocument under group_id. The PDF path still goes
     * through the mime check. The display name is set to "false" and there is no attachment.
     */
    internal constructor(annotatedDocument: FileDocument, group_id: String): super( annotatedDocument.fileId, annotatedDocument.path, annotatedDocument.mimeType,
        annotatedDocument.title, annotatedDocument.size, annotatedDocument.date, annotatedDocument.lifetime) {
        setPdfPath(annotatedDocument.pdfPath)
        printFlag = annotatedDocument.printFlag
        setLocalPath(group_id)
        canSign = annotatedDocument.canSign
        setDisplayName("false")
        setAttachment(null)
    }

    /**
     * canSign copies isShared, so isShared matches the source. The PDF path is taken from the
     * source's pathOrEmpty.
     */
    internal constructor(documentInfo: MeetingFile): super( documentInfo.fileId, documentInfo.path, documentInfo.mimeType,
        documentInfo.title, documentInfo.size, documentInfo.date, documentInfo.lifetime){
        setPdfPath(documentInfo.pathOrEmpty)
        printFlag = isTrue(documentInfo.isPinned())
        canSign = documentInfo.isShared()
        setPreviewUrl("false")
        setAttachment(null)
    }

    /**
     * printFlag takes the metadata page count and may be null, so isPinned is true only for a
     * count of exactly 1. The attachment is a meeting content holder for lb_meetings.
     */
    internal constructor(meeting_row_tag: DocumentItem, lb_meetings: Meeting2): super(
        meeting_row_tag.docId, meeting_row_tag.metadata?.path, meeting_row_tag.metadata?.name,
        meeting_row_tag.metadata?.fileId, meeting_row_tag.metadata?.extension,
        meeting_row_tag.metadata?.author, meeting_row_tag.metadata?.documentRef?.lifetime
    ){
        setPdfPath(meeting_row_tag.metadata?.previewUrl)
        printFlag = meeting_row_tag.metadata?.pageCount
        canSign = orFalse(meeting_row_tag.metadata?.isLocked)
        setPreviewUrl(meeting_row_tag.metadata?.updatedAt)
        setAttachment(DocumentContentEntry(ContentHolderType.MeetingContentHolder, lb_meetings, ""))
    }
    /**
     * A search result has no size, lifetime or PDF path. A printFlag of 0 keeps isPinned false.
     */
    internal constructor(lbSearchResult: SearchResult): super(
        lbSearchResult.nodeId, lbSearchResult.filePath, lbSearchResult.mimeType,
        lbSearchResult.title, "", lbSearchResult.changedDate, null
    ){
        printFlag = 0
        canSign = lbSearchResult.canSign()
        setPreviewUrl("0")
        setAttachment(null)
    }

    /**
     * Sets the display name to "true" before storing the meeting id.
     */
    override fun bindMeeting(meeting_id: String) {
        setDisplayName("true")
        setMeetingId(meeting_id)
    }

    /**
     * Returns the has_watermark flag, which only the long constructor sets. Every other
     * constructor leaves it false.
     */
    override fun isEditable(): Boolean {
        return signed
    }

    /**
     * A malformed response throws in the JSONObject constructor before any field changes. mimeType
     * is assigned before setPdfPath, so the new path is kept as the PDF path only for
     * application/pdf. A numeric size such as "2048" is formatted through formatFileSize, and a
     * non-numeric one is stored as given. The same values are then written through
     * LocalDocumentManager for this fileId.
     */
    override fun handleWsResponse(context: Context, wsResponse: String) {
        try {
            val responseJson = JSONObject(wsResponse)
            val filePath = MeetingJsonParser.getString2(responseJson, "new_filepath", true)
            val size = MeetingJsonParser.getString2(responseJson, "new_filesize", true)
            val mime = MeetingJsonParser.getString2(responseJson, "new_filemime", true)
            val newSize = if (ViewUtils.isInteger(size)) ViewUtils.formatFileSize(size.toLong()) else size
            path = filePath
            mimeType = mime
            setPdfPath(filePath)
            this.size = newSize
            app.session.LocalDocumentManager.obtain(context).updateFileInfo(fileId, filePath, this.size, mimeType)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // The PDF path is only kept for PDF documents
    private fun setPdfPath(pdfPath: String?) {
        if (mimeType == "application/pdf") this.pdfPath = pdfPath
    }

    fun isSignedState(): Boolean {
        return signed
    }

    /**
     * Clears only canSign, so isShared returns false afterwards. The other flags stay as they
     * were.
     */
    override fun reset() {
        canSign = false
    }

    /**
     * Returns the watermark hash, or an empty string when it is null or empty.
     */
    override fun getKind(): String =
        if(annotation.isNullOrEmpty()) "" else annotation ?: ""

    override fun isPinned() = printFlag == 1

    override fun isShared() = canSign

    /**
     * Never returns null: a null or empty PDF path gives an empty string.
     */
    override fun getPathOrEmpty(): String =
        if(pdfPath.isNullOrEmpty()) "" else pdfPath ?: ""
}
