/*
 * Holds a look's guid and thumbnail path as an immutable pair, set once by the constructor with no
 * null checks.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

/** A look a template brings: its guid and where its thumbnail goes. */
public class MakeupLookInfo {
    private final String guid;
    private final String thumbnailPath;

    public MakeupLookInfo(String guid, String thumbnailPath) {
        this.guid = guid;
        this.thumbnailPath = thumbnailPath;
    }

    public String getGuid() {
        return guid;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
