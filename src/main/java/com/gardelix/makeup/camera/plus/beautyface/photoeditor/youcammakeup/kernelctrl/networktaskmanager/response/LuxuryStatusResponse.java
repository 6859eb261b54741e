/*
 * Keeps the answer as JSON and reads the customer id list from it anew on each call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Which customers (brands) are luxury brands.
 */
public class LuxuryStatusResponse extends BaseResponse {

    public LuxuryStatusResponse(String responseText) throws IOException, JSONException {
        super(responseText);
    }

    public List<String> getCustomerIds() {
        List<String> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("customerIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString turns a non-string element into its text, so ids sent as numbers still
                // come back as strings.
                ids.add(array.optString(i));
            }
        }
        return ids;
    }
}
