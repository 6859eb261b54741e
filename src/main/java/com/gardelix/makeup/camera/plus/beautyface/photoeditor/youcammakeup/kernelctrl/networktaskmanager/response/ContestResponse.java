/*
 * Parses a contest reply into ContestEntry objects, or wraps a list the caller already has. Each
 * entry keeps its source JSON so it can become ContentValues for a database row that also stores
 * the whole JSON string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestResponse extends BaseResponse {

    private final List<ContestEntry> contests = new ArrayList<ContestEntry>();

    public ContestResponse(final String responseStr) throws IOException, JSONException {
        super(responseStr);

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        // A missing contestList counts as zero contests instead of throwing.
        final JSONArray contestList = this.json.optJSONArray("contestList");
        final int length = contestList != null ? contestList.length() : 0;
        for (int i = 0; i < length; ++i) {
            // getJSONObject throws JSONException when an element is not an object, which aborts
            // the whole constructor.
            this.contests.add(new ContestEntry(contestList.getJSONObject(i)));
        }
    }

    /**
     * Copies the given entries into this response's own list without parsing any JSON.
     */
    public ContestResponse(List<ContestEntry> contests) {
        this.contests.addAll(contests);
    }

    public List<ContestEntry> getContests() {
        return this.contests;
    }

    public static class ContestEntry {
        private final JSONObject json;
        public final String guid;
        public final int contestId;
        public final String imageUrl;
        public final long endDate;

        /**
         * Missing keys fall back to the org.json defaults: an empty string for guid and imageUrl,
         * and 0 for contestId and endDate.
         */
        public ContestEntry(final JSONObject json) {
            this.json = json;
            this.guid = json.optString("guid");
            this.contestId = json.optInt("contestId");
            this.imageUrl = json.optString("imageURL");
            this.endDate = json.optLong("endDate");
        }

        /**
         * Always writes Ext_1 and Ext_2 as empty strings and puts the full source JSON in
         * JsonString; imageUrl gets no column of its own.
         */
        public ContentValues toContentValues() {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("ContestId", this.contestId);
            contentValues.put("ContestGUID", this.guid);
            contentValues.put("ContestEndDate", this.endDate);
            contentValues.put("Ext_1", "");
            contentValues.put("Ext_2", "");
            contentValues.put("JsonString", this.json.toString());
            return contentValues;
        }
    }
}
