/*
 * A process-wide singleton, created eagerly at class load, that holds one captured photo path. The
 * field is volatile, so a path set on one thread is visible to others, and it stays set until it
 * is overwritten.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

/**
 * Remembers the path of the last photo taken by the camera until the launcher picks it up.
 */
public final class Camera {

    private static final Camera INSTANCE = new Camera();

    private volatile String capturedPath;

    private Camera() {
    }

    public static Camera getInstance() {
        return INSTANCE;
    }

    public String getCapturedPath() {
        return capturedPath;
    }

    public void setCapturedPath(String path) {
        this.capturedPath = path;
    }
}
