/*
 * Holds a list of notices, either passed in by the caller or read from the answer's "notices"
 * array. It also gives the answer's two timestamps, which are read from the JSON on each call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.notice.NoticeData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A page of notices and the time of the newest one.
 */
public class NoticeListResponse extends BaseResponse {

    private final List<NoticeData> notices;

    public NoticeListResponse(String responseText) throws IOException, JSONException {
        this(responseText, null);
    }

    /**
     * With {@code notices} null the notices are read from the answer's "notices" array.
     */
    public NoticeListResponse(String responseText, List<NoticeData> notices) throws IOException, JSONException {
        super(responseText);
        // A non-empty given list wins and is copied. A null or empty list falls through to
        // parsing, so passing an empty list acts like passing null.
        if (notices != null && !notices.isEmpty()) {
            this.notices = new ArrayList<>(notices);
        } else {
            List<NoticeData> list = new ArrayList<>();
            JSONArray array = json.optJSONArray("notices");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(new NoticeData(array.getJSONObject(i)));
                }
            }
            this.notices = list;
        }
    }

    public List<NoticeData> getNotices() {
        // A read-only view over the stored list.
        return Collections.unmodifiableList(notices);
    }

    public long getTimestamp() {
        return json.optLong("timestamp");
    }

    /**
     * The time of the newest notice.
     */
    public long getLatest() {
        // Falls back to "timestamp" when "latest" is absent, and to 0 when both are; for example
        // an answer with only "timestamp": 500 gives 500.
        return json.optLong("latest", getTimestamp());
    }
}
