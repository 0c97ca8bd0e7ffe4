/*
 * Asks a yes-or-no question about meetings, using an inflated layout as the body, and is tied to a
 * switch owned by the caller. Yes calls the ReadyCallback's onReady and then dismisses. No sets
 * the caller's switch back to checked through ViewUtils, with the caller's change listener, and
 * then dismisses. Both buttons close the dialog through dismiss() rather than
 * ViewUtils.dismissDialog.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alsavio.R;

import app.callbacks.ReadyCallback;
import app.util.ViewUtils;

public final class DeleteMeetingDialog extends CustomDialog {
    public DeleteMeetingDialog(
            Context context,
            ReadyCallback deleteMeetingOfflinePopUpConfirm,
            SwitchCompat switch_view,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener
    ) {
        super(
                context,
                context.getResources().getString(R.string.MEETINGS),
                context.getResources().getString(R.string.YES),
                context.getResources().getString(R.string.NO)
        );

        // Inflated without a parent and passed to the base dialog through addCustomView.
        View inflate = LayoutInflater.from(context).inflate(R.layout.delete_meeting_sync_done_dialog_layout, null);
        addCustomView(inflate);

        getYesButton().setOnClickListener(view ->
                onDeleteClicked(deleteMeetingOfflinePopUpConfirm, this, view));

        getNoButton().setOnClickListener(view ->
                onSwitchClicked(switch_view, onCheckedChangeListener, this, view));
    }

    /**
     * onReady runs before dismiss, so the dialog is still on screen while it executes.
     */
    private static final void onDeleteClicked(
            ReadyCallback deleteMeetingOfflinePopUpConfirm,
            DeleteMeetingDialog deleteMeetingDialog,
            View it
    ) {
        deleteMeetingOfflinePopUpConfirm.onReady();
        deleteMeetingDialog.dismiss();
    }

    /**
     * Switch and listener belong to the caller's screen; this dialog only restores the switch to
     * true.
     */
    private static final void onSwitchClicked(
            SwitchCompat switch_view,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
            DeleteMeetingDialog deleteMeetingDialog,
            View it
    ) {
        ViewUtils.INSTANCE.setSwitchCheckedSilently(switch_view, true, onCheckedChangeListener);
        deleteMeetingDialog.dismiss();
    }
}
