/*
 * Stores the alpha and color filter handed to its setters and calls invalidateSelf after each
 * change so that hosts redraw. getOpacity always reports TRANSLUCENT, so it is never composited as
 * opaque.
 */
package w.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable base for shapes painted in code: keeps the alpha and color filter it is given and draws
 * nothing itself; subclasses paint in {@link #draw(Canvas)} using {@link #getAlpha()} and
 * {@link #getColorFilter()}.
 */
public abstract class BaseDrawable extends Drawable {

    /**
     * Starts fully opaque; 255 is the top of Drawable's 0–255 alpha range, and no clamping is done
     * here.
     */
    private int alpha = 255;
    private ColorFilter colorFilter;

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
