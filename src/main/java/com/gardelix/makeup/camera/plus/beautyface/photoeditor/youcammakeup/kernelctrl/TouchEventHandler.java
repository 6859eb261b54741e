/*
 * Callback contract the editor's image view uses to pass on its touch events and its view, and to
 * settle touches that are still pending.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

/**
 * Receives the touches of the editor's image view.
 */
public interface TouchEventHandler {

    void onTouch(MotionEvent event, Boolean flag);

    void setView(View view);

    void flushPending(Boolean invokesPendingEvents);
}
