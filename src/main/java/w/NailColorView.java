/*
 * Draws a mask bitmap stretched over the padded content area through a SRC_IN color filter, so
 * every pixel shows the chosen color at the mask's alpha. Nothing is drawn until setMaskColor
 * provides a mask.
 */
package w;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Draws a color through a mask bitmap: the mask's alpha shapes the color. */
public class NailColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap mask;
    private int color;

    public NailColorView(Context context) {
        super(context);
    }

    public NailColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NailColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaskColor(Bitmap mask, int color) {
        this.mask = mask;
        this.color = color;
        // SRC_IN keeps the filter color only where the bitmap has alpha, so transparent mask
        // pixels stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Drawing a recycled bitmap would throw, so such a mask is skipped.
        if (mask != null && !mask.isRecycled()) {
            canvas.drawBitmap(mask, null, bounds, paint);
        }
    }
}
