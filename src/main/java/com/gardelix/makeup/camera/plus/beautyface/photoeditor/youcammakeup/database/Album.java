/*
 * Immutable value for one photo folder, built once by AlbumDao from a media-store query and then
 * only read through its getters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

/** A folder (media-store bucket) of photos of the device. */
public class Album {
    private final long id;
    private final String name;
    private final int photoCount;
    private final long coverImageId;
    private final long dateModified;
    private final String path;
    /**
     * The folder's position, counting from 0, in the list AlbumDao built.
     */
    private final long sortOrder;
    private final boolean sample;

    public Album(long id, String name, int photoCount, long coverImageId, long dateModified, String path, long sortOrder, boolean sample) {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.coverImageId = coverImageId;
        this.dateModified = dateModified;
        this.path = path;
        this.sortOrder = sortOrder;
        this.sample = sample;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same value as getName: the folder's display name.
     */
    public String getTitle() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * When built by AlbumDao, this is the media-store id of the folder's newest photo, taken from
     * the first row of a newest-first query.
     */
    public long getCoverImageId() {
        return coverImageId;
    }

    public long getDateModified() {
        return dateModified;
    }

    /**
     * When built by AlbumDao, this is the file path of the folder's newest photo, not the folder's
     * own path.
     */
    public String getPath() {
        return path;
    }

    /**
     * AlbumDao always builds folders with this set to false.
     */
    public boolean isSample() {
        return sample;
    }
}
