/*
 * Describes one pattern a SKU set supports: the set and pattern guids, a PatternStyle and a
 * Metadata map of settings. Instances are made only through Builder, which collects the values;
 * build copies the metadata into a fresh Metadata, so later changes to the builder don't reach
 * built patterns. Metadata mirrors the thumbnail and ombre keys into text fields as they are put.
 * getColorReferences parses the color_references value as a JSON array with Gson.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A pattern a SKU set supports, with its settings (ombre range, color references...). */
public class SkuSetSupportedPattern {
    private final String skuSetGuid;
    private final String patternGuid;
    private final PatternStyle style;
    private final Metadata metadata;

    private SkuSetSupportedPattern(Builder builder) {
        this.skuSetGuid = builder.skuSetGuid;
        this.patternGuid = builder.patternGuid;
        this.style = builder.style;
        this.metadata = new Metadata();
        // Copies entry by entry through Metadata.put, so the THUMBNAIL and ombre fields are set
        // from the builder's values.
        for (Map.Entry<String, Object> entry : builder.metadata.entrySet()) {
            this.metadata.put(entry.getKey(), entry.getValue());
        }
    }

    /** The keys of the metadata map. */
    public static final class MetadataKeys {
        public static final String COLOR_REFERENCES = "color_references";
        public static final String OMBRE_RANGE = "ombre_range";
        public static final String OMBRE_LINE_OFFSET = "ombre_line_offset";
        public static final String THUMBNAIL = "thumbnail";

        private MetadataKeys() {
        }
    }

    /** The keys of one color reference. */
    public enum ColorReferenceKeys {
        /**
         * The constant names equal the JSON keys, so name() gives the key text, such as
         * palette_guid.
         */
        palette_guid, palette_color_index, color_intensity, shine_intensity
    }

    /** How the pattern colors the hair. */
    public enum PatternStyle {
        NONE, ONE_COLOR, OMBRE, HIGHLIGHT
    }

    /** One color of the pattern: a color of a palette and its intensities (read by Gson). */
    public static final class ColorReference {
        /**
         * Gson maps the snake_case keys onto these fields; numeric fields absent from the JSON
         * stay 0.
         */
        @SerializedName("palette_guid")
        public String paletteGuid;
        @SerializedName("palette_color_index")
        public int paletteColorIndex;
        @SerializedName("color_intensity")
        public int colorIntensity;
        @SerializedName("shine_intensity")
        public int shineIntensity;
    }

    /** The pattern's settings by key. */
    public static final class Metadata extends LinkedHashMap<String, Object> {
        /** The thumbnail and ombre values as text, kept in step with their keys ("0" for an unset ombre value). */
        public String THUMBNAIL = "";
        public String OMBRE_RANGE = "0";
        public String OMBRE_LINE_OFFSET = "0";

        /** Values are read as text (every value the pattern stores is a JSON or number string). */
        @Override
        public String get(Object key) {
            Object value = super.get(key);
            // A stored number comes back as text: after put("ombre_range", 35), get gives "35". An
            // absent key gives null.
            return value != null ? String.valueOf(value) : null;
        }

        @Override
        public Object put(String key, Object value) {
            Object old = super.put(key, value);
            // A null value is stored as null but mirrored as "".
            String text = value != null ? String.valueOf(value) : "";
            if (MetadataKeys.THUMBNAIL.equals(key)) {
                THUMBNAIL = text;
            } else if (MetadataKeys.OMBRE_RANGE.equals(key)) {
                // put("ombre_range", "") leaves OMBRE_RANGE at "0", while put("ombre_range", "40")
                // sets it to "40".
                OMBRE_RANGE = text.isEmpty() ? "0" : text;
            } else if (MetadataKeys.OMBRE_LINE_OFFSET.equals(key)) {
                OMBRE_LINE_OFFSET = text.isEmpty() ? "0" : text;
            }
            // Returns the previous raw value, not its text.
            return old;
        }
    }

    public String getGuid() {
        return skuSetGuid;
    }

    public String getSkuSetGuid() {
        return skuSetGuid;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public PatternStyle getStyle() {
        return style;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The settings as text by key; every value the pattern stores is a JSON or number string. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getMetadataMap() {
        // A view of the same map, not a copy; its get goes through Metadata.get, so looked-up
        // values come back as text.
        return (Map) metadata;
    }

    public List<ColorReference> getColorReferences() {
        Object json = metadata.get(MetadataKeys.COLOR_REFERENCES);
        // Metadata.get returns text, so this turns away only an absent key or an empty string, and
        // both give an immutable empty list.
        if (!(json instanceof String) || ((String) json).isEmpty()) {
            return Collections.emptyList();
        }
        // The text must be a JSON array of objects with the ColorReference keys; malformed text
        // makes Gson throw, and nothing here catches it. Each call parses anew and returns a new
        // list.
        List<ColorReference> references = new Gson().fromJson((String) json, new TypeToken<ArrayList<ColorReference>>() {
        }.getType());
        // Gson gives null for input such as "null", hence the fallback to an empty list.
        return references != null ? references : Collections.<ColorReference>emptyList();
    }

    public static final class Builder {
        private final String skuSetGuid;
        /**
         * Until set, a pattern has an empty pattern guid, style NONE and no metadata.
         */
        private String patternGuid = "";
        private PatternStyle style = PatternStyle.NONE;
        private final Map<String, Object> metadata = new LinkedHashMap<>();

        public Builder(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }

        public Builder(SkuSetSupportedPattern copy) {
            this.skuSetGuid = copy.skuSetGuid;
            this.patternGuid = copy.patternGuid;
            this.style = copy.style;
            // Takes the raw stored values, so a rebuilt pattern gets the same settings as the
            // copied one.
            this.metadata.putAll(copy.metadata);
        }

        public Builder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setStyle(PatternStyle style) {
            this.style = style;
            return this;
        }

        public Builder setMetadata(Map<String, ?> metadata) {
            // Replaces rather than merges, so earlier settings are dropped; a null map makes
            // putAll throw.
            this.metadata.clear();
            this.metadata.putAll(metadata);
            return this;
        }

        public SkuSetSupportedPattern build() {
            // Each build gives a new pattern that shares no metadata map with the builder.
            return new SkuSetSupportedPattern(this);
        }
    }
}
