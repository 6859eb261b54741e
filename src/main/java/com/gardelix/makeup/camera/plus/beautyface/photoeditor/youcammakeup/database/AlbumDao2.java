package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

/** File records of photos by id. */
public class AlbumDao2 extends FileDao {
    /** The file record with the media-store id, or null. */
    public Album2 getAlbumById(long fileId) {
        FileObj file = getFile(fileId);
        return file == null ? null : new Album2(file.getId(), file.getPath());
    }
}
