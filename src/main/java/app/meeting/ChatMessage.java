/*
 * Holds one chat message: an id, a numeric role, the text and a JSON array of sources. It is built
 * either from a role, text and sources passed in directly, or from a JSON object whose "role",
 * "content", "id" and optional "meta.references" fields fill the same state. The getters only read
 * that state back.
 */
package app.meeting;

import app.util.MeetingJsonParser;
import kotlin.jvm.internal.DefaultConstructorMarker;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMessage {
    public static final Companion companion = new Companion(null);
    private String messageId;
    private int role;
    private String text;
    private JSONArray sources;

    /**
     * Every field is first given a default and then overwritten by the arguments, so sources ends
     * up as whatever array the caller passes, with no copy made.
     */
    public ChatMessage(int role, String contentMessage, JSONArray sources) {
        messageId = "";
        this.role = -1;
        text = "";
        this.sources = new JSONArray();
        this.role = role;
        text = contentMessage;
        this.sources = sources;
    }

    // Default-argument constructor: bit 4 of the mask selects an empty sources array
    public ChatMessage(int role, String contentMessage, JSONArray sources, int mask, DefaultConstructorMarker marker) {
        this(role, contentMessage, (mask & 4) != 0 ? new JSONArray() : sources);
    }

    /**
     * Field defaults are set before parsing, so an absent or null "meta" or "references" leaves
     * sources as an empty array rather than null.
     */
    public ChatMessage(JSONObject jsonObject) throws JSONException {
        messageId = "";
        role = -1;
        text = "";
        sources = new JSONArray();
        MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
        String roleValue = parser.getString2(jsonObject, "role", false);
        String content = parser.getString2(jsonObject, "content", false);
        messageId = parser.getString2(jsonObject, "id", false);
        // 1 for messages written by the AI, 0 otherwise
        role = "ai".equals(roleValue) ? 1 : 0;
        text = content;
        if (jsonObject.has("meta") && !jsonObject.isNull("meta")) {
            // getJSONObject throws JSONException if "meta" is present but is not an object, and
            // that exception leaves this constructor.
            JSONObject meta = jsonObject.getJSONObject("meta");
            if (meta.has("references") && !meta.isNull("references")) {
                sources = meta.getJSONArray("references");
            }
        }
    }

    public final String getContent() {
        return this.text;
    }

    public final String getMessageId() {
        return this.messageId;
    }

    public final JSONArray getSources() {
        return this.sources;
    }

    public final int getRole() {
        return this.role;
    }

    /**
     * An empty holder whose marker constructor only delegates to the private one; it backs the
     * static companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
