package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Flurry event for the user to apply/click a product in LiveCam
 */
public final class LiveCamBrandProductEvent extends AnalyticsEvent {

    /**
     * Version "1" is passed to super; builder params override base params with the same key.
     */
    private LiveCamBrandProductEvent(LiveCamBrandProductBuilder builder) {
        super("YMK_Click_LiveCam_Brand_Product", "1");
        Map<String, String> params = createParams();
        params.putAll(builder.params);
        setParams(params);
    }

    /**
     * Formats entries as "sku^vendor:position" joined by ", ". A null map gives "", and a SKU with
     * no vendor shows "null".
     */
    private static String formatVendors(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
        StringBuilder vendorsString = new StringBuilder();
        if (skusToPositions == null || skuToVendors == null) {
            return vendorsString.toString();
        }
        for (Map.Entry<String, Integer> mapEntry : skusToPositions.entrySet()) {
            String sku = mapEntry.getKey();
            Integer position = mapEntry.getValue();
            if (vendorsString.length() > 0) {
                vendorsString.append(", ");
            }
            String vendor = skuToVendors.get(sku);
            vendorsString.append(sku).append("^").append(vendor).append(":").append(position);
        }
        return vendorsString.toString();
    }

    /**
     * Class to build {@link LiveCamBrandProductEvent} instances.
     */
    public static final class LiveCamBrandProductBuilder {
        /**
         * Synchronized so setters from different threads do not corrupt the map.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<>());

        private final String featureName;

        public LiveCamBrandProductBuilder(YMKFeatures.EventFeature feature) {
            featureName = feature.getName();
            params.put("FeatureName", featureName);
        }

        /**
         * Sets the SKU guid of the product.
         *
         * @param sku the SKU guid
         * @return this builder instance
         */
        public LiveCamBrandProductBuilder setSku(String sku) {
            params.put("sku_guid", sku);
            return this;
        }

        /**
         * Flag indicating that the product was a two colors product.
         *
         * @return this builder instance
         */
        public LiveCamBrandProductBuilder setTwoColors() {
            // The key and value are both the feature name plus "_twocolors".
            params.put(featureName + "_twocolors", featureName + "_twocolors");
            return this;
        }

        public LiveCamBrandProductBuilder withCounts(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
            return addVendors(skusToPositions, skuToVendors);
        }

        /** The selected series is the SKU set. */
        public LiveCamBrandProductBuilder forSkuSet() {
            return setSku("SKU_SET_SKU_ID");
        }

        /** The selected series is the vendor's: its key is sent as the product. */
        public LiveCamBrandProductBuilder forVendor(String vendorKey) {
            return setSku(vendorKey);
        }

        /**
         * Provides the list of vendors.
         *
         * @param skusToPositions map of position for each product based on it's SKU.
         * @param skuToVendors vendor for each SKU.
         * @return this builder instance
         */
        public LiveCamBrandProductBuilder addVendors(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
            String vendors = formatVendors(skusToPositions, skuToVendors);
            // An empty result leaves the vendor key out.
            if (!vendors.isEmpty()) {
                params.put("vendor_customer", vendors);
            }
            return this;
        }

        /**
         * Sends the event.
         */
        public void send() {
            new LiveCamBrandProductEvent(this).send();
        }
    }
}
