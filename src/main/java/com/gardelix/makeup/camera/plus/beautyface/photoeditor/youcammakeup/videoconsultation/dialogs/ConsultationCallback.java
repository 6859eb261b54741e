/*
 * Four notifications an implementer receives: start, a string event, stop and error.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.dialogs;

public interface ConsultationCallback {

    void onStart();

    void onMessage(String event);

    void onStop();

    void onError();
}
