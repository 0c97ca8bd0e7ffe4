/*
 * Single no-argument callback an implementer provides to react when ready.
 */
package app.callbacks;

public interface ReadyCallback {
    void onReady();
}
