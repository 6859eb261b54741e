/*
 * Wraps another drawable and, on each draw, clips away a leading part of it whose size follows the
 * level: from the left when horizontal, from the top when vertical. Bounds, level, alpha, color
 * filter and intrinsic size all pass through to the wrapped drawable, so it is laid out and tinted
 * as if drawn alone; only the clip differs.
 */
package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import w.drawable.BaseDrawable;

/**
 * Clips a drawable the other way round from {@link android.graphics.drawable.ClipDrawable}: the
 * level (0..10000) is where the shown part starts, so level 0 shows all of it and 10000 nothing.
 */
public class ReverseClipDrawable extends BaseDrawable {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    private static final int MAX_LEVEL = 10000;

    private final Drawable drawable;
    private final Orientation orientation;
    /**
     * Reused on every draw so that drawing allocates no Rect.
     */
    private final Rect clip = new Rect();

    public ReverseClipDrawable(Drawable drawable, Orientation orientation) {
        this.drawable = drawable;
        this.orientation = orientation;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The wrapped drawable gets the level too, for drawables that react to it. Returning true
        // tells Drawable.setLevel that the look changed.
        drawable.setLevel(level);
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The level is clamped to 0..10000 and turned into a fraction. For example, 2500 gives
        // 0.25, so on 200 px wide horizontal bounds clip.left moves 50 px in and the right 150 px
        // are drawn.
        float fraction = Math.min(Math.max(getLevel(), 0), MAX_LEVEL) / (float) MAX_LEVEL;
        clip.set(bounds);
        if (orientation == Orientation.HORIZONTAL) {
            clip.left = bounds.left + Math.round(bounds.width() * fraction);
        } else {
            clip.top = bounds.top + Math.round(bounds.height() * fraction);
        }
        // At level 10000 the clip has zero width or height, so nothing is drawn and the canvas is
        // left untouched.
        if (clip.isEmpty()) {
            return;
        }
        // save and restore keep the clip local to this drawable, so later drawing on the same
        // canvas is not clipped.
        canvas.save();
        canvas.clipRect(clip);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter);
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }
}
