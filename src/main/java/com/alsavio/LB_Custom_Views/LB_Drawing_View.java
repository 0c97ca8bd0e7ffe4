/*
 * Implements a finger-drawing surface. Finished strokes are painted into an offscreen ARGB_4444
 * bitmap made in onSizeChanged, while the stroke in progress stays in path and onDraw draws it
 * over that bitmap. onTouchEvent starts a path on down and extends it on move in one of four ways:
 * smoothed pen, marker snapped to the starting row, eraser discs, or straight lines. On up it
 * commits the stroke and resets the path. A registered Handler.Callback is told once, on the first
 * touch event.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alsavio.R;

public final class LB_Drawing_View extends View {

    private Path path;

    public Paint draw_paint;

    private Canvas drawCanvas;

    private Bitmap canvasBitmap;

    private  Paint bitmapPaint;

    private int color = 0xff660000;

    private boolean penMode = true;


    private boolean markerMode;

    private boolean erasing;

    private float lastX;

    private float lastY;

    /**
     * Y of the touch-down point; marker strokes close to this row are flattened onto it.
     */
    private float markerY;

    /**
     * Reset to true after each marker stroke, and switched off for the rest of a stroke once a
     * move leaves the threshold band.
     */
    private boolean snapToMarker = true;

    /**
     * Stays true until the finger moves more than 15 px from the down point; a short tap is then
     * drawn as a dot.
     */
    private boolean tapPending;

    private long touchDownTime;

    private float downX;

    private float downY;


    public final Paint getDraw_paint() {
        return this.draw_paint;
    }

    public final void setDraw_paint(Paint paint) {
        this.draw_paint = paint;
    }

    public final Bitmap getCanvasBitmap() {
        return this.canvasBitmap;
    }

    public final void setCanvasBitmap(Bitmap bitmap) {
        this.canvasBitmap = bitmap;
    }

    private Handler.Callback t_callback;

    /**
     * Set by notifyCallbackOnce so the callback fires only once; setCall_back_already_used(false)
     * lets it fire again.
     */
    private boolean call_back_already_used;

    public final boolean getCall_back_already_used() {
        return this.call_back_already_used;
    }

    public final void setCall_back_already_used(boolean used) {
        this.call_back_already_used = used;
    }

    public static final  class  Geometry{

        /**
         * Euclidean distance, e.g. from (12,10) to (0,0) it is sqrt(244), about 15.6.
         */
        private  float computeDistance(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            return (float)Math.sqrt(dx * dx + dy * dy);
        }

         private Geometry (){
        }

    }


    public static final Geometry Companion = new Geometry();

    public final void set_marker(boolean value) {
        this.markerMode = value;

    }

    public final void set_pen(boolean value) {
        this.penMode = value;

    }

    private void initPaint() {
        // this paint is where the coloring goes on
        this.path = new Path();
        this.setDraw_paint(new Paint());
        draw_paint.setColor(color);
        draw_paint.setAntiAlias(true);
        draw_paint.setStrokeWidth(4);
        draw_paint.setStyle(Paint.Style.STROKE);
        draw_paint.setStrokeJoin(Paint.Join.ROUND);
        draw_paint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

    }

    public LB_Drawing_View(Context context, AttributeSet attrs) {
        super(context, attrs);


        initPaint();


    };

    public final void setColor(String newColor) {
        invalidate();
        this.color = Color.parseColor(newColor);
        draw_paint.setColor(this.color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Committed strokes are drawn first and the live path on top of them; canvasBitmap is
        // created in onSizeChanged.
        canvas.drawBitmap( this.canvasBitmap, 0.0F, 0.0F, this.bitmapPaint);
        canvas.drawPath(this.path, this.getDraw_paint());
    }






    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // Zero sizes are skipped and the old bitmap is kept; otherwise a new blank bitmap replaces
        // it, so earlier drawing is not carried over a resize.
        if (newWidth > 0 && newHeight > 0) {
            this.canvasBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
            this.canvasBitmap.setDensity(Bitmap.DENSITY_NONE);
            this.drawCanvas = new Canvas(this.canvasBitmap);
        }

    }

    // Tells the registered callback about the first touch only
    private void notifyCallbackOnce() {
        if (this.t_callback != null && !this.call_back_already_used) {
            this.call_back_already_used = true;
            Message tempMessage = new Message();
            // obj is Boolean true, and handleMessage runs directly on the current thread rather
            // than being posted.
            tempMessage.obj = true;
            this.t_callback.handleMessage(tempMessage);
        }

    }

    private void startPath(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void moveLine(float x, float y) {
        if (snapToMarker) {
            Context context = this.getContext();
            float threshold = context.getResources().getDimension(R.dimen.marker_threshold);
            // Example: with a touch-down at y 100, a move to y 108 is drawn at y 100 as long as 8
            // is below the marker_threshold dimension.
            if (Math.abs(this.markerY - y) < threshold) {
                path.lineTo(x, this.markerY);
                return;
            }
        }

        this.snapToMarker = false;
        path.lineTo(x, y);
    }

    private void finishMarkerStroke(float x, float y) {

        // snap to horizontal if near marker line
        float tempThreshold = this.getContext().getResources().getDimension(R.dimen.marker_threshold);

        // The end point is snapped whenever it lies near markerY, even if snapping was switched
        // off earlier in the stroke.
        if (Math.abs(this.markerY - y) < tempThreshold ) {
            path.lineTo(x, markerY);
        } else {
            path.lineTo(x, y);
        }

        snapToMarker = true;

        drawCanvas.drawPath(path, draw_paint);

        path.reset();

    }

    private void smoothLineTo(float x, float y) {
        float moveX = Math.abs(x - lastX);
        float moveY = Math.abs(y - lastY);

        // Example: with last point (10,10), a move to (16,10) adds a curve to the midpoint (13,10)
        // and makes (16,10) the last point. A move to (12,11) is dropped, so small steps add up
        // until one reaches 4.
        if (moveX >= 4 || moveY >= 4) {
            // Quadratic Bezier curve for smoothness
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        // ignore very tiny jitter movements
    }

    private void finishStroke(float x, float y, boolean tapPending) {
        // A release within 500 ms that never moved past 15 px is treated as a tap and gets a 1.5
        // px circle, so a single touch leaves a visible mark.
        if (System.currentTimeMillis() - touchDownTime < 500) {
            if(tapPending){
                drawCanvas.drawCircle(x,y,1.5f,draw_paint);
            }

        }

        // quadTo stops at midpoints, so this closes the curve to the lift point.
        path.lineTo(x, y);
        drawCanvas.drawPath(path, draw_paint);
        path.reset();
    }

    public final void clearCanvas() {
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public final void setErase(boolean isErase) {
        this.erasing = isErase;
        if (isErase) {
            draw_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            draw_paint.setXfermode(null);
        }

    }

    private void drawDot(float x, float y) {
        draw_paint.setStrokeWidth(50.f);
        draw_paint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // The paint strokes the outline, so a circle of radius 25 and width 50 clears a disc of
        // about 50 px radius; drawDot also leaves the width and CLEAR mode on the paint.
        drawCanvas.drawCircle(x, y, 25f, getDraw_paint());
    }




    public final void setOnTouchCallBack(Handler.Callback on_touch_call_back) {
        this.t_callback = on_touch_call_back;
    }

    public final void setDrawCanvas(Canvas draw_canvas) {
        this.drawCanvas = draw_canvas;
    }

    public final void setBlackPen() {

        this.color = 0xff000000;
        this.getDraw_paint().setColor( this.color);
    }

    private void setMarkerYPosition(float y) {
        this.markerY = y;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.notifyCallbackOnce();

        float x = event.getX();
        float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.startPath(x, y);
                    this.invalidate();

                    this.setMarkerYPosition(y);

                    this.touchDownTime = System.currentTimeMillis();
                    this.tapPending = true;
                    this.downX = x;
                    this.downY = y;

                    break;
                case MotionEvent.ACTION_MOVE:

                    // Example: with a down at (0,0), a move to (12,10) is 15.6 away, more than 15,
                    // so the touch stops counting as a tap.
                    if (tapPending &&
                            Companion.computeDistance(x, y, downX, downY) > 15f) { tapPending = false; }

                    // The checks run in order, so pen beats marker while both flags are set;
                    // penMode starts true, so marker moves need set_pen(false).
                    if (penMode && !erasing) {
                            this.smoothLineTo(x, y);
                    } else if (markerMode && !erasing) {
                            this.moveLine(x, y);
                    } else if (erasing) {
                            drawDot(x, y);
                    } else {
                            // straight line
                            path.lineTo(x, y);
                    }



                    break;
                case MotionEvent.ACTION_UP:
                    // On release the marker check comes first, so with both flags set, the moves
                    // are smoothed but the end is handled as a marker stroke.
                    if (markerMode && !erasing) {
                        this.finishMarkerStroke(x, y);
                        this.invalidate();
                        path.reset();
                    } else if (erasing) {
                        drawCanvas.drawCircle(x, y, 25f, this.getDraw_paint());
                    } else {
                        this.finishStroke(x, y, tapPending);
                    }
                    break;
                default:
                    // Other actions, such as cancel, are reported as unhandled and leave the path
                    // as it is.
                    return false;
            }

            this.invalidate();

        this.invalidate();

        return true;
    }

}
