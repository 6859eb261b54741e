/*
 * A plain value enum of two listing orders, with no attached data.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types;

/** The order the content server lists content in. */
public enum OrderType {
    NEWEST, POPULAR
}
