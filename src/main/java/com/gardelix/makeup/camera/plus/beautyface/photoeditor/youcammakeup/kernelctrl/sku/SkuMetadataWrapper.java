/*
 * Pairs a raw JSON object with the SkuMetadata for the same sku so both travel together; the
 * constructor requires both to be non-null, and neither can be replaced afterwards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.Objects;

import org.json.JSONObject;

public final class SkuMetadataWrapper {

    private final JSONObject json;
    private final SkuMetadata metadata;

    public SkuMetadataWrapper(JSONObject json, SkuMetadata metadata) {
        this.json = Objects.requireNonNull(json);
        this.metadata = Objects.requireNonNull(metadata);
    }

    public JSONObject getJson() {
        return json;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }
    
}
