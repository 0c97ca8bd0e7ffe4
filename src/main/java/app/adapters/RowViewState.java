/*
 * Holds the views of one list row together with a bitmap and a background loading task, so code
 * filling the row reaches them through getters and setters instead of looking them up again. The
 * task is only stored and cancelled here: it has a setter, and cancelLoad is the only code that
 * reads it.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsavio.LB_Custom_Views.LBCircularCheckBox;

import app.util.ViewUtils;

public final class RowViewState {
    private ImageView statusView;
    private LBCircularCheckBox checkBox;
    private ImageView badgeView;
    private ProgressBar progressBar;
    private TextView dateView;
    private TextView subtitleView;
    private Bitmap bitmap;
    private ImageView thumbnailView;
    private TextView titleView;
    private AsyncTask<?, ?, ?> loadTask;

    public final ImageView getStatusView() {
        return this.statusView;
    }

    public final LBCircularCheckBox getCheckBox() {
        return this.checkBox;
    }

    public final ImageView getBadgeView() {
        return this.badgeView;
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public final TextView getDateView() {
        return this.dateView;
    }

    public final TextView getSubtitleView() {
        return this.subtitleView;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    public final ImageView getThumbnailView() {
        return this.thumbnailView;
    }

    public final TextView getTitleView() {
        return this.titleView;
    }

    public final void setStatusView(ImageView imageView) {
        this.statusView = imageView;
    }

    public final void setCheckBox(LBCircularCheckBox lbCircularCheckBox) {
        this.checkBox = lbCircularCheckBox;
    }

    public final void setBadgeView(ImageView imageView) {
        this.badgeView = imageView;
    }

    /**
     * Replaces the stored task without cancelling the previous one, so a later cancelLoad reaches
     * only the new task.
     */
    public final void setLoadTask(AsyncTask<?, ?, ?> asyncTaskArg) {
        this.loadTask = asyncTaskArg;
    }

    public final void setProgressBar(ProgressBar progressBarArg) {
        this.progressBar = progressBarArg;
    }

    public final void setDateView(TextView textView) {
        this.dateView = textView;
    }

    public final void setSubtitleView(TextView textView) {
        this.subtitleView = textView;
    }

    public final void setBitmap(Bitmap bitmapArg) {
        this.bitmap = bitmapArg;
    }

    public final void setThumbnailView(ImageView imageView) {
        this.thumbnailView = imageView;
    }

    public final void setTitleView(TextView textView) {
        this.titleView = textView;
    }


    /**
     * Cancels the stored task only when ViewUtils.isTaskRunning reports it as running.
     * cancel(true) also allows the thread running the task's background work to be interrupted.
     * The reference is kept afterwards, so a repeated call goes through the same running check
     * again.
     */
    public final void cancelLoad() {
        ViewUtils appUtils = ViewUtils.INSTANCE;
        if (appUtils.isTaskRunning(this.loadTask)) {
            AsyncTask<?, ?, ?> asyncTaskArg = this.loadTask;
            asyncTaskArg.cancel(true);
        }
    }
}
