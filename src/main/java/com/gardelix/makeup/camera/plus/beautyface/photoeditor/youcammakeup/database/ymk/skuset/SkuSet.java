/*
 * Reads a SKU set from its JSON, using snake_case server keys (skuset_id, sku_guid, customer_id)
 * and falling back to defaults for absent fields. getSkuGuids walks the items array to collect the
 * distinct SKU guids. getInfo reads the name, thumbnail and shop link from the "info" object or,
 * when there is none, from the top level. EMPTY is one shared instance over an empty object.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A SKU set (a series of hair colors and their patterns) as the server lists it (its JSON payload). */
public class SkuSet {
    /**
     * Shared by all callers; its getters return "", 0, false or Long.MAX_VALUE.
     */
    public static final SkuSet EMPTY = new SkuSet(new JSONObject());

    private final JSONObject json;

    public SkuSet(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    /** Name, thumbnail and shop link of the set. */
    public static final class SkuSetInfo {
        public final String NAME;
        public final String THUMBNAIL;
        public final String SHOPPING_URL;

        SkuSetInfo(JSONObject info) {
            NAME = info.optString("name", "");
            THUMBNAIL = info.optString("thumbnail", "");
            SHOPPING_URL = info.optString("shopping_url", "");
        }
    }

    public String getMetadataJson() {
        return json.toString();
    }

    public String getGuid() {
        return json.optString("skuset_id", "");
    }

    public String getSkuSetId() {
        return getGuid();
    }

    public String getId() {
        return getSkuSetId();
    }

    public String getSkuGuid() {
        // The first distinct SKU guid in item order, or "" when there are no items.
        return getSkuGuids().isEmpty() ? "" : getSkuGuids().get(0);
    }

    public List<String> getSkuGuids() {
        List<String> out = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        // The loop ends at once when items is absent.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // contains keeps only the first occurrence, in array order, so guids A, B, A give [A,
            // B]; items without sku_guid contribute "" once.
            if (item != null && !out.contains(item.optString("sku_guid"))) {
                out.add(item.optString("sku_guid"));
            }
        }
        return out;
    }

    public String getType() {
        return json.optString("type", "");
    }

    public String getName() {
        return getInfo().NAME;
    }

    public String getBrandGuid() {
        // customer_id when present, else vendor, else "".
        return json.optString("customer_id", getVendor());
    }

    public String getVendor() {
        return json.optString("vendor", "");
    }

    public long getVersion() {
        return json.optLong("makeup_version", 0);
    }

    public int getStatus() {
        return json.optInt("status", 0);
    }

    public boolean isDeleted() {
        return json.optBoolean("deleted", false);
    }

    public long getStartDate() {
        return json.optLong("startDate", 0);
    }

    public long getEndDate() {
        // Long.MAX_VALUE when endDate is absent.
        return json.optLong("endDate", Long.MAX_VALUE);
    }

    public long getLastModified() {
        return json.optLong("lastModified", 0);
    }

    public String getExtraInfo() {
        return json.optString("extraInfo", "");
    }

    public SkuSetInfo getInfo() {
        JSONObject info = json.optJSONObject("info");
        // Without an info object, the top-level name, thumbnail and shopping_url are read instead.
        return new SkuSetInfo(info != null ? info : json);
    }
}
