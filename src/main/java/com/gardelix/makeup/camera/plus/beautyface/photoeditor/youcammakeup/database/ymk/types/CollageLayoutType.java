/*
 * A plain value enum with no data or behaviour beyond its four constants.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types;

/** The layout of a collage template; NONE asks for every layout. */
public enum CollageLayoutType {
    NONE, PORTRAIT, LANDSCAPE, SQUARE
}
