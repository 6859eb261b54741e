/*
 * Builds and sends the YMK_download_brand analytics event, which records a brand number and a
 * feature. Callers create the nested builder with both values and call send. send constructs the
 * private event from the builder's fields and sends it through the inherited AnalyticsEvent send.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class BrandDownloadEvent extends AnalyticsEvent {

    public static final class BrandDownloadBuilder {
        private final YMKFeatures.EventFeature feature;
        private final int brand;

        public BrandDownloadBuilder(YMKFeatures.EventFeature feature, int brand) {
            this.feature = feature;
            this.brand = brand;
        }

        public void send() {
            new BrandDownloadEvent(this).send();
        }
    }


    private BrandDownloadEvent(BrandDownloadBuilder builder) {
        super("YMK_download_brand");

        Map<String, String> map = new HashMap<>();
        map.put("ver", "2");
        map.put("brand", String.valueOf(builder.brand));
        // feature must be non-null, because getName is called on it directly.
        map.put("feature", builder.feature.getName());
        map.put("app_country", AppUtils.getCountryCode());

        addParams(map);
    }
}
