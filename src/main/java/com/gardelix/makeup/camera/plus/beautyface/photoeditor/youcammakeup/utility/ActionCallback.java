package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

/**
 * Callbacks for starting, stopping and cancelling an action.
 */
public interface ActionCallback {
    void onStart();

    void onStop();

    void onCancel();
}
