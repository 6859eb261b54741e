package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.photopicker;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoItem;

/**
 * Keeps the Photo and AlbumEntry behind a PhotoItem. The base item takes their ids, so neither may be
 * null. The loader skips nulls before building one.
 */
final class PhotoPickerItem extends PhotoItem {
    final Photo photo;
    final AlbumEntry album;

    PhotoPickerItem(Photo photo, AlbumEntry album) {
        super(photo.getId(), album.getId());
        this.photo = photo;
        this.album = album;
    }
}
