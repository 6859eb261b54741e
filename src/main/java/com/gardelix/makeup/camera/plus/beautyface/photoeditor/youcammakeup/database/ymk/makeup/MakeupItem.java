/*
 * Wraps one item tree node's JSON and reads fields on demand with fallbacks, so a missing key
 * never throws. A null JSON becomes an empty object, which gives an id of -1, empty strings and a
 * lastModified of 0. toJson hands out the same object, so changes made to it show through the
 * getters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

import org.json.JSONObject;

/** A node of the makeup item tree (a category or an item) as the server lists it. */
public class MakeupItem {
    private final JSONObject json;

    public MakeupItem(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public long getId() {
        return json.optLong("id", -1);
    }

    public String getGuid() {
        return json.optString("guid", "");
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getType() {
        return json.optString("type", "");
    }

    public long getLastModified() {
        return json.optLong("lastModified", 0);
    }

    public JSONObject toJson() {
        return json;
    }
}
