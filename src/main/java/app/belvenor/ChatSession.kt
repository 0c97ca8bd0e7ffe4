/*
 * Holds one chat session shared across the process. A companion keeps the single instance.
 * signContext asks the server in the background to sign a context for a document or group node and
 * stores the returned JSON. buildHeaders then reads that JSON's token to add a bearer
 * Authorization header. parseMessages appends ChatMessage objects from a response, and postJson
 * sends a JSON body over a plain HttpURLConnection. State is shared through sessionJson, connected
 * and documentId, and headers only carry authorization after signContext's callback has stored a
 * session.
 */
package app.belvenor

import android.content.Context
import android.os.AsyncTask
import app.meeting.ChatMessage
import app.meeting.SessionInfo
import app.session.DeviceInfo
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class ChatSession(private val context: Context) {

    /**
     * Set by signContext's callback from the sign_context response; buildHeaders reads its token
     * key and getThreadId reads its threadId key.
     */
    var sessionJson: JSONObject? = null
    /**
     * True only after the latest signContext produced a JSON object; a failed call sets it back to
     * false.
     */
    var connected: Boolean = false
    /**
     * When non-null, signContext builds its request from this id through buildNodeParams instead
     * of buildDefaultParams.
     */
    var documentId: String? = null
    /**
     * parseMessages only appends here, so repeated calls add to the list rather than replace it.
     */
    val messages: ArrayList<ChatMessage> = ArrayList()
    val pendingIds: ArrayList<String> = ArrayList()

    companion object {
        // Lazily filled by getOrCreate; clear drops it so the next getOrCreate builds a fresh
        // session with the context passed then.
        private var instance: ChatSession? = null

        fun getInstance(): ChatSession? = instance
        fun setInstance(chatSession: ChatSession?) { instance = chatSession }

        // Returns the existing instance even when another context is passed, so only the first
        // caller's context is kept.
        fun getOrCreate(context: Context): ChatSession? {
            if (getInstance() == null) {
                setInstance(ChatSession(context))
            }
            return getInstance()
        }

        fun clear() { setInstance(null) }
    }

    /**
     * Adds the CSRF token only when the session token is not empty (compared case-insensitively
     * with the empty string), and sets the User-Agent from the current API token. For example, a
     * base agent X with syncing true becomes X/syncing.
     */
    fun buildHeaders(sessionInformation: SessionInfo, syncing: Boolean, includeDeviceHeaders: Boolean): HashMap<String, String> {
        val map = HashMap<String, String>()
        if (!ViewUtils.equalsIgnoreCase(
                sessionInformation.sessionToken,
                ""
            )
        ) {
            map.put("X-CSRF-Token", sessionInformation.sessionToken)
        }
        val baseUa = ApiEndpoints.INSTANCE.getCurrentToken()
        map["User-Agent"] = if (syncing) "$baseUa/syncing" else baseUa
        map["Accept"] = "application/json"
        map["Content-type"] = "application/json"

        // Reads the token from the shared singleton rather than this object's own sessionJson. A
        // stored session without a token key throws JSONException, which is printed and leaves
        // Authorization unset.
        try {
            val chatSession = getOrCreate(context)
            val sessionJsonValue = chatSession?.sessionJson
            if (sessionJsonValue != null) {
                val tokenValue = getOrCreate(context)
                    ?.sessionJson?.getString("token")
                map.put("Authorization", "Bearer $tokenValue")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Device headers are only added when the caller asks for them
        if (includeDeviceHeaders) {
            // Device header values that are null are dropped, since the returned map holds only
            // non-null strings.
            val deviceInfo: DeviceInfo.Companion = DeviceInfo.Companion
            for ((k, v) in deviceInfo.getOrCreate(context).getHeaders()) {
                if (v != null) map[k] = v
            }
        }
        return map
    }
    fun getThreadId(): String {
        // getString throws JSONException when a session exists but has no threadId; the empty
        // string comes back only when no session JSON is stored.
        return sessionJson?.getString("threadId") ?: ""
    }
    @Throws(JSONException::class)
    fun parseMessages(jsonObject: JSONObject) {
        // A missing key, or a value under messages that is not an array, leaves the list unchanged
        // instead of throwing.
        if (!jsonObject.has("messages")) return
        val arr = jsonObject.get("messages")
        if (arr !is JSONArray) return
        val messagesArr = MeetingJsonParser.getJsonArray(
            jsonObject,
            "messages"
        )
        // Each element becomes a ChatMessage in array order and is appended after the messages
        // already held.
        var i = 0
        val count = messagesArr.length()
        while (i < count) {
            messages.add(ChatMessage(
                MeetingJsonParser
                    .getJsonObjectAt(
                        messagesArr,
                        i
                    )
            ))
            i++
        }
    }
    /**
     * Writes the body as UTF-8 bytes and returns the response stream. Any exception, including an
     * error status that makes getInputStream throw, is printed and turns into null. The returned
     * stream is left open for the caller.
     */
    fun postJson(url: URL, headers: Map<String, String>?, jsonArgs: JSONObject): InputStream? {
        return try {
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            headers?.forEach { conn.setRequestProperty(it.key, it.value) }
            // doOutput must be set before outputStream is requested, or the connection refuses to
            // provide an output stream.
            conn.doOutput = true
            conn.outputStream.use { os: OutputStream ->
                val input = jsonArgs.toString().toByteArray(Charsets.UTF_8)
                os.write(input, 0, input.size)
            }
            conn.inputStream
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Logs the call, then posts group and entity ids to sign_context on a pool thread. The
     * callback records the outcome in connected and sessionJson and shows the chat button on
     * tablet tab screens.
     */
    fun signContext(tabs: LB_Activity_Tabs?) {
        val lbApp = LBApplication.getApplication(context)
        lbApp?.addLog(LogEvent("DiliChatWebServices DilichatSignContextWebService"))
        object : ContextTask(context) {
            override fun doInBackground(vararg params: Any?): JSONObject? {
                try {
                    val did = this@ChatSession.documentId
                    // Prefers the stored documentId and otherwise falls back to the document
                    // repository's node id. For example, documentId "42" sends entity_id 42 with
                    // the current group's nid.
                    val requestParams = (if (did == null) null else buildNodeParams(did)) ?: buildDefaultParams()
                    val response = WebServiceClient.getInstance().callApi(
                        WebServiceClient.HttpVerb.Post,
                        "api/app_service/dilichat/sign_context",
                        requestParams,
                        false,
                        false
                    )
                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToJson(response)
                    }
                    // An unsuccessful response is closed here before the task yields null.
                    response?.close()
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                }
                return null
            }

            override fun onPostExecute(o: Any?) {
                super.onPostExecute(o)
                // Any result that is not a JSONObject, including null from a failed request, marks
                // the session disconnected but keeps the previous sessionJson.
                if (o == null || o !is JSONObject) {
                    connected = false
                    return
                }
                connected = true
                sessionJson = o
                if (tabs != null && ViewUtils.isTabletFragmentActivity(tabs)) {
                    tabs.showDilichatButton()
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Targets the given document as a node entity in the current group; a null nid makes
     * JSONObject.put drop the group_id key instead of storing null.
     */
    @Throws(JSONException::class)
    fun buildNodeParams(documentId: String): JSONObject {
        return JSONObject().apply {
            put("group_id", LBApplication.getApplication(context)?.groupModel?.nid)
            put("entity_id", documentId)
            put("entity_type", "node")
        }
    }

    /**
     * Same shape as buildNodeParams, but the entity is the document repository's current node id.
     */
    @Throws(JSONException::class)
    fun buildDefaultParams(): JSONObject {
        return JSONObject().apply {
            put("group_id", LBApplication.getApplication(context)?.groupModel?.nid)
            put("entity_id", LBApplication.getApplication(context)?.documentRepository?.nodeId)
            put("entity_type", "node")
        }
    }
}
