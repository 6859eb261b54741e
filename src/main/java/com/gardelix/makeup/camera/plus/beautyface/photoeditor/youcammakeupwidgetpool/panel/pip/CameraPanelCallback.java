/*
 * Callbacks that the picture-in-picture camera panel calls on its hosting page for link handling,
 * camera access and ending the colour-grid busy state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.pip;

import android.net.Uri;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;

/** What the picture-in-picture camera panel needs from the page that shows it. */
public interface CameraPanelCallback {
    /** Whether the page opens this link itself. */
    boolean isSupportedUri(Uri uri);

    ActivityCameraHost getCameraHost();

    /** Ends the busy state shown while the panel loads a colour grid by the named method. */
    void getColorGrid(String method);
}
