/*
 * Parses an ad-unit JSON response into an AdUnit header and a list of AdUnitItem entries, each of
 * which may carry a WeekStartPage. The outer constructor requires the "adUnit" object and the
 * "adUnitItems" array, and passes each JSON object down to the nested constructors. Most missing
 * scalar fields fall back to org.json's opt* defaults. A bad item or a bad week-start page is
 * logged or dropped instead of failing the whole parse.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.JsonUtility;
import com.pf.common.utility.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdUnitContent {
    private final AdUnit adUnit;
    private final List<AdUnitItem> adUnitItems;

    /**
     * Throws JSONException if "adUnit" is not an object or "adUnitItems" is not an array; these
     * two keys are the only hard requirements here.
     */
    public AdUnitContent(JSONObject json) throws JSONException {
        adUnit = new AdUnit(json.getJSONObject("adUnit"));

        // Items keep their array order. Skipped elements leave no gap, so a position in this list
        // can differ from the element's index in the JSON array.
        adUnitItems = new LinkedList<>();
        JSONArray jsonArray = json.getJSONArray("adUnitItems");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                adUnitItems.add(new AdUnitItem(jsonObj));
            } catch (JSONException e) {
                Log.error("AdUnitContent", "jsonObj=" + json, e);
            }

        }
    }

    public List<AdUnitItem> getAdUnitItems() {
        return adUnitItems;
    }

    public static class AdUnit
    {
        private final String adUnitId;
        private final int rotationPeriod;
        private final String adUnitVersion;
        private final int maxDisplayCount;

        public AdUnit(JSONObject json)
        {
            // optString and optInt return "" and 0 when a key is absent, so a sparse "adUnit"
            // object still builds.
            adUnitId = json.optString("adUnitID");
            rotationPeriod = JsonUtility.getInt(json, "rotationPeriod");
            adUnitVersion = json.optString("adUnitVersion");
            maxDisplayCount = json.optInt("maxDisplayCount");
        }

    }

    public static final class AdUnitItem
    {
        private final String adUnitItemId;
        private final int weight;
        private final long endDate;
        private final int order;
        private final String dfpAdUnitId;
        private final String title;
        private final String description;
        private final String type;
        private final String adImageUrl;
        private final WeekStartPage weekStartPage;
        private final long lastModified;
        private final String actionUrl;
        private final boolean queen;
        private final int displayLimitation;
        private final String tag;
        private final String minAppVersion;
        private final String maxAppVersion;
        private final String adSource;

        public AdUnitItem(JSONObject json)
        {
            adUnitItemId = json.optString("adUnitItemID");
            weight = JsonUtility.getInt(json, "weight");
            endDate = JsonUtility.getLong(json, "endDate");
            order = json.optInt("order");
            dfpAdUnitId = json.optString("DFPAdUnitID");
            title = json.optString("title");
            description = json.optString("description");
            type = json.optString("type");
            adImageUrl = json.optString("adImageURL");
            // The key is read as "weekStarPage". Any Throwable, including a missing key, leaves
            // weekStartPage null, so code reading it must handle null.
            WeekStartPage temp = null;
            try
            {
                temp = new WeekStartPage(json.getJSONObject("weekStarPage"));
            }
            catch (Throwable ignore)
            {
                //ignore
            }
            weekStartPage = temp;
            lastModified = json.optLong("lastModified");
            actionUrl = json.optString("actionURL");
            queen = json.optBoolean("queen");
            displayLimitation = json.optInt("displayLimitation");
            tag = json.optString("tag");
            minAppVersion = json.optString("minAppVersion");
            maxAppVersion = json.optString("maxAppVersion");
            adSource = json.optString("adSource");
        }

        public String getAdSource() {
            return adSource;
        }

        public static class WeekStartPage
        {
            private final List<String> lookGuids = new LinkedList<>();
            private final String buttonText;

            public WeekStartPage(JSONObject json)
            {
                // A JSONException while reading "lookGUID" is logged, not thrown. GUIDs added
                // before the failure stay in the list, and buttonText is still read afterwards, as
                // "" if absent.
                try
                {
                    JSONArray jsonArray = json.getJSONArray("lookGUID");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        lookGuids.add(jsonArray.getString(i));
                    }
                }
                catch (JSONException e)
                {
                    Log.error("AdUnitItem", "WeekStartPage", e);
                }
                buttonText = json.optString("buttonText");
            }
        }
    }
}
