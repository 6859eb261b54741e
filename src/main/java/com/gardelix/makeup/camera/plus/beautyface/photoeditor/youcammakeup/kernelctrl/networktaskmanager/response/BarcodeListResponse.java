/*
 * Gson model for a barcode lookup reply: a message and a list of BarcodeResult entries, each
 * holding barcode, SKU, SKU item and type strings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

@ConsultationAnnotation
public class BarcodeListResponse extends GsonBaseResponse {
    @ConsultationAnnotation
    public static final class BarcodeResult {
        public final String barcode;
        public final String skuGUID;
        public final String skuItemGUID;
        public final String type;
        /**
         * Gives empty-string defaults that remain for any field the JSON lacks when Gson creates
         * the object through this no-argument constructor.
         */
        private BarcodeResult() {
            barcode = "";
            skuGUID = "";
            skuItemGUID = "";
            type = "";
        }
    }

    private final String message;
    private final List<BarcodeResult> barcodes;

    public BarcodeListResponse() {
        message = "";
        // getBarcodes returns this empty list unless parsing replaces it.
        barcodes = Collections.emptyList();
    }

    public List<BarcodeResult> getBarcodes() {
        return barcodes;
    }
}
