/*
 * Builds an uncancelable, untitled dialog with a transparent window. The dialog shows a message
 * and either a spinning indicator or a 0–100 determinate bar, chosen once at construction. The
 * message can be replaced at any time and scrolls when it is long. Progress updates only show when
 * the determinate bar was chosen, because the other bar stays GONE.
 */
package com.alsavio.LB_Custom_Views;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsavio.R;

public final class CustomProgressDialog extends Dialog {
  private TextView messageView;
  private ProgressBar progressBar;

  public CustomProgressDialog(Context context, boolean useProgressBar) {
    super(context);
    this.initViews(useProgressBar);
  }

  public CustomProgressDialog(Context context) {
    super(context);
    initViews(false);
  }

  private void initViews(boolean useProgressBar) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.custom_progress_dialog_layout);

    Window window = getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    messageView = findViewById(R.id.dialog_message);
    ProgressBar indeterminateProgressBar = findViewById(R.id.progress);
    progressBar = findViewById(R.id.progressionBar);
    // Only one of the two bars is ever visible, and the determinate one starts at 0 of 100.
    if (useProgressBar) {
      progressBar.setProgress(0);
      progressBar.setMax(100);
      progressBar.setVisibility(View.VISIBLE);
      indeterminateProgressBar.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.GONE);
      indeterminateProgressBar.setVisibility(View.VISIBLE);
    }

    setCancelable(false);
  }

  public void setMessage(CharSequence message) {
    messageView.setText(message);
    messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
  }

  public void setProgress(int progress) {
    // Clamps into the bar's 0–100 range, so 150 becomes 100 and -5 becomes 0.
    progressBar.setProgress(Math.max(0, Math.min(100, progress)));
  }

  public void setProgressFromString(String progressString) {
    // Text that is not a plain integer, such as "50%", throws NumberFormatException before the bar
    // changes.
    int parsedProgress = Integer.parseInt(progressString);
    setProgress(parsedProgress);
  }
}
