/*
 * Immutable pair of a vendor's display name and logo key, fixed at construction and read through
 * the getters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

public class VendorName {

    private final String displayName;
    private final String logoKey;

    public VendorName(final String displayName, final String logoKey) {
        this.displayName = displayName;
        this.logoKey = logoKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogoKey() {
        return logoKey;
    }
}
