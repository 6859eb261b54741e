/*
 * Holds the brand entries from the brand/list reply and hands them out only as a read-only view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Response parser of brand/list api
 */
@ConsultationAnnotation
public final class BrandListResponse extends GsonBaseResponse {
    /**
     * Defaults to the immutable empty list, so getBrands yields an empty view rather than null
     * when no brands are set.
     */
    private final List<BrandEntry> result = Collections.emptyList();

    @ConsultationAnnotation
    public static class BrandEntry {
        public final String brandId;
        public final String brandName;
        public final List<String> seevice;
        public final String description;
        public final boolean testbed;
        public final boolean production;

        // Assigned in the constructor so the values set by deserialization are not inlined
        public BrandEntry() {
            brandId = "";
            brandName = "";
            seevice = Collections.emptyList();
            description = "";
            testbed = false;
            production = false;
        }
    }

    /**
     * Wraps the list in a new unmodifiable view on each call, so callers can read it but any add
     * or remove throws UnsupportedOperationException.
     */
    public List<BrandEntry> getBrands() {
        return Collections.unmodifiableList(this.result);
    }
}
