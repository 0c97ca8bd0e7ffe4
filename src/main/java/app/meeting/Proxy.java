/*
 * Reads one proxy entry from JSON, where the id, username and picture keys are prefixed by a
 * caller-supplied type and the date key is fixed.
 */
package app.meeting;

import app.util.MeetingJsonParser;
import org.json.JSONObject;

public final class Proxy {
    private String date;
    private String proxyId;
    private String username;
    private String picture;

    public Proxy(JSONObject json, String proxy_type) {
        MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
        date = parser.getString2(json, "date", true);
        // The key is built by prefixing, so proxy_type "from" reads "from_id", "from_username" and
        // "from_picture".
        proxyId = parser.getString2(json, proxy_type + "_id", true);
        username = parser.getString2(json, proxy_type + "_username", true);
        picture = parser.getString2(json, proxy_type + "_picture", true);
    }

    public final String getDate() {
        return this.date;
    }

    public final String getUsername() {
        return this.username;
    }
}
