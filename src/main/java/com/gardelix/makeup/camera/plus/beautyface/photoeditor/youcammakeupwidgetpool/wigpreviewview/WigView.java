/*
 * Draws a square outline with a round delete button on its top-right corner and turns touches on
 * it into a placement Matrix. dispatchTouchEvent feeds every event to handleGesture before normal
 * dispatch. One finger translates the matrix, and two fingers scale and rotate it about their
 * midpoint. The frame corners are recomputed from the matrix each time, so drawing and the delete
 * hit test follow the current placement, which WigPreviewController reads as a copy.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.wigpreviewview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Frame over the photo where the wig is placed: one finger moves it, two fingers scale and turn it,
 * the corner button deletes the wig. The placement is a {@link Matrix} on the view's coordinates,
 * read through {@link WigPreviewController#getWigTransform()}.
 */
public class WigView extends View {

    public interface OnDeleteClickListener {
        void onDeleteClick();

        boolean isDeleteEnabled();
    }

    /** Gets every touch after the view has moved the wig (see WigPanel). */
    public interface OnWigTouchListener extends View.OnTouchListener {
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts as identity; every gesture post-concatenates onto it in view coordinates, and
     * resetTransform returns it to identity.
     */
    private final Matrix transform = new Matrix();
    private final float deleteRadius;
    private Reference<View> imageViewerRef = new WeakReference<>(null);
    private OnDeleteClickListener deleteListener;
    private float lastX;
    private float lastY;
    /**
     * Finger distance and angle from the previous two-finger event. A lifted finger sets lastSpan
     * to 0, so the next two-finger move only records a new baseline instead of scaling from a
     * stale one.
     */
    private float lastSpan;
    private float lastAngle;

    public WigView(Context context) {
        this(context, null);
    }

    public WigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        deleteRadius = 12f * density;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteListener = listener;
    }

    /** The photo view the wig is placed over. */
    public void setImageViewer(View imageViewer) {
        imageViewerRef = new WeakReference<>(imageViewer);
    }

    public View getImageViewer() {
        return imageViewerRef.get();
    }

    /**
     * Drops the listeners and the photo view handle so this view no longer references them; the
     * wig matrix is left as it is.
     */
    public void release() {
        deleteListener = null;
        imageViewerRef.clear();
        setOnTouchListener(null);
    }

    /** A copy of the wig placement. */
    public Matrix getTransform() {
        return new Matrix(transform);
    }

    public void resetTransform() {
        transform.reset();
        invalidate();
    }

    private RectF frame() {
        // An untransformed square whose side is half the smaller dimension, centred: a 400 by 600
        // view gives half = 100 and the rect 100,200 to 300,400.
        float half = Math.min(getWidth(), getHeight()) / 4f;
        RectF rect = new RectF(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half);
        return rect;
    }

    private float[] corners() {
        RectF rect = frame();
        // Clockwise from top-left, so after mapping through the placement c[2], c[3] is the
        // top-right corner where the delete circle sits.
        float[] pts = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        transform.mapPoints(pts);
        return pts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] c = corners();
        Path path = new Path();
        path.moveTo(c[0], c[1]);
        path.lineTo(c[2], c[3]);
        path.lineTo(c[4], c[5]);
        path.lineTo(c[6], c[7]);
        path.close();
        canvas.drawPath(path, framePaint);
        canvas.drawCircle(c[2], c[3], deleteRadius, framePaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        handleGesture(event);
        // Returning true whatever super returns keeps this view receiving the whole gesture; super
        // still runs any OnTouchListener and onTouchEvent.
        super.dispatchTouchEvent(event);
        return true;
    }

    private void handleGesture(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // The touch target is 1.5 times the drawn radius, 18 dp around the mapped corner;
                // a hit there is handled as delete and returns before a move start is recorded.
                if (Math.hypot(event.getX() - c[2], event.getY() - c[3]) <= deleteRadius * 1.5f) {
                    if (deleteListener != null && deleteListener.isDeleteEnabled()) {
                        deleteListener.onDeleteClick();
                    }
                    return;
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    lastAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    float px = (event.getX(0) + event.getX(1)) / 2f;
                    float py = (event.getY(0) + event.getY(1)) / 2f;
                    if (lastSpan > 0) {
                        // Scales by the ratio of spans and rotates by the change of angle, both
                        // about the midpoint of pointers 0 and 1: spans of 100 then 120 scale by
                        // 1.2.
                        transform.postScale(span / lastSpan, span / lastSpan, px, py);
                        transform.postRotate(angle - lastAngle, px, py);
                    }
                    lastSpan = span;
                    lastAngle = angle;
                } else {
                    transform.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Index of a finger that stays down: if index 0 lifted, index 1 remains, otherwise
                // index 0 does; taking its position keeps the next one-finger move from jumping.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                lastSpan = 0;
                break;
            default:
                break;
        }
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        // Degrees of the vector from pointer 0 to pointer 1; screen y grows downward, so a rising
        // value is a clockwise turn, matching postRotate.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
