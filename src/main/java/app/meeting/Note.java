/*
 * Holds one annotation's position, page, timestamps, content, type and sharing fields, filled
 * either from explicit values or from a JSON object through MeetingJsonParser. Most getters expose
 * the raw values. A few derived getters substitute fallbacks: the default value for an empty or
 * zero changed time, and the default content for empty content. isBookmark and isSticky classify
 * the note by its type, or by content and image path when the type is empty. getIconResource picks
 * an icon by whether a sharer is set.
 */
package app.meeting;

import com.alsavio.R;

import java.util.Objects;

import org.json.JSONObject;

import app.util.MeetingJsonParser;
import app.util.ViewUtils;

public class Note {

    private String changedTime;
    private String content;
    private String defaultContent;
    /**
     * Starts at "0" for the JSON constructor. The value constructor replaces it with whatever it
     * is given, null included.
     */
    private String defaultValue = "0";
    private String fileNid;
    private String groupId;
    private String imagePath;
    private String nid;
    private String pageNumber;
    private String pageX;
    private String pageY;
    /**
     * Fallback width of 1.0, kept whenever no width, or no parseable one, is supplied.
     */
    private Float relativeWidth = Float.valueOf(1.0F);
    /**
     * Neither constructor sets this, so it stays "0" until setSentinelValue is called.
     */
    private String sentinelValue = "0";
    private String shareable;
    /**
     * The JSON constructor always sets this to true or false; only the value constructor can leave
     * it null.
     */
    private Boolean shareableFlag = null;
    private String sharerUsername;
    private String type;
    private String xPosition;
    private String yPosition;

    public Note(String groupId, String pageX, String pageY, String xPosition, String yPosition, String pageNumber, String changedTime, String imagePath, String fileNid, String shareable, String type, Float relativeWidth, String defaultValue, String content, String sharerUsername, String defaultContent, String nid, Boolean shareableFlag) {
        this.nid = nid;
        this.groupId = groupId;
        this.pageX = pageX;
        this.pageY = pageY;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.pageNumber = pageNumber;
        this.changedTime = changedTime;
        this.imagePath = imagePath;
        this.fileNid = fileNid;
        this.shareable = shareable;
        this.type = type;
        // A null width keeps the 1.0 default rather than storing null.
        this.relativeWidth = relativeWidth != null ? relativeWidth : this.relativeWidth;
        this.defaultValue = defaultValue;
        this.content = content;
        this.sharerUsername = sharerUsername;
        this.defaultContent = defaultContent;
        this.shareableFlag = shareableFlag;
    }

    public final void setChangedTime(String changedTime) {
        this.changedTime = changedTime;
    }

    public final void setFileNid(String fileNid) {
        this.fileNid = fileNid;
    }

    public final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public final void setSentinelValue(String sentinelValue) {
        this.sentinelValue = sentinelValue;
    }

    public final void setNid(String nid) {
        this.nid = nid;
    }

