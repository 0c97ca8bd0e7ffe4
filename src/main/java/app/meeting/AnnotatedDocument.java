/*
 * Holds a meeting file together with the annotations fetched for it, plus a nested helper that
 * works on lists of such documents. addAnnotations merges notes in, but keeps only those for this
 * file and skips nids it already holds. markLoaded sets a loaded flag, which allDocumentsLoaded
 * reads back across a list. The helper builds the request path for the annotations of several
 * files, flattens or searches document lists, and looks documents up by file id. Its single
 * instance lives in the static Factory field because its constructor is private.
 */
package app.meeting;

import android.content.Context;

import app.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class AnnotatedDocument extends FileDocument {

    /**
     * The live list handed out by getAnnotations and replaced wholesale by setAnnotations. Callers
     * that change the returned list change this document's annotations.
     */
    private ArrayList<MyAnnotation> annotations = new ArrayList();
    /**
     * In this class only markLoaded writes this flag, and only to true. allDocumentsLoaded reads
     * it through isMarkedLoaded.
     */
    private boolean loaded;
    public static final AnnotatedDocumentUtils Factory = new AnnotatedDocumentUtils();

    public AnnotatedDocument(AnnotatedDocument documentInfo, String gid) {
        super(documentInfo, gid);
    }

    public AnnotatedDocument(FileDocument documentInfo, String gid) {
        super(documentInfo, gid);
    }

    public final ArrayList<MyAnnotation> getAnnotations() {
        return this.annotations;
    }

    public final void setAnnotations(ArrayList<MyAnnotation> list) {
        this.annotations = list;
    }

    public static final boolean isMarkedLoaded(AnnotatedDocument annotatedDocument) {
        return annotatedDocument.loaded;
    }

    public final void markLoaded() {
        this.loaded = true;
    }

    /**
     * A note is added only if its file nid matches this document's file id (compared through
     * ViewUtils.equalsIgnoreCase) and no held note has the same nid. Example: with file id "f1"
     * and held nids {"a"}, the input notes (a,f1), (b,f1) and (c,f2) add only b. A list that the
     * isNotEmpty check rejects changes nothing.
     */
    public final void addAnnotations(ArrayList<MyAnnotation> annotationsNotesArrayList) {
        if (ViewUtils.INSTANCE.isNotEmpty(annotationsNotesArrayList)) {
            Iterator it = annotationsNotesArrayList.iterator();
            while (it.hasNext()) {
                MyAnnotation myAnnotation = (MyAnnotation) it.next();
                if (ViewUtils.INSTANCE.equalsIgnoreCase(myAnnotation.getFileNid(), getFileId())) {
                    AnnotatedDocumentUtils annotatedDocumentUtils = Factory;
                    ArrayList<MyAnnotation> currentAnnotations = this.annotations;
                    if (!AnnotatedDocumentUtils.containsNote(annotatedDocumentUtils, currentAnnotations, myAnnotation)) {
                        this.annotations.add(myAnnotation);
                    }
                }
            }
        }
    }

    public static final class AnnotatedDocumentUtils {
        /**
         * Static entry point that forwards to the private hasSameNid on the given instance, so
         * addAnnotations can run its duplicate check.
         */
        public static final boolean containsNote(AnnotatedDocumentUtils annotatedDocumentUtils, ArrayList list, MyAnnotation myAnnotation) {
            return annotatedDocumentUtils.hasSameNid(list, myAnnotation);
        }

        private AnnotatedDocumentUtils() {
        }

        // True when the list already holds a note with the same nid
        private final boolean hasSameNid(ArrayList<MyAnnotation> list, MyAnnotation myAnnotation) {
            // A list that the isNotEmpty check rejects holds no duplicate, so the note counts as
            // new.
            if (!ViewUtils.INSTANCE.isNotEmpty(list)) {
                return false;
            }
            Iterator<MyAnnotation> it = list.iterator();
            while (it.hasNext()) {
                Note note = it.next();
                if (ViewUtils.INSTANCE.equalsIgnoreCase(note.getNid(), myAnnotation.getNid())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns false at the first document not marked loaded. A list that the isNotEmpty check
         * rejects counts as fully loaded and yields true.
         */
        public final boolean allDocumentsLoaded(ArrayList<AnnotatedDocument> annotatedDocumentArrayList) {
            if (!ViewUtils.INSTANCE.isNotEmpty(annotatedDocumentArrayList)) {
                return true;
            }
            Iterator it = annotatedDocumentArrayList.iterator();
            while (it.hasNext()) {
                AnnotatedDocument annotatedDocument = (AnnotatedDocument) it.next();
                if (!AnnotatedDocument.isMarkedLoaded(annotatedDocument)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Appends, in this order, the file ids joined by joinDocumentIds, a fixed count of 25,
         * then the optional last_received_nid and containing_text. Example: documents d1 and d2,
         * last nid "n9" and text "a b" give
         * "api/app_service/annotations?files_nids=[d1;d2]&count=25&last_received_nid=n9&containing_text=a+b".
         * With no documents the files_nids value is empty.
         */
        public final String buildAnnotationsUrl(ArrayList<AnnotatedDocument> annotatedDocumentArrayList, String searchedText, String last_received_nid) {
            StringBuilder sb = new StringBuilder();
            sb.append("api/app_service/annotations?files_nids=");
            sb.append(joinDocumentIds(annotatedDocumentArrayList));
            sb.append("&count=");
            sb.append(25);
            String url = sb.toString();
            ViewUtils viewUtils = ViewUtils.INSTANCE;
            if (!viewUtils.isNullOrEmpty(last_received_nid)) {
                StringBuilder nidBuilder = new StringBuilder();
                nidBuilder.append(url);
                nidBuilder.append("&last_received_nid=");
                nidBuilder.append(last_received_nid);
                url = nidBuilder.toString();
            }
            if (!viewUtils.isNullOrEmpty(searchedText)) {
                try {
                    StringBuilder textBuilder = new StringBuilder();
                    textBuilder.append(url);
                    textBuilder.append("&containing_text=");
                    // URLEncoder turns spaces into '+' and escapes reserved characters, so the
                    // search text cannot split the query string.
                    String encode = URLEncoder.encode(searchedText, "UTF-8");
                    textBuilder.append(encode);
                    url = textBuilder.toString();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return url;
        }

        // Joins the file ids as "[id1;id2;...]"
        private final String joinDocumentIds(ArrayList<AnnotatedDocument> annotatedDocumentArrayList) {
            String next;
            // Unlike FootPrint's nid builder, an empty list gives an empty string here, not "[]".
            if (!ViewUtils.INSTANCE.isNotEmpty(annotatedDocumentArrayList)) {
                return "";
            }
            String ids = "[";
            int lastIndex = annotatedDocumentArrayList.size() - 1;
            if (lastIndex >= 0) {
                int index = 0;
                while (true) {
                    int nextIndex = index + 1;
                    Object obj = annotatedDocumentArrayList.get(index);
                    MeetingFile meetingFile = (MeetingFile) obj;
                    // The last element closes the bracket instead of adding a separator, so the
                    // value never ends in ';'.
                    if (index == annotatedDocumentArrayList.size() - 1) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(ids);
                        sb.append(meetingFile.getFileId());
                        sb.append(']');
                        next = sb.toString();
                    } else {
                        StringBuilder builder = new StringBuilder();
                        builder.append(ids);
                        builder.append(meetingFile.getFileId());
                        builder.append(';');
                        next = builder.toString();
                    }
                    ids = next;
                    if (nextIndex > lastIndex) {
                        break;
                    }
                    index = nextIndex;
                }
            }
            return ids;
        }

        /**
         * Stops at the first document whose annotation list passes isNotEmpty. An empty input list
         * yields false.
         */
        public final boolean hasAnyAnnotations(ArrayList<AnnotatedDocument> documentDescriptionArrayList) {
            Iterator it = documentDescriptionArrayList.iterator();
            while (it.hasNext()) {
                if (ViewUtils.INSTANCE.isNotEmpty(((AnnotatedDocument) it.next()).getAnnotations())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Puts the annotations of every non-null document into one new list, in document order.
         * Notes are not deduplicated, and the documents' own lists are left unchanged.
         */
        public final ArrayList<MyAnnotation> collectAnnotations(ArrayList<AnnotatedDocument> annotatedDocumentArrayList) {
            ArrayList<MyAnnotation> result = new ArrayList<>();
            Iterator it = annotatedDocumentArrayList.iterator();
            while (it.hasNext()) {
                AnnotatedDocument annotatedDocument = (AnnotatedDocument) it.next();
                if (annotatedDocument != null) {
                    result.addAll(annotatedDocument.getAnnotations());
                }
            }
            return result;
        }

        /**
         * The given nid is matched against each document's file id, not against a note nid.
         * Returns the first match, or null when none fits.
         */
        public final AnnotatedDocument findByNid(ArrayList<AnnotatedDocument> annotatedDocumentArrayList, String nid) {
            Iterator it = annotatedDocumentArrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return null;
                }
                AnnotatedDocument annotatedDocument = (AnnotatedDocument) it.next();
                if (ViewUtils.INSTANCE.equalsIgnoreCase(nid, annotatedDocument.getFileId())) {
                    return annotatedDocument;
                }
            }
        }

        /**
         * Keeps each document with a non-null title whose title contains the search text, checked
         * through containsIgnoreAccents after lowercasing the text with Locale.ROOT. If the title
         * does not match, the formatted date from getFormattedDate(context) is checked the same
         * way. Order is kept, and a null list gives an empty result.
         */
        public final ArrayList<AnnotatedDocument> searchDocuments(Context context, ArrayList<AnnotatedDocument> list, String searched_string) {
            ArrayList<AnnotatedDocument> result = new ArrayList<>();
            if (list == null) {
                return result;
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                AnnotatedDocument annotatedDocument = (AnnotatedDocument) it.next();
                if (annotatedDocument.getTitle() != null) {
                    ViewUtils viewUtils = ViewUtils.INSTANCE;
                    String title = annotatedDocument.getTitle();
                    String lowerCase = searched_string.toLowerCase(Locale.ROOT);
                    if (!viewUtils.containsIgnoreAccents(title, lowerCase)) {
                        String formattedDate = annotatedDocument.getFormattedDate(context);
                        String lowerCaseSearch = searched_string.toLowerCase(Locale.ROOT);
                        if (!viewUtils.containsIgnoreAccents(formattedDate, lowerCaseSearch)) {
                            continue;
                        }
                    }
                    result.add(annotatedDocument);
                }
            }
            return result;
        }
    }
}
