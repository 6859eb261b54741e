/*
 * Turns pinch gestures into camera zoom. A ScaleGestureDetector calls onScaleBegin, onScale and
 * onScaleEnd, which keep a running pinch percent, snap it through setZoomLevel to the nearest
 * ratio the camera supports, and show that ratio as text. The text appears when a pinch starts and
 * hides 800 ms after it ends. setCamera binds a new camera, resets the shown ratio to 100 and
 * hides the text at once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.Log;

import java.util.List;
import java.util.Locale;

/**
 * Pinch zoom of the camera preview: it zooms the bound camera and shows the zoom ratio ("1.5x")
 * while the pinch lasts. Zoom levels are ratios in percent (100 is no zoom), as the camera reports
 * them.
 */
public class CameraZoomView extends TextView implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "CameraZoomView";
    private static final long HIDE_DELAY_MS = 800L;

    private final Runnable hideRunnable = () -> setVisibility(View.INVISIBLE);
    private Camera camera;
    private static final int MAX_PINCH_PERCENT = 1000;
    private float pinchZoomPercent = 100F;
    private int zoomRatio = 100;

    public CameraZoomView(Context context) {
        super(context);
    }

    public CameraZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The camera to zoom; null when it is released. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        // Each new camera makes the next pinch start from 100 percent; the camera's own zoom is
        // not changed here.
        zoomRatio = 100;
        removeCallbacks(hideRunnable);
        setVisibility(View.INVISIBLE);
    }

    /** Zooms to the supported ratio closest to zoomPercent (100 = no zoom). */
    public void setZoomLevel(int zoomPercent) {
        Camera target = camera;
        if (target == null) {
            return;
        }
        try {
            Camera.Parameters parameters = target.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            List<Integer> ratios = parameters.getZoomRatios();
            int best = 0;
            // Keeps the index whose ratio is nearest; the strict less-than keeps the earlier index
            // on a tie. With ratios 100, 150, 200 and zoomPercent 170, the gaps are 70, 20 and 30,
            // so index 1 is set and the text reads 1.5x.
            for (int i = 0; i < ratios.size(); i++) {
                if (Math.abs(ratios.get(i) - zoomPercent) < Math.abs(ratios.get(best) - zoomPercent)) {
                    best = i;
                }
            }
            // setZoom takes the index into the ratio list, not the percent.
            parameters.setZoom(best);
            target.setParameters(parameters);
            zoomRatio = ratios.get(best);
            setText(String.format(Locale.US, "%.1fx", zoomRatio / 100F));
        } catch (RuntimeException e) {
            Log.error(TAG, "setZoomLevel", e);
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (camera == null) {
            return false;
        }
        // Starts from the ratio actually set, so a new pinch carries on from the current zoom.
        pinchZoomPercent = zoomRatio;
        // Stops a hide posted by the previous pinch from hiding the text in the middle of this
        // gesture.
        removeCallbacks(hideRunnable);
        setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scales by the span change since the last event, and the floor of 1 avoids dividing by
        // zero. Spans of 200 then 220 give a factor of 1.1, which moves 150 to 165; the result is
        // kept within 100 to 1000.
        float factor = detector.getCurrentSpan() / Math.max(1F, detector.getPreviousSpan());
        pinchZoomPercent = Math.min(MAX_PINCH_PERCENT, Math.max(100F, pinchZoomPercent * factor));
        setZoomLevel(Math.round(pinchZoomPercent));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        postDelayed(hideRunnable, HIDE_DELAY_MS);
    }
}
