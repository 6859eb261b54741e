/*
 * position, from 0 to 1, is the share of the width covered by the after image. onDraw clips each
 * bitmap to its side of the split, stretches both over the whole view, and draws a white line at
 * the split when both images are set. startCompare animates position from 1 to 0 and back without
 * end. prepare resets it to 1, release drops the images, and detaching from the window stops the
 * animation.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows an acne result against the photo it came from: the after image left of a divider that
 * sweeps across the view while comparing, the before image right of it.
 */
public class AcneCompareView extends View {
    private static final long SWEEP_MILLIS = 1500;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dividerPaint = new Paint();
    private Bitmap beforeImage;
    private Bitmap afterImage;
    /**
     * 1 means the after image covers the full width.
     */
    private float position = 1f;
    private ValueAnimator animator;

    public AcneCompareView(Context context) {
        this(context, null);
    }

    public AcneCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerPaint.setColor(Color.WHITE);
        dividerPaint.setStrokeWidth(4f);
    }

    public void setBeforeImage(Bitmap image) {
        beforeImage = image;
        invalidate();
    }

    public void setAfterImage(Bitmap image) {
        afterImage = image;
        invalidate();
    }

    /** Shows the whole after image, ready to compare. */
    public void prepare() {
        stopCompare();
        position = 1f;
        invalidate();
    }

    /** Sweeps the divider back and forth until stopped. */
    public void startCompare() {
        // A running animator is cancelled first, so two animators never write position at the same
        // time.
        stopCompare();
        // The animation runs 1 to 0 in 1.5 s and then reverses, so one full back-and-forth takes 3
        // s.
        animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(SWEEP_MILLIS);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            position = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopCompare() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** Stops comparing and lets go of the images. */
    public void release() {
        stopCompare();
        beforeImage = null;
        afterImage = null;
        invalidate();
    }

    public float getPosition() {
        return position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: with width 1080 and position 0.25 the split is 270, so the after image shows on
        // 0..270 and the before image on 270..1080.
        int split = Math.round(width * position);
        Rect view = new Rect(0, 0, width, height);
        if (beforeImage != null) {
            canvas.save();
            canvas.clipRect(split, 0, width, height);
            // A null source rect draws the whole bitmap stretched over the view, whatever its
            // aspect ratio, so both images are mapped to the same area.
            canvas.drawBitmap(beforeImage, null, view, paint);
            canvas.restore();
        }
        if (afterImage != null) {
            canvas.save();
            canvas.clipRect(0, 0, split, height);
            canvas.drawBitmap(afterImage, null, view, paint);
            canvas.restore();
        }
        if (beforeImage != null && afterImage != null) {
            canvas.drawLine(split, 0, split, height, dividerPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator so that it no longer invalidates a view that is off the
        // window.
        stopCompare();
        super.onDetachedFromWindow();
    }
}
