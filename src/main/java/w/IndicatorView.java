/*
 * Draws count page dots in a horizontal row, one cell per dot as wide as the larger of the normal
 * and selected dot, with spacing between cells. The setters store sizes converted to pixels and
 * request layout. onMeasure sizes the view from count, cell width and spacing, and onDraw centres
 * the row and draws the dot at index with the selected drawable at its own size. The static setup
 * methods wire this up from drawable resources and reset the index to 0.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** A row of page dots; the dot at the current index uses the selected drawable. */
public class IndicatorView extends View {

    private static final float DEFAULT_SPACING_DP = 6f;

    private Drawable normalDot;
    private Drawable selectedDot;
    private int dotWidth;
    private int dotHeight;
    private int selectedWidth;
    private int selectedHeight;
    /**
     * In pixels; setSpacing rounds the converted value, while the constructor default stays
     * unrounded.
     */
    private float spacing;
    private int count;
    private int index;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SPACING_DP, getResources().getDisplayMetrics());
    }

    /** Sets the dots from drawable resources, with the default spacing. */
    public static void setup(IndicatorView view, int count, int normalDotRes, int selectedDotRes) {
        setup(view, count, normalDotRes, selectedDotRes, DEFAULT_SPACING_DP);
    }

    /** Sets the dots from drawable resources, {@code spacingDp} apart. */
    public static void setup(IndicatorView view, int count, int normalDotRes, int selectedDotRes, float spacingDp) {
        // Intrinsic sizes are already pixels, so they pass with COMPLEX_UNIT_PX and are only
        // rounded; the spacing is given in dp.
        Drawable normal = view.getResources().getDrawable(normalDotRes);
        Drawable selected = view.getResources().getDrawable(selectedDotRes);
        view.setNormalDot(normal, normal.getIntrinsicWidth(), normal.getIntrinsicHeight(), TypedValue.COMPLEX_UNIT_PX);
        view.setSelectedDot(selected, selected.getIntrinsicWidth(), selected.getIntrinsicHeight(), TypedValue.COMPLEX_UNIT_PX);
        view.setSpacing(spacingDp, TypedValue.COMPLEX_UNIT_DIP);
        view.setCount(count);
        view.setIndex(0);
    }

    /** Size given in the {@link TypedValue} unit {@code unit}. */
    public void setNormalDot(Drawable dot, float width, float height, int unit) {
        normalDot = dot;
        dotWidth = toPx(width, unit);
        dotHeight = toPx(height, unit);
        requestLayout();
        invalidate();
    }

    public void setSelectedDot(Drawable dot, float width, float height, int unit) {
        selectedDot = dot;
        selectedWidth = toPx(width, unit);
        selectedHeight = toPx(height, unit);
        requestLayout();
        invalidate();
    }

    public void setSpacing(float spacing, int unit) {
        this.spacing = toPx(spacing, unit);
        requestLayout();
        invalidate();
    }

    public void setCount(int count) {
        // Negative counts become 0, and an index past the new end is pulled back to the last dot,
        // or to 0 when there are none.
        this.count = Math.max(count, 0);
        if (index >= this.count) {
            index = Math.max(this.count - 1, 0);
        }
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    /** Indexes outside 0..count-1 wrap around, so an endless pager can pass its raw position. */
    public void setIndex(int index) {
        // Floor modulo: with 5 dots, 7 maps to 2 and -1 maps to 4; with no dots the index stays 0.
        this.index = count > 0 ? ((index % count) + count) % count : 0;
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    private int toPx(float value, int unit) {
        return Math.round(TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every cell takes the wider dot size: 3 dots with 10 px cells and 12 px spacing need 3 *
        // 10 + 2 * 12 = 54 px plus padding, and resolveSize then applies the parent's limits.
        int width = Math.round(count * Math.max(dotWidth, selectedWidth) + Math.max(count - 1, 0) * spacing)
                + getPaddingLeft() + getPaddingRight();
        int height = Math.max(dotHeight, selectedHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without dots or without a normal drawable; a missing selected drawable
        // only means the current dot is drawn as a normal one.
        if (count == 0 || normalDot == null) {
            return;
        }
        int cell = Math.max(dotWidth, selectedWidth);
        float total = count * cell + (count - 1) * spacing;
        float left = (getWidth() - total) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            boolean selected = i == index && selectedDot != null;
            Drawable dot = selected ? selectedDot : normalDot;
            int w = selected ? selectedWidth : dotWidth;
            int h = selected ? selectedHeight : dotHeight;
            // Each dot is centred in its cell, so a smaller selected or normal dot does not shift
            // its neighbours.
            int cx = Math.round(left + i * (cell + spacing) + cell / 2f);
            dot.setBounds(cx - w / 2, Math.round(centerY - h / 2f), cx - w / 2 + w, Math.round(centerY - h / 2f) + h);
            dot.draw(canvas);
        }
    }
}
