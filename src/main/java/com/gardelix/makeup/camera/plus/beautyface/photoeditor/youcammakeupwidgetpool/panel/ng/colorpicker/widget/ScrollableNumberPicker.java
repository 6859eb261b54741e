/*
 * A view that shows an integer in a fixed range, with its two neighbours, and changes it by
 * vertical drags. Dragging up raises the value one step per 8dp, and leftover distance carries
 * over between move events so that slow drags still count. Every change goes through setValue,
 * which clamps to the range. Drags report each real change with isUser true and call
 * onValueChangeFinished on up or cancel; setValue reports with false only when asked to.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * A number picked by dragging up or down: the value in the middle, its neighbours above and below.
 * The range comes from snpMinValue/snpMaxValue (default 0..255).
 */
public class ScrollableNumberPicker extends View {
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint neighbourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drag distance per step is 8dp, e.g. 16px at density 2.
     */
    private final float stepPx;
    private int minValue;
    private int maxValue;
    private int value;
    private float lastY;
    /**
     * Signed drag distance not yet turned into whole steps; it is reset on every down.
     */
    private float dragRemainder;
    private ScrollableNumberPickerListener listener;

    public ScrollableNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollableNumberPicker);
        minValue = a.getInteger(R.styleable.ScrollableNumberPicker_snpMinValue, 0);
        // The maximum is raised to at least minValue, so the clamp in setValue always has a valid
        // range; the value starts at minValue.
        maxValue = Math.max(minValue, a.getInteger(R.styleable.ScrollableNumberPicker_snpMaxValue, 255));
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        stepPx = 8 * density;
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(18 * density);
        valuePaint.setColor(Color.BLACK);
        neighbourPaint.setTextAlign(Paint.Align.CENTER);
        neighbourPaint.setTextSize(12 * density);
        neighbourPaint.setColor(Color.GRAY);
        value = minValue;
    }

    public void setListener(ScrollableNumberPickerListener listener) {
        this.listener = listener;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getValue() {
        return value;
    }

    /** Sets the value (clamped to the range); notify tells the listener with isUser false. */
    public void setValue(int newValue, boolean notify) {
        int clamped = Math.max(minValue, Math.min(maxValue, newValue));
        // If the clamped value equals the current one, there is no redraw and no callback, e.g.
        // setValue(300, true) while already at a maximum of 255.
        if (clamped != value) {
            value = clamped;
            invalidate();
            if (notify && listener != null) {
                listener.onValueChanged(value, false);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the value text plus one neighbour above and one below, e.g. 36 + 2 * 24
        // = 84px plus padding at density 2.
        int height = (int) (valuePaint.getTextSize() + 2 * neighbourPaint.getTextSize() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float middle = getHeight() / 2f;
        // Shifting by half of ascent plus descent centres the digits vertically on the middle
        // line.
        canvas.drawText(String.valueOf(value), x, middle - (valuePaint.ascent() + valuePaint.descent()) / 2, valuePaint);
        if (value < maxValue) {
            // The next higher value sits at the top edge, matching the fact that upward drags
            // raise the value; it is not drawn at maxValue.
            canvas.drawText(String.valueOf(value + 1), x, -neighbourPaint.ascent(), neighbourPaint);
        }
        if (value > minValue) {
            // The next lower value sits at the bottom edge and is not drawn at minValue.
            canvas.drawText(String.valueOf(value - 1), x, getHeight() - neighbourPaint.descent(), neighbourPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragRemainder = 0;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Upward movement counts as positive because y shrinks as the finger moves up.
                dragRemainder += lastY - event.getY();
                lastY = event.getY();
                // The cast truncates toward zero; e.g. with a 16px step, 40px up gives 2 steps
                // leaving 8, and 20px down gives -1 step leaving -4.
                int steps = (int) (dragRemainder / stepPx);
                if (steps != 0) {
                    // Consumed steps are removed even when clamping holds the value at an end, so
                    // dragging past the end never builds up extra distance.
                    dragRemainder -= steps * stepPx;
                    int old = value;
                    // notify is false here so that the drag reports just once, with isUser true,
                    // and only when the value actually moved.
                    setValue(value + steps, false);
                    if (value != old && listener != null) {
                        listener.onValueChanged(value, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    // This is called on every up or cancel, even when the drag changed nothing.
                    listener.onValueChangeFinished();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
