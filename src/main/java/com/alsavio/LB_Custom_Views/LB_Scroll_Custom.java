/*
 * Wraps a NestedScrollView to forward each scroll offset change to a ScrollListener, report when
 * scrolling has settled, and turn pinch gestures into a clamped zoom factor handed to an
 * Interpolator. onScrollChanged keeps scrollY current. The settle runnable, started by
 * startSettleCheck, polls that value every 100 ms and fires onScrollIdle once two polls match.
 * Pinch events reach the detector only when the hosting Context is an LB_Activity_PDF_Viewer.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer;
import com.alsavio.LB_Objects.Interpolator;
import com.alsavio.LB_Objects.ScrollListener;

/*Scroll View custome that returns the on scroll change position and reports when scrolling has settled */

public class LB_Scroll_Custom extends NestedScrollView {
    private Interpolator scaleListener;
    /**
     * Offset seen at the previous settle poll; the runnable compares it with scrollY to decide
     * whether scrolling has stopped.
     */
    private int lastSettleScrollY;
    private ScrollListener scrollListener = null;
    private final int settleDelayMs = 100;
    private ScaleGestureDetector scaleDetector;
    private float zoomLevel = 1f;
    private int scrollY = 0;
    private Runnable settleRunnable;

    public LB_Scroll_Custom(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context,new ScaleListener());

         // If scrollY has not moved since the last poll, it reports idle and stops; otherwise it
         // records the new offset and reposts itself. Example: offsets 400, 520, 520 at successive
         // polls give one repost and then onScrollIdle.
         settleRunnable = new Runnable() {
            public void run() {
                int yNow = scrollY;
                int diff = lastSettleScrollY - yNow;
                if (diff == 0) {
                    if (null != scrollListener) scrollListener.onScrollIdle();
                }
                else
                {
                    lastSettleScrollY = scrollY;
                    postDelayed(settleRunnable, settleDelayMs);
                }
            }
        };
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Factors multiply across events, so 2.8 times a step of 1.2 gives 3.36, which the
            // next line clamps to 3.
            zoomLevel *= scaleGestureDetector.getScaleFactor();
            zoomLevel = Math.max(0.5f, Math.min(zoomLevel, 3f)); // Limit zoom level between 0.5x and 3x.
            scaleListener.interpolate(zoomLevel, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());

            invalidate(); // Redraw the view.
            return super.onScale(scaleGestureDetector);
        }
    }

    /**
     * Seeds the comparison with the current offset, so the first poll reports idle only if nothing
     * moved in the meantime.
     */
    public void startSettleCheck() {
        lastSettleScrollY = scrollY;
        postDelayed(settleRunnable, settleDelayMs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Cached for the settle runnable, which compares this offset between polls.
        scrollY = t;

        if (null != scrollListener)
        {
            scrollListener.onScrolled(this, l,  t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getContext() instanceof LB_Activity_PDF_Viewer) {

            // The detector only observes the event, and super still receives it, so ordinary
            // scrolling works alongside the pinch.
            scaleDetector.onTouchEvent(event);
        }
       return super.onTouchEvent(event);
    }



    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    /**
     * Drops the pinch zoom back to 1x and reports it to the scale listener, as a pinch would.
     */
    public void resetZoom() {
        zoomLevel = 1f;
        if (scaleListener != null) scaleListener.interpolate(zoomLevel, 0f, 0f);
        invalidate();
    }

    public void setOnScaleListener (Interpolator scaleListener){
        this.scaleListener= scaleListener;
    }
    public void setScrollViewListener(ScrollListener scrollViewX) {
        this.scrollListener = scrollViewX;
    }
}
