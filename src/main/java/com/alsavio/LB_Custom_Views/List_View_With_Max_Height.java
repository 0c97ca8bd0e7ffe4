/*
 * Caps a ListView's height at a dimension read from the layout attributes, falling back to a
 * resource dimension. It measures with an AT_MOST height spec built from that cap.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.alsavio.R;

import app.resources.ResourceIds;

public final class List_View_With_Max_Height extends ListView {
    public List_View_With_Max_Height(Context context, AttributeSet attrs) {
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
        getResources().getDimension(R.dimen.vote_scroll_view_max_height);
        try {
            // Index 0 is the first attribute in the styleable array. The finally block recycles
            // the TypedArray once the value has been read, even if reading throws.
            return a.getDimension(0, getResources().getDimension(R.dimen.vote_scroll_view_max_height));
        }
        finally {
            a.recycle();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever height the parent offers is replaced, so the list is measured against maxHeight
        // as an upper bound. The float cap is truncated here, so 300.7 becomes 300.
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                /* size = */ (int)maxHeight,
                /* mode = */ MeasureSpec.AT_MOST));
    }

    private float maxHeight;
}
