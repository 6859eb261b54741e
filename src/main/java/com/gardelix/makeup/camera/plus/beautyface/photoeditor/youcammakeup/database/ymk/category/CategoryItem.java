/*
 * Wraps one category's JSON object and reads each field on demand with a fallback, so a missing
 * key never throws; CategoryDao stores this same object. A null JSON becomes an empty object,
 * which makes getId and getLastModified return -1 and getName return an empty string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.ItemBase;

import org.json.JSONObject;

import java.net.URI;

/** A "more makeup" category as the server lists it (id, names, cover image, order, new mark). */
public class CategoryItem extends ItemBase {
    private final JSONObject json;

    public CategoryItem(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject toJson() {
        return json;
    }

    public long getId() {
        return json.optLong("categoryId", -1);
    }

    @Override
    public long getCategoryId() {
        return getId();
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getLongName() {
        // Falls back to getName, so with neither key present the result is an empty string.
        return json.optString("longName", getName());
    }

    public URI getCoverUri() {
        String url = json.optString("coverImgURL", "");
        // An empty or absent URL gives null rather than an empty URI; a malformed one makes
        // URI.create throw IllegalArgumentException.
        return url.isEmpty() ? null : URI.create(url);
    }

    public int getSortOrder() {
        return json.optInt("sortOrder", 0);
    }

    public boolean isNew() {
        return json.optBoolean("showNew", false);
    }

    @Override
    public boolean isShowNew() {
        return isNew();
    }

    @Override
    public long getLastModified() {
        return json.optLong("lastModified", -1);
    }

    public String toLogString(long index) {
        return "[" + index + "] id=" + getId() + ", name=" + getName() + ", lastModified=" + getLastModified();
    }
}
