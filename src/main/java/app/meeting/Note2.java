/*
 * A meeting note that adds a sync state string and a share flag to MeetingNote, and keeps a
 * document id, height and width in the parent's fileNid, category and status fields. It can be
 * copied from another Note2, derived from a MeetingNote with the extra values, or built from raw
 * fields. shouldRemoveFile decides from the file id, body and content whether the note still
 * carries anything worth keeping.
 */
package app.meeting;

import android.content.Context;

import app.session.LocalStorageManager;
import app.util.ViewUtils;
import com.alsavio.LB_Objects.CountryContacts;

public final class Note2 extends MeetingNote {
    private String syncState;
    private boolean shareNotes;

    /**
     * Copies every parent field through the parent's getters, then the two local fields and the
     * fileNid, category and status values.
     */
    public Note2(Note2 lb_notes) {
        super(lb_notes.getNid(), lb_notes.getGroupId(), lb_notes.getPageX(), lb_notes.getPageY(), lb_notes.getXPosition(),
                lb_notes.getYPosition(), lb_notes.getPageNumber(), lb_notes.getChangedTime(), lb_notes.getImagePath(), lb_notes.getBody(),
                lb_notes.getShareable(), lb_notes.getSentinelValue(), lb_notes.getLocation(),
                lb_notes.getDefaultValue(), lb_notes.getContent(), lb_notes.getSharerUsername(), lb_notes.getDefaultContent(),
                lb_notes.getType(), lb_notes.getShareableFlag(), lb_notes.getRelativeWidth());
        syncState = lb_notes.syncState;
        shareNotes = lb_notes.shareNotes;
        this.setFileNid(lb_notes.getFileNid());
        this.setCategory(lb_notes.getCategory());
        this.setStatus(lb_notes.getStatus());
    }

    /**
     * height goes into category, width into status and documentID into fileNid. shareNotes keeps
     * its default false, and the height and width parameters are not otherwise stored.
     */
    public Note2(MeetingNote lb_notes, String height, String width, String documentID, String is_synced) {
        super(lb_notes.getNid(), lb_notes.getGroupId(), lb_notes.getPageX(), lb_notes.getPageY(), lb_notes.getXPosition(),
                lb_notes.getYPosition(), lb_notes.getPageNumber(), lb_notes.getChangedTime(), lb_notes.getImagePath(), lb_notes.getBody(),
                lb_notes.getShareable(), lb_notes.getSentinelValue(), lb_notes.getLocation(),
                lb_notes.getDefaultValue(), lb_notes.getContent(), lb_notes.getSharerUsername(), lb_notes.getDefaultContent(),
                lb_notes.getType(), lb_notes.getShareableFlag(), lb_notes.getRelativeWidth());
        syncState = is_synced;
        this.setFileNid(documentID);
        this.setCategory(height);
        this.setStatus(width);
    }

    public Note2(String nid, String text, String xPos, String yPos, String x, String y, String page, String changed,
            String image_path, String localName, String notePageHeight, String note_page_width, String height,
            String width, String documentID, String is_synced, String localChanged, boolean selected, String color,
            String noteType, String authorId, Boolean isPrivate, float opacity) {
        // text is passed twice to the parent, and an empty string fills the eleventh parent
        // argument. opacity is boxed to a Float.
        super(nid, text, xPos, yPos, x, y, page, changed, image_path, localName, "", notePageHeight, note_page_width,
                localChanged, color, noteType, text, authorId, isPrivate, Float.valueOf(opacity));
        syncState = is_synced;
        shareNotes = selected;
        this.setFileNid(documentID);
        this.setCategory(height);
        this.setStatus(width);
    }

    /**
     * Returns true only for a positive integer file id and a note that has content. If the body is
     * empty, the result depends on the content having a non-whitespace character. If the body is
     * set, it is treated as a stored bitmap name, and the result is true when that bitmap is not
     * blank. Every other path returns false.
     */
    public final boolean shouldRemoveFile(Context context) {
        ViewUtils viewUtils = ViewUtils.INSTANCE;
        if (viewUtils.isInteger(this.getFileNid())) {
            String fileNid = this.getFileNid();
            if (Integer.valueOf(fileNid).intValue() > 0) {
                String content = this.getContentOrDefault();
                // With neither a body nor content there is nothing to keep, so the note is not
                // reported.
                if (viewUtils.isNullOrEmpty(this.getBody()) && viewUtils.isNullOrEmpty(content)) {
                    return false;
                }

                if (viewUtils.isNullOrEmpty(this.getBody()) && content != null) {
                    // Strip characters up to and including a space from both ends
                    int end = content.length() - 1;
                    int start = 0;
                    boolean startFound = false;
                    // First start advances over blanks. Once a non-blank is found, end moves back
                    // over trailing blanks. For "  ab " this gives start 2 and end 3, so the
                    // trimmed text is "ab". For "   ", start reaches 3 past end 2, and
                    // subSequence(3, 3) yields an empty string.
                    while (start <= end) {
                        boolean isBlank = content.charAt(!startFound ? start : end) <= ' ';
                        if (!startFound) {
                            if (!isBlank) {
                                startFound = true;
                                continue;
                            }
                            start++;
                            continue;
                        }
                        if (!isBlank) {
                            break;
                        }
                        end--;
                    }

                    String trimmed = content.subSequence(start, end + 1).toString();
                    if (trimmed != null && trimmed.length() == 0) {
                        return false;
                    }
                }

                // Reaching this line with an empty body means the content had visible text, so the
                // result is true without loading a bitmap.
                return viewUtils.isNullOrEmpty(this.getBody())
                        || !viewUtils.isBlankBitmap(LocalStorageManager.Companion.getStorageManager(context)
                                .loadBitmap("", this.getBody(), CountryContacts.StorageLocation.AppDirectory));
            }
        }

        return false;
    }

    public final String getSyncState() {
        return this.syncState;
    }

    public final void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    public final boolean getShareNotes() {
        return this.shareNotes;
    }

    public final void setShareNotes(boolean shareNotes) {
        this.shareNotes = shareNotes;
    }
}
