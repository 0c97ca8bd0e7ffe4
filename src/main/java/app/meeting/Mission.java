/*
 * Holds a title and a description, given directly or read from the "mission" object nested in a
 * web service response.
 */
package app.meeting;

import org.json.JSONObject;

import app.util.MeetingJsonParser;

public final class Mission {

    private String description;
    private String title;

    public Mission(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Looks up the nested "mission" object first, then reads the title and description from it. It
     * passes true and false respectively as getString2's last argument.
     */
    public Mission(JSONObject web_service_response) {
        MeetingJsonParser meetingJsonParser = MeetingJsonParser.INSTANCE;
        JSONObject jsonObject = meetingJsonParser.getJsonObject(web_service_response, "mission");
        this.title = meetingJsonParser.getString2(jsonObject, "title", true);
        this.description = meetingJsonParser.getString2(jsonObject, "description", false);
    }
}
