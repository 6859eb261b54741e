/*
 * Wraps a template's JSON and reads its fields on demand with fallbacks. The String constructor
 * parses the text and throws JSONException when it is not a JSON object, while a null object
 * becomes an empty one. getJson and toString both give back the JSON text.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** A downloadable template (look, collage, result page) as listed by the server. */
public class MakeupTemplate {
    private final JSONObject json;

    public MakeupTemplate(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public MakeupTemplate(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public String getJson() {
        return json.toString();
    }

    public String getGuid() {
        return json.optString("guid", "");
    }

    public String getKey() {
        // Without a key field the guid stands in, so when both are absent the result is an empty
        // string.
        return json.optString("key", getGuid());
    }

    public String getType() {
        return json.optString("type", "");
    }

    public long getFileSize() {
        return json.optLong("fileSize", 0);
    }

    public java.net.URI getDownloadUri() {
        String url = json.optString("downloadurl", "");
        return TextUtils.isEmpty(url) ? java.net.URI.create("") : java.net.URI.create(url);
    }

    @Override
    public String toString() {
        return getJson();
    }
}
