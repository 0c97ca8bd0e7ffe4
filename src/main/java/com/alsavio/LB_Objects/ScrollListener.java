/*
 * Callback receiving a custom scroll view's new and old offsets, and an idle notice.
 */
package com.alsavio.LB_Objects;

import com.alsavio.LB_Custom_Views.LB_Scroll_Custom;

public interface ScrollListener {
    void onScrolled(LB_Scroll_Custom scrollView, int x, int y, int oldX, int oldY);
    void onScrollIdle();
}
