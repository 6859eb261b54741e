/*
 * Callbacks through which camera code drives its host screen: view visibility, zoom, flash,
 * capture and grid state, captured image URIs, and camera start and stop.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.net.Uri;
import android.view.View;

public interface CameraViewCallbacks {

    void setViewVisible(View view, boolean visible);

    void setZoomState(boolean enabled, float maxZoomLevel, boolean showStepSelectPage);

    void onImageUri(Uri imageUri);

    void setFlashEnabled(boolean enabled);

    void setCaptureEnabled(boolean enabled);

    void onCameraStart();

    void onCameraStop();

    void setGridVisible(boolean visible);
}