    public final void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public final void setShareableFlag(Boolean shareableFlag) {
        this.shareableFlag = shareableFlag;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final void setXPosition(String xPosition) {
        this.xPosition = xPosition;
    }

    public final void setPageX(String pageX) {
        this.pageX = pageX;
    }

    public final void setYPosition(String yPosition) {
        this.yPosition = yPosition;
    }

    public final void setPageY(String pageY) {
        this.pageY = pageY;
    }

    public final String getChangedTime() {
        return this.changedTime;
    }

    /**
     * Falls back to defaultValue when changedTime is null, empty or exactly "0". Example: "" or
     * "0" return defaultValue, while "12345" returns "12345".
     */
    public final String getChangedOrDefault() {
        String changed = this.changedTime;
        if (changed == null || changed.length() == 0) {
            return this.defaultValue;
        }
        String current = this.changedTime;
        return !current.equals("0") ? this.changedTime : this.defaultValue;
    }

    public final String getContent() {
        return this.content;
    }

    /**
     * Same fallback as getChangedOrDefault, but the empty check and the "0" check go through the
     * ViewUtils helpers, the latter through equalsIgnoreCase.
     */
    public final String getValidChanged() {
        ViewUtils viewUtils = ViewUtils.INSTANCE;
        return (viewUtils.isNullOrEmpty(this.changedTime) || viewUtils.equalsIgnoreCase(this.changedTime, "0")) ? this.defaultValue : this.changedTime;
    }

    public final String getFileNid() {
        return this.fileNid;
    }

    public final String getImagePath() {
        return this.imagePath;
    }

    public final String getDefaultValue() {
        return this.defaultValue;
    }

    public final String getSentinelValue() {
        return this.sentinelValue;
    }

    public final String getNid() {
        return this.nid;
    }

    public final String getPageNumber() {
        return this.pageNumber;
    }

    /**
     * Returns defaultContent when content is null or empty. defaultContent may itself be null.
     */
    public final String getContentOrDefault() {
        String currentContent = this.content;
        return (currentContent == null || currentContent.length() == 0) ? this.defaultContent : this.content;
    }

    public final Float getRelativeWidth() {
        return this.relativeWidth;
    }

    public final String getShareable() {
        return this.shareable;
    }

    public final Boolean getShareableFlag() {
        return this.shareableFlag;
    }

    public final String getSharerUsername() {
        return this.sharerUsername;
    }

    public final String getDefaultContent() {
        return this.defaultContent;
    }

    public final String getGroupId() {
        return this.groupId;
    }

    public final String getType() {
        return this.type;
    }

    public final String getXPosition() {
        return this.xPosition;
    }

    public final String getPageX() {
        return this.pageX;
    }

    public final String getYPosition() {
        return this.yPosition;
    }

    public final String getPageY() {
        return this.pageY;
    }

    /**
     * With a non-empty type, only "bookmark" counts. An untyped note counts when its content is
     * empty or exactly "Page bookmark".
     */
    public final boolean isBookmark() {
        String currentType = this.type;
        if (currentType == null || currentType.length() == 0) {
            return ViewUtils.INSTANCE.isNullOrEmpty(this.content) || Objects.equals(this.content, "Page bookmark");
        }
        return Objects.equals(this.type, "bookmark");
    }

    /**
     * With a non-empty type, only "sticky" counts. An untyped note counts when its image path is
     * empty or the literal text "null".
     */
    public final boolean isSticky() {
        String currentType = this.type;
        if (currentType == null || currentType.length() == 0) {
            return ViewUtils.INSTANCE.isNullOrEmpty(this.imagePath) || Objects.equals(this.imagePath, "null");
        }
        return Objects.equals(this.type, "sticky");
    }

    // Shared notes get the pink icon
    public final int getIconResource() {
        return hasSharerUsername() ? R.drawable.note_pink : R.drawable.note;
    }

    /**
     * True only for a non-null, non-empty sharer name; getIconResource uses this to choose the
     * icon.
     */
    private final boolean hasSharerUsername() {
        String sharer = this.sharerUsername;
        return !(sharer == null || sharer.length() == 0);
    }

    /**
     * Reads each field from its JSON key. defaultValue and sentinelValue stay "0" and
     * defaultContent stays null, because no key is read for them.
     */
    public Note(JSONObject noteJSONO) {
        MeetingJsonParser meetingJsonParser = MeetingJsonParser.INSTANCE;
        this.xPosition = meetingJsonParser.getString2(noteJSONO, "x", true);
        this.yPosition = meetingJsonParser.getString2(noteJSONO, "y", true);
        this.pageX = meetingJsonParser.getString2(noteJSONO, "xp", true);
        this.pageY = meetingJsonParser.getString2(noteJSONO, "yp", true);
        this.pageNumber = meetingJsonParser.getString2(noteJSONO, "page", true);
        this.changedTime = meetingJsonParser.getString2(noteJSONO, "changed", true);
        this.nid = meetingJsonParser.getString2(noteJSONO, "nid", true);
        this.fileNid = meetingJsonParser.getString2(noteJSONO, "file_nid", true);
        this.type = meetingJsonParser.getString2(noteJSONO, "type", true);
        this.shareable = meetingJsonParser.getString2(noteJSONO, "shareable", true);
        String relativeWidthText = meetingJsonParser.getString2(noteJSONO, "relative_width", true);
        // A relative_width that isFloat rejects leaves the 1.0 default. Example: "0.5" gives 0.5,
        // while a non-numeric value keeps 1.0.
        this.relativeWidth = ViewUtils.INSTANCE.isFloat(relativeWidthText) ? Float.valueOf(Float.parseFloat(relativeWidthText)) : this.relativeWidth;
        this.imagePath = meetingJsonParser.getString2(noteJSONO, "image_path", true);
        this.content = meetingJsonParser.getString2(noteJSONO, "content", true);
        this.sharerUsername = meetingJsonParser.getString2(noteJSONO, "sharer_username", true);
        // "shareable" is read twice: as text into shareable, and as an int. Only the value 1 sets
        // shareableFlag to true.
        this.shareableFlag = meetingJsonParser.getInt(noteJSONO, "shareable") == 1;
    }
}
