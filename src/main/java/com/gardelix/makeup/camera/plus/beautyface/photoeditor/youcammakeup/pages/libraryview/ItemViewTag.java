/*
 * Holds only the ItemState enum; the private constructor keeps the class from being instantiated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.libraryview;

/** The load state of a library cell's image. */
public final class ItemViewTag {
    private ItemViewTag() {
    }

    public enum ItemState {
        Init, Loading, Loaded, Error
    }
}
