/*
 * Callback receiving a single boolean whenever a state is reported as changed.
 */
package app.callbacks;

public interface StateCallback {
    void onStateChanged(boolean state);
}
