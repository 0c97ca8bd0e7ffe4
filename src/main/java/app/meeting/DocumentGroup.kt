/*
 * Builds a document group from JSON, reading nid, gid and title as strings and collecting the uids
 * array into a string list.
 */
package app.meeting

import app.util.MeetingJsonParser
import org.json.JSONObject
import java.util.ArrayList

class DocumentGroup {
    var members = ArrayList<UserProfile>()
    var uids= ArrayList<String>()
    val tId: String
    private val groupId: String
    val title: String

    constructor(json: JSONObject) {
        tId = MeetingJsonParser.getString2(json, "nid", true)
        groupId = MeetingJsonParser.getString2(json, "gid", true)
        uids= ArrayList()
        val uidsJson = MeetingJsonParser.getJsonArray(json, "uids")
        for(pos in 0 until uidsJson.length()) {
            try {
                // An entry that is not a String fails this cast and is skipped silently.
                val uid = uidsJson[pos] as String
                uids.add(uid)
            } catch (ignored: Exception) {
            }
        }
        title = MeetingJsonParser.getString2(json, "title", true)
    }
}
