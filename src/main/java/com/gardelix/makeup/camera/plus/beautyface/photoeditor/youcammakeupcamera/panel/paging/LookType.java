/*
 * Names the kinds of rows the live camera's look list can hold, from original look to placeholder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging;

/** What a row of the live camera's look list shows. */
public enum LookType {
    ORIGINAL,
    BUILT_IN,
    DOWNLOADED,
    PREMIUM,
    MAKEUP_COLLECTION,
    SHOP,
    USERMADE,
    VIDEO_CONSULTATION,
    DIVIDER,
    PLACEHOLDER
}
