/*
 * Measures an ImageView so that it takes the offered width and a height that keeps the drawable's
 * intrinsic aspect ratio; without a drawable, it measures as a plain ImageView.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class ResizableImageView extends ImageView {
    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d != null) {
            // height follows the drawable's aspect ratio, rounded up
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 300 with a 401 x 300 drawable gives 224.44, so the height is 225.
            int height = (int)Math.ceil(width * (float)d.getIntrinsicHeight() / d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
