/*
 * Callbacks for touch down, up, move and cancel on a PostItView, plus a key string.
 */
package app.callbacks;

import android.view.MotionEvent;

import com.alsavio.LB_Custom_Views.PostItView;

public interface TouchCallback {
    void onTouchDown(PostItView v) ;
    void onTouchUp(PostItView v);
    void onTouchMove(PostItView v, MotionEvent event);
    void onKey(String key);

    void onTouchCancel(PostItView view);
}
