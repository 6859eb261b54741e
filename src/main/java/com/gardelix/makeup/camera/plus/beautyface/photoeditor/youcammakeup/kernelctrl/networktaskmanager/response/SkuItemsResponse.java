/*
 * Turns an answer into an unmodifiable list of SkuItem wrappers. The list comes either from the
 * "items" array in the JSON that BaseResponse keeps, or from a copy of a list built elsewhere.
 * Each SkuItem keeps its raw JSONObject and reads its guids from it on each call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items (shades) of some skus: the "items" array of the answer, or the rows read back from the
 * item cache.
 */
public class SkuItemsResponse extends BaseResponse {
    private final List<SkuItem> items;

    public SkuItemsResponse(String json) throws IOException, JSONException {
        super(json);
        // A missing or non-array "items" key gives an empty list rather than an error. Non-object
        // entries are skipped, so ["x", {...}] yields one item.
        JSONArray array = this.json.optJSONArray("items");
        List<SkuItem> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new SkuItem(item));
                }
            }
        }
        items = Collections.unmodifiableList(list);
    }

    public SkuItemsResponse(List<SkuItem> items) {
        // Copies the list first, so later changes to the caller's list do not show. A null
        // argument throws NullPointerException.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public List<SkuItem> getItems() {
        return items;
    }

    /** One item of a sku. */
    public static class SkuItem {
        private final JSONObject json;

        public SkuItem(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        public String getItemGuid() {
            // An object with only a guid key returns that value; with neither key the result is
            // "".
            return json.optString("itemGUID", json.optString("guid", ""));
        }

        public String getSkuGuid() {
            return json.optString("skuGUID", "");
        }

        public String getJson() {
            return json.toString();
        }
    }
}
