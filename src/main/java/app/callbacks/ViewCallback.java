/*
 * Callback receiving the PostItView on which an action occurred, for the implementer.
 */
package app.callbacks;

import com.alsavio.LB_Custom_Views.PostItView;

public interface ViewCallback {
    void onViewAction(PostItView v) ;
}
