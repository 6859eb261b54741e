/*
 * Fills the whole view with a horizontal linear gradient that runs from the left color at x=0 to
 * the right color at the right edge.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** Draws a left-to-right gradient between two colors. */
public class TwoColorGradientView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both colors are 0 until setColors is called, so the view draws fully transparent.
     */
    private int leftColor;
    private int rightColor;

    public TwoColorGradientView(Context context) {
        super(context);
    }

    public TwoColorGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoColorGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColors(int leftColor, int rightColor) {
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shader is rebuilt on every draw from the current width, so resizing needs no
        // separate handling. CLAMP never shows, because the rectangle ends exactly where the
        // gradient does.
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, leftColor, rightColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
