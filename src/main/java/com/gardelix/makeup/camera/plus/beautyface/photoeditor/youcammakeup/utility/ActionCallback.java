package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

/**
 * Callbacks for starting, stopping, cancelling and finishing an action; the outcome hooks do nothing unless overridden.
 */
public interface ActionCallback {
    void onStart();

    void onStop();

    void onCancel();

    default void onSuccess() {
    }

    default void onError() {
    }

    default void onBack() {
    }

    default void onStartTrial() {
    }
}
