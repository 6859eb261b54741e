/*
 * Reports whether the implementing object is currently in its toggled state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel;

public interface Toggleable {
    boolean isToggled();
}
