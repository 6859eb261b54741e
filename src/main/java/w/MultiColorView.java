/*
 * Swatch view that clips drawing to an oval inside its padding and fills that oval with the stored
 * colors. Each setter builds a fresh array of one to four colors. onDraw picks the layout from the
 * array length: a full fill, left and right halves, three horizontal bands, or four quarters.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round color swatch showing one to four colors: one fills it, two split it left and right,
 * three are stacked bands (top, middle, bottom), four are quarters.
 */
public class MultiColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    /**
     * Empty until a setter runs; onDraw draws nothing for it.
     */
    private int[] colors = new int[0];
    private float middleScale = 1f;

    public MultiColorView(Context context) {
        super(context);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** One color fills the swatch. */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the view's own background is left as it was and the color is
        // drawn inside the oval instead.
        update(new int[]{color}, 1f);
    }

    public void setColors(int left, int right) {
        update(new int[]{left, right}, 1f);
    }

    /** Three bands; {@code middleScale} is the middle band's height relative to the outer bands. */
    public void setColors(int top, int middle, int bottom, float middleScale) {
        update(new int[]{top, middle, bottom}, middleScale);
    }

    public void setColors(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        update(new int[]{topLeft, topRight, bottomLeft, bottomRight}, 1f);
    }

    public int[] getColors() {
        // A copy, so callers cannot change the colors without a redraw.
        return colors.clone();
    }

    private void update(int[] colors, float middleScale) {
        // The setters pass fresh arrays, so storing without copying shares nothing with callers.
        this.colors = colors;
        this.middleScale = middleScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top || colors.length == 0) {
            return;
        }
        bounds.set(left, top, right, bottom);
        clip.reset();
        clip.addOval(bounds, Path.Direction.CW);
        // save and restore bracket the clip so it does not limit whatever the canvas draws after
        // this view.
        canvas.save();
        canvas.clipPath(clip);
        float midX = (left + right) / 2f;
        float midY = (top + bottom) / 2f;
        switch (colors.length) {
            case 1:
                fill(canvas, colors[0], left, top, right, bottom);
                break;
            case 2:
                fill(canvas, colors[0], left, top, midX, bottom);
                fill(canvas, colors[1], midX, top, right, bottom);
                break;
            case 3:
                // The outer bands get one unit each and the middle band middleScale units: a
                // height of 100 with scale 0.5 gives unit 40, so the bands are 0 to 40, 40 to 60
                // and 60 to 100.
                float unit = (bottom - top) / (2f + middleScale);
                float middleTop = top + unit;
                float middleBottom = middleTop + unit * middleScale;
                fill(canvas, colors[0], left, top, right, middleTop);
                fill(canvas, colors[1], left, middleTop, right, middleBottom);
                fill(canvas, colors[2], left, middleBottom, right, bottom);
                break;
            default:
                fill(canvas, colors[0], left, top, midX, midY);
                fill(canvas, colors[1], midX, top, right, midY);
                fill(canvas, colors[2], left, midY, midX, bottom);
                fill(canvas, colors[3], midX, midY, right, bottom);
                break;
        }
        canvas.restore();
    }

    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
