/*
 * Computes the largest width and height inside one size that match another size's aspect ratio,
 * and the rectangle that centers that area inside the first size. The rectangle method builds on
 * the size method.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.graphics.Point;
import android.graphics.RectF;

public class AspectRatioUtils {
    public static Point computeFitSize(int containedWidth, int containedHeight, int containerWidth, int containerHeight) {
        // largest size within the contained size that has the container's aspect ratio
        float xScale = (float) containedWidth /containerWidth;
        float yScale = (float) containedHeight /containerHeight;
        float widthScale = 1.0f;
        float heightScale;

        // Only one side shrinks. For example, contained 100x200 with container 50x50 gives xScale
        // 2 and yScale 4, so heightScale is 0.5 and the result is 100x100.
        if (xScale < yScale) {
            heightScale = xScale / yScale;
        } else if (xScale > yScale) {
            widthScale = yScale / xScale;
            heightScale = 1.0f;
        } else {
            heightScale = 1.0f;
        }
        int fittedWidth = Math.round(containedWidth * widthScale);
        int fittedHeight = Math.round(containedHeight * heightScale);

        return new Point(fittedWidth, fittedHeight);
    }

    // the fitted size, centered within the contained size
    public static RectF computeFitRect(int containedWidth, int containedHeight, int containerWidth, int containerHeight) {
        Point point = computeFitSize(containedWidth, containedHeight, containerWidth, containerHeight);
        // Each offset is half the leftover space, rounded. Fitting 100x200 down to 100x100 yields
        // the rect (0, 50, 100, 150).
        float x = Math.round((containedWidth - (float) point.x) / 2.f);
        float y = Math.round((containedHeight - (float) point.y) / 2.f);

        return new RectF(x, y, x+point.x, y+point.y);
    }
}
