/*
 * Paired callbacks receiving a CustomDialog when an item is added or removed.
 */
package app.callbacks;

import app.dialogs.CustomDialog;

public interface ItemListener {
      void onItemAdded(CustomDialog dialog);
      void onItemRemoved(CustomDialog dialog);
    }
