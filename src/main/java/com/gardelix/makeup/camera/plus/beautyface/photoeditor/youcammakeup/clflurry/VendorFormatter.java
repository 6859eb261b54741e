/*
 * Joins SKU positions and their vendors into one string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Writes the vendors of listed SKUs as "sku^vendor:position" entries joined by ", ", as the brand
 * product events do; either map null gives "".
 */
final class VendorFormatter {

    private VendorFormatter() {
    }

    static String formatVendors(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
        StringBuilder vendors = new StringBuilder();
        if (skusToPositions == null || skuToVendors == null) {
            return vendors.toString();
        }
        // The order follows the position map's own iteration and is not sorted. A SKU with no
        // vendor entry is written as "null": {"A"=3} with {"A"="V"} gives "A^V:3", but with an
        // empty vendor map it gives "A^null:3".
        for (Map.Entry<String, Integer> entry : skusToPositions.entrySet()) {
            if (vendors.length() > 0) {
                vendors.append(", ");
            }
            vendors.append(entry.getKey()).append('^').append(skuToVendors.get(entry.getKey())).append(':').append(entry.getValue());
        }
        return vendors.toString();
    }
}
