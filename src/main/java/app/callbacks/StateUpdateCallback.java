/*
 * Callback receiving a boolean state, a counter, a floor value and an intro flag.
 */
package app.callbacks;

public interface StateUpdateCallback {
    void onStateUpdate(boolean state, int counter, int floor, boolean intro);
}
