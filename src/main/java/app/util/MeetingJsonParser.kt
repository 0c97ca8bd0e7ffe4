/*
 * Converts server JSON responses (login and session data, meeting lists, calendars, quorum, files,
 * notes, users, groups) into the app's model objects, and keeps no state of its own between calls.
 * The public getters near the end (getString2, getInt, getInteger, getBoolean, getJsonObject,
 * getJsonArray and similar) turn missing keys, wrong types and JSON errors into defaults such as
 * "", 0, null or an empty container, and most parsers are built on them. The list parsers take a
 * raw response string, walk its array and log failures through ViewUtils.logException; many of
 * them skip a bad element and keep going. buildCategoryTree recurses through nested "children"
 * arrays, and for each node it calls buildNode, which delegates to buildCategory and
 * buildNodeDocument.
 */
package app.util

import android.content.Context
import com.alsavio.LB_Objects.CountryContacts.ContentHolderType
import com.alsavio.LB_Objects.DocumentContentEntry
import com.alsavio.R
import app.meeting.AnnotatedDocument
import app.meeting.AttachedFile
import app.meeting.DocumentGroup
import app.meeting.DocumentItem
import app.meeting.DocumentItem.Details
import app.meeting.DocumentItem.FileMetadata
import app.meeting.DocumentItem.Placement
import app.meeting.FileDocument
import app.meeting.FootPrint
import app.meeting.GroupInfo
import app.meeting.Meeting
import app.meeting.Meeting2
import app.meeting.MeetingFile
import app.meeting.MeetingNote
import app.meeting.Mission
import app.meeting.MyAnnotation
import app.meeting.Participant
import app.meeting.Attendance
import app.meeting.Task
import app.meeting.TextPair
import app.meeting.UserProfile
import app.meeting.Vote
import app.node.SurveyNode
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MeetingJsonParser {

    /**
     * Reads one string field from the object at _index of the array. It returns "" when the key is
     * absent or when a JSONException (for example an index out of range) is caught and logged.
     * Only JSONException is caught here, so an element that cannot be cast to JSONObject ends with
     * an exception at the caller.
     */
    private fun getStringFromArray(_jsonArray: JSONArray, _key: String, _index: Int): String {
        var _result = ""
        try {
            val _object = _jsonArray.get(_index) as JSONObject
            if (_object.has(_key)) {
                _result = _object.getString(_key)
            }
        } catch (_exc: JSONException) {
            ViewUtils.logException(_exc)
        }

        return _result
    }

    private fun buildCategory(
            context: Context,
            jsonObject: JSONObject,
            _sequence: Int,
            meetingId: String?
    ): Details {
        // Builds the Details for a node that has a "category" object. The category's title,
        // description and time go to name, description and label, with HTML removal requested. A
        // "survey" object, if present, is wrapped in a SurveyNode.
        val details = Details()
        details.sequence = _sequence
        val catObj = getJsonObject(jsonObject, "category")
        val catTitle = getString2(catObj, "cat_title", true)
        val catDescription = getString2(catObj, "cat_description", true)
        val catTime = getString2(catObj, "cat_time", true)
        val attrObj = getJsonObject(jsonObject, "survey")
        if (attrObj != null) {
            val surveyNode = SurveyNode(context, attrObj, "survey")
            details.setNode(surveyNode)
        }
        details.name = catTitle
        details.description = catDescription
        details.label = catTime

        // This code parses for a lb_vote item
        if (jsonObject.has("lb_vote")) {
            val lbVoteObj = getJsonObject(jsonObject, "lb_vote")
            // meeting_id comes from the node itself. It is passed to Vote.Factory.create and is
            // used as the vote's meeting nid only when the caller supplies no meetingId.
            val nid = getString2(jsonObject, "meeting_id")
            val vote = Vote.Factory.create(lbVoteObj, nid)
            if (vote != null) {
                vote.setMeetingNid(meetingId ?: nid)
            }
            // Assigned even when the factory returns null, so details.file can be null while
            // "lb_vote" is present.
            details.file = vote
        }

        return details
    }

    private fun buildNode(
            context: Context, jsonObject: JSONObject, sequence: Int,
            meeting: Meeting2
    ): DocumentItem {
        // Missing keys become "" for the ids and 0 for weight, through the lenient getters, so a
        // DocumentItem is always constructed. The optional "category", "task" and "node_document"
        // sections then each add one part to it.
        val catId = getString2(jsonObject, "cat_id", true)
        val docId = getString2(jsonObject, "doc_id", true)
        val weight = getInt(jsonObject, "weight")
        val numberHierarchy = getString2(jsonObject, "number_hierarchy", true)
        val documentItem = DocumentItem(catId, docId, numberHierarchy, weight)

        if (jsonObject.has("category")) {
            val details = buildCategory(context, jsonObject, sequence, meeting.nodeId)
            documentItem.details = details
        }

        if (jsonObject.has("task")) {
            // Unlike the other sections this uses the throwing getJSONObject, so a "task" value
            // that is not an object raises JSONException to the caller.
            val taskObj = jsonObject.getJSONObject("task")
            val task = Task(taskObj, meeting.nodeId)
            documentItem.placement = Placement()
            val placement = documentItem.placement
            placement?.node = task
            // The task's position is the node's depth-based sequence from buildCategoryTree, not
            // its index among siblings.
            placement?.position = sequence
        }
        if (jsonObject.has("node_document")) {
            val fileMetadata = buildNodeDocument(jsonObject, meeting, docId, sequence)
            documentItem.metadata = fileMetadata
        }
        return documentItem
    }

    private fun buildNodeDocument(
            jsonObject: JSONObject,
            meeting: Meeting2,
            docId: String,
            sequence: Int
    ): FileMetadata {
        // Builds the file metadata from the first entry of node_document.field_filefield. Any
        // exception while doing so is logged, and the metadata is returned without a document,
        // though a vote can still be attached below.
        val fileMetadata = FileMetadata()
        val nodeDocument = getJsonObject(jsonObject, "node_document")
        val nid = getString2(nodeDocument, "nid", true)
        val hasFields = nodeDocument != null && nodeDocument.has("field_filefield")
        if (hasFields) {
            val jsonfields = getJsonArray(nodeDocument, "field_filefield")
            try {
                // Only the first file entry is used. An empty array makes this index throw, and
                // the catch below handles it.
                val jsonfield = jsonfields[0] as JSONObject
                val mime = getString2(jsonfield, "filemime", true)
                val description = getString2(jsonfield, "description", true)
                fileMetadata.version = sequence
                val contentHolder = DocumentContentEntry(
                        ContentHolderType.MeetingContentHolder,
                        meeting,
                        ""
                )
                val group_id = meeting.groupId
                // A MIME type containing "audio" or "video" gives an AttachedFile. Any other type,
                // including "", is parsed as a FileDocument with the meeting's lifetime.
                val file: MeetingFile = if (mime.contains("audio")) {
                    AttachedFile.Factory.create(jsonfield, contentHolder, group_id, "")
                } else if (mime.contains("video")) {
                    AttachedFile.Factory.create(jsonfield, contentHolder, group_id, "")
                } else {
                    FileDocument.parseFromNode(
                            nodeDocument,
                            jsonfield,
                            contentHolder,
                            group_id,
                            meeting.lifetime
                    )
                }
                // The node nid becomes the label only for FileDocument results, so audio and video
                // files keep whatever label the factory gave them.
                if (nid.isNotEmpty() && file is FileDocument) {
                    file.label = nid
                }
                file.bindMeeting(meeting.nodeId ?: "")
                fileMetadata.setDescription(description)
                fileMetadata.document = file
            } catch (ex: Exception) {
                ViewUtils.logException(ex)
            }
        }

        // A vote on the outer node takes precedence over one nested inside node_document. When
        // neither exists, parent is left untouched.
        val voteObj = when {
            jsonObject.has("lb_vote") -> {
                getJsonObject(jsonObject, "lb_vote")
            }
            nodeDocument?.has("lb_vote") == true -> {
                getJsonObject(nodeDocument, "lb_vote")
            }
            else -> {
                null
            }
        }
        if (voteObj != null) {
            val vote = Vote.Factory.create(voteObj,
                    meeting.nodeId ?: ""
            )
            fileMetadata.parent = vote
        }
        return fileMetadata
    }

    /**
     * Maps the result of ViewUtils.mimeTypeFromPath onto the few type tokens the app
     * distinguishes. Any result not listed gives "", which callers treat as a cue to try another
     * source.
     */
    private fun toFileType(fileName: String): String {
        val mimeType = ViewUtils.mimeTypeFromPath(fileName)
        return when (mimeType) {
            "application/pdf" -> {
                "application/pdf"
            }
            "doc", "docx" -> {
                "doc"
            }
            "ppt", "pptx" -> {
                "ppt"
            }
            "xlsx" -> {
                "xlsx"
            }
            else -> ""
        }
    }

    fun getUserName(loginJSONObject: JSONObject): String {
        var userName: String

        // A missing "user" object or "name" gives "". The name is lowercased with Locale.ROOT so
        // the result does not depend on the device language.
        val user = getJsonObject(loginJSONObject, "user")
        userName = getString2(user, "name", true)
        userName = userName.lowercase(Locale.ROOT)

        return userName
    }

    /**
     * Walks nested objects along the keys in list, starting at index. For example,
     * ["user","picture","url"] reads json.user.picture.url. Any missing or mistyped level is
     * caught and yields "". The key read happens before the try block, so an empty list throws.
     */
    fun getNestedString(
            json: JSONObject,
            list: Array<String>,
            index: Int = 0
    ): String {
        var str = ""
        val key = list[index]
        try {
            if (index < list.size - 1) {
                val nextKey = json.getJSONObject(key)
                if (nextKey != null) {
                    str = getNestedString(nextKey, list, index + 1)
                }
            } else if (index == list.size - 1) {
                str = json.getString(key)
            }
        } catch (_exc: Exception) {
            // a missing key yields what was found so far
        }
        return str
    }

    /**
     * Returns null when the response is not valid JSON, and "" when it is valid but has no "id".
     * Callers can therefore tell the two failures apart.
     */
    fun parseSaveNoteId(save_note_server_response: String): String? {
        try {
            val json = JSONObject(save_note_server_response)
            return getString2(json, "id", true)
        } catch (_exc: Exception) {
            ViewUtils.logException(_exc)
            return null
        }
    }

    /**
     * Prefers "pdf_path" and otherwise falls back to the path/filepath/file_path chain of
     * getFilePath. A null object gives "".
     */
    fun getPdfPath(json: JSONObject?): String {
        if (json == null) {
            return ""
        } else {
            val pdfPath = getString2(json, "pdf_path", true)
            return if (ViewUtils.isNullOrEmpty(pdfPath)) {
                getFilePath(json)
            } else {
                pdfPath
            }
        }
    }

    /**
     * Same contract as parseSaveNoteId: null for unparseable text, "" for a missing "pdf_url".
     */
    fun parsePdfUrl(response: String): String? {
        try {
            val json = JSONObject(response)
            return getString2(json, "pdf_url", true)
        } catch (_exc: Exception) {
            ViewUtils.logException(_exc)
            return null
        }
    }

    /**
     * Null or empty input gives an Attendance with empty lists, "false" for can_vote and no uids.
     * Any other input must be valid JSON, because a JSONException from the constructor is not
     * caught here.
     */
    fun parseMeetingDetails(meetingDetails: String?): Attendance {
        val notConfirmedList = ArrayList<Participant>()
        val absentList = ArrayList<Participant>()
        val presentList = ArrayList<Participant>()
        val listProxy = ArrayList<Participant>()
        val listVisio = ArrayList<Participant>()

        if (ViewUtils.isNullOrEmpty(meetingDetails)) {
            return Attendance(notConfirmedList, absentList, presentList, listProxy, "false", ArrayList(), listVisio)
        }

        // parse json object
        val json = JSONObject(meetingDetails ?: "")
        return parseQuorum(json)
    }

    /**
     * Attendance data may sit under "meeting" or at the top level. The quorum is looked up in
     * whichever applies.
     */
    fun parseQuorum(json: JSONObject): Attendance {
        val notConfirmedList = ArrayList<Participant>()
        val absentList = ArrayList<Participant>()
        val presentList = ArrayList<Participant>()
        val listProxy = ArrayList<Participant>()
        val listVisio = ArrayList<Participant>()
        // json attendance
        val meetingObject = getJsonObject(json, "meeting")
        val json2 = meetingObject ?: json
        val quorum = getJsonObject(json2, "quorum")
        // parse "can_vote"
        val can_vote = getString2(meetingObject, "can_vote", true)

        // parse "not_confirmed" section
        val jsonNotConfirmed = getJsonArray(quorum, "not_confirmed")
        // getJsonArray never returns null, so a missing section gives length -1 and the guard
        // skips the loop. An element that is not an object makes getStringFromArray throw, which
        // aborts the whole parse.
        val length = jsonNotConfirmed.length() - 1
        if (length >= 0) {
            for (i in 0..length) {
                val uid = getStringFromArray(jsonNotConfirmed, "uid", i)
                val name = getStringFromArray(jsonNotConfirmed, "name", i)
                notConfirmedList.add(Participant(uid, name))
            }
        }
        // parse "absent" section
        val absent = getJsonArray(quorum, "absent")
        val absentLength = absent.length() - 1
        if (absentLength >= 0) {
            for (i in 0..absentLength) {
                val uid = getStringFromArray(absent, "uid", i)
                val name = getStringFromArray(absent, "name", i)
                absentList.add(Participant(uid, name))
            }
        }

        // parse "present" section
        val present = getJsonArray(quorum, "present")
        val presentLength = present.length() - 1
        if (presentLength >= 0) {
            for (i in 0..presentLength) {
                val uid = getStringFromArray(present, "uid", i)
                val name = getStringFromArray(present, "name", i)
                presentList.add(Participant(uid, name))
            }
        }

        // parse "proxy" section
        val proxy = getJsonArray(quorum, "proxy")
        val proxyLength = proxy.length() - 1
        if (proxyLength >= 0) {
            for (i in 0..proxyLength) {
                val uid = getStringFromArray(proxy, "uid", i)
                val name = getStringFromArray(proxy, "name", i)
                listProxy.add(Participant(uid, name))
            }
        }

        // parse "visio" section
        val visio = getJsonArray(quorum, "visio")
        val visioLength = visio.length() - 1
        if (visioLength >= 0) {
            for (i in 0..visioLength) {
                val uid = getStringFromArray(visio, "uid", i)
                val name = getStringFromArray(visio, "name", i)
                listVisio.add(Participant(uid, name))
            }
        }

        // parse "present_or_visio" section
        val presentOrVisio = getJsonArray(quorum, "present_or_visio")
        // Unlike the other sections, this one holds bare uid strings. Any non-string element, such
        // as a number or an object, is silently dropped.
        val uids = ArrayList<String>()
        val presentOrVisioLength = presentOrVisio.length() - 1
        if (presentOrVisioLength >= 0) {
            for (i in 0..presentOrVisioLength) {
                if (presentOrVisio[i] is String) {
                    val uid = presentOrVisio[i] as String
                    uids.add(uid)
                }
            }
        }
        return Attendance(
                notConfirmedList, absentList, presentList,
                listProxy, can_vote, uids, listVisio
        )
    }

    /**
     * The main lenient string reader. A null object or an absent key gives "", and so does a value
     * whose text matches "null" under ViewUtils.equalsIgnoreCase. With removeHtml the value goes
     * through ViewUtils.stripHtml before it is returned.
     */
    fun getString2(
            jsonObject: JSONObject?,
            stringName: String,
            removeHtml: Boolean = false
    ): String {
        var result: String
        if (jsonObject == null) {
            return ""
        }

        if (jsonObject.has(stringName)) {
            result = try {
                jsonObject.getString(stringName)
            } catch (_exc: JSONException) {
                ViewUtils.logException(_exc)
                return if (removeHtml) {
                    ViewUtils.stripHtml("")
                } else {
                    ""
                }
            }
            result = if (ViewUtils.equalsIgnoreCase(result, "null")) {
                ""
            } else {
                if (removeHtml) {
                    ViewUtils.stripHtml(result)
                } else {
                    result
                }
            }
        } else {
            result = ""
        }
        return result
    }

    /**
     * Strict, unlike the lenient helpers: invalid JSON or a missing "token" throws JSONException
     * to the caller.
     */
    fun parseToken(tokenJSONResponse: String): String {
        val json = JSONObject(tokenJSONResponse)
        return json.getString("token")
    }

    fun getUserUid(loginJSONObject: JSONObject): String {
        var userUid: String

        // Uses the throwing getters, so a login response without user.uid raises JSONException and
        // never returns a default.
        val user = loginJSONObject.getJSONObject("user")
        userUid = user.getString("uid")

        return userUid
    }

    fun isHtmlPage(responseString: String?): Boolean {
        // The check is a case-sensitive substring match on the exact doctype text. A page that
        // declares its doctype in other casing is not detected.
        return (responseString != null) && responseString.contains("<!DOCTYPE html>")
    }

    /**
     * A feature counts as enabled when its key is merely present, whatever the value. The result
     * keeps the fixed order of the checks below.
     */
    fun getFeatures(og_groups: JSONObject?): ArrayList<String> {
        val features = ArrayList<String>()
        if (og_groups == null) {
            return features
        }
        if (og_groups.has("polls_feature")) {
            features.add("polls_feature")
        }
        if (og_groups.has("share_notes_feature")) {
            features.add("share_notes_feature")
        }
        if (og_groups.has("print_feature")) {
            features.add("print_feature")
        }
        if (og_groups.has("surveys_feature")) {
            features.add("surveys_feature")
        }
        if (og_groups.has("announcements_feature")) {
            features.add("announcements_feature")
        }
        if (og_groups.has("offline_syncing")) {
            features.add("offline_syncing")
        }
        return features
    }

    /**
     * Returns null when "user" or "og_groups" is missing or is not an object, but returns an empty
     * JSONObject when the text cannot be parsed. parseMeetingMap turns both cases into an empty
     * map.
     */
    fun getOgGroups(sessionJSON: String): JSONObject? {
        return try {
            val json = JSONObject(sessionJSON)
            val user = getJsonObject(json, "user")
            getJsonObject(user, "og_groups")
        } catch (_exc: Exception) {
            ViewUtils.logException(_exc)
            JSONObject()
        }
    }

    /**
     * Each array element is wrapped in its own try, so one malformed element is logged and skipped
     * while the rest are still returned. Text that is not a JSON array gives an empty list.
     */
    fun parseDocumentItems(wsResponse: String, gid: String): ArrayList<AnnotatedDocument> {
        val documentItems = ArrayList<AnnotatedDocument>()
        try {
            val array = JSONArray(wsResponse)
            val length = array.length() - 1
            var i = 0
            while (i <= length) {
                try {
                    val jsonObject = array[i] as JSONObject
                    val documentItem = FileDocument(jsonObject)
                    val annotateItem = AnnotatedDocument(documentItem, gid)
                    documentItems.add(annotateItem)
                } catch (exception: Exception) {
                    ViewUtils.logException(exception)
                }
                i++
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return documentItems
    }

    /**
     * Non-object elements are skipped without logging. Elements whose FootPrint construction
     * throws are logged and skipped.
     */
    fun parseFootPrints(wsResponse: String): ArrayList<FootPrint> {
        val footPrints = ArrayList<FootPrint>()
        try {
            val array = JSONArray(wsResponse)
            val length = array.length() - 1
            var i = 0
            while (i <= length) {
                try {
                    if (array[i] is JSONObject) {
                        val jsonObject = array[i] as JSONObject
                        val footPrint = FootPrint(jsonObject)
                        footPrints.add(footPrint)
                    }
                } catch (exception: Exception) {
                    ViewUtils.logException(exception)
                }
                i++
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return footPrints
    }

    /**
     * Null input gives null, while unparseable input gives an empty list and is not expanded.
     * There is no per-element try, so a failing Meeting constructor stops the loop and only the
     * meetings before it are expanded.
     */
    fun parseCalendar(wsResponse: String?): ArrayList<Meeting>? {
        if (wsResponse == null) {
            return null
        }
        val annotateItems = ArrayList<Meeting>()
        val array = try {
            JSONArray(wsResponse)
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
            return annotateItems
        }
        try {
            val length = array.length() - 1
            var i = 0
            while (i <= length) {
                if (array[i] is JSONObject) {
                    val jsonObject = array[i] as JSONObject
                    val annotateItem = Meeting(jsonObject)
                    annotateItems.add(annotateItem)
                }
                i++
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return expandCalendarEvents(annotateItems)
    }

    fun parseFile(jsonObject: JSONObject): MeetingFile {
        // A missing "fid" yields uid 0, which becomes the id string "0".
        var uid = getInt(jsonObject, "fid")
        val name = getString2(jsonObject, "filename", true)
        var path = getString2(jsonObject, "lb_file_path", true)
        val size = getInt(jsonObject, "lb_print_file")
        val canSign = getBoolean(jsonObject, "can_sign")
        val bundle = getString2(jsonObject, "lb_type", true)
        var mimeType = getString2(jsonObject, "filemime", true)
        var fileSize = getString2(jsonObject, "filesize", true)
        val date = getString2(jsonObject, "timestamp", true)
        // When lb_file_path is empty, "url" is used instead with every backslash removed, which
        // undoes JSON-escaped slashes in the URL.
        if (ViewUtils.equalsIgnoreCase(path, "")) {
            path = getString2(jsonObject, "url", true)
            path = path.replace("\\", "")
        }
        // The MIME type falls back first to a type derived from the path and then to lb_type. For
        // example, a path whose type is unknown to toFileType with lb_type "document" gives
        // "document".
        if (mimeType == "") {
            mimeType = toFileType(path)
            if (mimeType == "") {
                mimeType = bundle
            }
        }
        // A numeric byte count is replaced by its formatted form. Any other text is kept as the
        // server sent it.
        if (ViewUtils.isLong(fileSize)) {
            val fileSizeBytes = fileSize.toLong()
            fileSize = ViewUtils.formatFileSize(fileSizeBytes)
        }
        return MeetingFile( uid.toString() , path, mimeType, name, fileSize, date, null)
    }

    /**
     * Null or empty input gives an empty list. Otherwise fileItems must be a valid JSON array,
     * since the constructor's JSONException is not caught, and non-object elements are skipped.
     */
    fun parseFiles(fileItems : String?, location : String, folder_tid: String, group_id: String, user_blacklisted: Boolean,
    updated_voter_account : Boolean) : ArrayList<MeetingFile> {
        val meetingFileList = ArrayList<MeetingFile>()

        if (fileItems?.isNotEmpty() == true) {
            var meetingFile : MeetingFile? = null
            val context = DocumentContentEntry(ContentHolderType.DocumentationContentHolder, null,
                location)
            val jsonArray = JSONArray(fileItems)

            val filesLengthString = jsonArray.length()-1
            for (index in 0..filesLengthString) {

                if (jsonArray.get(index) is JSONObject) {
                    val fileJSONObject = jsonArray.get(index) as JSONObject // current file

                    val mime = getString2(fileJSONObject, "mime_type", true)

                    // Here the type key is "mime_type", whereas buildNodeDocument reads
                    // "filemime". Audio and video share the AttachedFile path.
                    if (mime.contains("audio") || mime.contains("video")) {
                        meetingFile = AttachedFile.Factory.create(fileJSONObject, context, group_id, folder_tid)
                    } else {
                        meetingFile = FileDocument.parseDocument(fileJSONObject, context, group_id, folder_tid)
                    }

                    // A blacklisted user whose voter account is not updated sees only files with a
                    // nonzero lastSync. For example, a file with lastSync 0 is logged and left out
                    // of the result.
                    if (user_blacklisted && (!updated_voter_account) && (meetingFile.lastSync == 0L)) {
                        ViewUtils.logEvent("LocalData", "Not displaying local file " + meetingFile.title)
                    } else {
                        meetingFileList.add(meetingFile)
                    }
                }
            }
        }
        return meetingFileList
    }

    /**
     * Fills result with top-level items as keys mapped to lists of their descendants. A null
     * children array returns null rather than the accumulated map.
     */
    fun buildCategoryTree(
            activity: Context, lb_meetings: Meeting2,
            children: JSONArray?, parent: DocumentItem?,
            _result: HashMap<DocumentItem, ArrayList<DocumentItem>>?,
            _sequence: Int
    ): HashMap<DocumentItem, ArrayList<DocumentItem>>? {
        var result = _result
        var sequence = _sequence

        if (children == null) {
            return null
        }

        // An empty array gives -1, and 0..-1 runs no iterations, so result is returned unchanged.
        val childrenLengthString = children.length() - 1

        for (index in 0..childrenLengthString) {
            val jsonChild = children.getJSONObject(index)
            val label = getString2(jsonChild, "cat_id", true)
            // A cat_id of "-1" resets the depth counter to 0. The reset persists for the siblings
            // that follow in this loop, because sequence is not restored.
            if (label == "-1") {
                sequence = 0
            }
            val item = buildNode(activity, jsonChild, sequence, lb_meetings)
            // Items at depth 0, or with no parent, become new keys. Deeper items are appended to
            // the parent's list and are dropped if the parent is not yet a key. A null result map
            // stores nothing.
            if (sequence == 0 || parent == null) {
                if (result != null) {
                    result[item] = ArrayList()
                }
            } else {
                if (result != null) {
                    val items = result[parent]
                    if (items != null) {
                        items.add(item)
                    }
                }
            }

            if (jsonChild.has("children")) {
                // Descendants of a top-level item receive that item as parent, while deeper ones
                // pass the same top-level parent down. The tree therefore flattens: for A with
                // child B and grandchild C, the map becomes {A: [B, C]}.
                result = buildCategoryTree(
                        activity,
                        lb_meetings,
                        jsonChild.getJSONArray("children"),
                        if (sequence == 0 || parent == null) {
                            item
                        } else {
                            parent
                        },
                        result, sequence + 1
                )
            }
        }
        return result
    }

    /**
     * Same per-element skip-and-log pattern as parseDocumentItems, producing MeetingNote objects.
     */
    fun parseFolderItems(wsResponse: String): ArrayList<MeetingNote> {
        val documentItems = ArrayList<MeetingNote>()
        try {
            val array = JSONArray(wsResponse)
            val length = array.length() - 1
            var i = 0
            while (i <= length) {
                try {
                    val jsonObject = array[i] as JSONObject
                    val documentItem = MeetingNote(jsonObject)
                    documentItems.add(documentItem)
                } catch (exception: Exception) {
                    ViewUtils.logException(exception)
                }
                i++
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return documentItems
    }

    /**
     * Users are parsed from the same response's "users" array. Each team's members are the users
     * whose uid appears in that team's uids, in the order of the users array, and uids that match
     * no user are ignored.
     */
    fun parseTeams(usersToShareNotesResponse: String): ArrayList<DocumentGroup> {
        val groupsResponse = ArrayList<DocumentGroup>()
        try {
            val jsonObject = JSONObject(usersToShareNotesResponse)
            val jsonArray = getJsonArray(jsonObject, "teams")
            val users = parseUsers(usersToShareNotesResponse)
            val length = jsonArray.length() - 1
            for (i in 0..length) {
                if (jsonArray[i] is JSONObject) {
                    val jsonObj = jsonArray[i] as JSONObject
                    val grp = DocumentGroup(jsonObj)
                    grp.members = users.filterTo(ArrayList()) { it.getUid() in grp.uids }
                    groupsResponse.add(grp)
                }
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return groupsResponse
    }

    /**
     * A missing "users" key gives an empty list. Non-object elements are skipped, and missing
     * fields become "".
     */
    fun parseUsers(load_user_notes_response_string: String): ArrayList<UserProfile> {
        val user_profiles = ArrayList<UserProfile>()
        try {
            val json = JSONObject(load_user_notes_response_string)
            val user_json_array = getJsonArray(json, "users")
            val length = user_json_array.length() - 1
            for (i in 0..length) {
                if (user_json_array[i] is JSONObject) {
                    val jsonFile = user_json_array[i] as JSONObject
                    val uid = getString2(jsonFile, "uid", true)
                    val user_name = getString2(jsonFile, "user_name", true)
                    val profile = UserProfile(user_name, uid)
                    user_profiles.add(profile)
                }
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return user_profiles
    }

    /**
     * Reports "connected" only when user.uid is present and is not "0". A missing user, a missing
     * uid or unparseable text all give "disconnected".
     */
    fun checkConnection(check_connection_response: String): String {
        try {
            val json = JSONObject(check_connection_response)
            val user = getJsonObject(json, "user")
            if (user != null) {
                if (user.has("uid")) {
                    val uid = getString2(user, "uid", true)
                    return if (uid != "0") {
                        "connected"
                    } else {
                        "disconnected"
                    }
                }
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return "disconnected"
    }

    /**
     * A purge is recognised only when type is "purge" and id is missing or empty. Invalid JSON is
     * logged and counted as not a purge.
     */
    fun isPurgeResponse(purge_response: String): Boolean {
        try {
            val json = JSONObject(purge_response)
            val type = getString2(json, "type", true)
            val id = getString2(json, "id", true)
            if (type == "purge" && id == "") {
                return true
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return false
    }

    /**
     * Copies every map entry into a new JSONObject as a string value. Iteration follows the
     * HashMap's order, which is not insertion order.
     */
    fun toJsonObject(hashMapOfParameter: HashMap<String, String>): JSONObject {
        val params = JSONObject()
        val keys = hashMapOfParameter.keys
        for (key in keys) {
            val value = hashMapOfParameter[key]
            params.put(key, value)
        }
        return params
    }

    /**
     * Null input gives an empty list. A missing "meetings_list" throws inside the try and also
     * yields an empty list, as does any error after some meetings have already been added, in
     * which case those are kept.
     */
    fun parseMeetings(s: String?, archived: Boolean): java.util.ArrayList<Meeting2> {
        val meetings = java.util.ArrayList<Meeting2>()
        if (s == null) {
            return meetings
        }
        try {
            val json = JSONObject(s)
            val meetingsArray = json.getJSONArray("meetings_list")
            val length = meetingsArray.length() - 1
            for (index in 0..length) {
                if (meetingsArray[index] is JSONObject) {
                    val meetingObject = meetingsArray[index] as JSONObject
                    val startDate = getString2(meetingObject, "start_timestamp", true)
                    // The archived state and the first-of-list marker are passed to Meeting2 as
                    // the strings "true" or "false", not as Booleans.
                    val archivedFlag = if (archived) {
                        "true"
                    } else {
                        "false"
                    }
                    // Only the element at index 0 is flagged as first of the list. When that
                    // element is not an object, no meeting carries "true".
                    val firstOfListFlag = if (index == 0) {
                        "true"
                    } else {
                        "false"
                    }
                    val meeting = Meeting2(meetingObject, archivedFlag, firstOfListFlag)
                    // start_timestamp is read with HTML removal and stored separately from
                    // whatever Meeting2 parses from the same object.
                    meeting.startDate = startDate
                    meetings.add(meeting)
                }
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }

        return meetings;
    }

    /**
     * Produces one copy of each event per date that DateUtils.getDatesBetween returns for its
     * start and end timestamps. For example, three returned dates give three entries, each
     * carrying its own date string as local note and its parsed Date as display date.
     */
    fun expandCalendarEvents(lb_calendar_array_list: java.util.ArrayList<Meeting>): java.util.ArrayList<Meeting> {
        val calendarListExpanded = java.util.ArrayList<Meeting>()

        val calendarLengthString = lb_calendar_array_list.size - 1
        for (eventIndex in 0..calendarLengthString) {
            val dateFrom = lb_calendar_array_list[eventIndex].startTimestamp
            val dateStart = DateUtils.unixStringToDate(dateFrom)
            val dateTo = lb_calendar_array_list[eventIndex].endTimestamp
            val dateEnd = DateUtils.unixStringToDate(dateTo)
            val listOfDates = DateUtils.getDatesBetween(dateStart, dateEnd)
            val datesLengthString = listOfDates.size - 1
            for (dateIndex in 0..datesLengthString) {
                // A fresh copy is needed for each day, because setLocalNote and setDisplayDate
                // would otherwise overwrite the same instance.
                val entry = Meeting(lb_calendar_array_list[eventIndex])

                // add a local note entry to cache date string for each day of event
                val dateStr = listOfDates[dateIndex]
                val displayDate: Date? = DateUtils.parseDate(dateStr)
                entry.setLocalNote(dateStr)
                entry.setDisplayDate(displayDate)
                calendarListExpanded.add(entry)
            }
        }
        return calendarListExpanded;
    }

    /**
     * Null gives an empty list. Each object contributes a nid/title pair, with "" for a missing
     * key, and a non-object element is logged and skipped.
     */
    fun parseNidTitles(array : JSONArray?): java.util.ArrayList<TextPair> {
        val titles = java.util.ArrayList<TextPair>()
        if (array == null) {
            return titles
        }
        var jsonObject: JSONObject
        var key: String
        var value: String
        val length = array.length() - 1
        for (index in 0..length) {
            try {

                jsonObject = array[index] as JSONObject
                key = getString2(jsonObject, "nid", true)
                value = getString2(jsonObject, "title", true)
                titles.add(TextPair(key, value))
            } catch (exception: Exception) {
                ViewUtils.logException(exception)
            }
        }
        return titles
    }

    /**
     * Returns false for a null object, an absent key, or a value that getBoolean rejects. Use
     * getBooleanOrNull when "absent" must differ from "false".
     */
    fun getBoolean(
            jsonObject: JSONObject?,
            stringName: String
    ): Boolean {
        if (jsonObject == null) {
            return false
        }
        return if (jsonObject.has(stringName)) {
            try {
                jsonObject.getBoolean(stringName)
            } catch (_exc: JSONException) {
                ViewUtils.logException(_exc)
                false
            }
        } else {
            false
        }
    }

    /**
     * Same skip-and-log list pattern, producing MyAnnotation objects. Non-object elements are
     * skipped without logging.
     */
    fun parseGroupItems(wsResponse: String): ArrayList<MyAnnotation> {
        val annotatedDocuments = ArrayList<MyAnnotation>()
        try {
            val array = JSONArray(wsResponse)
            val length = array.length() - 1
            var i = 0
            while (i <= length) {
                try {
                    if (array[i] is JSONObject) {
                        val jsonObject = array[i] as JSONObject
                        val annotate = MyAnnotation(jsonObject)
                        annotatedDocuments.add(annotate)
                    }
                } catch (exception: Exception) {
                    ViewUtils.logException(exception)
                }
                i++
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return annotatedDocuments
    }

    /**
     * The three-state variant of getBoolean: null means the object, the key or a valid boolean was
     * missing. parseMeetingMap relies on this to pass unset permissions through as null.
     */
    fun getBooleanOrNull(
            jsonObject: JSONObject?,
            stringName: String
    ): Boolean? {
        if (jsonObject == null) {
            return null
        }
        return if (jsonObject.has(stringName)) {
            try {
                jsonObject.getBoolean(stringName)
            } catch (_exc: JSONException) {
                ViewUtils.logException(_exc)
                null
            }
        } else {
            null
        }
    }

    /**
     * Returns null for unparseable text. The exception is logged, so this should not be used for
     * routine probing of non-JSON text.
     */
    fun parseJsonOrNull(loginResponse: String): JSONObject? {
        return try {
            JSONObject(loginResponse)
        } catch (_exc: Exception) {
            ViewUtils.logException(_exc)
            return null
        }
    }

    /**
     * Accepts a JSON boolean first. If that fails, it accepts the string "1" as true. Any other
     * string, a missing key, or a null object gives false, and each failed attempt is logged.
     */
    fun canSign(jsonObject: JSONObject?): Boolean {
        if (jsonObject == null) {
            return false
        }
        return try {
            val result = jsonObject.getBoolean("can_sign")
            result
        } catch (exception: JSONException) {
            ViewUtils.logException(exception)
            try {
                val stringResult = jsonObject.getString("can_sign")
                when {
                    stringResult == "1" -> {
                        true
                    }
                    stringResult == "0" -> {
                        false
                    }
                    else -> {
                        false
                    }
                }
            } catch (exception2: Exception) {
                ViewUtils.logException(exception2)
                false
            }
        }
    }

    /**
     * Null gives an empty list. Elements that fail the cast or the UserProfile constructor are
     * logged and skipped.
     */
    fun parseUserItems(array : JSONArray?): ArrayList<UserProfile> {
        val userProfiles = ArrayList<UserProfile>()
        if (array == null) {
            return userProfiles
        }
        val length = array.length() - 1
        for (i in 0..length) {
            try {
                val jsonObject = array[i] as JSONObject
                val userProfile = UserProfile(jsonObject)
                userProfiles.add(userProfile)
            } catch (exception: Exception) {
                ViewUtils.logException(exception)
            }
        }
        return userProfiles
    }

    /**
     * Null for unparseable text, "" for a missing "changed" key, matching parseSaveNoteId.
     */
    fun parseChanged(save_note_server_response: String) : String? {
        try {
            val json = JSONObject(save_note_server_response)
            return getString2(json, "changed", true)
        } catch (_exc: Exception) {
            ViewUtils.logException(_exc)
            return null;
        }
    }

    /**
     * Chains getOgGroups and parseMeetingMap. Bad or incomplete session JSON results in an empty
     * map.
     */
    fun parseSessionGroups(sessionJSON: String): LinkedHashMap<String, GroupInfo> {
        val og_groups = MeetingJsonParser.getOgGroups(sessionJSON)
        return MeetingJsonParser.parseMeetingMap(og_groups)
    }

    /**
     * Reads meeting.dates. Null input, unparseable text and a missing key or object all give "".
     */
    fun getMeetingDates(conferencingStateResponse: String?):String {
        return if (conferencingStateResponse == null) {
            ""
        } else {
            try {
                val _json = JSONObject(conferencingStateResponse)
                val _meeting = MeetingJsonParser.getJsonObject(_json, "meeting")
                MeetingJsonParser.getString2(_meeting, "dates", true)
            } catch (_exc: Exception) {
                ViewUtils.logException(_exc)
                ""
            }
        }
    }

    /**
     * When the key is missing or empty, the caller's fallback date string is converted with
     * DateUtils.dateStringToUnix. A present value is returned as-is, without conversion.
     */
    fun getDateOrDefault(jsonObject: JSONObject, jsonKey: String, dateString: String): String {
        val date = getString2(jsonObject, jsonKey, true)
        return if (ViewUtils.isNullOrEmpty(date)) DateUtils.dateStringToUnix(dateString) else date
    }

    /**
     * Falls back to "fid" when "nid" is missing or empty. If both are missing, the result is "".
     */
    fun getNid(jsonObject: JSONObject): String {
        val nid = getString2(jsonObject, "nid", true)
        return if (ViewUtils.isNullOrEmpty(nid)) {
            getString2(jsonObject, "fid", true)
        } else {
            nid
        }
    }

    /**
     * Keys of og_groups become the map keys, and the LinkedHashMap keeps the order in which the
     * JSON object's keys iterate. A group value that is not an object still produces a GroupInfo,
     * with empty strings and null settings.
     */
    fun parseMeetingMap(og_groups: JSONObject?): LinkedHashMap<String, GroupInfo> {
        if (og_groups == null) {
            return LinkedHashMap()
        }
        val iterator = og_groups.keys()
        val groupMap = LinkedHashMap<String, GroupInfo>()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val _currentGroup = getJsonObject(og_groups, key)
            val title = getString2(_currentGroup, "title", true)
            val nameKey = getString2(_currentGroup, "nid", true)
            val weight = getString2(_currentGroup, "weight", true)
            val syncLifetime = getInteger(_currentGroup, "sync_lifetime")
            val canSync = getBooleanOrNull(_currentGroup, "can_sync")
            val canShareNotes = getBooleanOrNull(_currentGroup, "can_share_notes")
            val canPrint = getBooleanOrNull(_currentGroup, "can_print")
            val currentGroupToAdd = GroupInfo(
                title, nameKey, weight, syncLifetime,
                canSync, canShareNotes, canPrint
            )
            // notes receives logo_url and fileUrl receives client_name. Both are read without HTML
            // removal, unlike the other fields here.
            currentGroupToAdd.notes = getString2(_currentGroup, "logo_url")
            currentGroupToAdd.fileUrl = getString2(_currentGroup, "client_name")
            groupMap[key] = currentGroupToAdd
        }
        return groupMap;
    }

    /**
     * Tries mime_type, filemime, file_mime and lb_filemime in that order, and returns the first
     * non-empty value, or "" if all are empty.
     */
    fun getMimeType(jsonObject: JSONObject): String {
        var mimetype = getString2(jsonObject, "mime_type", true)
        if (ViewUtils.isNullOrEmpty(mimetype)) {
            mimetype = getString2(jsonObject, "filemime", true)
        }
        if (ViewUtils.isNullOrEmpty(mimetype)) {
            mimetype = getString2(jsonObject, "file_mime", true)
        }
        if (ViewUtils.isNullOrEmpty(mimetype)) {
            mimetype = getString2(jsonObject, "lb_filemime", true)
        }
        return mimetype
    }

    /**
     * Reads user.picture.url and strips every backslash, which undoes JSON-escaped slashes. A
     * missing level gives "".
     */
    fun getUserPictureUrl(loginResponse: JSONObject): String {
        val user = getJsonObject(loginResponse, "user")
        val picture = getJsonObject(user, "picture")
        val pictureUrl = getString2(picture, "url", true)
        return pictureUrl.replace("\\", "")
    }

    /**
     * Tries path, filepath and file_path in that order. getPdfPath uses this as its fallback.
     */
    fun getFilePath(jsonObject: JSONObject): String {
        var path = getString2(jsonObject, "path", true)
        if (ViewUtils.isNullOrEmpty(path)) {
            path = getString2(jsonObject, "filepath", true)
        }
        if (ViewUtils.isNullOrEmpty(path)) {
            path = getString2(jsonObject, "file_path", true)
        }
        return path
    }

    /**
     * Only the generic bundles "document" and "meeting_document" are refined from the title's
     * extension, so they may become "" when toFileType finds no match. Any other bundle is
     * returned unchanged.
     */
    fun getBundleType(bundle: String, title: String): String {
        var documentType = bundle
        if (ViewUtils.equalsIgnoreCase(bundle, "document") ||
            ViewUtils.equalsIgnoreCase(bundle, "meeting_document")) {
            documentType = toFileType(title)
        }
        return documentType
    }

    /**
     * Tries filesize, size and file_size in that order. The text is returned without formatting,
     * unlike in parseFile.
     */
    fun getFileSize(jsonObject: JSONObject): String {
        var size = getString2(jsonObject, "filesize", true)
        if (ViewUtils.isNullOrEmpty(size)) {
            size = getString2(jsonObject, "size", true)
        }
        if (ViewUtils.isNullOrEmpty(size)) {
            size = getString2(jsonObject, "file_size", true)
        }
        return size
    }

    fun needsPasswordChange(loginJSONObject: JSONObject): Boolean {
        var needsPasswordChange: Boolean

        // Strict: a missing user or force_password_change throws JSONException. Only the exact
        // string "1" means a change is required.
        val user = loginJSONObject.getJSONObject("user")
        needsPasswordChange = (user.getString("force_password_change") == "1")

        return needsPasswordChange
    }

    /**
     * The title is preferred, and filename is used only when the title is missing or empty.
     */
    fun getFileName(jsonObject: JSONObject): String {
        var fileName = getString2(jsonObject, "title", true)
        if (ViewUtils.isNullOrEmpty(fileName)) {
            fileName = getString2(jsonObject, "filename", true);
        }
        return fileName
    }

    /**
     * Reads data.attr.tid of the first tree element. It returns "0" for an empty array,
     * unparseable text, or any missing level.
     */
    fun getTidFromTree(jsonFolderTree: String): String {
        var tid = "0"
        try {
            val json = JSONArray(jsonFolderTree)
            val count = json.length()
            if (count > 0) {
                val item = json.get(0) as JSONObject
                val data = item.getJSONObject("data")
                val attr = data.getJSONObject("attr")
                tid = attr.getString("tid")
            }
        } catch (exception: Exception) {
            ViewUtils.logException(exception)
        }
        return tid
    }

    fun getFloat(jsonObject: JSONObject?, stringName: String): Float? {
        if (jsonObject == null) {
            return null
        }
        return if (jsonObject.has(stringName)) {
            try {
                // The value is read as a string and parsed, so both numbers and numeric strings
                // work. Text that cannot be parsed gives null.
                val result = jsonObject.getString(stringName).toFloat()
                result
            } catch (exc: Exception) {
                ViewUtils.logException(exc)
                null
            }
        } else {
            null
        }
    }

    /**
     * A null object, an absent key or a non-integer value all give 0, so a genuine 0 cannot be
     * told apart. getInteger keeps that distinction.
     */
    fun getInt(
            jsonObject: JSONObject?,
            stringName: String
    ): Int {
        if (jsonObject == null) {
            return 0
        }
        return if (jsonObject.has(stringName)) {
            try {
                jsonObject.getInt(stringName)
            } catch (_exc: JSONException) {
                ViewUtils.logException(_exc)
                0
            }
        } else {
            0
        }
    }

    /**
     * The nullable counterpart of getInt. parseMeetingMap uses it so that a missing sync_lifetime
     * stays null instead of becoming 0.
     */
    fun getInteger(
            jsonObject: JSONObject?,
            stringName: String
    ): Int? {
        if (jsonObject == null) {
            return null
        }
        return if (jsonObject.has(stringName)) {
            try {
                jsonObject.getInt(stringName)
            } catch (_exc: JSONException) {
                ViewUtils.logException(_exc)
                null
            }
        } else {
            null
        }
    }

    /**
     * Never returns null. An absent key, a value that is not an array, or a null object all yield
     * a new empty JSONArray, which lets callers loop without checks.
     */
    fun getJsonArray(jsonObject: JSONObject?, jsonName: String): JSONArray {
        return if (jsonObject != null &&
                jsonObject.has(jsonName) &&
                jsonObject[jsonName] is JSONArray) {
            try {
                jsonObject.getJSONArray(jsonName)
            } catch (_exc: JSONException) {
                ViewUtils.logException(_exc)
                JSONArray()
            }
        } else {
            JSONArray()
        }
    }

    /**
     * Returns a new empty object for a null array, an index past the end, or a non-object element.
     * A negative index makes get throw, which is caught and logged.
     */
    fun getJsonObjectAt(json_array: JSONArray?, index: Int):JSONObject {
        var json = JSONObject()
        if (json_array == null) {
            return json
        }
        try {
            if (json_array.length() > index) {
                val item: Any = json_array.get(index)
                if (item is JSONObject) {
                    json = item
                }
            }
        } catch (_exc: Exception) {
            ViewUtils.logException(_exc)
        }
        return json
    }

    /**
     * Null for a null object, an absent key, or a value of any other type, such as a string or an
     * array.
     */
    fun getJsonObject(jsonObject: JSONObject?, jsonName: String): JSONObject? {
        return if (jsonObject != null && jsonObject.has(jsonName)) {
            try {
                if (jsonObject[jsonName] is JSONObject) {
                    jsonObject.getJSONObject(jsonName)
                } else {
                    null
                }
            } catch (_exc: JSONException) {
                ViewUtils.logException(_exc)
                null
            }
        } else {
            null
        }
    }

    /**
     * Shorthand for reading "logo" with HTML removal. A missing key gives "".
     */
    fun getLogo(web_service_response: JSONObject): String {
        return getString2(web_service_response, "logo", true);
    }

    /**
     * Null for a null object, an absent key, or a value that getLong cannot convert.
     */
    fun getLong(jsonObject: JSONObject?, stringName: String): Long? {
        if (jsonObject == null) {
            return null
        }
        return if (jsonObject.has(stringName)) {
            try {
                jsonObject.getLong(stringName)
            } catch (exc: Exception) {
                ViewUtils.logException(exc)
                null
            }
        } else {
            null
        }
    }

    /**
     * A missing "user" object or "mail" key yields "".
     */
    fun getUserMail(loginJSONObject: JSONObject): String {
        val user = getJsonObject(loginJSONObject, "user")
        return getString2(user, "mail", true)
    }

    /**
     * Uses the localized R.string.MISSION text when there is no mission or its title is empty.
     */
    fun getTitleOrDefault(
            context : Context,
            microMeeting : Mission?
    ):String {
        return if (microMeeting == null || ViewUtils.isNullOrEmpty(microMeeting.title)) {
            context.resources.getString(R.string.MISSION)
        } else {
            microMeeting.title
        }
    }

}
