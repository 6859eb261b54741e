/*
 * Reads one look detection result from a JSON object string into final fields.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LookDetection {
    public final String patternId;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;
    public final int classId;
    public final double confidence;
    public final String lookGuid;

    private final JSONObject json;

    /**
     * Every field uses an opt lookup, so missing keys give 0 for class_id, NaN for conf and an
     * empty string for the string fields. Text that is not a JSON object throws JSONException.
     */
    public LookDetection(String responseStr) throws IOException, JSONException {
        json = new JSONObject(responseStr);
        this.classId = json.optInt("class_id");
        this.confidence = json.optDouble("conf");
        this.lookGuid = json.optString("look_guid");
        this.patternId = parsePatternId(json);
        this.skuType = json.optString("sku_type");
        this.skuGuid = json.optString("sku_guid");
        this.skuItemGuid = json.optString("sku_item_guid");
    }

    private static String parsePatternId(JSONObject json) {
        String patternId = json.optString("pattern_id");
        // A pattern_id whose text is "null", in any letter case, becomes an empty string, just
        // like a missing one.
        if ("null".equalsIgnoreCase(patternId)) {
            return "";
        } else {
            return patternId;
        }
    }
}
