/*
 * Parses the sku-by-guid reply body into SkuMetadataWrapper items. Each item pairs an sku JSON
 * object with the SkuMetadata built from it for the given request type. The base constructor runs
 * first and sets the status and the parsed json. Only an OK status leads on to reading the "skus"
 * array.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku;

import com.google.common.collect.Collections2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMetadataWrapper;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSkusResponse extends BaseResponse {
    /**
     * Fixed at construction: empty for a non-OK status, otherwise one entry per array element that
     * parsed without error.
     */
    private final Collection<SkuMetadataWrapper> skuItems;

    GetSkusResponse(String responseBody, String requestType) throws IOException, JSONException {
        super(responseBody);

        // A non-OK status yields an empty item list instead of an exception.
        if (responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            skuItems = Collections.emptyList();
            return;
        }

        // In an OK reply, a missing "skus" array makes the constructor throw a JSONException.
        JSONArray ja = json.getJSONArray("skus");
        int count = ja.length();
        skuItems = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            try {
                JSONObject sku = ja.getJSONObject(i);
                SkuMetadata metadata = new SkuMetadata(sku, requestType);
                skuItems.add(new SkuMetadataWrapper(sku, metadata));
            } catch (Throwable e) {
                Log.error("GetSkusResponse", "", e);
            }
        }
    }

    public Collection<SkuMetadata> getSkuMetadata() {
        // Returns a lazy Guava view, so each read maps a wrapper to its metadata on the fly rather
        // than copying the list.
        return Collections2.transform(skuItems, GetSkusResponse::toMetadata);
    }

    private static SkuMetadata toMetadata(SkuMetadataWrapper input) {
        return Objects.requireNonNull(input).getMetadata();
    }

    public Collection<SkuMetadataWrapper> getSkuItems() {
        return skuItems;
    }

}
