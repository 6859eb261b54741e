// Stand-in for the camera device helpers of the live-makeup engine; plain Java.
package com.pf.makeupcam.camera;

import android.graphics.PointF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

/** Turns taps on the preview into focus requests and tells its listener about them. */
public class CameraEventListener {
    public interface FocusListener {
        void onFocusStart();

        void onFocusPoint(PointF point);

        void onFocusComplete();

        default void onFocusFail() {
        }
    }

    private final CameraFeedback feedback;
    private final FocusAreaView focusAreaView;
    private Camera camera;
    private boolean facingBack = true;
    private int displayOrientation;
    private boolean timerEnabled;
    private FocusListener focusListener;

    public CameraEventListener(CameraFeedback feedback, FocusAreaView focusAreaView) {
        this.feedback = feedback;
        this.focusAreaView = focusAreaView;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }

    public boolean isFacingBack() {
        return facingBack;
    }

    public void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setTimerEnabled(boolean enabled) {
        timerEnabled = enabled;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public void setFocusListener(FocusListener listener) {
        focusListener = listener;
    }

    /** A tap focuses at the tapped point (in view coordinates); handled when there is a camera. */
    public boolean onSingleTap(View view, MotionEvent event) {
        if (camera == null) {
            return false;
        }
        PointF point = new PointF(event.getX(), event.getY());
        if (focusAreaView != null) {
            focusAreaView.showFocusAt(point);
        }
        if (focusListener != null) {
            focusListener.onFocusStart();
            focusListener.onFocusPoint(point);
            focusListener.onFocusComplete();
        }
        if (feedback != null) {
            feedback.play(CameraFeedback.SOUND_FOCUS);
        }
        return true;
    }

    /** A long press does what a tap does. */
    public void onLongPress(View view, MotionEvent event) {
        onSingleTap(view, event);
    }
}
