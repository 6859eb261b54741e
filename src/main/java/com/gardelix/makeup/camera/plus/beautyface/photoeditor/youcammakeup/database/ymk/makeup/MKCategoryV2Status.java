/*
 * Reads a category's id and lastModified from its JSON, falling back to -1 and 0 when absent; a
 * null JSON acts as an empty object.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

import org.json.JSONObject;

/** Last-modified stamp of one makeup category, used to decide if a cached list is stale. */
public class MKCategoryV2Status {
    private final JSONObject json;

    public MKCategoryV2Status(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public long getId() {
        return json.optLong("id", -1);
    }

    public long getLastModified() {
        return json.optLong("lastModified", 0);
    }
}
