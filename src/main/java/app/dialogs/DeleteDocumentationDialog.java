/*
 * Asks a yes-or-no question about documentation, using an inflated layout as the body, and is tied
 * to a switch owned by the caller. Yes runs the ResetCallback and then dismisses. No sets the
 * switch back to checked through ViewUtils, passing along the caller's change listener, and then
 * dismisses. Either button closes the dialog, through dismiss() rather than
 * ViewUtils.dismissDialog.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alsavio.R;

import app.callbacks.ResetCallback;
import app.util.ViewUtils;

public final class DeleteDocumentationDialog extends CustomDialog {
    public DeleteDocumentationDialog(
            Context context,
            ResetCallback deleteDocumentationOfflineInterface,
            SwitchCompat switch_view,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener
    ) {
        super(
                context,
                context.getResources().getString(R.string.DOCUMENTATION),
                context.getResources().getString(R.string.YES),
                context.getResources().getString(R.string.NO)
        );

        // Inflated with no parent; the view is handed to the base dialog through addCustomView
        // rather than attached here.
        View inflate = LayoutInflater.from(context).inflate(R.layout.delete_documentation_sync_done_dialog_layout, null);
        addCustomView(inflate);

        getYesButton().setOnClickListener(view ->
                onDeleteClicked(deleteDocumentationOfflineInterface, this, view));

        getNoButton().setOnClickListener(view ->
                onSwitchClicked(switch_view, onCheckedChangeListener, this, view));
    }

    /**
     * The callback runs while the dialog is still showing; dismiss follows it.
     */
    private static final void onDeleteClicked(
            ResetCallback deleteDocumentationOfflineInterface,
            DeleteDocumentationDialog deleteDocumentationDialog,
            View it
    ) {
        deleteDocumentationOfflineInterface.onReset();
        deleteDocumentationDialog.dismiss();
    }

    /**
     * The switch and listener come from the caller, so a No press restores state on the caller's
     * screen, not inside this dialog.
     */
    private static final void onSwitchClicked(
            SwitchCompat switch_view,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
            DeleteDocumentationDialog deleteDocumentationDialog,
            View it
    ) {
        ViewUtils.INSTANCE.setSwitchCheckedSilently(switch_view, true, onCheckedChangeListener);
        deleteDocumentationDialog.dismiss();
    }
}
