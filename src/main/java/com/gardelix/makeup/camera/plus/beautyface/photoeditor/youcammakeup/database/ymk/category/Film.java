/*
 * Wraps one film's JSON and reads its fields on demand with fallbacks; FilmDao stores this object
 * as text and rebuilds a Film from it. A null JSON becomes an empty object, so the ids and
 * lastModified read -1 and the strings read empty.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.ItemBase;

import org.json.JSONObject;

import java.net.URI;

/** A beauty-tip film of a category. */
public class Film extends ItemBase {
    private final JSONObject json;

    public Film(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject toJson() {
        return json;
    }

    public long getFilmId() {
        return json.optLong("filmId", -1);
    }

    public long getId() {
        return getFilmId();
    }

    @Override
    public long getCategoryId() {
        return json.optLong("categoryId", -1);
    }

    public String getDescription() {
        return json.optString("description", "");
    }

    public String getSource() {
        return json.optString("source", "");
    }

    public URI getLink() {
        return uri(json.optString("link", ""));
    }

    public URI getThumbnail() {
        return uri(json.optString("thumbnail", ""));
    }

    public URI getThumbnailUri() {
        return getThumbnail();
    }

    @Override
    public long getLastModified() {
        return json.optLong("lastModified", -1);
    }

    /**
     * An absent link or thumbnail gives an empty URI, not null; URI.create throws
     * IllegalArgumentException on a malformed string.
     */
    private static URI uri(String s) {
        return s.isEmpty() ? URI.create("") : URI.create(s);
    }
}
