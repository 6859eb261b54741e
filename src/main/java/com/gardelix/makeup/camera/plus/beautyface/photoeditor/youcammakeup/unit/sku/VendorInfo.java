/*
 * Immutable record of a vendor's id, name and date, built through the nested builder whose setters
 * chain; fields that are never set stay 0 or null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

public class VendorInfo {
    public final long id;
    public final String name;
    public final long date;

    private VendorInfo(VendorInfoBuilder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.date = builder.date;
    }

    public static class VendorInfoBuilder {
        private long id;
        private String name;
        private long date;

        public VendorInfoBuilder withId(long id) {
            this.id = id;
            return this;
        }

        public VendorInfoBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public VendorInfoBuilder withDate(long date) {
            this.date = date;
            return this;
        }

        /**
         * Each call makes a new VendorInfo from the builder's current values, so one builder can
         * produce several instances.
         */
        public VendorInfo build() {
            return new VendorInfo(this);
        }
    }
}
