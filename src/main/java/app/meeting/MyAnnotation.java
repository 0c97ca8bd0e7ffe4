/*
 * Adds to Note a constructor that copies a Note2 record, a JSON constructor and a preview name,
 * plus a static helper for lists of annotations. The helper groups notes into per-file
 * AnnotatedDocument copies by looking up each note's file nid among known documents. It also
 * removes notes by nid and classifies notes as page bookmarks or sticky.
 */
package app.meeting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

import app.util.ViewUtils;

public final class MyAnnotation extends Note {

    public static final MyAnnotationUtils Factory = new MyAnnotationUtils();

    public static final class MyAnnotationUtils {
        private MyAnnotationUtils() {
        }

        /**
         * Tests membership by file id through ViewUtils.equalsIgnoreCase, so
         * buildDocumentsFromNotes adds each file only once.
         */
        private final boolean containsDocument(ArrayList<AnnotatedDocument> list, AnnotatedDocument annotatedDocument) {
            if (!ViewUtils.INSTANCE.isNotEmpty(list)) {
                return false;
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (ViewUtils.INSTANCE.equalsIgnoreCase(((MeetingFile) it.next()).getFileId(), annotatedDocument.getFileId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps notes whose file nid matches, in input order. result.contains uses equals, which
         * neither Note nor MyAnnotation overrides, so only the same object appearing twice is
         * skipped.
         */
        private final ArrayList<MyAnnotation> filterByNid(ArrayList<MyAnnotation> list, String fileNid) {
            ArrayList<MyAnnotation> result = new ArrayList<>();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                MyAnnotation myAnnotation = (MyAnnotation) it.next();
                if (ViewUtils.INSTANCE.equalsIgnoreCase(myAnnotation.getFileNid(), fileNid) && !result.contains(myAnnotation)) {
                    result.add(myAnnotation);
                }
            }
            return result;
        }

        public final FileDocument createDocumentInfo(AnnotatedDocument annotatedDocument, String group_id) {
            return new FileDocument(annotatedDocument, group_id);
        }

        /**
         * For an untyped note, only content equal to "Page bookmark" counts, so empty content is
         * not a page bookmark here even though Note.isBookmark accepts it. A typed note defers to
         * isBookmark, which checks for type "bookmark".
         */
        public final boolean isPageBookmark(MyAnnotation myAnnotation) {
            CharSequence type = myAnnotation.getType();
            return (type == null || type.length() == 0) ? Objects.equals(myAnnotation.getContent(), "Page bookmark") : myAnnotation.isBookmark();
        }

        /**
         * Gives the same result as Note.isSticky. An untyped note counts when its image path is
         * empty or the text "null", and a typed one when its type is "sticky".
         */
        public final boolean isStickyOrEmpty(MyAnnotation myAnnotation) {
            CharSequence type = myAnnotation.getType();
            if ((type == null || type.length() == 0) ? ViewUtils.INSTANCE.isNullOrEmpty(myAnnotation.getImagePath()) || Objects.equals(myAnnotation.getImagePath(), "null") : myAnnotation.isSticky()) {
                return true;
            }
            return false;
        }

        /**
         * Documents come out in the order their file first appears among the notes. Example: notes
         * A(f1), B(f2), C(f1) with documents f1 and f2 known give f1 holding [A, C], then f2
         * holding [B]. Notes whose file is not found are dropped. Each document is a new copy
         * built with gid, so the found documents' own annotation lists are not changed.
         */
        public final ArrayList<AnnotatedDocument> buildDocumentsFromNotes(ArrayList<AnnotatedDocument> allAnnotatedDocument, ArrayList<MyAnnotation> myAnnotationsNotesArrayList, String gid) {
            if (!ViewUtils.INSTANCE.isNotEmpty(myAnnotationsNotesArrayList)) {
                return new ArrayList<>();
            }
            ArrayList<AnnotatedDocument> result = new ArrayList<>();
            Iterator it = myAnnotationsNotesArrayList.iterator();
            while (it.hasNext()) {
                AnnotatedDocument found = AnnotatedDocument.Factory.findByNid(allAnnotatedDocument, ((MyAnnotation) it.next()).getFileNid());
                if (found != null && !containsDocument(result, found)) {
                    AnnotatedDocument annotatedDocument = new AnnotatedDocument(found, gid);
                    annotatedDocument.setAnnotations(filterByNid(myAnnotationsNotesArrayList, annotatedDocument.getFileId()));
                    result.add(annotatedDocument);
                }
            }
            return result;
        }

        /**
         * Matches are gathered first and removed in a second pass, because removing from the list
         * while iterating over it would throw ConcurrentModificationException. Every note with the
         * given nid is removed.
         */
        public final void removeByNid(ArrayList<MyAnnotation> lb_row_index_note_infos, String nidOfNoteToDelete) {
            if (ViewUtils.INSTANCE.isNotEmpty(lb_row_index_note_infos)) {
                ArrayList toRemove = new ArrayList();
                Iterator it = lb_row_index_note_infos.iterator();
                while (it.hasNext()) {
                    MyAnnotation myAnnotation = (MyAnnotation) it.next();
                    if (ViewUtils.INSTANCE.equalsIgnoreCase(myAnnotation.getNid(), nidOfNoteToDelete)) {
                        toRemove.add(myAnnotation);
                    }
                }
                Iterator removeIterator = toRemove.iterator();
                while (removeIterator.hasNext()) {
                    lb_row_index_note_infos.remove((MyAnnotation) removeIterator.next());
                }
            }
        }
    }

    /**
     * Note's constructor has no sentinel parameter, so the sentinel value is copied separately
     * afterwards; otherwise it would stay at Note's default "0".
     */
    public MyAnnotation(Note2 databaseNote) {
        super(databaseNote.getGroupId(), databaseNote.getPageX(), databaseNote.getPageY(), databaseNote.getXPosition(), databaseNote.getYPosition(), databaseNote.getPageNumber(), databaseNote.getChangedTime(), databaseNote.getImagePath(), databaseNote.getFileNid(), databaseNote.getShareable(), databaseNote.getType(), databaseNote.getRelativeWidth(), databaseNote.getDefaultValue(), databaseNote.getContent(), databaseNote.getSharerUsername(), databaseNote.getDefaultContent(), databaseNote.getNid(), databaseNote.getShareableFlag());
        setSentinelValue(databaseNote.getSentinelValue());
    }

    public MyAnnotation(JSONObject myAnnotationsWSResponse) {
        super(myAnnotationsWSResponse);
    }

    /**
     * Returns the stored image path when forPreview is false. Otherwise it returns
     * "preview_local_name_" followed by the nid, e.g. nid "42" gives "preview_local_name_42". A
     * null nid makes requireNonNull throw NullPointerException.
     */
    public final String getPreviewName(boolean forPreview) {
        if (!forPreview) {
            return getImagePath();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("preview_local_name_");
        String nid = getNid();
        Objects.requireNonNull(nid);
        sb.append(nid);
        return sb.toString();
    }
}
