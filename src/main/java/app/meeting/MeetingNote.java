/*
 * A meeting note that adds body text, status, category, location, author and an order value to the
 * base Note. Instances come from a Note2 record, a copy of another MeetingNote, individual field
 * values, or JSON, and each path fills a different subset of these extra fields.
 * Companion.fromRecords converts a whole Note2 list in one pass.
 */
package app.meeting;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class MeetingNote extends Note {
    public static final MeetingNote.Companion Companion = new MeetingNote.Companion();
    /**
     * Field initializers run after super(...) returns, so a new note starts with body "", status,
     * category and location "0", author null and order 0 until a constructor or setter changes
     * them.
     */
    private String body = "";
    private String status = "0";
    private String category = "0";
    private String location = "0";
    private String author;
    private int order;


    public MeetingNote(@NotNull Note2 lb_notes) {
        super(lb_notes.getGroupId(), lb_notes.getPageX(), lb_notes.getPageY(), lb_notes.getXPosition(), lb_notes.getYPosition(), lb_notes.getPageNumber(), lb_notes.getChangedTime(), lb_notes.getImagePath(), lb_notes.getFileNid(), lb_notes.getShareable(), lb_notes.getType(), lb_notes.getRelativeWidth(), lb_notes.getDefaultValue(), lb_notes.getContent(), lb_notes.getSharerUsername(), lb_notes.getDefaultContent(), lb_notes.getNid(), lb_notes.getShareableFlag());

        // Besides the base fields, this path copies body, sentinel value, category, status, author
        // and location.
        this.body = lb_notes.getBody();
        this.setSentinelValue(lb_notes.getSentinelValue());
        this.setCategory(lb_notes.getCategory());
        this.setStatus(lb_notes.getStatus());
        this.author = lb_notes.getAuthor();
        this.setLocation(lb_notes.getLocation());
    }

    public MeetingNote(@NotNull MeetingNote lb_notes) {
        super(lb_notes.getGroupId(), lb_notes.getPageX(), lb_notes.getPageY(), lb_notes.getXPosition(), lb_notes.getYPosition(), lb_notes.getPageNumber(), lb_notes.getChangedTime(), lb_notes.getImagePath(), lb_notes.getFileNid(), lb_notes.getShareable(), lb_notes.getType(), lb_notes.getRelativeWidth(), lb_notes.getDefaultValue(), lb_notes.getContent(), lb_notes.getSharerUsername(), lb_notes.getDefaultContent(), lb_notes.getNid(), lb_notes.getShareableFlag());
        // Only the sentinel value and body are copied on top of the base fields; status, category
        // and location keep "0", author stays null and order stays 0.
        this.setSentinelValue(lb_notes.getSentinelValue());
        this.body = lb_notes.body;
    }

    public MeetingNote(@Nullable String nid, @Nullable String groupId, @Nullable String pageX, @Nullable String pageY, @Nullable String xPosition, @Nullable String yPosition, @Nullable String pageNumber, @Nullable String changedTime, @Nullable String imagePath, @Nullable String body, @Nullable String shareable, @Nullable String sentinelValue, @Nullable String location, @Nullable String defaultValue, @Nullable String content, @Nullable String sharerUsername, @Nullable String defaultContent, @Nullable String type, @Nullable Boolean shareableFlag, @Nullable Float relativeWidth) {
        // The file nid is passed as an empty string, and category and status keep their "0"
        // defaults; only body, sentinel value and location come from the arguments.
        super(groupId, pageX, pageY, xPosition, yPosition, pageNumber, changedTime, imagePath, "", shareable, type, relativeWidth, defaultValue, content, sharerUsername, defaultContent, nid, shareableFlag);
        this.body = body;
        this.setSentinelValue(sentinelValue);
        this.setLocation(location);
    }

    public MeetingNote(@NotNull JSONObject noteJSONO) {
        // Every meeting-specific field keeps its initializer default; only the superclass reads
        // the JSON.
        super(noteJSONO);
    }

    @NotNull
    public String getCategory() {
        return this.category;
    }

    @Nullable
    public final String getBody() {
        return this.body;
    }

    @Nullable
    public String getLocation() {
        return this.location;
    }

    @Nullable
    public final String getAuthor() {
        return this.author;
    }

    public int getOrder() {
        return this.order;
    }

    @NotNull
    public String getStatus() {
        return this.status;
    }

    public void setCategory(@NotNull String category) {
        this.category = category;
    }

    public final void setBody(@Nullable String body) {
        this.body = body;
    }

    public void setLocation(@Nullable String location) {
        this.location = location;
    }

    public final void setAuthor(@Nullable String author) {
        this.author = author;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setStatus(@NotNull String status) {
        this.status = status;
    }

    /**
     * Holds the static factory; it is reachable only through the Companion field because its
     * constructor is private.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Null input yields an empty list. Elements are converted in list order. Order is set here
         * because the MeetingNote(Note2) constructor does not copy it.
         */
        @NotNull
        public final ArrayList<MeetingNote> fromRecords(@Nullable ArrayList<Note2> old_array_list) {
            ArrayList meeting_note_array_list = new ArrayList();
            if (old_array_list == null) {
                return meeting_note_array_list;
            } else {
                // An empty list gives lastIndex of -1, so the loop body never runs.
                int lastIndex = old_array_list.size() - 1;


                    Object note_old;
                    Note2 note_tmp;
                    MeetingNote meetingNote;
                    for (int i = 0; i <= lastIndex; ++i) {
                        note_old = old_array_list.get(i);
                        note_tmp = (Note2) note_old;
                        meetingNote = new MeetingNote(note_tmp);
                        // Apart from order, these setters repeat values the constructor has
                        // already copied from the same record.
                        meetingNote.setStatus(note_tmp.getStatus());
                        meetingNote.setCategory(note_tmp.getCategory());
                        meetingNote.setBody(note_tmp.getBody());
                        meetingNote.setOrder(note_tmp.getOrder());
                        meetingNote.setAuthor(note_tmp.getAuthor());
                        meeting_note_array_list.add(meetingNote);
                    }


                return meeting_note_array_list;
            }
        }
    }
}
