/*
 * Represents one meeting: id, title, group, start and end as formatted strings, parsed Dates and
 * raw timestamps, plus a local note and a display date that callers set later. It can be built
 * from a Meeting2, copied from another Meeting, or parsed from JSON. findMeetingOnDate then picks
 * the first meeting in a list whose display date falls on a given calendar day.
 */
package app.meeting;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import app.util.DateUtils;
import app.util.MeetingJsonParser;
import app.util.ViewUtils;
import org.json.JSONObject;

public class Meeting {
    private Date displayDate;
    private final String nid;
    private final String title;
    private String localNote;
    private String startDate;
    private String endDate;
    private Date startDateTime;
    private Date endDateTime;
    private final String startTimestamp;
    private final String endTimestamp;
    private final String groupId;
    private final boolean isNew;
    private String groupName;

    /**
     * The start and end strings are produced by formatting the Meeting2 unix timestamps, and the
     * Date fields are parsed back from those strings. localNote always starts empty here.
     */
    public Meeting(Context context, Meeting2 meeting, String groupName) {
        nid = meeting.getNodeId();
        title = meeting.getTitle();
        localNote = "";
        DateUtils dateUtils = DateUtils.INSTANCE;
        startDate = dateUtils.formatUnixTime(context, meeting.getStartTimestamp());
        endDate = dateUtils.formatUnixTime(context, meeting.getEndTimestamp());
        startDateTime = dateUtils.parseDate(startDate);
        endDateTime = dateUtils.parseDate(endDate);
        startTimestamp = meeting.getStartTimestamp();
        endTimestamp = meeting.getEndTimestamp();
        groupId = meeting.getGroupId();
        isNew = meeting.isMarked();
        this.groupName = groupName;
    }

    /**
     * Every field except displayDate is copied, so the new meeting has a null display date until
     * setDisplayDate is called.
     */
    public Meeting(Meeting other) {
        title = other.getTitleValue();
        startTimestamp = other.getStartTimestamp();
        groupId = other.getGroupId();
        isNew = other.isNewFlag();
        endTimestamp = other.getEndTimestamp();
        nid = other.getNid();
        localNote = other.getLocalNote();
        endDate = other.getEndDate();
        startDate = other.getStartDate();
        startDateTime = other.getStartDateTime();
        endDateTime = other.getEndDateTime();
        groupName = other.getGroupName();
    }

    /**
     * Dates come in as strings and are parsed into Dates. When "start_timestamp" or
     * "end_timestamp" is missing, the formatted start or end date string is passed as the default.
     */
    public Meeting(JSONObject object) {
        MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
        nid = parser.getString2(object, "nid", true);
        title = parser.getString2(object, "title", true);
        localNote = "";
        startDate = parser.getString2(object, "start_date", true);
        endDate = parser.getString2(object, "end_date", true);
        DateUtils dateUtils = DateUtils.INSTANCE;
        startDateTime = dateUtils.parseDate(startDate);
        endDateTime = dateUtils.parseDate(endDate);
        startTimestamp = parser.getDateOrDefault(object, "start_timestamp", startDate);
        endTimestamp = parser.getDateOrDefault(object, "end_timestamp", endDate);
        groupId = parser.getString2(object, "group_id", true);
        isNew = parser.getBoolean(object, "is_new");
        groupName = parser.getString2(object, "group_name", true);
    }

    /**
     * Returns the first meeting whose display date has the same day, month and year as the
     * arguments, or null when the list is empty or nothing matches. The month is compared exactly
     * as DateUtils.getMonth returns it.
     */
    public static Meeting findMeetingOnDate(int year, int month, int day, ArrayList<Meeting> meetings) {
        if (!ViewUtils.INSTANCE.isNotEmpty(meetings)) {
            return null;
        }
        for (Meeting meeting : meetings) {
            Date displayDate = meeting.getDisplayDate();
            DateUtils dateUtils = DateUtils.INSTANCE;
            // createdDate is only used in the log message; matching relies on the three separate
            // field comparisons.
            Date createdDate = dateUtils.createDate(year, month, day);
            int dayOfMonth = dateUtils.getDayOfMonth(displayDate);
            int monthValue = dateUtils.getMonth(displayDate);
            int yearValue = dateUtils.getYear(displayDate);
            if (dayOfMonth == day && monthValue == month && yearValue == year) {
                Log.d("sameDates", "Date to display " + displayDate + " Date created " + createdDate);
                return meeting;
            }
        }

        return null;
    }

    private Date getEndDateTime() {
        return this.endDateTime;
    }

    private String getEndDate() {
        return this.endDate;
    }

    private Date getStartDateTime() {
        return this.startDateTime;
    }

    private String getStartDate() {
        return this.startDate;
    }

    private Date getDisplayDate() {
        return this.displayDate;
    }

    private boolean isNewFlag() {
        return this.isNew;
    }

    public String getEndTimestamp() {
        return this.endTimestamp;
    }

    public String getStartTimestamp() {
        return this.startTimestamp;
    }

    public String getLocalNote() {
        return this.localNote;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getNid() {
        return this.nid;
    }

    public String getTitleValue() {
        return this.title;
    }

    public boolean isNew() {
        return isNewFlag();
    }

    public void setDisplayDate(Date displayDate) {
        this.displayDate = displayDate;
    }

    public void setLocalNote(String localNote) {
        this.localNote = localNote;
    }
}
