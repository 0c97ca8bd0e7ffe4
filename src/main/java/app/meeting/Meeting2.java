/*
 * Represents one meeting as a LocalNode. It can be built from a server JSON object or from a
 * database cursor row whose columns are mostly decrypted with an AesGcmCipher. Later,
 * setCompleteJson stores the full meeting JSON and derives three things from it: a fallback time
 * text, the attendance lists and an agenda tree. updateFlags then turns the proxy status of the
 * agenda's documents into the conflict and invited-later flags. The agenda tree, invitations and
 * flags stay empty or false until setCompleteJson or a successful parseAgenda runs. The Companion
 * works on lists of meetings: lookup by nid, marking the selected meeting, sorting by change date
 * and text filtering.
 */
package app.meeting;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import com.alsavio.LB_Objects.CountryContacts;
import com.alsavio.R;

import app.database.LBSQLiteManager;
import app.node.LocalNode;
import app.security.AesGcmCipher;
import app.util.DateUtils;
import app.util.MeetingJsonParser;
import app.util.ViewUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields set in the constructors are final, while the agenda, attendance, timestamps and flags
 * stay mutable so later JSON can fill them in.
 */
public final class Meeting2 extends LocalNode {

    // ── JSONObject constructor ────────────────────────────────────────────────────
    public Meeting2(
        JSONObject meetingsJSONObject,
        String is_archived,
        String is_first_of_list
    ) throws JSONException {

        // Java requires the superclass call first, so nid, title, the lb_is_new flag parsed to a
        // boolean, and sync_lifetime are read straight from the JSON object here, before any field
        // of this class is set.
        super(
            MeetingJsonParser.INSTANCE.getString2(meetingsJSONObject, "nid", true),
            MeetingJsonParser.INSTANCE.getString2(meetingsJSONObject, "title", true),
            ViewUtils.INSTANCE.parseBooleanString(
                MeetingJsonParser.INSTANCE.getString2(meetingsJSONObject, "lb_is_new", true)
            ),
            MeetingJsonParser.INSTANCE.getLong(meetingsJSONObject, "sync_lifetime")
        );

        MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
        this.address   = parser.getString2(meetingsJSONObject, "address", true);
        this.description = parser.getString2(meetingsJSONObject, "description", true);
        this.startDate = parser.getString2(meetingsJSONObject, "start_date", true);

        // The change date comes from the same start_date text, so Companion.compareByDate and
        // getDateText follow the meeting's start.
        this.setChangeDate(DateUtils.INSTANCE.parseDate(this.startDate));

        this.groupId        = parser.getString2(meetingsJSONObject, "group_id", true);
        // The two timestamps get different third arguments: start passes the start_date text
        // already read, and end passes an empty string.
        this.startTimestamp = parser.getDateOrDefault(meetingsJSONObject, "start_timestamp", this.startDate);
        this.endTimestamp   = parser.getDateOrDefault(meetingsJSONObject, "end_timestamp", "");
        this.vcLink         = parser.getString2(meetingsJSONObject, "vc_link", true);
        this.isArchived     = is_archived;
        this.isFirstOfList  = is_first_of_list;
        // getUserStatus later searches these attendance lists, and setCompleteJson may replace
        // them.
        this.invitations    = parser.parseQuorum(meetingsJSONObject);
    }

    // ── Cursor constructor from database ─────────────────────────────────────────

