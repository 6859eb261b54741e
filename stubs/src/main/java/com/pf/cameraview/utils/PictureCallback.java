// Stand-in for the camera device view library: a plain view with no camera device behind it.
package com.pf.cameraview.utils;

public interface PictureCallback {
    void onPictureTaken(byte[] data);
}
