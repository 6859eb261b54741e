/*
 * Reads the adUnits object of a JSON answer into AdUnit records, each holding its JSON and its url
 * text. getAdUnit looks up one key, and AdUnitsMap.from copies every object entry into an
 * unmodifiable map for later lookups.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad-unit records by key (e.g. the promotion pages of a brand); each record names a download URL.
 */
public class AdUnitsResponse extends BaseResponse {

    public AdUnitsResponse(String responseText) throws IOException, JSONException {
        super(responseText);
    }

    /**
     * A missing or non-object adUnits gives an empty object, so lookups return null and from gives
     * an empty map.
     */
    private JSONObject adUnits() {
        JSONObject units = json.optJSONObject("adUnits");
        return units != null ? units : new JSONObject();
    }

    public AdUnit getAdUnit(String key) {
        JSONObject unit = adUnits().optJSONObject(key);
        return unit != null ? new AdUnit(unit) : null;
    }

    public static class AdUnit {
        public final JSONObject json;
        public final String url;

        public AdUnit(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
            // url is empty text when the record has no url field.
            this.url = this.json.optString("url", "");
        }
    }

    public static final class AdUnitsMap {
        private final Map<String, AdUnit> entries;

        private AdUnitsMap(Map<String, AdUnit> entries) {
            // The entries are copied before being wrapped, so later changes to the caller's map
            // don't show here, and the map can't be changed through getEntries.
            this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        }

        public static AdUnitsMap of(Map<String, AdUnit> entries) {
            return new AdUnitsMap(entries);
        }

        public static AdUnitsMap from(AdUnitsResponse response) {
            Map<String, AdUnit> map = new HashMap<>();
            JSONObject units = response.adUnits();
            for (Iterator<String> keys = units.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject unit = units.optJSONObject(key);
                // Entries whose value is not a JSON object are skipped.
                if (unit != null) {
                    map.put(key, new AdUnit(unit));
                }
            }
            return new AdUnitsMap(map);
        }

        public AdUnit getEntry(String key) {
            return entries.get(key);
        }

        public Map<String, AdUnit> getEntries() {
            return entries;
        }
    }
}
