// Stand-in for the camera device view library: a plain view with no camera device behind it.
package com.pf.cameraview.utils;

public interface PictureCallback {
    void onPictureTaken(byte[] data);

    /** The shutter fired; the picture is on its way. */
    default void onShutter() {
    }

    /** The uncompressed picture, when the device delivers one. */
    default void onRawPictureTaken(byte[] data) {
    }
}
