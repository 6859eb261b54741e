/*
 * Feeds every touch on the views it listens to into both a gesture detector and a pinch-scale
 * detector. Confirmed single taps and long presses go to the camera listener along with the view
 * last touched. Flings go to the optional fling listener, and scale gestures are handled by the
 * CameraZoomView, which acts as the scale listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.CameraEventListener;

public class MotionEventDispatcher implements View.OnTouchListener
{
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Set at the top of each onTouch, before the detectors run, so their callbacks report the view
     * that received the current event.
     */
    private View touchedView;
    
    public MotionEventDispatcher(final Context context, final CameraEventListener cameraEventListener, final CameraZoomView cameraZoomView, final FlingGestureListener flingGestureListener) {
        this.gestureDetector = new GestureDetector(context, new FlingGestureListener.SimpleGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
                Log.debug("MotionEventDispatcher", "onSingleTapConfirmed");
                return cameraEventListener.onSingleTap(MotionEventDispatcher.this.touchedView, motionEvent);
            }
            
            @Override
            public void onFling(final FlingGestureListener.Direction direction) {
                // The fling listener may be null, in which case flings are ignored.
                if (flingGestureListener != null) {
                    flingGestureListener.onFling(direction);
                }
            }
            
            @Override
            public void onLongPress(final MotionEvent motionEvent) {
                cameraEventListener.onLongPress(MotionEventDispatcher.this.touchedView, motionEvent);
            }
        });
        this.scaleDetector = new ScaleGestureDetector(context, cameraZoomView);
    }
    
    @Override
    public boolean onTouch(final View touchedView, final MotionEvent motionEvent) {
        this.touchedView = touchedView;
        this.gestureDetector.onTouchEvent(motionEvent);
        this.scaleDetector.onTouchEvent(motionEvent);
        // Returning true for every event, ACTION_DOWN included, keeps the rest of each gesture
        // flowing to this listener.
        return true;
    }
}
