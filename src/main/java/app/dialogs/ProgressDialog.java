/*
 * Shows print progress in an inflated layout that holds a progress bar and a message line, with a
 * cancel button that dismisses the dialog and calls DoneCallback.onDone. References to both views
 * are kept after construction, so updateProgress can be called repeatedly to move the bar and
 * rewrite the label.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsavio.R;

import app.callbacks.DoneCallback;
import app.util.ViewUtils;

public final class ProgressDialog extends CustomDialog {
    private TextView messageView;
    private ProgressBar progressBar;

    public ProgressDialog(
            Context context,
            DoneCallback callback
    ) {
        super(
                context,
                context.getResources().getString(R.string.PRINT_LOADING),
                context.getResources().getString(R.string.CANCEL),
                ""
        );

        View inflate = LayoutInflater.from(context).inflate(R.layout.print_progress_dialog_layout, null);
        View progressBar = inflate.findViewById(R.id.progressionBar);
        // A missing id, or a view of another type, leaves the field null instead of throwing;
        // updateProgress checks for that.
        this.progressBar = progressBar instanceof ProgressBar ? (ProgressBar) progressBar : null;
        View messageView = inflate.findViewById(R.id.dialog_message);
        this.messageView = messageView instanceof TextView ? (TextView) messageView : null;

        addCustomView(inflate);

        getYesButton().setOnClickListener(view ->
                onCancelClicked(this, callback, view));
    }

    private static final void onCancelClicked(
            ProgressDialog progressDialog,
            DoneCallback doneCallback,
            View it
    ) {
        ViewUtils.INSTANCE.dismissDialog(progressDialog);
        doneCallback.onDone();
    }

    // Shows the progress as a percentage and as a "page x of y" label.
    public final void updateProgress(int currentIndex, int totalPages) {
        ProgressBar progressBar = this.progressBar;
        // Without a bar nothing is updated, not even the label.
        if (progressBar == null) {
            return;
        }
        // The percentage is an integer and is truncated: page 3 of 12 gives 300 / 12 = 25, and
        // page 1 of 3 gives 100 / 3 = 33.
        progressBar.setProgress((currentIndex * 100) / totalPages);

        TextView messageView = this.messageView;
        if (messageView != null) {
            Context context = messageView.getContext();
            // The label is the loading title, a dash, then PAGE_X_OF_Y filled with both numbers as
            // strings, such as "3" and "12".
            messageView.setText(
                    messageView.getContext().getString(R.string.PRINT_LOADING)
                            + " - "
                            + context.getString(
                                    R.string.PAGE_X_OF_Y,
                                    String.valueOf(currentIndex),
                                    String.valueOf(totalPages)
                            )
            );
        }
    }
}
