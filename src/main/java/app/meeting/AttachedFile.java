/*
 * Builds attached meeting files from JSON, either field by field through the static Factory or by
 * handing the whole object to the MeetingFile constructor. create reads the name, path, nid, size,
 * date, MIME type, new flag and sync lifetime with MeetingJsonParser. It then formats the size,
 * fills in a missing changed time, and sets the folder tid on the new file.
 */
package app.meeting;

import org.json.JSONObject;

import com.alsavio.LB_Objects.DocumentContentEntry;

import app.util.DateUtils;
import app.util.MeetingJsonParser;
import app.util.ViewUtils;

public class AttachedFile extends MeetingFile {

    public static final AttachedFileFactory Factory = new AttachedFileFactory();

    public static final class AttachedFileFactory {
        private AttachedFileFactory() {
        }

        public final AttachedFile create(JSONObject jsonObject, DocumentContentEntry file_content_holder, String group_id, String folder_tid) {
            MeetingJsonParser meetingJsonParser = MeetingJsonParser.INSTANCE;
            String fileName = meetingJsonParser.getFileName(jsonObject);
            String filePath = meetingJsonParser.getFilePath(jsonObject);
            String nid = meetingJsonParser.getNid(jsonObject);
            String fileSize = meetingJsonParser.getFileSize(jsonObject);
            ViewUtils viewUtils = ViewUtils.INSTANCE;
            // Long.parseLong throws NumberFormatException when the size field is not a whole
            // number, so create then fails instead of returning a file.
            String formatFileSize = viewUtils.formatFileSize(Long.parseLong(fileSize));
            String date = meetingJsonParser.getString2(jsonObject, "date", true);
            String mimeType = meetingJsonParser.getMimeType(jsonObject);
            String isNew = meetingJsonParser.getString2(jsonObject, "lb_is_new", true);
            Long l = meetingJsonParser.getLong(jsonObject, "sync_lifetime");
            String changed = meetingJsonParser.getString2(jsonObject, "changed", true);
            // When "changed" is missing or empty, it is derived by parsing the "date" field and
            // converting the result to a Unix time string.
            if (viewUtils.isNullOrEmpty(changed)) {
                DateUtils dateUtils = DateUtils.INSTANCE;
                changed = dateUtils.dateToUnixString(dateUtils.parseDate(date));
            }
            AttachedFile attachedFile = new AttachedFile(nid, filePath, mimeType, fileName, formatFileSize, changed, file_content_holder, isNew, group_id, l);
            attachedFile.setDocumentTid(folder_tid);
            return attachedFile;
        }
    }

    /**
     * The superclass takes the core fields. is_new, the content holder and groupId are then stored
     * through setPreviewUrl, setAttachment and setLocalPath.
     */
    public AttachedFile(String nid, String path, String mime_type, String title, String size, String date_unix_time_stamp, DocumentContentEntry file_content_holder, String is_new, String groupId, Long l) {
        super(nid, path, mime_type, title, size, date_unix_time_stamp, l);
        setPreviewUrl(is_new);
        setAttachment(file_content_holder);
        setLocalPath(groupId);
    }

    public AttachedFile(JSONObject object) {
        super(object);
    }

    /**
     * Sets the display name to the literal "true" before recording the meeting id.
     */
    @Override
    public void bindMeeting(String meeting_id) {
        setDisplayName("true");
        setMeetingId(meeting_id);
    }
}
