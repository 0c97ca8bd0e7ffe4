/*
 * Models one meeting document entry. Four identity values are fixed at construction, while
 * metadata, placement, a thumbnail and details start as null and are attached later through
 * setters. The has* checks let callers test which parts are present before reading them. The
 * nested Details, FileMetadata and Placement classes are plain holders. FileMetadata.setDocument
 * copies values out of a MeetingFile so that later reads come from those copies, and setUpdatedAt
 * can override one of them afterwards.
 */
package app.meeting;

import com.alsavio.LB_Custom_Views.Circle_Fill;

import app.node.SurveyNode;

public final class DocumentItem {
    /**
     * The four final fields are the item's identity and never change after construction; the other
     * four stay null until their setters run.
     */
    private final String catId;
    private final String docId;
    private final String numberHierarchy;
    private final int index;
    private FileMetadata metadata;
    private Placement placement;
    private Circle_Fill thumbnail;
    private Details details;

    public DocumentItem(String catId, String docId, String numberHierarchy, int index) {
        this.catId = catId;
        this.docId = docId;
        this.numberHierarchy = numberHierarchy;
        this.index = index;
    }

    public final String getCatId() {
        return catId;
    }

    public final Circle_Fill getThumbnail() {
        return thumbnail;
    }

    public final String getDocId() {
        return docId;
    }

    public final Details getDetails() {
        return details;
    }

    public final FileMetadata getMetadata() {
        return metadata;
    }

    public final Placement getPlacement() {
        return placement;
    }

    public final String getNumberHierarchy() {
        return numberHierarchy;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * True until setDetails receives a non-null value; passing null to setDetails makes it true
     * again.
     */
    public final boolean hasNoDetails() {
        return details == null;
    }

    /**
     * True only when details are set and their node is non-null; a Details made with the no-arg
     * constructor has a null node, so this stays false until setNode runs.
     */
    public final boolean hasDetailsNode() {
        Details details = this.details;
        return details != null && (details == null ? null : details.getNode()) != null;
    }

    /**
     * Same test as hasDetailsNode but on the file, which is also null in a fresh Details.
     */
    public final boolean hasDetailsFile() {
        Details details = this.details;
        return details != null && (details == null ? null : details.getFile()) != null;
    }

    public final boolean hasMetadata() {
        return metadata != null;
    }


    public final void setThumbnail(Circle_Fill circle_Fill) {
        this.thumbnail = circle_Fill;
    }

    public final void setDetails(Details details) {
        this.details = details;
    }


    public final void setMetadata(FileMetadata fileMetadata) {
        this.metadata = fileMetadata;
    }

    public final void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public static final class Details {
        private String name;
        private String description;
        private String label;
        private int sequence;
        private SurveyNode node;
        private Vote file;

        /**
         * Strings start empty rather than null, so the getters return "" before any setter runs;
         * sequence starts at 0 and node and file at null.
         */
        public Details() {
            this.name = "";
            this.description = "";
            this.label = "";
        }

        public final String getDescription() {
            return description;
        }

        public final String getLabel() {
            return label;
        }

        public final String getName() {
            return name;
        }

        public final int getSequence() {
            return sequence;
        }

        public final SurveyNode getNode() {
            return node;
        }

        public final Vote getFile() {
            return file;
        }

        public final void setDescription(String str) {
            description = str;
        }

        public final void setLabel(String str) {
            label = str;
        }

        public final void setName(String str) {
            name = str;
        }

        public final void setSequence(int i) {
            sequence = i;
        }

        public final void setNode(SurveyNode surveyNode) {
            node = surveyNode;
        }

        public final void setFile(Vote nodeOwner) {
            file = nodeOwner;
        }
    }

    public static final class FileMetadata {
        private boolean locked;
        private Integer version;
        private String description;
        private Integer pageCount;
        private String previewUrl;
        private Vote parent;
        private String path;
        private MeetingFile document;
        private String mediaType;
        private String updatedAt;
        private String fileId;
        private String author;
        private String comment;
        private String extension;
        private String name;

        /**
         * pageCount starts at 0 and comment at ""; every other field, locked included, keeps its
         * Java default of null or false until set.
         */
        public FileMetadata() {
            this.pageCount = 0;
            this.comment = "";
        }

        public final boolean isLocked() {
            return locked;
        }

        public final Integer getVersion() {
            return version;
        }

        public final String getMediaType() {
            return mediaType;
        }

        public final String getName() {
            return name;
        }

        public final String getFileId() {
            return fileId;
        }

        public final MeetingFile getDocument() {
            return document;
        }

        public final String getPath() {
            return path;
        }

        public final String getExtension() {
            return extension;
        }

        public final Vote getParent() {
            return parent;
        }

        public final String getPreviewUrl() {
            return previewUrl;
        }

        public final Integer getPageCount() {
            return pageCount;
        }

        /**
         * Returns the same object as getDocument.
         */
        public final MeetingFile getDocumentRef() {
            return document;
        }

        public final String getAuthor() {
            return author;
        }

        public final String getUpdatedAt() {
            return updatedAt;
        }

        public final void setVersion(Integer num) {
            version = num;
        }

        public final void setDescription(String str) {
            description = str;
        }

        public final void setParent(Vote nodeOwner) {
            parent = nodeOwner;
        }

        /**
         * Needs a non-null file, since the first getter call dereferences it. Each field takes the
         * value read on its own line at this moment, so getName, getFileId and the rest return
         * whatever the listed MeetingFile getter gave; later changes to the file show only through
         * getDocument.
         */
        public final void setDocument(MeetingFile meetingFile) {
            document = meetingFile;
            fileId = meetingFile.getTitle();
            mediaType = meetingFile.getFileId();
            extension = meetingFile.getSize();
            name = meetingFile.getMimeType();
            path = meetingFile.getPath();
            // pageCount changes only for a FileDocument; for any other file it keeps its prior
            // value, 0 on a fresh instance or the count left by an earlier setDocument.
            if (meetingFile instanceof FileDocument) {
                pageCount = ((FileDocument) meetingFile).getPrintFlag();
            }
            updatedAt = meetingFile.getPreviewUrl();
            author = meetingFile.getDate();
            comment = meetingFile.getMeetingId();
            previewUrl = meetingFile.getPathOrEmpty();
        }

        /**
         * Overrides the value copied by setDocument; a later setDocument call replaces it again,
         * so call this after setDocument.
         */
        public final void setUpdatedAt(String str) {
            updatedAt = str;
        }
    }

    /**
     * position starts at 0 and node at null until their setters run.
     */
    public static final class Placement {
        private Task node;
        private int position;

        public final int getPosition() {
            return position;
        }

        public final Task getNode() {
            return node;
        }

        public final void setPosition(int i) {
            position = i;
        }

        public final void setNode(Task task) {
            node = task;
        }
    }
}
