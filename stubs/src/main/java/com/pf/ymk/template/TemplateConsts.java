// Stand-in for the native makeup engine's template constants (written for real where plain Java).
package com.pf.ymk.template;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TemplateConsts {
    /** Eyebrow patterns the tool panel lists first. */
    public static final List<String> SPECIAL_EYEBROW_GUIDS = Collections.unmodifiableList(Arrays.asList(
            "eyebrow_original", "eyebrow_art_design"));

    /** Texture names a colour may carry. */
    public static final Set<String> TEXTURE_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "none", "gloss", "matte", "shimmer", "metallic", "holographic", "satin", "cream")));

    private TemplateConsts() {
    }

    /** Layer of a face contour pattern; several layers combine as a bit set. */
    public enum PatternPosition {
        CONTOUR(1),
        HIGHLIGHT(2);

        private final int value;

        PatternPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static int combine(PatternPosition... positions) {
            int result = 0;
            for (PatternPosition position : positions) {
                result |= position.value;
            }
            return result;
        }
    }

    /** "54900" → 54900; anything unreadable → 0. */
    public static int parseTemplateId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** "38.0" → 3800 (major * 100 + minor); anything unreadable → 0. */
    public static int toVersionCode(String version) {
        try {
            String[] parts = version.trim().split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major * 100 + minor;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The feature a category type name ("eye_shadow", "lipstick", ...) stands for; UNDEFINED when none. */
    public static BeautyMode toCategoryType(String type) {
        if (type == null) {
            return BeautyMode.UNDEFINED;
        }
        for (BeautyMode mode : BeautyMode.values()) {
            if (mode != BeautyMode.UNDEFINED && (type.equalsIgnoreCase(mode.getJsonKey()) || type.equalsIgnoreCase(mode.name())
                    || type.equalsIgnoreCase(mode.getFeatureType().toString()))) {
                return mode;
            }
        }
        return BeautyMode.UNDEFINED;
    }

    public static String getEffectType(BeautyMode mode) {
        return mode.getFeatureType().toString();
    }

    public static final class IntensityHelper {
        private IntensityHelper() {
        }

        /** Sets colour i to intensities[offset + i] where there is such a value. */
        public static void apply(List<YMKPrimitiveData.ColorPrimitive> colors, List<Integer> intensities, int offset) {
            for (int i = 0; i < colors.size() && offset + i < intensities.size(); i++) {
                colors.get(i).setIntensity(intensities.get(offset + i));
            }
        }

        /** Scales each SKU colour intensity by intensity / 100 relative to the SKU's own intensity. */
        public static void applyIntensities(List<YMKPrimitiveData.ColorPrimitive> colors, int skuIntensity, int intensity) {
            for (YMKPrimitiveData.ColorPrimitive color : colors) {
                int base = skuIntensity > 0 ? color.getIntensity() * intensity / skuIntensity : intensity;
                color.setIntensity(Math.max(0, Math.min(100, base)));
            }
        }

        public static void applyDefaultIntensity(List<YMKPrimitiveData.ColorPrimitive> colors, int intensity) {
            for (YMKPrimitiveData.ColorPrimitive color : colors) {
                color.setIntensity(intensity);
            }
        }
    }

    public static final class ColorUtils {
        private ColorUtils() {
        }

        /** Gives colour offset + i the id colorIds[i], for every id there is a colour for. */
        public static void applyColorIds(List<YMKPrimitiveData.ColorPrimitive> colors, List<Integer> colorIds, int offset) {
            for (int i = 0; i < colorIds.size() && offset + i < colors.size(); i++) {
                YMKPrimitiveData.ColorPrimitive color = colors.get(offset + i);
                colors.set(offset + i, new YMKPrimitiveData.ColorPrimitive(color, String.valueOf(colorIds.get(i))));
            }
        }
    }
}
