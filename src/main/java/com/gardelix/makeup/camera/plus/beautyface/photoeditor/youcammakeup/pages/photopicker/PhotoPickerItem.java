package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.photopicker;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Album2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoItem;

/**
 * Keeps the Photo and Album2 behind a PhotoItem. The base item takes their ids, so neither may be
 * null. The loader skips nulls before building one.
 */
final class PhotoPickerItem extends PhotoItem {
    final Photo photo;
    final Album2 album;

    PhotoPickerItem(Photo photo, Album2 album) {
        super(photo.getId(), album.getId());
        this.photo = photo;
        this.album = album;
    }
}
