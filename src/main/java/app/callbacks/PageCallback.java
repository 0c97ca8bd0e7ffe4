/*
 * Two callbacks taking an int: a scroll position on selection, a total on change.
 */
package app.callbacks;

public interface PageCallback {
    void onPageSelected(int scrollPosition);
    void onPageChanged(int adjustedTotal);
}
