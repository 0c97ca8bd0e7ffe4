/*
 * Extends LocalNode with a content string that comes either from a constructor or from the node's
 * JSON body.
 */
package app.node;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.MeetingJsonParser;

//
// LocalNode with content
//
public class ContentNode extends LocalNode {
    private String content;

    public ContentNode(Context context, JSONObject jsonObject, String content, String type) {
        super(context, jsonObject, type);
        this.content = content;
    }

    public ContentNode(LocalNode node, String content) {
        super(node);
        this.content = content;
    }

    public ContentNode(Context context, String nid, String title, String changed, boolean locked, String author, String content, String type, Long timestamp) {
        super(context, nid, title, changed, locked, author, type, timestamp);
        this.content = content;
    }

    public final String getContent() {
        return this.content;
    }

    /**
     * Runs LocalNode's handling first, then sets content to the safe_value of the first element of
     * body.und, or to the empty string when that array is empty. A JSONException is printed and
     * leaves content as it was, since the assignment is the last step.
     */
    @Override
    public void applyJson(JSONObject JSONData) {
        super.applyJson(JSONData);
        try {
            MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
            JSONObject jsonObject = parser.getJsonObject(JSONData, "body");
            JSONArray bodyArray = parser.getJsonArray(jsonObject, "und");
            if (bodyArray.length() > 0) {
                this.content = parser.getString2(bodyArray.getJSONObject(0), "safe_value", false);
            } else {
                this.content = "";
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }
}
