/*
 * Lets callers rebuild a panel without knowing its type.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

/** A camera panel that rebuilds its content from the current state when asked. */
public interface RefreshablePanel {
    void refresh();
}
