/*
 * Gson model for a list of results, each with an id read from the JSON key guid, a type and a
 * lastModified value.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

@ConsultationAnnotation
public final class ResultListResponse extends GsonBaseResponse {
    @ConsultationAnnotation
    public static final class ResultItem {
        ResultItem() {
            skuSetId = "";
            type = "";
            lastModified = 0L;
        }
        @SerializedName("guid") public final String skuSetId;
        public final String type;
        public final Long lastModified;
    }

    private final List<ResultItem> result = Collections.emptyList();

    public List<ResultItem> getResults() {
        // Returns a read-only view. The list is empty when the JSON has no result field, because
        // the initializer's empty list then stays in place.
        return Collections.unmodifiableList(result);
    }
}
