/*
 * Parses an itemList reply into MakeupItemMetadata objects, optionally placed after items the
 * caller already holds, and keeps the reply's totalCount. A non-OK reply leaves the list null and
 * the count at zero.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeupItemResponse extends BaseResponse {

    private List<MakeupItemMetadata> items;
    private int totalCount;

    /**
     * Leaves items null and totalCount at zero.
     */
    public MakeupItemResponse() {

    }

    public MakeupItemResponse(final String responseStr) throws IOException, JSONException {
        this(responseStr, null);
    }

    public MakeupItemResponse(final String responseStr, final List<MakeupItemMetadata> itemResult)
            throws IOException, JSONException {
        super(responseStr);
        // A null itemResult is treated as size zero, so nothing is put in front.
        this.parseItems(itemResult, itemResult != null ? itemResult.size() : 0);
    }

    private void parseItems(final List<MakeupItemMetadata> itemResult, final int size)
            throws JSONException {

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            this.items = null;
            this.totalCount = 0;
            return;
        }

        final JSONObject json = this.json;

        // Throws JSONException when itemList is missing.
        final JSONArray makeups = json.getJSONArray("itemList");
        MakeupItemMetadata makeup;

        // Sized for both parts; for example, 3 earlier items and 5 new ones give capacity 8, with
        // the earlier items first.
        this.items = new ArrayList<MakeupItemMetadata>(size + makeups.length());

        if (size != 0) {
            this.items.addAll(itemResult);
        }

        for (int k = 0; k < makeups.length(); k++) {
            try {
                makeup = new MakeupItemMetadata((JSONObject) makeups.get(k));
                this.items.add(makeup);
            } catch (JSONException e) {
                // A failed element adds null, so the list keeps one slot per element and can hold
                // null entries that callers must handle.
                this.items.add(null);
                e.printStackTrace();
            }
        }
        // Without totalCount the count stays zero rather than matching the list size.
        if (json.has("totalCount")) {
            this.totalCount = json.getInt("totalCount");
        }
    }

    public List<MakeupItemMetadata> getItems() {
        return this.items;
    }

    public int getTotalCount() {
        return this.totalCount;
    }
}
