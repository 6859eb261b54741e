/*
 * Draws a hue and saturation disc with a ring marker, and turns touches into colours. Its state is
 * a three-element HSV array whose brightness stays at 1: setColor and touches write only hue and
 * saturation, and getColor converts the array back to a colour. onSizeChanged sets the centre,
 * radius and shaders, so both drawing and touch mapping depend on it having run. The listener is
 * called only from touches, always with isFromUser true, and with isUpdateFinished true on up or
 * cancel.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue and saturation wheel (full brightness): hue runs around the circle, saturation from the
 * centre (white) to the rim. A ring marks the colour set or touched.
 */
public class ColorWheelView extends View {

    public interface OnColorChangeListener {
        void onColorChanged(int color, boolean isFromUser, boolean isUpdateFinished);
    }

    /**
     * The colours go clockwise on screen from the right-hand side, which means hue falls clockwise
     * and rises counter-clockwise, matching the angles used in onDraw and onTouchEvent.
     */
    private static final int[] HUES = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Brightness stays at 1, so e.g. setColor(0xFF800000) followed by getColor() returns
     * 0xFFFF0000.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private OnColorChangeListener listener;
    private float centerX;
    private float centerY;
    private float radius;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.BLACK);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the marker to the hue and saturation of the colour; brightness is not shown. */
    public void setColor(int color) {
        float[] target = new float[3];
        Color.colorToHSV(color, target);
        hsv[0] = target[0];
        hsv[1] = target[1];
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // This leaves room at the rim for the marker, whose radius is four stroke widths; e.g. a
        // 200px square at density 2 gives 100 - 16 = 84. The floor of 1 keeps the radius positive.
        radius = Math.max(1f, Math.min(w, h) / 2f - markerPaint.getStrokeWidth() * 4);
        Shader sweep = new SweepGradient(centerX, centerY, HUES, null);
        Shader saturation = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        // The radial layer, white fading to clear, is drawn over the hue sweep, so the centre is
        // white and the rim shows the pure hue.
        wheelPaint.setShader(new ComposeShader(sweep, saturation, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        // The angle is negated because screen y points down; a hue of 90 puts the marker straight
        // above the centre.
        double angle = Math.toRadians(-hsv[0]);
        float distance = hsv[1] * radius;
        float x = centerX + (float) (Math.cos(angle) * distance);
        float y = centerY + (float) (Math.sin(angle) * distance);
        canvas.drawCircle(x, y, markerPaint.getStrokeWidth() * 4, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // This stops a scrolling parent from taking over the drag until the finger lifts or
            // the gesture is cancelled.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        // y is flipped so that angles rise counter-clockwise, e.g. a touch straight above the
        // centre gives 90 degrees. The next line shifts atan2's -180..180 range into 0..360.
        float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
        hsv[0] = hue < 0 ? hue + 360f : hue;
        // Saturation is distance over radius, capped at 1, so touches past the rim give full
        // saturation; a touch exactly at the centre gives saturation 0 and hue 0.
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        invalidate();
        boolean finished = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (finished) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (listener != null) {
            listener.onColorChanged(getColor(), true, finished);
        }
        return true;
    }
}
