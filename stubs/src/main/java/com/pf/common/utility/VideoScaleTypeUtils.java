// Replaces the maker's common library (com.pf.common.utility.VideoScaleTypeUtils): fits a video into a TextureView.
package com.pf.common.utility;

import android.graphics.Matrix;
import android.view.TextureView;

public final class VideoScaleTypeUtils {

    public enum ScaleType {
        FIT_CENTER, CENTER_CROP
    }

    private VideoScaleTypeUtils() {
    }

    /** Sets the view's transform so a video of the given size shows unstretched. */
    public static void applyScaleType(TextureView view, int videoWidth, int videoHeight, ScaleType scaleType) {
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float sx = videoWidth / viewWidth;
        float sy = videoHeight / viewHeight;
        float fit = scaleType == ScaleType.CENTER_CROP ? Math.min(sx, sy) : Math.max(sx, sy);
        Matrix matrix = new Matrix();
        matrix.setScale(sx / fit, sy / fit, viewWidth / 2f, viewHeight / 2f);
        view.setTransform(matrix);
        view.invalidate();
    }
}
