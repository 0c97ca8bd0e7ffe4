/*
 * Single no-argument callback an implementer provides to react to a retry.
 */
package app.callbacks;

public interface RetryCallback {
    void onRetry();
}
