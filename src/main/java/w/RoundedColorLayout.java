/*
 * Gives the FrameLayout a single-color GradientDrawable background. The corner radius is
 * recomputed whenever the size changes, so the background is always a pill or a circle.
 */
package w;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** FrameLayout on a fully rounded background of one color. */
public class RoundedColorLayout extends FrameLayout {

    private final GradientDrawable background = new GradientDrawable();

    public RoundedColorLayout(Context context) {
        this(context, null);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackground(background);
    }

    public void setColor(int color) {
        background.setColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the shorter side makes the ends fully round; for example, 200x60 gives a radius of
        // 30, and a square gives a circle.
        background.setCornerRadius(Math.min(w, h) / 2f);
    }
}
