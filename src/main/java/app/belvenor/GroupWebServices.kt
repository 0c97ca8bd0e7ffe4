/*
 * Wraps the group and meeting endpoints on top of the shared WebServiceClient, with calls running
 * synchronously on the caller's thread and one instance handed out by Factory.getInstance. Each
 * fetch builds a relative endpoint, passes the caller's refresh flag through to callApi, and
 * returns the body or the parsed meetings on success. Otherwise it closes the response and returns
 * a fallback: null, an empty string or an empty list, depending on the method. Failures are only
 * logged, so the fallback value is all a caller sees of them. loadMembers and downloadImage add
 * image fetching, and postQuorum sends JSON built by buildQuorumJson.
 */
package app.belvenor

import android.content.Context
import android.graphics.Bitmap
import app.meeting.Meeting2
import app.meeting.UserProfile
import app.session.UserRepository
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Objects.CountryContacts.Attendance
import okhttp3.Response
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GroupWebServices private constructor(context: Context) {

    /**
     * Holds the application context (see getInstance); loadMembers uses its own context parameter
     * instead.
     */
    private val context: Context

    init {
        this.context = context
    }

    /**
     * Example: Attendance.Remote gives {"nid": nid, "quorum": "distant"}. A status without a
     * mapping returns early with only nid set, and a JSONException returns whatever was put so
     * far.
     */
    private fun buildQuorumJson(nid: String, quorumStatus: Attendance): JSONObject {

        val quorumElt = JSONObject()
        try {
            quorumElt.put("nid", nid)

            val quorum: String
            when (quorumStatus) {
                Attendance.Attending -> quorum = "present"
                Attendance.Delegate -> quorum = "proxy"
                Attendance.Absent -> quorum = "absent"
                Attendance.Remote -> quorum = "distant"
                else -> return quorumElt
            }

            quorumElt.put("quorum", quorum)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return quorumElt
    }

    fun fetchMeeting(meetingNid: String, refresh: Boolean): String? {
        // A null or empty nid returns null without a network call.
        if (ViewUtils.isNullOrEmpty(meetingNid)) return null

        try {
            val endPoint = "api/app_service/meetings/$meetingNid"

            val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, endPoint, null, refresh, false)
            if (WebServiceClient.isSuccessful(response)) {
                return ViewUtils.responseToBodyString(response)
            }
            // Only the non-success path closes the response here; on success the response goes to
            // responseToBodyString.
            response?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Returns the HTTP status code of the POST, or -1 when an IOException is thrown, so callers
     * must tell -1 apart from server codes.
     */
    fun postQuorum(meetingNid: String, quorumStatus: Attendance): Int {

        val json = buildQuorumJson(meetingNid, quorumStatus)
        val endPoint = "api/app_service/meetings/quorum"
        return try {
            WebServiceClient.getInstance().callStatusCode(WebServiceClient.HttpVerb.Post, endPoint, json, false, false)
        } catch (e: IOException) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Path suffix 1 lists the archived meetings (parser flag true); fetchUpcomingMeetings uses 0. An
     * empty list comes back both on failure and when there are no meetings.
     */
    fun fetchArchivedMeetings(groupID: String, refresh: Boolean): ArrayList<Meeting2> {
        val endPoint = "api/app_service/meetings/$groupID/loadMeetingsList/1"
        var response: Response? = null
        try {
            response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, endPoint, null, refresh, false)
            if (WebServiceClient.isSuccessful(response)) {
                val responseString = ViewUtils.responseToBodyString(response)
                return MeetingJsonParser.parseMeetings(responseString, true)
            }
            response?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ArrayList()
    }

    fun fetchGroupDocumentation(groupId: String, refresh: Boolean): String {
        val endPoint = "api/app_service/documentation/$groupId"

        var response: Response? = null
        try {
            response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, endPoint, null, refresh, false)
            if (WebServiceClient.isSuccessful(response)) {
                return ViewUtils.responseToBodyString(response)
            }
            response?.close()
        } catch (e: IOException) {
            ViewUtils.logException(e)
        }

        return ""
    }

    fun fetchGroup(groupId: String, refresh: Boolean): String? {
        val endPoint = "api/app_service/group/$groupId"

        var response: Response? = null
        try {
            response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, endPoint, null, refresh, false)
            if (WebServiceClient.isSuccessful(response))
                return ViewUtils.responseToBodyString(response)
            response?.close()

        } catch (e: IOException) {
            ViewUtils.logException(e)
        }

        return null
    }

    fun fetchGroupNodes(groupId: String, lastReceivedNid: Int, refresh: Boolean): String {

        var endPoint = "api/app_service/group/$groupId/nodes"
        // For example, 42 appends ?last_received_nid=42, while 0 or below sends no query at all.
        if (lastReceivedNid > 0) {
            endPoint += "?last_received_nid=$lastReceivedNid"
        }

        var response: Response? = null

        try {
            response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, endPoint, null, refresh, false)

            if (WebServiceClient.isSuccessful(response)) {
                return ViewUtils.responseToBodyString(response)
            }
            response?.close()

        } catch (e: IOException) {
            e.printStackTrace()
            // Exceptions also log an event tagged LatestActivities that names the group; a
            // non-success status logs nothing and just returns an empty string.
            ViewUtils.logEvent("LatestActivities", "Group : $groupId Starting LatestActivities Failed")
        }

        return ""
    }

    fun downloadImage(jsonObject: JSONObject): Bitmap? {

        var objectToExtract = MeetingJsonParser.getLogo(jsonObject)
        // Strips every [, ] and double quote, so a value like ["files/logo.png"] becomes
        // files/logo.png, which is then used as the request path.
        objectToExtract = objectToExtract.replace("[", "").replace("]", "").replace("\"", "")

        try {
            return WebServiceClient.getInstance().getBitmap(WebServiceClient.HttpVerb.Get, objectToExtract, null, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Fetches each member's avatar one after another on the caller's thread. bitmap stays null
     * when the URL is empty, the response fails or an IOException occurs, and applyAvatar is still
     * called with that null. With saveToDb, each user is persisted after its avatar is applied.
     * The returned list is the one the parser produced, with avatars applied.
     */
    fun loadMembers(context: Context, membersJSONArray: JSONArray, refresh: Boolean, saveToDb: Boolean): ArrayList<UserProfile> {
        val userList = MeetingJsonParser.parseUserItems(membersJSONArray)
        val repo = UserRepository(context)

        for (p in userList) {
            val pictureUrl = p.getPictureUrl()
            var bitmap: Bitmap? = null

            if (!ViewUtils.isNullOrEmpty(pictureUrl)) {
                try {
                    val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, pictureUrl, null, refresh, false)
                    if (WebServiceClient.isSuccessful(response)) {
                        bitmap = ViewUtils.responseToBitmap(response)
                    }
                    response?.close()

                } catch (e: IOException) {
                    ViewUtils.logException(e)
                }

            }

            p.applyAvatar(context, bitmap)
            if (saveToDb) {
                repo.persistUser(p)
            }
        }

        return userList
    }

    fun fetchUpcomingMeetings(groupID: String, refresh: Boolean): ArrayList<Meeting2> {
        val endPoint = "api/app_service/meetings/$groupID/loadMeetingsList/0"
        var response: Response? = null
        try {
            response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, endPoint, null, refresh, false)
            if (WebServiceClient.isSuccessful(response)) {
                val responseString = ViewUtils.responseToBodyString(response)
                return MeetingJsonParser.parseMeetings(responseString, false)
            }
            response?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ArrayList()
    }

    companion object Factory {
        private var instance: GroupWebServices? = null

        /**
         * The first call creates the instance and later calls reuse it, so their ctx arguments are
         * ignored.
         */
        fun getInstance(ctx: Context): GroupWebServices {
            if (instance == null) {
                // applicationContext keeps the long-lived singleton from holding on to an
                // Activity.
                instance = GroupWebServices(ctx.applicationContext)
            }
            return instance as GroupWebServices
        }
    }
}
