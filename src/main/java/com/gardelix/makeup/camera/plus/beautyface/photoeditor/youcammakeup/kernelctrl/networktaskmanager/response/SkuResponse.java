/*
 * Holds a message and a list of guids from the sku service and hands the guids out as a read-only
 * list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Parser of sku service
 */
@ConsultationAnnotation
public class SkuResponse extends GsonBaseResponse {
    private final String message;
    private final List<String> guids;

    public SkuResponse() {
        this.message = "";
        this.guids = Collections.emptyList();
    }

    public List<String> getGuids() {
        // Returns an empty list when guids is null, and otherwise an unmodifiable view of it.
        return this.guids != null ? Collections.unmodifiableList(this.guids) : Collections.emptyList();
    }

    public List<String> getSkus() {
        return getGuids();
    }
}
