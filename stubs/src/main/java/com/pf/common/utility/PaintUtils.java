// Replaces the maker's common library (com.pf.common.utility.PaintUtils).
package com.pf.common.utility;

import android.graphics.Paint;

public final class PaintUtils {

    private PaintUtils() {
    }

    /** An anti-aliased paint that filters bitmaps. */
    public static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }
}
