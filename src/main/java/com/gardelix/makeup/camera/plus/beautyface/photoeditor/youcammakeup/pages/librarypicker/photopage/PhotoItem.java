/*
 * A library item holding an item id and an image id; EMPTY and EMPTY_ALT are two separate
 * instances that both carry -1 for each id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.LibraryItem;

public class PhotoItem extends LibraryItem {

    public static final PhotoItem EMPTY = new PhotoItem(-1, -1);
    public static final PhotoItem EMPTY_ALT = new PhotoItem(-1, -1);

    public PhotoItem(long id, long imageId) {
        super(id, imageId);
    }
}
