/*
 * Shows an image through a matrix built from two parts: baseMatrix fits and centres the drawable
 * in the view, and userMatrix collects the user's pans and zooms, applied after it in applyMatrix.
 * Touches arrive through dispatchTouchEvent or, from another view, directly through handleTouch,
 * and both update the same userMatrix and scale. A new drawable clears the user's changes, while a
 * size change refits only the base.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image that the user pans with one finger and zooms with two. Another view can hand it its
 * touches (handleTouch), so two images move together.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper limit of the user zoom on top of the fitted size; the lower limit is 1, the fitted
     * size itself.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private float lastX;
    private float lastY;
    private float lastSpacing;
    /**
     * Product of all applied zoom factors, kept between 1 and MAX_SCALE by the clamp in
     * handleTouch.
     */
    private float scale = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    /** True while there is an image to move. */
    public boolean isTouchable() {
        return getDrawable() != null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isTouchable()) {
            // Handled before the superclass, so the image moves even if a listener consumes the
            // event.
            handleTouch(event, true);
        }
        // Returns true while there is an image, so the view keeps getting the rest of a gesture
        // after ACTION_DOWN.
        return super.dispatchTouchEvent(event) || isTouchable();
    }

    /**
     * Pans or zooms by the gesture. fromSelf is false when another view hands its touches on;
     * both kinds move the image the same way.
     */
    public void handleTouch(MotionEvent event, boolean fromSelf) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starts the pinch from the current finger distance, so the first move does not
                // jump.
                lastSpacing = spacing(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger still down becomes the pan anchor: lifting pointer 0 keeps pointer 1,
                // and lifting any other keeps pointer 0. Without this the next one-finger move
                // would jump by the gap between the fingers.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    // Skips a zero distance, which would divide by zero or collapse the factor to
                    // zero.
                    if (lastSpacing > 0 && spacing > 0) {
                        // Clamps so that scale stays between 1 and MAX_SCALE. For example, at
                        // scale 3 with the fingers twice as far apart, min(4/3, 2) = 1.33,
                        // reaching 4; at scale 1 a halved distance gives max(1, 0.5) = 1, so the
                        // image does not shrink.
                        float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, spacing / lastSpacing));
                        scale *= factor;
                        // Zooms about the midpoint of the first two fingers, so that point stays
                        // under them.
                        userMatrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                    lastSpacing = spacing;
                } else {
                    // Pans by the distance moved since the last event.
                    userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                applyMatrix();
                break;
            default:
                break;
        }
    }

    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (userMatrix == null) {
            // called by the ImageView constructor, before this view's fields are set
            return;
        }
        userMatrix.reset();
        scale = 1f;
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centres the image inside the view, as large as fits. */
    private void fitImage() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        // Without a drawable or a laid-out size, the base stays the identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // For example, a 1000x500 view and a 2000x2000 image give min(0.5, 0.25) = 0.25, so
            // the image is drawn at 500x500 and moved 250 right and 0 down.
            float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
            baseMatrix.postScale(fit, fit);
            baseMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2, (getHeight() - drawable.getIntrinsicHeight() * fit) / 2);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // User changes are applied after the fit, so pans are measured in view pixels.
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }
}
