/*
 * Drawable that fills one half of its bounds, split at the horizontal centre, with a fixed color,
 * honouring the drawable's alpha and color filter.
 */
package w;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import w.drawable.BaseDrawable;

/** Paints one color over the left or the right half of its bounds. */
public class HalfColorDrawable extends BaseDrawable {

    public enum Align {
        LEFT,
        RIGHT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final Align align;

    public HalfColorDrawable(int color, Align align) {
        this.color = color;
        this.align = align;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Rect.centerX rounds down, so bounds 0 to 101 split at 50 and the right half is one pixel
        // wider.
        int middle = bounds.centerX();
        paint.setColor(color);
        // Set after setColor, which would overwrite it: color alpha 200 with drawable alpha 128
        // gives round(200 * 128 / 255) = 100.
        paint.setAlpha(Math.round(Color.alpha(color) * getAlpha() / 255f));
        paint.setColorFilter(getColorFilter());
        if (align == Align.LEFT) {
            canvas.drawRect(bounds.left, bounds.top, middle, bounds.bottom, paint);
        } else {
            canvas.drawRect(middle, bounds.top, bounds.right, bounds.bottom, paint);
        }
    }
}
