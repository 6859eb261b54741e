// Stand-in for the camera device library's factory: only the choice of camera API is kept.
package com.pf.pfcamera;

public final class PfCameraFactory {
    private PfCameraFactory() {
    }

    /** Which platform camera API the library drives. */
    public enum CameraLibrary {
        CAMERA_1, CAMERA_2
    }
}
