/*
 * Builds ActivityItem objects from a JSON array of activity entries. Each entry reads its own
 * fields in the private constructor. The author name and change type come from the nested author
 * object. A nested file becomes a MeetingFile that takes the entry's sync_lifetime. parseList may
 * check local files against their last sync time and drops entries that canDisplay rejects or
 * whose nid is not positive.
 */
package app.meeting

import android.content.Context
import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class ActivityItem private constructor(json: JSONObject) {
    val title: String = MeetingJsonParser.getString2(json, "title", true)
    private val date: String = MeetingJsonParser.getString2(json, "date", true)
    val type: String = MeetingJsonParser.getString2(json, "type", true)
    val nodeId: Int = MeetingJsonParser.getInt(json, "nid")
    var isNew = MeetingJsonParser.getBoolean(json, "is_new")
    val parsedDate = DateUtils.unixStringToDate(date)
    var file: MeetingFile? = null
        private set
    val fileUrl
        get() = file?.mimeType
    val filePath
        get() = file?.fileId
    val userName: String

    private val syncLifetime: Long?
    val changeType: ChangeType
    init {
        val userJson = MeetingJsonParser.getJsonObject(json, "author")
        userName = MeetingJsonParser.getString2(userJson, "user_name", true)
        changeType = parseChangeType(userJson)
        syncLifetime = MeetingJsonParser.getLong(json, "sync_lifetime")
        val fileJson = MeetingJsonParser.getJsonObject(json, "file")
        
        if (fileJson != null) {
            file = MeetingFile.factory.fromJson(fileJson)
            // The lifetime is set only after the file is built, so the file carries this entry's
            // sync_lifetime. The file's own sync check then decides canDisplay.
            file?.lifetime = syncLifetime
        }
    }
    fun isUnread() = isNew
    /**
     * Clears only the in-memory flag, so isUnread returns false for this object from then on.
     */
    fun markAsRead() {
        isNew = false
    }

    /*
     * Entries without a file can always be displayed;
     * otherwise the file's sync state decides
     * */
    fun canDisplay() = file?.isSyncDue() ?: true

    /**
     * Reads change_type from the author object, not from the top-level entry. Any missing or
     * unknown value falls back to creation.
     */
    private fun parseChangeType(userJson: JSONObject?): ChangeType = when(MeetingJsonParser.getString2(userJson, "change_type", true)) {
        "creation" -> ChangeType.creation
        "edition" -> ChangeType.edition
        "comment" -> ChangeType.comment
        else -> ChangeType.creation
    }
    enum class ChangeType{
        creation, edition, comment, submit
    }

    companion object ActivityParser{
        fun parseList(context: Context, isLocal: Boolean, responseLatestActivitiesRequest: String): ArrayList<ActivityItem> {
            val list = ArrayList<ActivityItem>()
            // A null or empty response gives an empty list without any parsing.
            if (ViewUtils.isNullOrEmpty(responseLatestActivitiesRequest)) return list
            try {
                val array = JSONArray(responseLatestActivitiesRequest)
                for (pos in 0 until array.length()) {
                    val entry = array[pos]
                    if (entry is JSONObject) {
                        val listElement = ActivityItem(entry)
                        if(isLocal && listElement.file != null){
                            // This runs only for local lists whose entry has a file. The last sync
                            // time is stored before canDisplay runs, so the check sees it. Entries
                            // that fail are logged and skipped before the nodeId filter.
                            val lastSync = app.session.LocalDocumentManager.obtain(context).getLastSync(context, listElement.file?.fileId)
                            listElement.file?.lastSync = lastSync.toLong()
                            if(!listElement.canDisplay()){
                                ViewUtils.logEvent("LocalData", "Not displaying local file")
                                continue
                            }
                        }
                        // Entries with a nodeId of zero or below are dropped.
                        if(listElement.nodeId > 0)
                            list.add(listElement)
                    }
                }
            } catch (e: JSONException) {
                // A parse error ends the loop, and the entries added before it are still returned.
                // If the array itself does not parse, the list is empty.
                e.printStackTrace()
            }
            return list
        }
    }
}
