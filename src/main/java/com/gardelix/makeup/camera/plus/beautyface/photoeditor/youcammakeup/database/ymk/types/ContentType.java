/*
 * A plain value enum of three content kinds, with no attached data.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types;

/** The kind of content an event lists. */
public enum ContentType {
    LOOK, COLLAGE, PHOTO
}
