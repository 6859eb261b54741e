/*
 * Wraps a makeup category's JSON, read on demand with fallbacks, plus an updated flag kept outside
 * the JSON. MakeupCategoryDao writes the flag to its own column and sets it again after reading,
 * so the flag survives storage but toJson never includes it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

import org.json.JSONObject;

/** A category of downloadable makeup items. */
public class MakeupCategory {
    private final JSONObject json;
    private boolean updated;

    public MakeupCategory(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject toJson() {
        return json;
    }

    public long getId() {
        return json.optLong("id", -1);
    }

    public String getName() {
        return json.optString("name", "");
    }

    /** The name of the category's image resource. */
    public String getImage() {
        return json.optString("image", "");
    }

    public boolean isNew() {
        return json.optBoolean("isNew", false);
    }

    public boolean isVisible() {
        // An absent visible key counts as visible, unlike isNew, which defaults to false.
        return json.optBoolean("visible", true);
    }

    /** Whether the category changed since it was cached. */
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public long getLastModified() {
        return json.optLong("lastModified", 0);
    }
}
