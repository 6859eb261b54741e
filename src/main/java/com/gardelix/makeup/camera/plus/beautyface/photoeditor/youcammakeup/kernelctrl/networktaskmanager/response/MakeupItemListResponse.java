/*
 * Parses the answer's items array into makeup item metadata once, in the constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of makeup items (their metadata).
 */
public class MakeupItemListResponse extends BaseResponse {

    private final List<MakeupItemMetadata> metadataList = new ArrayList<>();

    public MakeupItemListResponse(String responseText) throws IOException, JSONException {
        super(responseText);
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element throws, so one bad item fails the whole construction.
                metadataList.add(new MakeupItemMetadata(array.getJSONObject(i)));
            }
        }
    }

    public List<MakeupItemMetadata> getMetadataList() {
        // Returns a new copy on each call, so callers may change it without touching the parsed
        // list.
        return new ArrayList<>(metadataList);
    }
}
