/*
 * Adds to the fling gesture callbacks a hook for an accessibility action and a query whether
 * accessibility handling is enabled.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;

public interface AccessibilityActionListener extends FlingGestureListener {
    void onAccessibilityAction();
    boolean isAccessibilityEnabled();
}
