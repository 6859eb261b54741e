/*
 * A deprecated callback with three outcomes that carry no data: success, error and cancel.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

@Deprecated
public interface LegacyListener {
    @Deprecated
    void onSuccess();

    @Deprecated
    void onError();

    @Deprecated
    void onCancel();
}
