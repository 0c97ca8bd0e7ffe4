/*
 * Models one node of a folder tree: name, id, position, parent id, path, an expanded flag, the
 * cached documents response and a list of child folders. Callers build the tree by setting fields
 * and attaching sub-folder lists. The copy constructor produces a second Folder that holds the
 * same child list object.
 */
package app.meeting;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Folder {
    public static final Companion companion = new Companion(null);
    private String name = "";
    private String id = "";
    private int position;
    /**
     * The list is mutable and is handed out as-is by the getter, so callers that add children
     * change this folder directly.
     */
    private ArrayList<Folder> subFolders;
    private boolean expanded;
    private String parentId;
    private String path;
    /** The raw documents response last fetched for this folder. */
    private String jsonContent;

    public Folder() {
        subFolders = new ArrayList();
    }

    /**
     * The child list is shared, not duplicated, so adding or removing sub-folders through either
     * Folder changes both. jsonContent is not copied and stays null in the new instance.
     */
    public Folder(Folder folder) {
        name = "";
        id = "";
        subFolders = new ArrayList();
        name = folder.name;
        id = folder.id;
        position = folder.position;
        subFolders = folder.subFolders;
        expanded = folder.expanded;
        parentId = folder.parentId;
        path = folder.path;
    }

    public final ArrayList<Folder> getSubFolders() {
        return subFolders;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void setSubFolders(ArrayList<Folder> subFolders) {
        this.subFolders = subFolders;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public final void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getJsonContent() {
        return this.jsonContent;
    }

    public final void setJsonContent(String jsonContent) {
        this.jsonContent = jsonContent;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
