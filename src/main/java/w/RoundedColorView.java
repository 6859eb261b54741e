/*
 * Draws one anti-aliased rounded rectangle in the color given to setColor, inside the padding. The
 * corner radius is half the shorter side, so a square content area becomes a circle.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Fills its bounds with one color as a rounded shape (a circle when square). */
public class RoundedColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public RoundedColorView(Context context) {
        this(context, null);
    }

    public RoundedColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view stays transparent until setColor is called, so a new view shows nothing.
        paint.setColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shape follows the padded content area and is recomputed on each draw, so size or
        // padding changes need no extra hook.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // For example, a 100x40 content area gives a radius of 20: a pill with fully round ends.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }
}
