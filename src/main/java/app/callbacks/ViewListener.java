/*
 * Paired callbacks receiving a View when one is added or removed.
 */
package app.callbacks;

import android.view.View;

public interface ViewListener {
    void onViewAdded(View view);
    void onViewRemoved(View view);
}
