/*
 * Spinner that draws a 270 degree arc and redraws itself every animation frame while running.
 * start records the start time, and onDraw derives the arc's rotation from the elapsed time and
 * posts the next frame. stop, or detaching from the window, ends the loop and leaves the arc at
 * rest at angle 0.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Spinning arc shown while something loads. */
public class LoadingCircleView extends View {

    /**
     * One full turn per second: 250 ms after start the arc begins at 90 degrees.
     */
    private static final long TURN_MS = 1000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private boolean running;
    private long startTime;

    public LoadingCircleView(Context context) {
        this(context, null);
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    /** A spinner for the given container, sized 48dp and centred; the caller adds it. */
    public static LoadingCircleView create(Context context, ViewGroup container) {
        LoadingCircleView view = new LoadingCircleView(context);
        // 48 dp in pixels; centring applies only inside a FrameLayout, and other containers get
        // plain size params.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        if (container instanceof FrameLayout) {
            view.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        } else {
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        }
        return view;
    }

    public void start() {
        // Repeated starts keep the original start time, so the arc does not jump.
        if (!running) {
            running = true;
            startTime = System.currentTimeMillis();
            invalidate();
        }
    }

    public void stop() {
        running = false;
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the inner square, and the arc rect is inset by half the stroke
        // so the line stays inside: a 96 px view gives stroke 9.6 and rect 4.8 to 91.2.
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        arc.set(left, top, left + size - stroke, top + size - stroke);
        float angle = running ? ((System.currentTimeMillis() - startTime) % TURN_MS) * 360f / TURN_MS : 0f;
        canvas.drawArc(arc, angle, 270f, false, paint);
        if (running && getVisibility() == VISIBLE) {
            // The next frame is requested only while running and visible, so the redraw loop ends
            // by itself after stop.
            postInvalidateOnAnimation();
        }
    }
}
