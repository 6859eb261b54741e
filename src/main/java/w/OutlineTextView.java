/*
 * TextView that, when an outline width is set, draws its text twice: first as a stroke of that
 * width in the outline color, then normally on top. The paint's style and stroke width and the
 * text color change only for the first pass and are restored before the second.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView that draws an outline of a given width and color around its text. */
public class OutlineTextView extends TextView {

    private float outlineWidth;
    private int outlineColor;
    /**
     * True during the outline pass, so invalidate ignores the redraw requests that setTextColor
     * makes there.
     */
    private boolean drawingOutline;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOutlineWidth(float width) {
        this.outlineWidth = width;
        invalidate();
    }

    public void setOutlineColor(int color) {
        this.outlineColor = color;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Without this guard, setting the color inside onDraw would schedule another draw every
        // frame and redraw forever.
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth > 0) {
            drawingOutline = true;
            int textColor = getCurrentTextColor();
            Paint paint = getPaint();
            Paint.Style style = paint.getStyle();
            float strokeWidth = paint.getStrokeWidth();
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is centred on the glyph edges and the fill pass covers the inner half, so
            // the visible outline reaches about half this width outside the text.
            paint.setStrokeWidth(outlineWidth);
            setTextColor(outlineColor);
            super.onDraw(canvas);
            paint.setStyle(style);
            paint.setStrokeWidth(strokeWidth);
            setTextColor(textColor);
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }
}
