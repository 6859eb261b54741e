/*
 * Wraps one ready sku's metadata together with the folders it was unpacked to and the custom info
 * string it was loaded with. Most text getters read one key of metadata.toJson() through text or
 * textIn, falling back to an empty string or the metadata name. The button enums map JSON strings
 * without regard to case and give UNDEFINED for anything else. Equality and hash use only the
 * metadata guid, so two infos for the same sku match whatever files they hold.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Objects;

/**
 * A ready sku in the memory cache: its metadata, the folders its image and DFP archives were
 * unpacked into, and the custom info text it was loaded with. The text getters read the sku's
 * JSON description.
 */
public final class SkuInfo {
    /** Stands for a download that has no file (no DFP archive, for example). */
    public static final File EMPTY_FILE = new File("");

    /**
     * What a sku's action button does, parsed from the buttonAction text.
     */
    public enum ButtonAction {
        UNDEFINED(""), SHOPPING("shopping"), FREE_SAMPLE("free_sample"), MORE_INFO("more_info");

        public final String name;

        ButtonAction(String name) {
            this.name = name;
        }

        /**
         * Matches the wire name without regard to case. Any text that matches no constant, null
         * included, falls through to UNDEFINED.
         */
        static ButtonAction of(String name) {
            for (ButtonAction action : values()) {
                if (action.name.equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * The picture on a sku's button, parsed from the buttonImage text the same way as
     * ButtonAction.
     */
    public enum ButtonImage {
        UNDEFINED(""), SHOP("shop"), BUY("buy"), TRY("try"), INFO("info");

        public final String name;

        ButtonImage(String name) {
            this.name = name;
        }

        static ButtonImage of(String name) {
            for (ButtonImage image : values()) {
                if (image.name.equalsIgnoreCase(name)) {
                    return image;
                }
            }
            return UNDEFINED;
        }
    }

    /** The intensity and texture indices chosen for a sku item. -1 means not set. */
    public static final class Selection {
        /**
         * Fields are final and set only through the Builder, so a Selection never changes after it
         * is built.
         */
        private final int intensity;
        private final int mattingIndex;
        private final int glossIndex;

        private Selection(Builder builder) {
            intensity = builder.intensity;
            mattingIndex = builder.mattingIndex;
            glossIndex = builder.glossIndex;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getMattingIndex() {
            return mattingIndex;
        }

        public int getGlossIndex() {
            return glossIndex;
        }

        public static final class Builder {
            /**
             * Every value starts at -1, so build() with no setters gives a selection in which
             * nothing is set.
             */
            private int intensity = -1;
            private int mattingIndex = -1;
            private int glossIndex = -1;

            public Builder intensity(int intensity) {
                this.intensity = intensity;
                return this;
            }

            public Builder mattingIndex(int mattingIndex) {
                this.mattingIndex = mattingIndex;
                return this;
            }

            public Builder glossIndex(int glossIndex) {
                this.glossIndex = glossIndex;
                return this;
            }

            public Selection build() {
                return new Selection(this);
            }
        }
    }

    private final SkuMetadata metadata;
    private final File posterFile;
    private final File dfpFile;
    private final String customInfo;

    /**
     * Metadata must not be null, because requireNonNull throws NullPointerException. Null files
     * become EMPTY_FILE and null custom info becomes an empty string, so no getter here returns
     * null for them.
     */
    public SkuInfo(SkuMetadata metadata, File posterFile, File dfpFile, String customInfo) {
        this.metadata = Objects.requireNonNull(metadata);
        this.posterFile = posterFile != null ? posterFile : EMPTY_FILE;
        this.dfpFile = dfpFile != null ? dfpFile : EMPTY_FILE;
        this.customInfo = customInfo != null ? customInfo : "";
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public File getPosterFile() {
        return posterFile;
    }

    public File getDfpFile() {
        return dfpFile;
    }

    /**
     * Every JSON-based getter goes through here and calls metadata.toJson() each time; nothing is
     * cached in this class.
     */
    private JSONObject json() {
        return metadata.toJson();
    }

    /**
     * A missing key and an empty value are treated alike: both give the fallback. For example,
     * with no title in the JSON, getTitle returns the metadata name.
     */
    private String text(String key, String fallback) {
        String value = json().optString(key, "");
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Reads a key inside a nested object. When objectKey is missing or is not an object, the
     * result is an empty string, with no fallback.
     */
    private String textIn(String objectKey, String key) {
        JSONObject object = json().optJSONObject(objectKey);
        return object != null ? object.optString(key, "") : "";
    }

    /**
     * Exact, case-sensitive match against the array entries read as strings. A missing array or a
     * null value gives false.
     */
    private boolean listContains(String arrayKey, String value) {
        JSONArray array = json().optJSONArray(arrayKey);
        if (array == null || value == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getTitle() {
        return text("title", metadata.getName());
    }

    public String getDescription() {
        return text("description", "");
    }

    public String getBrand() {
        return metadata.getBrand();
    }

    public String getCategory() {
        return text("category", "");
    }

    public String getImageUrl() {
        return text("imageUrl", "");
    }

    public String getThumbnailUrl() {
        return text("thumbnailUrl", "");
    }

    public String getIconUrl() {
        return text("iconUrl", "");
    }

    /** The panel the sku's template names; null when the template names none. */
    public PanelDataCenter.PanelType getPanelType() {
        return panel("panelType");
    }

    public PanelDataCenter.PanelType getPanelData() {
        return panel("panelData");
    }

    public PanelDataCenter.PanelType getPanelConfig() {
        return panel("panelConfig");
    }

    private PanelDataCenter.PanelType panel(String key) {
        // A missing key gives a name that matches no constant, so the loop ends and null is
        // returned.
        String name = text(key, "");
        for (PanelDataCenter.PanelType type : PanelDataCenter.PanelType.values()) {
            // Compares the enum constant name without regard to case. Any text that names no
            // PanelType gives null.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public String getDefaultText() {
        return text("defaultText", "");
    }

    public String getDisplayName() {
        return text("displayName", "");
    }

    public String getName() {
        return metadata.getName();
    }

    public String getShortName() {
        // Falls back to the metadata name when shortName is missing or empty, just as getTitle and
        // getFallbackName do.
        return text("shortName", metadata.getName());
    }

    public String getNote() {
        return text("note", "");
    }

    public String getAttribute(String name) {
        // Both lookups return an empty string when the nested object or the key is missing.
        return textIn("attributes", name);
    }

    public String getAttributeValue(String key) {
        return textIn("attributeValues", key);
    }

    public String getStyleName() {
        return text("styleName", "");
    }

    public String getStyleLabel() {
        // The chain is styleLabel, then styleName, then an empty string.
        return text("styleLabel", getStyleName());
    }

    public String getTextByKey(String key) {
        return textIn("texts", key);
    }

    public String getAltText(String key) {
        return textIn("altTexts", key);
    }

    public String getExtraText(String key) {
        return textIn("extraTexts", key);
    }

    public String getFallbackName() {
        return text("fallbackName", metadata.getName());
    }

    public ButtonAction getButtonAction() {
        // Missing or unknown text gives UNDEFINED through ButtonAction.of.
        return ButtonAction.of(text("buttonAction", ""));
    }

    public ButtonImage getButtonImage() {
        return ButtonImage.of(text("buttonImage", ""));
    }

    public boolean hasFlag(String flag) {
        return listContains("flags", flag);
    }

    public boolean hasTag(String tag) {
        return listContains("tags", tag);
    }

    /** A value of the custom info JSON the sku was loaded with; empty when absent. */
    public String getCustomText(String key) {
        // Parses customInfo on every call. Empty info, a null key, a missing key, or text that is
        // not a JSON object all give an empty string instead of throwing.
        if (TextUtils.isEmpty(customInfo) || key == null) {
            return "";
        }
        try {
            return new JSONObject(customInfo).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SkuInfo)) {
            return false;
        }
        // Only the guid is compared; the files and custom info are ignored. hashCode uses the same
        // guid, which keeps hash sets and maps consistent.
        return metadata.getGuid().equals(((SkuInfo) o).metadata.getGuid());
    }

    @Override
    public int hashCode() {
        return metadata.getGuid().hashCode();
    }
}
