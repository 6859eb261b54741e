package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Flurry event for the user to apply/click a product in FeatureRoom
 */
public final class FeatureRoomBrandProductEvent extends AnalyticsEvent {

    /**
     * Version "1" is passed to super; builder params are copied over the base params, replacing
     * any shared keys.
     */
    private FeatureRoomBrandProductEvent(FeatureRoomBrandProductBuilder builder) {
        super("YMK_Click_FeatureRoom_Brand_Product", "1");
        Map<String, String> params = createParams();
        params.putAll(builder.params);
        setParams(params);
    }

    /**
     * Formats entries as "sku^vendor:position" joined by ", ", e.g. "A^V1:0, B^V2:1". Order
     * follows the positions map's iteration; a SKU with no vendor shows "null".
     */
    private static String formatVendors(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
        StringBuilder vendorsString = new StringBuilder();
        // Either map null yields an empty string, which callers treat as "no vendors".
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
     * Class to build {@link FeatureRoomBrandProductEvent} instances.
     */
    public static final class FeatureRoomBrandProductBuilder {
        /**
         * Synchronized so setters may be called from several threads before send.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<>());

        private final String featureName;

        public FeatureRoomBrandProductBuilder(YMKFeatures.EventFeature feature) {
            featureName = feature.getName();
            params.put("FeatureName", featureName);
        }

        /**
         * Sets the SKU guid of the product.
         *
         * @param sku the SKU guid
         * @return this builder instance
         */
        public FeatureRoomBrandProductBuilder setSku(String sku) {
            params.put("sku_guid", sku);
            return this;
        }

        /**
         * Flag indicating that the product was a two colors product.
         *
         * @return this builder instance
         */
        public FeatureRoomBrandProductBuilder setTwoColors() {
            // The key and value are both the feature name plus "_twocolors", so repeated calls
            // keep one entry.
            params.put(featureName + "_twocolors", featureName + "_twocolors");
            return this;
        }

        public FeatureRoomBrandProductBuilder withCounts(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
            return addVendors(skusToPositions, skuToVendors);
        }

        /** The selected series is the SKU set. */
        public FeatureRoomBrandProductBuilder forSkuSet() {
            return setSku("SKU_SET_SKU_ID");
        }

        /** The selected series is the vendor's: its key is sent as the product. */
        public FeatureRoomBrandProductBuilder forVendor(String vendorKey) {
            return setSku(vendorKey);
        }

        /**
         * Provides the list of vendors.
         *
         * @param skusToPositions map of position for each product based on it's SKU.
         * @param skuToVendors vendor for each SKU.
         * @return this builder instance
         */
        public FeatureRoomBrandProductBuilder addVendors(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
            String vendors = formatVendors(skusToPositions, skuToVendors);
            // The vendor key is left out when there is nothing to report.
            if (!vendors.isEmpty()) {
                params.put("vendor_customer", vendors);
            }
            return this;
        }

        /**
         * Sends the event.
         */
        public void send() {
            FeatureRoomBrandProductEvent event = new FeatureRoomBrandProductEvent(this);
            event.send();
        }
    }
}
