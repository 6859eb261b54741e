/*
 * Wraps an Album as a LibraryItem. It passes the album id and cover image id to LibraryItem's
 * constructor, and getCoverImageId reads the image id back from there. The name, photo count and
 * sample flag are copied once at construction.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Album;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.LibraryItem;

/** A folder cell of the library picker; its image is the folder's cover photo. */
public class AlbumItem extends LibraryItem {
    /**
     * Always equal to album.getId(); it can be read directly or through getAlbumId.
     */
    public final long albumId;
    public final String displayName;
    private final int photoCount;
    private final boolean sample;
    private final Album album;

    public AlbumItem(Album album) {
        super(album.getId(), album.getCoverImageId());
        this.albumId = album.getId();
        this.displayName = album.getName();
        // These are copies taken now; later changes to the Album reach this item only through
        // getAlbum.
        this.photoCount = album.getPhotoCount();
        this.sample = album.isSample();
        this.album = album;
    }

    public Album getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getCoverImageId() {
        return getImageId();
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public boolean isSample() {
        return sample;
    }
}
