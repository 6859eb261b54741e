/*
 * Holds only an enum naming how the editor came to switch faces; the class cannot be instantiated
 * from outside.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

/**
 * What made the editor switch to another face of the photo.
 */
public final class FaceChangeController {

    public enum Source {
        SWITCH_FACE_BUTTON, FACE_LIST, AUTO
    }

    private FaceChangeController() {
    }
}
