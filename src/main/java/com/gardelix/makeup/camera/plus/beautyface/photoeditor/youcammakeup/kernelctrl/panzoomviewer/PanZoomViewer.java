/*
 * Adds pan and pinch zoom on top of ImageViewer by posting scale and translation onto the fitted
 * imageMatrix, while zoom tracks the factor relative to the fit. onTouchEvent offers each event to
 * the TouchListener first, then feeds the ScaleGestureDetector, whose onScale calls zoomBy, and
 * treats single-finger moves as pans. After each change, keepInView shifts the matrix so the image
 * cannot be dragged off the view, and StatusManager is told the zoom state. resetView clears zoom
 * and refits.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;

/**
 * The image viewer of the editor: one finger pans and two fingers zoom the shown image, between
 * the fitted size and {@link #MAX_SCALE} times it. A touch listener may take touches first.
 */
public class PanZoomViewer extends ImageViewer {
    static final float MAX_SCALE = 8f;

    public enum ZoomState {
        FITTED, ZOOMED_IN
    }

    /** Sees every touch first; returning true keeps it from panning and zooming. */
    public interface TouchListener {
        boolean onTouch(PanZoomViewer view, MotionEvent event, ImageViewer.ViewerTouchInfo info);
    }

    private final ScaleGestureDetector scaleDetector;
    private TouchListener touchListener;
    /**
     * 1 means fitted. The value is relative to the fitted matrix, not to image pixels, and only
     * resetView sets it back.
     */
    private float zoom = 1f;
    /**
     * Last pointer position, used to turn ACTION_MOVE positions into pan deltas.
     */
    private float lastX;
    private float lastY;
    private boolean wigLayerVisible;
    /**
     * Copied on the way in and out, so callers cannot change it through a shared reference.
     */
    private final RectF watermarkClickRect = new RectF();

    public PanZoomViewer(Context context) {
        // Null attrs means no XML attributes; the two-argument constructor creates the scale
        // detector, so both paths get one.
        this(context, null);
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last scale event, so factors multiply:
                // 1.1 then 1.1 gives zoom 1.21.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public float getZoom() {
        return zoom;
    }

    /** The image shown; null before a buffer is loaded. */
    public android.graphics.Bitmap getSource() {
        return getBitmap();
    }

    /** Completes with true once the viewer holds an image; buffers load synchronously here. */
    public com.google.common.util.concurrent.ListenableFuture<Boolean> getFuture() {
        // Returns an already completed future, so listeners run at once; its value is false while
        // no bitmap is set.
        return com.google.common.util.concurrent.Futures.immediateFuture(getBitmap() != null);
    }

    public ZoomState getZoomState() {
        // Any zoom above 1, even 1.01, counts as ZOOMED_IN.
        return zoom > 1f ? ZoomState.ZOOMED_IN : ZoomState.FITTED;
    }

    /** Back to the fitted image. */
    public void resetView() {
        // Resets zoom along with the matrix, so later zoomBy calls start again from 1.
        zoom = 1f;
        fitImage();
        StatusManager.getInstance().notifyZoomState(ZoomState.FITTED, 0);
        invalidate();
    }

    public void reloadBuffer(ImageLoader.BufferName name) {
        // Fresh LoadOptions leave resetZoom false, so the current pan and zoom stay when the
        // buffer keeps its size.
        loadBuffer(name, new ImageLoader.LoadOptions());
    }

    public void setWigLayerVisible(boolean visible) {
        wigLayerVisible = visible;
        invalidate();
    }

    public boolean isWigLayerVisible() {
        return wigLayerVisible;
    }

    /** The view area where a tap opens the watermark settings; empty when there is none. */
    public RectF getWatermarkClickRect() {
        return new RectF(watermarkClickRect);
    }

    public void setWatermarkClickRect(RectF rect) {
        // A null argument clears the area to an empty rect.
        watermarkClickRect.set(rect != null ? rect : new RectF());
    }

    void zoomBy(float factor, float focusX, float focusY) {
        // Example: zoom 6 with factor 2 clamps to 8, so applied is 8/6 ≈ 1.333 and the matrix
        // scales by that much. Zoom 1 with factor 0.5 gives applied 1 and no change.
        float target = Math.max(1f, Math.min(MAX_SCALE, zoom * factor));
        float applied = target / zoom;
        zoom = target;
        // Scaling around the focus keeps the point under the fingers fixed before keepInView
        // adjusts the position.
        imageMatrix.postScale(applied, applied, focusX, focusY);
        keepInView();
        // Reports zoom as a whole percentage, e.g. 1.254 gives 125.
        StatusManager.getInstance().notifyZoomState(getZoomState(), Math.round(zoom * 100));
        invalidate();
    }

    private void panBy(float dx, float dy) {
        // Deltas are view pixels added after the existing scale, so the image follows the finger
        // exactly until keepInView clamps it.
        imageMatrix.postTranslate(dx, dy);
        keepInView();
        invalidate();
    }

    /** Keeps a zoomed image over the view and a smaller one centred. */
    private void keepInView() {
        // Example on x for a 1000 px view: a 600 px wide image at left 100 moves by 100 to sit
        // centred at 200. A 2000 px image at left 50 moves by -50. One spanning -1200..800 moves
        // by 200, so its right edge meets the view's.
        RectF rect = getImageRect();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled viewer returns false, so the touch goes on to the parent.
        if (!isEnabled()) {
            return false;
        }
        // touchInfo uses the matrix as it stands. A true result also keeps the event from the
        // scale detector, so a pinch in progress misses those events.
        if (touchListener != null && touchListener.onTouch(this, event, touchInfo(event.getX(), event.getY()))) {
            return true;
        }
        // The detector sees every event before the pan logic, so isInProgress is current when
        // checked below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs one finger, no pinch and a zoomed image; at zoom 1 a drag does
                // nothing.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && zoom > 1f) {
                    panBy(event.getX() - lastX, event.getY() - lastY);
                }
                // The last position is updated even when no pan happens, so a pan starting after a
                // pinch does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues from a finger that stays down: index 1 if index 0 lifted, otherwise
                // index 0. This keeps the image from jumping when the panning finger changes.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Always consumes the event, so later MOVE and UP events of the gesture keep arriving
        // here.
        return true;
    }
}
