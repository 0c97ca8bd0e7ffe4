/*
 * Caps a LinearLayout's height at a dimension read from the layout attributes, falling back to a
 * resource dimension. It does this by rewriting the height measure spec before the standard
 * measuring runs.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alsavio.R;

import app.resources.ResourceIds;

public final class LinearLayoutWithMaxHeight extends LinearLayout {
    public LinearLayoutWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);

        maxHeight = readMaxHeight(attrs);
    }

    private final float readMaxHeight(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
            attrs,
            ResourceIds.List_View_With_Max_Height,
            0,
            0
        );
        // The fallback is truncated to whole pixels, so a 120.6 px resource becomes 120; a value
        // taken from the attributes stays fractional until onMeasure casts it.
        float viewMaxHeight = (int)getResources().getDimension(R.dimen.mission_linear_layout_view_max_height);
        try {
            return a.getDimension(0, viewMaxHeight);
        }
        finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded: measuring runs AT_MOST maxHeight, so the layout
        // shrinks to its content but is capped at that height.
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                /* size = */ (int)maxHeight,
                /* mode = */ MeasureSpec.AT_MOST));
    }

    private float maxHeight;
}
