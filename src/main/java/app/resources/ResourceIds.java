package app.resources;

import com.alsavio.R;

/**
 * Styleables read by the custom views.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    /** Attribute 0 is the max height dimension (app:maxHeight). */
    public static final int[] List_View_With_Max_Height = R.styleable.List_View_With_Max_Height;
}
