/*
 * Holds one look's guid, name and item id. Only the name can change, through setName, which
 * returns the same object so calls can chain before build.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.look;

/** A row of the LookInfo table as the look list reads it: guid, name and its makeup item id. */
public class LookInfo {
    private final String guid;
    private String name;
    private final long metadataId;

    public LookInfo(String guid, String name, long metadataId) {
        this.guid = guid;
        this.name = name;
        this.metadataId = metadataId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public long getMetadataId() {
        return metadataId;
    }

    public LookInfo setName(String name) {
        this.name = name;
        return this;
    }

    /** A copy with the values set so far. */
    public LookInfo build() {
        // Later setName calls on this object do not affect the returned copy.
        return new LookInfo(guid, name, metadataId);
    }
}
