package com.belronia.android.common.picture;

import android.content.Context;
import android.util.TypedValue;

/**
 * Size conversions for images and views.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Converts a size in dp into whole pixels for the context's display density.
     */
    public static int convertDiptoPix(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }
}
