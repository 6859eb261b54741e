/*
 * Draws a wrapping strip of category names in equal horizontal slots, with the selected name in
 * the middle slot in the highlight color. A GestureDetector turns taps into a jump to the tapped
 * slot and horizontal flings into one step left or right. All index arithmetic goes through wrap,
 * so selection cycles past either end. User-driven changes go through select, which reports them
 * to the listener; setSelectedIndex and setCategoryList change the state silently.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Horizontal strip of category names that wraps around: the selected name sits in the middle in
 * the highlight color with {@code displayCount} names shown in all. Tapping a name or swiping
 * selects; the listener hears every change.
 */
public class TextLoopView extends View {

    public interface OnIndexChangeListener {
        void onIndexChanged(int position, boolean animFinish, boolean fromUser);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    /**
     * The list is copied when set, so later changes to the caller's list are not seen until
     * setCategoryList is called again.
     */
    private List<String> categories = Collections.emptyList();
    private int displayCount = 3;
    /**
     * Always kept within 0..size-1 by wrap, or 0 when there are no categories.
     */
    private int selectedIndex;
    private int normalColor = Color.BLACK;
    private int highlightColor = Color.BLACK;
    private OnIndexChangeListener listener;

    public TextLoopView(Context context) {
        this(context, null);
    }

    public TextLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextLoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true, so the view receives the
                // rest of the gesture and taps and flings can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Finds the tapped slot from x, then moves by its offset from the middle slot. For
                // example, width 300 with 3 names gives 100 px slots; a tap at x=250 is slot 2, so
                // the selection moves by 2 - 1 = +1.
                int slot = (int) (e.getX() / slotWidth());
                select(selectedIndex + slot - displayCount / 2, true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly horizontal flings count. A swipe to the left (negative velocityX)
                // selects the next name and a swipe to the right the previous one, one step per
                // fling whatever the speed.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    select(selectedIndex + (velocityX < 0 ? 1 : -1), true);
                    return true;
                }
                return false;
            }
        });
    }

    public void setCategoryList(List<String> categories) {
        this.categories = new ArrayList<>(categories);
        // The index is re-wrapped to the new size; for example, index 5 with a 3-name list becomes
        // 2.
        selectedIndex = wrap(selectedIndex);
        invalidate();
    }

    public void setDisplayCount(int displayCount) {
        // Kept at least 1 so that slotWidth never divides by zero.
        this.displayCount = Math.max(displayCount, 1);
        invalidate();
    }

    public void setSelectedIndex(int index) {
        // Unlike taps and flings, this programmatic selection does not call the listener.
        selectedIndex = wrap(index);
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    private void select(int index, boolean fromUser) {
        int wrapped = wrap(index);
        // Nothing happens with no categories or when the wrapped index is already selected, so the
        // listener hears only real changes; animFinish is always passed as true.
        if (categories.isEmpty() || wrapped == selectedIndex) {
            return;
        }
        selectedIndex = wrapped;
        invalidate();
        if (listener != null) {
            listener.onIndexChanged(selectedIndex, true, fromUser);
        }
    }

    private int wrap(int index) {
        int size = categories.size();
        // The double modulo keeps negative indexes in range; for example, -1 with 5 names gives 4.
        return size == 0 ? 0 : ((index % size) + size) % size;
    }

    private float slotWidth() {
        return getWidth() / (float) displayCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (categories.isEmpty()) {
            return;
        }
        float slot = slotWidth();
        // ascent is negative, so this baseline centres the text vertically in the view.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        int half = displayCount / 2;
        // Slots run from half the count to the left of the selection to the right of it; with 3
        // slots they show selected-1, selected and selected+1. With an even count the selected
        // name lands right of centre, in slot 2 of 4. With fewer names than slots, names repeat
        // and every copy of the selected one is highlighted.
        for (int i = 0; i < displayCount; i++) {
            int index = wrap(selectedIndex + i - half);
            paint.setColor(index == selectedIndex ? highlightColor : normalColor);
            canvas.drawText(categories.get(index), slot * i + slot / 2f, y, paint);
        }
    }
}
