/*
 * Callback receiving the Folder that was clicked, for the implementer to open.
 */
package app.callbacks;

import app.meeting.Folder;

public interface ItemClickCallback {
    void onItemClicked(Folder folder);
}
