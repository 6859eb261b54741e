/*
 * Normalizes a maker and model to trimmed lower case, so two DeviceModel values, such as CURRENT
 * and one built for a known device, compare equal regardless of spacing and letter case.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.os.Build;

import java.util.Locale;

/**
 * Identifies devices by maker and model.
 */
public final class DeviceInfoUtils {

    private DeviceInfoUtils() {
    }

    /** A maker and model, compared without regard to letter case. */
    public static final class DeviceModel {
        /** This device. */
        public static final DeviceModel CURRENT = new DeviceModel(Build.MANUFACTURER, Build.MODEL);

        private final String manufacturer;
        private final String model;

        public DeviceModel(String manufacturer, String model) {
            // Locale.US keeps lower-casing the same under every device locale, and null becomes an
            // empty string so equals and hashCode never meet null. Example: " Samsung " and
            // "SAMSUNG" both become "samsung".
            this.manufacturer = manufacturer != null ? manufacturer.toLowerCase(Locale.US).trim() : "";
            this.model = model != null ? model.toLowerCase(Locale.US).trim() : "";
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceModel)) {
                return false;
            }
            DeviceModel other = (DeviceModel) o;
            return manufacturer.equals(other.manufacturer) && model.equals(other.model);
        }

        @Override
        public int hashCode() {
            return manufacturer.hashCode() * 31 + model.hashCode();
        }
    }
}
