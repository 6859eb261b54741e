/*
 * Gson model for the sku list reply: a list of records, each holding an sku guid and its
 * last-modified time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku;

import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

@ConsultationAnnotation
public class SkuListResponse extends GsonBaseResponse {
    /**
     * Gson overwrites this through reflection when the reply has a "skus" field; otherwise the
     * empty list remains.
     */
    private final List<SkuRecord> skus = Collections.emptyList();
    private final String message;

    // Defaults are assigned in the constructor so values filled in by Gson are not replaced by inlined constants.
    SkuListResponse() {
        message = "";
    }

    public List<SkuRecord> getSkus() {
        return skus;
    }

    @ConsultationAnnotation
    public static final class SkuRecord {
        /**
         * The JSON key is "skuGUID", while the Java field is skuGuid.
         */
        @SerializedName("skuGUID")
        private final String skuGuid;
        private final long lastModified;

        /**
         * Gson calls this constructor before it fills fields. So "" and -1 remain for a record
         * whose JSON lacks skuGUID or lastModified.
         */
        SkuRecord() {
            skuGuid = "";
            lastModified = -1;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
