/*
 * A callback pair for the message channel going up and down; MessageDispatcher calls
 * onDisconnected when its socket ends or it is closed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.callback;

/** Told about the state of the consultation call's message channel. */
public interface CallListener {
    void onConnected();

    void onDisconnected();
}
