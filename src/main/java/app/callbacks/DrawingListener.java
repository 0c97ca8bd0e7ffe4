/*
 * Callback receiving the LB_Drawing_View whose drawing changed, for the implementer to handle.
 */
package app.callbacks;

import com.alsavio.LB_Custom_Views.LB_Drawing_View;

public interface DrawingListener {
    void onDrawingChanged(LB_Drawing_View dv);
}
