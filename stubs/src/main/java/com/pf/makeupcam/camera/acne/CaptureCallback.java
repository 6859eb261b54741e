// Stand-in for the native acne detection engine; plain Java value types.
package com.pf.makeupcam.camera.acne;

public interface CaptureCallback {
    void onCaptured(CaptureResult captureResult);

    /** The photo is taken; the preview may stop. */
    default void onImageReady() {
    }
}
