/*
 * Wraps one notice's JSON object and reads each field on demand through optLong or optString, so a
 * missing or mistyped field gives the fallback instead of throwing. A null object is replaced by
 * an empty one, so every getter still works and returns its default.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.notice;

import org.json.JSONObject;

import java.util.Date;

/** A notice (what's new) as the server lists it. */
public class NoticeData {
    private final JSONObject json;

    public NoticeData(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public long getId() {
        // -1 marks a notice without a noticeId, or one whose value can't be read as a number.
        return json.optLong("noticeId", -1);
    }

    public String getFeature() {
        return json.optString("feature", "");
    }

    public String getDescription() {
        return json.optString("description", "");
    }

    public String getActionName() {
        return json.optString("actionName", "");
    }

    public String getActionUrl() {
        return json.optString("actionUrl", "");
    }

    public Date getDate() {
        // publishDate is taken as milliseconds since the epoch, as Date(long) expects; when it is
        // absent the date is the epoch itself (0).
        return new Date(json.optLong("publishDate", 0));
    }
}