    public Meeting2(
        Context context,
        Cursor cursor,
        AesGcmCipher lb_aes_encryption
    ) {
        // The superclass gets null plus the cursor and cipher; nodeId and title are then set again
        // below from their decrypted columns.
        super(null, cursor, lb_aes_encryption);

        this.address     = LBSQLiteManager.Companion.readDecryptedColumn(cursor, "address", lb_aes_encryption);
        this.description = LBSQLiteManager.Companion.readDecryptedColumn(cursor, "meetingDescription", lb_aes_encryption);
        setNodeId(LBSQLiteManager.Companion.readDecryptedColumn(cursor, "nid", lb_aes_encryption));

        // The raw decrypted value is used twice: formatted for display into startDate, and
        // converted into the change date used for sorting. On this path startDate holds display
        // text, while the JSON path stores the raw start_date value.
        String localm_date = LBSQLiteManager.Companion.readDecryptedColumn(cursor, "startDate", lb_aes_encryption);
        this.startDate = DateUtils.INSTANCE.formatTimestampString(context, localm_date);

        setChangeDate(DateUtils.INSTANCE.unixStringToDate(localm_date));

        setTitle(LBSQLiteManager.Companion.readDecryptedColumn(cursor, "title", lb_aes_encryption));
        // groupId is read from the column named userID.
        this.groupId         = LBSQLiteManager.Companion.readDecryptedColumn(cursor, "userID", lb_aes_encryption);
        this.isArchived      = readArchivedAllOffline(cursor, lb_aes_encryption);
        this.completeJsonText    = LBSQLiteManager.Companion.readDecryptedColumn(cursor, "completeDict", lb_aes_encryption);
        this.isFirstOfList   = LBSQLiteManager.Companion.readDecryptedColumn(cursor, "is_first_of_list", lb_aes_encryption);
        this.vcLink          = LBSQLiteManager.Companion.readDecryptedColumn(cursor, "vcLink", lb_aes_encryption);

        // Both timestamp columns are read as plain longs without decryption. If a read fails, the
        // error is reported and the field stays null, which formatTimeRange treats as the current
        // time.
        try {
            this.startTimestamp = String.valueOf(
                cursor.getLong(cursor.getColumnIndexOrThrow("startDateTimeStamp"))
            );
        } catch (Exception e) {
            ViewUtils.INSTANCE.reportError(context, e);
        }

        try {
            this.endTimestamp = String.valueOf(
                cursor.getLong(cursor.getColumnIndexOrThrow("endDateTimeStamp"))
            );
        } catch (Exception e) {
            ViewUtils.INSTANCE.reportError(context, e);
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────────

    private String readArchivedAllOffline(Cursor cursor, AesGcmCipher cipher) {
        try {
            return cursor.getString(
                cursor.getColumnIndexOrThrow("isArchivedAllOffline")
            );
        } catch (Exception e) {
            ViewUtils.INSTANCE.logException(e);
        }
        try {
            return LBSQLiteManager.Companion.readDecryptedColumn(cursor, "isArchived", cipher);
        } catch (Exception e2) {
            ViewUtils.INSTANCE.logException(e2);
            return "false";
        }
    }

    /**
     * completeJsonText starts as "", so only an explicit null skips parsing. An empty or malformed
     * string throws JSONException, which is printed, and agendaTree and the flags stay unchanged.
     */
    private void parseAgenda(Context context) {
        if (completeJsonText == null) return;
        try {
            org.json.JSONObject completeDict = new org.json.JSONObject(
                (completeJsonText != null) ? completeJsonText : ""
            );

            MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
            // The children array is reached through the path meeting, then agenda_tree, then
            // children. buildCategoryTree starts from a null parent, a fresh HashMap and 0, and
            // receives this meeting.
            agendaTree = parser.buildCategoryTree(
                context,
                this,
                parser.getJsonArray(
                    parser.getJsonObject(parser.getJsonObject(completeDict, "meeting"), "agenda_tree"),
                    "children"
                ),
                null,
                new HashMap<>(),
                0
            );
            // Flags are recomputed only after a successful parse, so a JSONException keeps the
            // flags from the previous tree.
            updateFlags();
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first item, a top-level key or one of its children, for which hasDetailsFile is
     * true, or null. HashMap iteration order is not defined, so which item comes back when several
     * qualify can vary; updateFlags uses it only as a seed and then scans every item anyway.
     */
    private DocumentItem findSelectedNode() {
        for (Map.Entry<DocumentItem, ArrayList<DocumentItem>> entry :
                (agendaTree != null ? agendaTree : new HashMap<DocumentItem, ArrayList<DocumentItem>>()).entrySet()) {
            if (entry.getKey().hasDetailsFile()) return entry.getKey();
            for (DocumentItem sub : entry.getValue()) {
                if (sub.hasDetailsFile()) return sub;
            }
        }
        return null;
    }

    /**
     * Derives hasAgenda, hasConflicts and isInvitedLater from the Vote file of every item that has
     * a details file. Example with three such files: if two have proxyGiven set and one does not,
     * both allShared and noneShared are false, so both flags become true. If all three have it,
     * allShared is true and noneShared is false, giving hasConflicts false and isInvitedLater
     * true. If no item has a details file, all three flags are false.
     */
    public final void updateFlags() {
        DocumentItem selectedNode = findSelectedNode();
        boolean allShared   = true;
        boolean noneShared  = true;

        if (selectedNode != null) {
            Vote selectedFile = selectedNode.getDetails() != null
                ? selectedNode.getDetails().getFile() : null;
            // Seeding from selectedNode repeats a term, because the loop below visits that same
            // item again; since the terms are combined with AND, the result does not change.
            allShared  = selectedFile != null && selectedFile.getProxyGiven() != null;
            noneShared = selectedFile == null || selectedFile.getProxyGiven() == null;
            hasAgenda = true;

            for (Map.Entry<DocumentItem, ArrayList<DocumentItem>> entry :
                    (agendaTree != null ? agendaTree : new HashMap<DocumentItem, ArrayList<DocumentItem>>()).entrySet()) {

                if (entry.getKey().hasDetailsFile()) {
                    Vote file = entry.getKey().getDetails() != null
                        ? entry.getKey().getDetails().getFile() : null;
                    // allShared stays true only while every file so far has proxyGiven set;
                    // noneShared stays true only while none has.
                    allShared = allShared && (file != null && file.getProxyGiven() != null);
                    noneShared = noneShared && (file == null || file.getProxyGiven() == null);
                }

                for (DocumentItem sub : entry.getValue()) {
                    if (sub.hasDetailsFile()) {
                        Vote file = sub.getDetails() != null
                            ? sub.getDetails().getFile() : null;
                        allShared = allShared && (file != null && file.getProxyGiven() != null);
                        noneShared = noneShared && (file == null || file.getProxyGiven() == null);
                    }
                }
            }

            // none is true only for a mix, where some files have proxyGiven set and others lack
            // it. Both flags are set in that case.
            boolean none = !allShared && !noneShared;
            hasConflicts  = noneShared  || none;
            isInvitedLater  = allShared || none;
        } else {
            hasConflicts  = false;
            isInvitedLater  = false;
            hasAgenda    = false;
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────────

    public final String getAddress() { return address; }

    /**
     * On any exception, returns fallbackTime, which only setCompleteJson assigns, or an empty
     * string if fallbackTime is still null.
     */
    public final String getTimeText(Context context) {
        try {
            return formatTimeRange(context);
        } catch (Exception e) {
            ViewUtils.INSTANCE.logException(e);
            return fallbackTime != null ? fallbackTime : "";
        }
    }

    public final String getDescription() { return description; }

    /**
     * Top-level items are checked only when hasNoDetails is true, while children are always
     * checked. Intrinsics.areEqual compares nulls safely, so with a null id the first item lacking
     * a document matches and null is returned, the same result as no match.
     */
    public final MeetingFile findNodeByNid(String id) {
        for (Map.Entry<DocumentItem, ArrayList<DocumentItem>> entry :
                (agendaTree != null ? agendaTree : new HashMap<DocumentItem, ArrayList<DocumentItem>>()).entrySet()) {

            DocumentItem current  = entry.getKey();
            ArrayList<DocumentItem> children = entry.getValue();

            if (current.hasNoDetails()) {
                MeetingFile doc = current.getMetadata() != null
                    ? current.getMetadata().getDocument() : null;
                if (Intrinsics.areEqual(doc != null ? doc.getFileId() : null, id)) {
                    return current.getMetadata() != null ? current.getMetadata().getDocument() : null;
                }
            }

            for (DocumentItem child : children) {
                MeetingFile childDoc = child.getMetadata() != null
                    ? child.getMetadata().getDocument() : null;
                if (Intrinsics.areEqual(childDoc != null ? childDoc.getFileId() : null, id)) {
                    return child.getMetadata() != null ? child.getMetadata().getDocument() : null;
                }
            }
        }
        return null;
    }

    /**
     * Formats the change date set by either constructor or setStartDate; returns an empty string
     * when that date is null.
     */
    public final String getDateText(Context context) {
        Date date = getChangeDate();
        return (date != null) ? DateUtils.INSTANCE.formatDateTimeShort(context, date) : "";
    }

    public final boolean hasConflictsFlag() { return hasConflicts; }

    public final String getGroupId() { return groupId; }

    public final String getEndTimestamp() { return endTimestamp; }

    public final String getStartTimestamp() { return startTimestamp; }

    public final HashMap<DocumentItem, ArrayList<DocumentItem>> getAgendaTree() { return agendaTree; }

    public final String getCompleteJsonText() { return completeJsonText; }

    public final Attendance getInvitations() {
        return invitations;
    }

    public final boolean isInvitedLater() { return isInvitedLater; }

    public final String getStartDate() { return startDate; }

    public final String getVcLink() { return vcLink; }

    public final boolean isMarked() { return isMarked; }

    public final String getArchived() { return isArchived; }

    public final String getFirstOfList() { return isFirstOfList; }

    public final boolean isSelected() { return isSelected; }

    /**
     * Static, so the Companion methods can set the flag on any meeting passed to them.
     */
    public static final void setSelected(Meeting2 meeting, boolean selected) {
        meeting.isSelected = selected;
    }

    /**
     * A null timestamp, or one that unixStringToDate turns into null, becomes the current time.
     * One of three strings is chosen. Start and end equal to the millisecond gives the date and
     * start time only. The same day gives the date plus both times, for example "09:05" and
     * "10:30". Different days give each date with its own time.
     */
    public final String formatTimeRange(Context context) {
        Date startDate = startTimestamp != null
            ? DateUtils.INSTANCE.unixStringToDate(startTimestamp) : new Date();
        if (startDate == null) startDate = new Date();

        Date endDate = endTimestamp != null
            ? DateUtils.INSTANCE.unixStringToDate(endTimestamp) : new Date();
        if (endDate == null) endDate = new Date();

        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);

        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        int hours  = cal.get(Calendar.HOUR_OF_DAY);
        int min    = cal.get(Calendar.MINUTE);

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(endDate);
        int hoursEnd = calEnd.get(Calendar.HOUR_OF_DAY);
        int minEnd   = calEnd.get(Calendar.MINUTE);

        // HOUR_OF_DAY gives 0 to 23, so times use a 24-hour clock whatever the locale's setting.
        // Zero padding turns 9 and 5 into "09:05".
        String fmt = "%02d:%02d";
        String str;

        if (startDate.compareTo(endDate) == 0) {
            Resources res = context.getResources();
            str = res.getString(R.string.X_TO_Y_EQUALS_DATES,
                dateFormat.format(startDate),
                String.format(fmt, hours, min));
        } else if (DateUtils.INSTANCE.isSameDay(startDate, endDate)) {
            str = context.getResources().getString(R.string.X_TO_Y_SAME_DAY,
                dateFormat.format(startDate),
                String.format(fmt, hours, min),
                String.format(fmt, hoursEnd, minEnd));
        } else {
            str = context.getResources().getString(R.string.X_TO_Y_DIFF_DAYS,
                dateFormat.format(startDate),
                String.format(fmt, hours, min),
                dateFormat.format(endDate),
                String.format(fmt, hoursEnd, minEnd));
        }
        return str;
    }

    /**
     * Lists are searched in a fixed order: unconfirmed, absent, present, remote, delegate. The
     * first list whose entry matches user_id by uid or by name wins, so a user listed twice gets
     * the earlier status. Returns Unconfirmed when there is no match or invitations is null.
     */
    public final CountryContacts.Attendance getUserStatus(String user_id) {
        ArrayList<Participant> unconfirmed = invitations != null
            ? invitations.getUnconfirmedParticipants() : null;
        ArrayList<Participant> absent = invitations != null
            ? invitations.getAbsentParticipants() : null;
        ArrayList<Participant> present = invitations != null
            ? invitations.getPresentParticipants() : null;
        ArrayList<Participant> remote = invitations != null
            ? invitations.getRemoteParticipants() : null;
        ArrayList<Participant> delegates = invitations != null
            ? invitations.getDelegateParticipants() : null;

        for (Participant item : (unconfirmed != null ? unconfirmed : new ArrayList<Participant>())) {
            if (Intrinsics.areEqual(item.getUid(), user_id)
                    || Intrinsics.areEqual(item.getName(), user_id)) {
                return CountryContacts.Attendance.Unconfirmed;
            }
        }
        for (Participant item : (absent != null ? absent : new ArrayList<Participant>())) {
            if (Intrinsics.areEqual(item.getUid(), user_id)
                    || Intrinsics.areEqual(item.getName(), user_id)) {
                return CountryContacts.Attendance.Absent;
            }
        }
        for (Participant item : (present != null ? present : new ArrayList<Participant>())) {
            if (Intrinsics.areEqual(item.getUid(), user_id)
                    || Intrinsics.areEqual(item.getName(), user_id)) {
                return CountryContacts.Attendance.Attending;
            }
        }
        for (Participant item : (remote != null ? remote : new ArrayList<Participant>())) {
            if (Intrinsics.areEqual(item.getUid(), user_id)
                    || Intrinsics.areEqual(item.getName(), user_id)) {
                return CountryContacts.Attendance.Remote;
            }
        }
        for (Participant item : (delegates != null ? delegates : new ArrayList<Participant>())) {
            if (Intrinsics.areEqual(item.getUid(), user_id)
                    || Intrinsics.areEqual(item.getName(), user_id)) {
                return CountryContacts.Attendance.Delegate;
            }
        }
        return CountryContacts.Attendance.Unconfirmed;
    }

    /**
     * Only the change date changes; the final startDate text keeps its constructor value.
     */
    public final void setStartDate(String dateString) {
        setChangeDate(DateUtils.INSTANCE.unixStringToDate(dateString));
    }

    /**
     * The JSON text must be stored before parseAgenda runs, because that method reads
     * completeJsonText. If parseMeetingDetails throws, the previous invitations stay in place.
     */
    public final void setCompleteJson(Context activity, String jsonString) {
        this.completeJsonText = jsonString;
        fallbackTime = MeetingJsonParser.INSTANCE.getMeetingDates(jsonString);
        try {
            this.invitations = MeetingJsonParser.INSTANCE.parseMeetingDetails(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        parseAgenda(activity);
    }

    public final void setInvitations(Attendance attendance) {
        this.invitations = attendance;
    }

    // ── Companion ────────────────────────────────────────────────────────────────

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Returns true at the first meeting whose nodeId matches through
         * ViewUtils.equalsIgnoreCase, and false for an empty list. The list itself must not be
         * null.
         */
        public final boolean containsNid(
            ArrayList<Meeting2> meetingsArrayList,
            String meetingToCheckNid
        ) {
            for (Object obj : meetingsArrayList) {
                Meeting2 meeting = (Meeting2) obj;
                if (ViewUtils.INSTANCE.equalsIgnoreCase(meeting.getNodeId(), meetingToCheckNid)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null at once when primaryList is not non-empty, without looking at
         * secondaryList. In each list, meetings before the match are marked unselected, the match
         * is marked selected and returned, and later meetings keep their flag. Example: for
         * primary A, B, C with B matching, A becomes false, B becomes true and C is untouched.
         * Meetings with an empty nid are skipped unchanged.
         */
        public final Meeting2 findSelectedMeeting(
            ArrayList<Meeting2> primaryList,
            ArrayList<Meeting2> secondaryList,
            String selected_meeting_nid
        ) {
            if (!ViewUtils.INSTANCE.isNotEmpty(primaryList)) {
                return null;
            }
            for (Meeting2 meeting : (primaryList != null ? primaryList : new ArrayList<Meeting2>())) {
                String nid = meeting.getNodeId();
                if (ViewUtils.INSTANCE.isNullOrEmpty(nid)) continue;

                boolean isSelected = Intrinsics.areEqual(nid, selected_meeting_nid);
                if (isSelected) {
                    setSelected(meeting, true);
                    return meeting;
                }
                setSelected(meeting, false);
            }
            if (!ViewUtils.INSTANCE.isNotEmpty(secondaryList)) {
                return null;
            }
            for (Meeting2 meeting : (secondaryList != null ? secondaryList : new ArrayList<Meeting2>())) {
                String nid = meeting.getNodeId();
                if (ViewUtils.INSTANCE.isNullOrEmpty(nid)) continue;

                boolean isSelected = Intrinsics.areEqual(nid, selected_meeting_nid);
                if (isSelected) {
                    setSelected(meeting, true);
                    return meeting;
                }
                setSelected(meeting, false);
            }
            return null;
        }

        /**
         * Unlike findSelectedMeeting, this visits every meeting, so each one with a matching nid,
         * duplicates included, ends up selected and all others unselected.
         */
        public final void updateSelection(
            ArrayList<Meeting2> lb_next_meetings_array_list,
            String selected_meeting_nid
        ) {
            if (ViewUtils.INSTANCE.isNotEmpty(lb_next_meetings_array_list)) {
                for (Meeting2 meeting : lb_next_meetings_array_list) {
                    String nid = meeting.getNodeId();
                    if (ViewUtils.INSTANCE.isNullOrEmpty(nid)) continue;

                    setSelected(meeting, Intrinsics.areEqual(nid, selected_meeting_nid));
                }
            }
        }

        /**
         * With sort true, o2 is compared with o1, which orders the newest change date first; false
         * orders the oldest first. A null receiving date yields 0, while a null date on the other
         * side makes Date.compareTo throw NullPointerException, which sortMeetings catches.
         */
        private static final int compareByDate(boolean sort, Meeting2 o1, Meeting2 o2) {
            if (sort) {
                Date o2Date = o2.getChangeDate();
                if (o2Date == null) return 0;
                return o2Date.compareTo(o1.getChangeDate());
            } else {
                Date o1Date = o1.getChangeDate();
                if (o1Date == null) return 0;
                return o1Date.compareTo(o2.getChangeDate());
            }
        }

        public final ArrayList<Meeting2> sortMeetings(
            Context context,
            ArrayList<Meeting2> meetings,
            boolean sort
        ) {
            if (meetings != null && meetings.size() > 0) {
                try {
                    // Sorts the given list in place. A NullPointerException is logged as an
                    // analytics event, and any other exception is logged; in either case the same
                    // list instance is returned.
                    CollectionsKt.sortWith(meetings, (o1, o2) -> compareByDate(sort, o1, o2));
                } catch (NullPointerException e) {
                    ViewUtils.INSTANCE.logAnalyticsEvent(
                        context, "UpcomingMeetingListHasANullDate"
                    );
                } catch (Exception e) {
                    ViewUtils.INSTANCE.logException(e);
                }
            }
            return meetings;
        }

        /**
         * Builds a new list in the original order with each meeting whose title, start date text
         * or description contains the search string, as judged by containsIgnoreAccents. A null
         * input gives an empty list.
         */
        public final ArrayList<Meeting2> filterMeetings(
            ArrayList<Meeting2> meetings,
            String searched_string
        ) {
            ArrayList<Meeting2> matches = new ArrayList<>();
            if (meetings == null) return matches;

            for (Meeting2 meeting : meetings) {
                if (ViewUtils.INSTANCE.containsIgnoreAccents(
                            meeting.getTitle(), searched_string)
                        || ViewUtils.INSTANCE.containsIgnoreAccents(
                            meeting.getStartDate(), searched_string)
                        || ViewUtils.INSTANCE.containsIgnoreAccents(
                            meeting.getDescription(), searched_string)) {
                    matches.add(meeting);
                }
            }
            return matches;
        }
    }

    // ── Fields ────────────────────────────────────────────────────────────────────

    private final String address;
    private final String description;
    /**
     * Raw start_date from the JSON, or display text from the cursor path; filterMeetings searches
     * this value.
     */
    private final String startDate;
    private final String groupId;
    private String startTimestamp;
    private String endTimestamp;
    private String completeJsonText = "";
    private Attendance invitations;
    /**
     * Maps each top-level agenda item to its children. It is null until parseAgenda succeeds, and
     * readers iterate an empty map in its place.
     */
    private HashMap<DocumentItem, ArrayList<DocumentItem>> agendaTree;
    private boolean hasConflicts;
    private boolean isInvitedLater;
    private boolean hasAgenda;
    private boolean isSelected;
    /**
     * Time text from getMeetingDates, used by getTimeText when formatTimeRange throws.
     */
    private String fallbackTime;
    private final String vcLink;
    /**
     * Kept as text: the cursor path can store the string "false" rather than a boolean.
     */
    private final String isArchived;
    private final String isFirstOfList;
    private boolean isMarked;

    /**
     * Single Companion instance through which the list helpers are called.
     */
    public static final Meeting2.Companion companion = new Meeting2.Companion(null);
}
