// Stands in for the native makeup engine's primitive data (colours, palettes, patterns, looks); value types written for real.
package com.pf.ymk.model;

import android.graphics.Color;


import com.pf.ymk.template.LookEffect;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class YMKPrimitiveData {
    public static final String NULL_ID = "";
    public static final int DEFAULT_COLOR = 0xFF000000;
    public static final int DEFAULT_OVERLAY_COLOR = 0x00000000;
    public static final int DEFAULT_HOLOGRAPHIC_COLOR = 0xFFFFFFFF;

    private static final String HOLOGRAPHIC_NAME = "holographic";

    private YMKPrimitiveData() {
    }

    public static boolean isValid(String id) {
        return id != null && !id.isEmpty() && !NULL_ID.equals(id);
    }

    public static boolean isHolographic(String name) {
        return name != null && name.toLowerCase(Locale.US).contains(HOLOGRAPHIC_NAME);
    }

    public static boolean isHolographicPattern(String patternId) {
        return LipstickType.fromPatternGuid(patternId) == LipstickType.HOLOGRAPHIC;
    }

    public static String getHologramMaskPath() {
        return LipstickType.HOLOGRAPHIC.getMaskPath();
    }

    public static String getGlossTextureName() {
        return LipstickType.GLOSS.getTextureName();
    }

    public static String getGlossMaskName() {
        return LipstickType.GLOSS.getMaskPath();
    }

    public static String getGlossImageName() {
        return LipstickType.GLOSS.getImageName();
    }

    public static String getDefaultThumbnail() {
        return "assets://makeup/default_thumbnail.png";
    }

    public static String getDefaultImageKey() {
        return LipstickType.NONE.getImageKey();
    }

    public enum SourceType {
        UNDEFINE("undefine"),
        DEFAULT("default"),
        DOWNLOAD("download"),
        CUSTOM("custom"),
        SKU("sku"),
        MAKEUP_COLLECTION("makeup_collection"),
        MAKEUP_PREMIUM("makeup_premium"),
        SHOPCART_CAM("shopcart_cam");

        public final String name;

        SourceType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum KeyType {
        DEFAULT("default"),
        CUSTOM("custom");

        private final String key;

        KeyType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public enum PaletteKind {
        DEFAULT(0),
        CUSTOM(1);

        private final int value;

        PaletteKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PalettePreset {
        ORIGINAL("original");

        private final String guid;

        PalettePreset(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    public enum TextureSupportedMode {
        ALL, TWO_D, THREE_D
    }

    public enum HiddenInRoom {
        NO, YES
    }

    public enum WigColoringMode {
        NONE, COLORED
    }

    public enum WigModelMode {
        NONE, COLORED
    }

    public enum FaceArtLayer2 {
        NO, YES
    }

    public enum HairDyePatternType {
        NONE, ONE_COLOR, TWO_COLOR, THREE_COLOR
    }

    public enum FoundationIntensityMode {
        NORMAL("normal"), HIGH("high");

        /** The value written in a look's xml. */
        public final String xmlValue;

        FoundationIntensityMode(String xmlValue) {
            this.xmlValue = xmlValue;
        }

        /** Any mode other than NORMAL is an edited intensity. */
        public boolean isEditing() {
            return this != NORMAL;
        }
    }

    public enum LipstickType {
        NONE(0, "none", "lipstick_none", "lipstick_none_texture", "lipstick_none_mask"),
        GLOSS(1, "gloss", "lipstick_gloss", "lipstick_gloss_texture", "lipstick_gloss_mask"),
        MATTE(2, "matte", "lipstick_matte", "lipstick_matte_texture", "lipstick_matte_mask"),
        SHIMMER(3, "shimmer", "lipstick_shimmer", "lipstick_shimmer_texture", "lipstick_shimmer_mask"),
        HOLOGRAPHIC(4, "holographic", "lipstick_holographic", "lipstick_holographic_texture", "lipstick_holographic_mask");

        private final int value;
        private final String name;
        private final String imageName;
        private final String textureName;
        private final String maskPath;

        LipstickType(int value, String name, String imageName, String textureName, String maskPath) {
            this.value = value;
            this.name = name;
            this.imageName = imageName;
            this.textureName = textureName;
            this.maskPath = maskPath;
        }

        public int getValue() {
            return value;
        }

        /** The id a lipstick pattern of this type carries (its guid contains it, see fromPatternGuid). */
        public String getId() {
            return name;
        }

        public String getName() {
            return name;
        }

        public String getTypeName() {
            return name;
        }

        public String getImageName() {
            return imageName;
        }

        /** The swatch image the palette items of this finish are drawn with. */
        public String getPaletteStyle() {
            return imageName;
        }

        public String getImageKey() {
            return imageName;
        }

        public String getTextureName() {
            return textureName;
        }

        public String getMaskPath() {
            return maskPath;
        }

        public String getGuid() {
            return name;
        }

        public boolean hasGloss() {
            return this == GLOSS || this == HOLOGRAPHIC;
        }

        public boolean hasShimmer() {
            return this == SHIMMER || this == HOLOGRAPHIC;
        }

        public boolean hasTexture() {
            return this != NONE;
        }

        public boolean hasTransparency() {
            return this == GLOSS;
        }

        /** Palette position selected when this finish is chosen. */
        public int getDefaultSelection() {
            return this == NONE ? 0 : 1;
        }

        public static LipstickType fromName(String name) {
            if (name != null) {
                String key = name.toLowerCase(Locale.US);
                for (LipstickType type : values()) {
                    if (type.name.equals(key)) {
                        return type;
                    }
                }
            }
            return NONE;
        }

        public static LipstickType fromPatternGuid(String patternGuid) {
            if (patternGuid != null) {
                String key = patternGuid.toLowerCase(Locale.US);
                for (LipstickType type : values()) {
                    if (type != NONE && key.contains(type.name)) {
                        return type;
                    }
                }
            }
            return NONE;
        }

        public static LipstickType fromPosition(int position) {
            LipstickType[] types = values();
            return position >= 0 && position < types.length ? types[position] : NONE;
        }
    }

    public static final class LipstickStyle {
        public enum Style {
            NONE("none", true), OMBRE("ombre", false), UPPER_LOWER("upper_lower", false);

            private final String value;
            private final boolean singleColor;

            Style(String value, boolean singleColor) {
                this.value = value;
                this.singleColor = singleColor;
            }

            public String getValue() {
                return value;
            }

            public boolean isSingleColor() {
                return singleColor;
            }

            public boolean isTwoColors() {
                return this == UPPER_LOWER;
            }

            public static Style fromName(String name) {
                for (Style style : values()) {
                    if (style.value.equalsIgnoreCase(name) || style.name().equalsIgnoreCase(name)) {
                        return style;
                    }
                }
                return NONE;
            }
        }

        private final Style style;

        public LipstickStyle(Style style) {
            this.style = style;
        }

        public Style getStyle() {
            return style;
        }

        public String getName() {
            return style.getValue();
        }

        public String getKey() {
            return style.name();
        }
    }

    public enum EyebrowMode {
        NONE(-1, 0, 0, 0, 0, 0, 0, 0, 0),
        ORIGINAL(0, 50, 50, 0, 0, 0, 0, 0, 50),
        ART_DESIGN(1, 60, 60, 0, 0, 0, 0, 0, 60);

        private final int modeId;
        private final int intensity;
        private final int shape;
        private final int colorOne;
        private final int colorTwo;
        private final int colorThree;
        private final int colorFour;
        private final int gloss;
        private final int opacity;

        EyebrowMode(int modeId, int intensity, int shape, int colorOne, int colorTwo, int colorThree, int colorFour, int gloss, int opacity) {
            this.modeId = modeId;
            this.intensity = intensity;
            this.shape = shape;
            this.colorOne = colorOne;
            this.colorTwo = colorTwo;
            this.colorThree = colorThree;
            this.colorFour = colorFour;
            this.gloss = gloss;
            this.opacity = opacity;
        }

        public int getModeId() {
            return modeId;
        }

        public int getMode() {
            return modeId;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getShape() {
            return shape;
        }

        public int getColorOne() {
            return colorOne;
        }

        public int getColorTwo() {
            return colorTwo;
        }

        public int getColorThree() {
            return colorThree;
        }

        public int getColorFour() {
            return colorFour;
        }

        public int getGloss() {
            return gloss;
        }

        public int getOpacity() {
            return opacity;
        }

        public int getDefaultIntensity() {
            return intensity;
        }

        public int getDefaultShape() {
            return shape;
        }

        public int getDefaultColorIntensity() {
            return intensity;
        }

        public int getDefaultShapeIntensity() {
            return shape;
        }

        public int getThreeDDefaultIntensity() {
            return intensity;
        }

        public int getThreeDDefaultShape() {
            return shape;
        }

        public int getDefaultThickness() {
            return 50;
        }

        public int getDefaultArch() {
            return 50;
        }

        public int getDefaultPolish() {
            return 0;
        }

        public int getDefaultHorizontalPosition() {
            return 50;
        }

        public int getDefaultVerticalPosition() {
            return 50;
        }

        public int getDefaultLeftRight() {
            return 50;
        }

        public int getDefaultTopBottom() {
            return 50;
        }

        public int getDefaultAnimationDelay() {
            return 0;
        }

        public int getDefaultAnimationRepeat() {
            return 0;
        }
    }

    /** A colour with its intensity and effect parameters. */
    public static class ColorPrimitive {
        private int color;
        private int intensity;
        private int colorIntensity = -1;
        private int shineIntensity;
        private int shimmerIntensity;
        private int shimmer = -1;
        private boolean shimmerEnabled;
        private int matte = -1;
        private int gloss = -1;
        private int granularity = -1;
        private int density = -1;
        private int transparency = -1;
        private int textureType;
        private String texture = "";
        private String textureUrl = "";
        private String textureKey = "";
        private String pathKey = "";
        private String pathSubKey = "";
        private boolean on = true;
        private int index = -1;
        private Integer saturation;
        private Extra extra = Extra.EMPTY;
        private String colorId = NULL_ID;
        private PalettePrimitive paletteItem;

        public ColorPrimitive(int color) {
            this.color = color;
        }

        public ColorPrimitive(int color, int intensity) {
            this.color = color;
            this.intensity = intensity;
        }

        /** Colour with its texture values, as read from a lipstick or palette definition. */
        public ColorPrimitive(int color, int intensity, String texture, int matte, int gloss, boolean shimmerEnabled,
                int shimmer, Extra extra, int transparency, String colorId) {
            this.color = color;
            this.intensity = intensity;
            this.texture = texture == null ? "" : texture;
            this.matte = matte;
            this.gloss = gloss;
            this.shimmerEnabled = shimmerEnabled;
            this.shimmer = shimmer;
            this.extra = extra == null ? Extra.EMPTY : extra;
            this.transparency = transparency;
            this.colorId = colorId == null ? NULL_ID : colorId;
        }

        public ColorPrimitive(ColorPrimitive other) {
            copyFrom(other);
        }

        public ColorPrimitive(ColorPrimitive other, String colorId) {
            copyFrom(other);
            this.colorId = colorId;
        }

        private void copyFrom(ColorPrimitive other) {
            color = other.color;
            intensity = other.intensity;
            colorIntensity = other.colorIntensity;
            shineIntensity = other.shineIntensity;
            shimmerIntensity = other.shimmerIntensity;
            shimmer = other.shimmer;
            shimmerEnabled = other.shimmerEnabled;
            matte = other.matte;
            gloss = other.gloss;
            granularity = other.granularity;
            density = other.density;
            transparency = other.transparency;
            textureType = other.textureType;
            texture = other.texture;
            textureUrl = other.textureUrl;
            textureKey = other.textureKey;
            pathKey = other.pathKey;
            pathSubKey = other.pathSubKey;
            on = other.on;
            index = other.index;
            saturation = other.saturation;
            extra = other.extra;
            colorId = other.colorId;
            paletteItem = other.paletteItem;
        }

        public int getColor() {
            return color;
        }

        public int getColorValue() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getRed() {
            return Color.red(color);
        }

        public int getGreen() {
            return Color.green(color);
        }

        public int getBlue() {
            return Color.blue(color);
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(int colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        public void setShine(int shine) {
            setShineIntensity(shine);
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public void setShimmerIntensity(int shimmerIntensity) {
            this.shimmerIntensity = shimmerIntensity;
        }

        public int getShimmer() {
            return shimmer;
        }

        /** Whether the colour has a shimmer texture. */
        public boolean hasShimmer() {
            return shimmerEnabled;
        }

        public void setShimmer(int shimmer) {
            this.shimmer = shimmer;
        }

        public boolean isShimmer() {
            return shimmerEnabled;
        }

        public void setShimmerEnabled(boolean shimmerEnabled) {
            this.shimmerEnabled = shimmerEnabled;
        }

        public int getMatte() {
            return matte;
        }

        public int getGloss() {
            return gloss;
        }

        public int getGranularity() {
            return granularity;
        }

        public int getDensity() {
            return density;
        }

        public int getTransparency() {
            return transparency;
        }

        public int getTextureType() {
            return textureType;
        }

        public String getTexture() {
            return texture;
        }

        public String getTextureUrl() {
            return textureUrl;
        }

        public String getTextureKey() {
            return textureKey;
        }

        public String getPathKey() {
            return pathKey;
        }

        public String getPathSubKey() {
            return pathSubKey;
        }

        public boolean isOn() {
            return on;
        }

        /** Position of this colour in its palette, or -1. */
        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public Integer getSaturation() {
            return saturation;
        }

        public void setSaturation(Integer saturation) {
            this.saturation = saturation;
        }

        /** The "no colour" entry: transparent with no id. */
        public boolean isNoneColor() {
            return color == 0 && NULL_ID.equals(colorId);
        }

        public boolean isValid() {
            return !isNoneColor();
        }

        public Extra getExtra() {
            return extra;
        }

        public String getColorId() {
            return colorId;
        }

        /** The numeric id of the colour within its palette (its index). */
        public int getId() {
            return index;
        }

        /** The colour's guid: its colour id. */
        public String getColorGuid() {
            return colorId;
        }

        /** The brand the colour belongs to; the engine data carries none, so "". */
        public String getBrandGuid() {
            return "";
        }

        /** The colour as six hex digits (RRGGBB). */
        public String getColorCode() {
            return String.format("%06X", color & 0xFFFFFF);
        }

        /** The palette this colour was taken from, when a caller noted it; null otherwise. */
        public PalettePrimitive getPaletteItem() {
            return paletteItem;
        }

        public void setPaletteItem(PalettePrimitive paletteItem) {
            this.paletteItem = paletteItem;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ColorPrimitive)) {
                return false;
            }
            ColorPrimitive that = (ColorPrimitive) o;
            return color == that.color && intensity == that.intensity && shineIntensity == that.shineIntensity
                    && shimmerIntensity == that.shimmerIntensity && shimmerEnabled == that.shimmerEnabled
                    && colorId.equals(that.colorId);
        }

        @Override
        public int hashCode() {
            return ((color * 31 + intensity) * 31 + shineIntensity) * 31 + shimmerIntensity;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "ColorPrimitive[#%08X, %d]", color, intensity);
        }

        /** Extra colour settings carried as text in a template. */
        public static final class Extra {
            public static final Extra EMPTY = new Extra("");

            private final String value;

            private Extra(String value) {
                this.value = value;
            }

            public static Extra parse(String value) {
                return value == null || value.isEmpty() ? EMPTY : new Extra(value);
            }

            public String getValue() {
                return value;
            }
        }

        /** Writes a colour's texture values as the JSON a look template stores. */
        public static final class ColorJsonWriter {
            private static final String[] TEXTURE_NAMES = {"none", "gloss", "matte", "shimmer", "metallic", "holographic"};

            private ColorJsonWriter() {
            }

            public static String toTextureName(int textureType) {
                return textureType >= 0 && textureType < TEXTURE_NAMES.length ? TEXTURE_NAMES[textureType] : TEXTURE_NAMES[0];
            }

            public static JSONObject toJson(int gloss, int shimmer, int granularity, int density, String texture,
                    int transparency, String extra) {
                JSONObject json = new JSONObject();
                try {
                    json.put("gloss", gloss);
                    json.put("shimmer", shimmer);
                    json.put("granularity", granularity);
                    json.put("density", density);
                    json.put("texture", texture);
                    json.put("transparency", transparency);
                    json.put("extra", extra);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return json;
            }
        }
    }

    /** A colour as offered in a palette. */
    public static class MakeupColor extends ColorPrimitive {
        public MakeupColor(int color) {
            super(color);
        }

        public MakeupColor(ColorPrimitive other) {
            super(other);
        }

    }

    /** Common base of palettes and patterns: an id known to the engine. */
    public static class Primitive {
        public static final Primitive UNKNOWN = new Primitive(NULL_ID);

        private final String guid;
        private String skuGuid;
        private String itemGuid;
        private SourceType sourceType = SourceType.DEFAULT;

        public Primitive(String guid) {
            this.guid = guid == null ? NULL_ID : guid;
        }

        public String getGuid() {
            return guid;
        }

        /** The SKU this primitive belongs to, or null for a built-in one. */
        public String getSkuGuid() {
            return skuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public void setSku(String skuGuid, String itemGuid) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public void setSourceType(SourceType sourceType) {
            this.sourceType = sourceType;
        }

        public String getId() {
            return guid;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && guid.equals(((Primitive) o).guid);
        }

        @Override
        public int hashCode() {
            return guid.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + guid + "]";
        }
    }

    /** A palette: its colours and the colour positions a pattern uses. */
    public static class PalettePrimitive extends Primitive {
        public static final PalettePrimitive NONE = new PalettePrimitive(NULL_ID);
        public static final PalettePrimitive EMPTY = NONE;
        public static final PalettePrimitive DEFAULT = new PalettePrimitive("default");

        private final List<ColorPrimitive> colors = new ArrayList<>();
        private final List<Integer> indexes = new ArrayList<>();
        private BeautyMode beautyMode = BeautyMode.UNDEFINED;
        private String name = "";

        public PalettePrimitive(String guid) {
            super(guid);
        }

        public PalettePrimitive(String guid, List<ColorPrimitive> colors) {
            super(guid);
            if (colors != null) {
                this.colors.addAll(colors);
            }
        }

        public String getPaletteGuid() {
            return getGuid();
        }

        /** The key the palette's data is stored under: its guid. */
        public String getData() {
            return getGuid();
        }

        public List<ColorPrimitive> getColors() {
            return colors;
        }

        public void setColors(List<ColorPrimitive> colors) {
            this.colors.clear();
            if (colors != null) {
                this.colors.addAll(colors);
            }
        }

        public int getColorCount() {
            return colors.size();
        }

        /** The colors as comma-separated hex values ("#RRGGBB"); "" when the palette has none. */
        public String getColorValue() {
            StringBuilder value = new StringBuilder();
            for (ColorPrimitive color : colors) {
                if (value.length() > 0) {
                    value.append(',');
                }
                value.append(String.format("#%06X", color.getColor() & 0xFFFFFF));
            }
            return value.toString();
        }

        public List<Integer> getIndexes() {
            return indexes;
        }

        /** Which palette colours a pattern takes, in layer order. */
        public void setColorIndexes(List<Integer> colorIndexes) {
            indexes.clear();
            if (colorIndexes != null) {
                indexes.addAll(colorIndexes);
            }
        }

        /** The colour positions a pattern set on this palette, or null when no pattern set any. */
        public List<Integer> getPatternSettings() {
            return indexes.isEmpty() ? null : indexes;
        }

        /** Sets colour i's intensity to intensities[i] where both exist. */
        public void setIntensities(List<Integer> intensities) {
            for (int i = 0; i < colors.size() && intensities != null && i < intensities.size(); i++) {
                colors.get(i).setIntensity(intensities.get(i));
            }
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public void setBeautyMode(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /** A pattern (shape) with the attributes the engine reads from its template. */
    public static class PatternPrimitive extends Primitive {
        public static final PatternPrimitive NONE = new PatternPrimitive(NULL_ID);
        public static final PatternPrimitive EMPTY = NONE;
        public static final PatternPrimitive BLANK = new PatternPrimitive("blank");
        public static final PatternPrimitive DEFAULT = new PatternPrimitive("default");
        public static final PatternPrimitive ORIGINAL = new PatternPrimitive("original");

        private final float version;
        private final BeautyMode beautyMode;
        private final boolean isNew;
        private final String imagePath;
        private final String thumbnail;
        private final String name;
        private final String description;
        private final EyebrowMode eyebrowMode;
        private final String colorSetting;
        private final TextureSupportedMode textureSupportedMode;
        private final HiddenInRoom hiddenInRoom;
        private final boolean visible;
        private final WigColoringMode wigColoringMode;
        private final FaceArtLayer2 faceArtLayer2;
        private final WigModelMode wigModelMode;
        private final EyebrowMode threeDEyebrowMode;
        private final HairDyePatternType hairDyePatternType;
        private final float defaultIntensity;
        private final float defaultSize;
        private boolean toDownload;

        public PatternPrimitive(String guid) {
            this(guid, 1.0F, BeautyMode.UNDEFINED, SourceType.DEFAULT, false, "", null, null, null, EyebrowMode.NONE, "",
                    TextureSupportedMode.ALL, HiddenInRoom.NO, true, WigColoringMode.NONE, FaceArtLayer2.NO,
                    WigModelMode.NONE, EyebrowMode.NONE, HairDyePatternType.NONE, -1.0F, -1.0F);
        }

        public PatternPrimitive(String guid, Float version, BeautyMode beautyMode, SourceType sourceType, Boolean isNew,
                String imagePath, String thumbnail, String name, String description, EyebrowMode eyebrowMode,
                String colorSetting, TextureSupportedMode textureSupportedMode, HiddenInRoom hiddenInRoom, Boolean visible,
                WigColoringMode wigColoringMode, FaceArtLayer2 faceArtLayer2, WigModelMode wigModelMode,
                EyebrowMode threeDEyebrowMode, HairDyePatternType hairDyePatternType, float defaultIntensity, float defaultSize) {
            super(guid);
            setSourceType(sourceType);
            this.version = version == null ? 1.0F : version;
            this.beautyMode = beautyMode;
            this.isNew = isNew != null && isNew;
            this.imagePath = imagePath;
            this.thumbnail = thumbnail;
            this.name = name;
            this.description = description;
            this.eyebrowMode = eyebrowMode;
            this.colorSetting = colorSetting;
            this.textureSupportedMode = textureSupportedMode;
            this.hiddenInRoom = hiddenInRoom;
            this.visible = visible == null || visible;
            this.wigColoringMode = wigColoringMode;
            this.faceArtLayer2 = faceArtLayer2;
            this.wigModelMode = wigModelMode;
            this.threeDEyebrowMode = threeDEyebrowMode;
            this.hairDyePatternType = hairDyePatternType;
            this.defaultIntensity = defaultIntensity;
            this.defaultSize = defaultSize;
        }

        public float getVersion() {
            return version;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public boolean isNew() {
            return isNew;
        }

        public String getPath() {
            return imagePath;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        /** The template settings of the pattern; null when it carries none. */
        public com.pf.ymk.template.TemplateData getTemplateData() {
            return null;
        }

        /** The kind of pattern: its beauty mode's name, empty without one. */
        public String getType() {
            return beautyMode != null ? beautyMode.name() : "";
        }

        /** A pattern the device does not hold yet (in neither its database nor its assets), to be downloaded. */
        public static PatternPrimitive toDownload(String guid) {
            PatternPrimitive pattern = new PatternPrimitive(guid);
            pattern.toDownload = true;
            return pattern;
        }

        /** Whether the pattern is still to be downloaded (its row offers the in-place download); false for every pattern the device holds and for none. */
        public boolean isEnabled() {
            return toDownload;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public EyebrowMode getEyebrowMode() {
            return eyebrowMode;
        }

        public String getColorSetting() {
            return colorSetting;
        }

        public TextureSupportedMode getTextureSupportedMode() {
            return textureSupportedMode;
        }

        public HiddenInRoom getHiddenInRoom() {
            return hiddenInRoom;
        }

        public boolean isVisible() {
            return visible;
        }

        public WigColoringMode getWigColoringMode() {
            return wigColoringMode;
        }

        public FaceArtLayer2 getFaceArtLayer2() {
            return faceArtLayer2;
        }

        public WigModelMode getWigModelMode() {
            return wigModelMode;
        }

        public EyebrowMode getThreeDEyebrowMode() {
            return threeDEyebrowMode;
        }

        public HairDyePatternType getHairDyePatternType() {
            return hairDyePatternType;
        }

        public float getDefaultIntensity() {
            return defaultIntensity;
        }

        public float getDefaultSize() {
            return defaultSize;
        }

        /** Strength of the first layer: the default intensity, or 1 when none is set. */
        public float getPrimaryStrength() {
            return defaultIntensity < 0 ? 1.0F : defaultIntensity;
        }

        /** Strength of the second layer: the default size, or 1 when none is set. */
        public float getSecondaryStrength() {
            return defaultSize < 0 ? 1.0F : defaultSize;
        }

        /** Ombre blend range of a hair dye pattern: the default size, 0 when none. */
        public float getOmbreRange() {
            return Math.max(0F, defaultSize);
        }

        /** Ombre line offset of a hair dye pattern: the default intensity, 0 when none. */
        public float getOmbreLineOffset() {
            return Math.max(0F, defaultIntensity);
        }

        public SkuDetail getSkuDetail() {
            return getSkuGuid() == null ? null : new SkuDetail(description == null ? "" : description);
        }

        public SkuInfo getSkuInfo() {
            return new SkuInfo(getSkuGuid() == null);
        }

        public TextureInfo getTextureInfo() {
            LipstickType type = LipstickType.fromPatternGuid(getGuid());
            return type == LipstickType.NONE ? null : new TextureInfo(type);
        }

        public Permission getPermission() {
            return new Permission(hiddenInRoom == HiddenInRoom.YES);
        }

        public ThreeDInfo getThreeDInfo() {
            return new ThreeDInfo(textureSupportedMode != TextureSupportedMode.TWO_D);
        }

        public Profile getProfile() {
            return new Profile(LipstickType.fromPatternGuid(getGuid()));
        }

        public FeatureStatus getFeatureStatus() {
            return new FeatureStatus(visible && hiddenInRoom != HiddenInRoom.YES);
        }

        public NameInfo getNameInfo() {
            return new NameInfo(name == null ? "" : name);
        }

        public boolean isProductNameUsed() {
            return getSkuGuid() != null && (name == null || name.isEmpty());
        }

        public Boolean isProduct() {
            return getSkuGuid() != null;
        }
    }

    public static final class SkuDetail {
        private final String description;

        public SkuDetail(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /** Whether a pattern comes with the app ("perfect") rather than from a SKU. */
    public static final class SkuInfo {
        private final boolean perfect;

        public SkuInfo(boolean perfect) {
            this.perfect = perfect;
        }

        public boolean isPerfect() {
            return perfect;
        }
    }

    /** The texture (finish) a pattern uses. */
    public static final class TextureInfo {
        private final LipstickType texture;

        public TextureInfo(LipstickType texture) {
            this.texture = texture;
        }

        public LipstickType getTexture() {
            return texture;
        }
    }

    public static final class Permission {
        private final boolean locked;

        public Permission(boolean locked) {
            this.locked = locked;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    /** Whether a pattern has a 3D variant. */
    public static final class ThreeDInfo {
        private final boolean supported;

        public ThreeDInfo(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    /** The lipstick finish a pattern renders. */
    public static final class Profile {
        private final LipstickType type;

        public Profile(LipstickType type) {
            this.type = type;
        }

        public LipstickType getType() {
            return type;
        }
    }

    public static final class FeatureStatus {
        private final boolean available;

        public FeatureStatus(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    public static final class NameInfo {
        private final String text;

        public NameInfo(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /** A set of primitives applied together (for example, the layers of a hair colour). */
    public static class PrimitiveSet extends Primitive {
        private final int type;
        private final List<Primitive> primitives = new ArrayList<>();

        public PrimitiveSet(String guid, int type) {
            super(guid);
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public List<Primitive> getPrimitives() {
            return primitives;
        }

        /** Gives every palette of the set these colours. */
        public void setColors(List<ColorPrimitive> colors) {
            for (int i = 0; i < primitives.size(); i++) {
                if (primitives.get(i) instanceof PalettePrimitive) {
                    primitives.set(i, new PalettePrimitive(primitives.get(i).getGuid(), colors));
                }
            }
        }
    }

    /** The colours stored for one item. */
    public static class PrimitiveList extends ArrayList<ColorPrimitive> {
        public PrimitiveList() {
        }

        public PrimitiveList(List<ColorPrimitive> colors) {
            super(colors);
        }
    }

    public static class PatternGroup {
        private final String groupId;

        public PatternGroup(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }
    }

    public static class SkuItemInfo {
        private final String guid;
        private final String name;
        private final String skuGuid;

        public SkuItemInfo(String guid, String name, String skuGuid) {
            this.guid = guid;
            this.name = name;
            this.skuGuid = skuGuid;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }
    }

    /** A colour of a model (wig) palette. */
    public static class ColorEntry {
        private final String id;
        private final ColorPrimitive color;

        public ColorEntry(String id, ColorPrimitive color) {
            this.id = id;
            this.color = color;
        }

        public String getId() {
            return id;
        }

        public ColorPrimitive getColor() {
            return color;
        }
    }

    /** A look: its id, names, template and source. */
    public static class LookPrimitive extends Primitive {
        public static final LookPrimitive NONE = new LookPrimitive(NULL_ID);
        public static final LookPrimitive EMPTY = new LookPrimitive("empty");
        public static final LookPrimitive DEFAULT = new LookPrimitive("default");

        private final String name;
        private final String thumbnail;
        private final float version;
        private final Object template;
        private final Object liveTemplate;
        private final boolean isNew;
        private boolean favorite;
        private Boolean downloaded;
        private boolean updatable;

        public LookPrimitive(String guid) {
            this(guid, "", "", 1.0F, null, null, SourceType.DEFAULT, false);
        }

        public LookPrimitive(String guid, String name, String thumbnail, float version, Object template, Object liveTemplate,
                SourceType sourceType, boolean isNew) {
            super(guid);
            this.name = name;
            this.thumbnail = thumbnail;
            this.version = version;
            this.template = template;
            this.liveTemplate = liveTemplate;
            setSourceType(sourceType);
            this.isNew = isNew;
        }

        public String getName() {
            return name;
        }

        public String getThumbnailPath() {
            return thumbnail;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        /** A look is locked while it must be bought or unlocked first; downloaded premium looks are. */
        public boolean isLocked() {
            return sourceTypeLocked();
        }

        private boolean sourceTypeLocked() {
            return getSourceType() == SourceType.MAKEUP_PREMIUM;
        }

        public float getVersion() {
            return version;
        }

        public Object getTemplate() {
            return template;
        }

        public Object getLiveTemplate() {
            return liveTemplate;
        }

        public boolean isNew() {
            return isNew;
        }

        /** A look from the download store (not built in, not made by the user). */
        public boolean isDownloadable() {
            return getSourceType() == SourceType.DOWNLOAD || getSourceType() == SourceType.MAKEUP_PREMIUM;
        }

        /** Whether the look's template is on the device. */
        public Boolean isDownloaded() {
            return downloaded != null ? downloaded : template != null || !isDownloadable();
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        /** Whether the store has a newer version of the look. */
        public Boolean isUpdatable() {
            return updatable;
        }

        public void setUpdatable(boolean updatable) {
            this.updatable = updatable;
        }
    }

    /** An image layer of a pattern (eyebrow, accessory, contour) with its tuning values. */
    public static class Mask {
        public enum Position {
            NONE, CONTOUR, HIGHLIGHT
        }

        public enum FaceContourLayerType {
            CONTOUR, HIGHLIGHT
        }

        private final String imagePath;
        private final Position position;
        private final EyebrowMode eyebrowMode;

        public Mask(String imagePath, Position position, EyebrowMode eyebrowMode) {
            this.imagePath = imagePath;
            this.position = position;
            this.eyebrowMode = eyebrowMode == null ? EyebrowMode.ORIGINAL : eyebrowMode;
        }

        public String getImagePath() {
            return imagePath;
        }

        public Position getPosition() {
            return position;
        }

        public EyebrowMode getEyebrowMode() {
            return eyebrowMode;
        }

        public int getOpacity() {
            return eyebrowMode.getOpacity();
        }

        public int getGloss() {
            return eyebrowMode.getGloss();
        }

        public int getColorOne() {
            return eyebrowMode.getColorOne();
        }

        public int getColorTwo() {
            return eyebrowMode.getColorTwo();
        }

        public int getColorThree() {
            return eyebrowMode.getColorThree();
        }

        public int getColorFour() {
            return eyebrowMode.getColorFour();
        }

        public int getShape() {
            return eyebrowMode.getShape();
        }

        public int getShapeIntensity() {
            return eyebrowMode.getDefaultShapeIntensity();
        }

        public int getThickness() {
            return eyebrowMode.getDefaultThickness();
        }

        public int getArch() {
            return eyebrowMode.getDefaultArch();
        }

        public int getHorizontalPosition() {
            return eyebrowMode.getDefaultHorizontalPosition();
        }

        public int getVerticalPosition() {
            return eyebrowMode.getDefaultVerticalPosition();
        }

        public int getAnimationDelay() {
            return eyebrowMode.getDefaultAnimationDelay();
        }

        public int getAnimationRepeat() {
            return eyebrowMode.getDefaultAnimationRepeat();
        }

        public boolean isAlphaSupported() {
            return eyebrowMode != EyebrowMode.NONE;
        }

        public boolean isShadeSupported() {
            return eyebrowMode == EyebrowMode.ART_DESIGN;
        }

        public int getAlpha() {
            return eyebrowMode.getOpacity();
        }

        public int getSmoothness() {
            return eyebrowMode.getDefaultPolish();
        }

        public int getSurface() {
            return eyebrowMode.getGloss();
        }

        public int getHighlight() {
            return eyebrowMode.getColorOne();
        }

        public int getShadow() {
            return eyebrowMode.getColorTwo();
        }

        public int getHighlightIntensity() {
            return eyebrowMode.getColorThree();
        }

        public int getShadowIntensity() {
            return eyebrowMode.getColorFour();
        }
    }

    /** One feature of a look: mode, pattern, colours and the template settings. */
    public static class Effect {
        public enum Position {
            NONE("none"),
            LEFT("left"),
            RIGHT("right"),
            BOTH("both");

            public final String name;

            Position(String name) {
                this.name = name;
            }
        }

        private final BeautyMode beautyMode;
        private final String patternId;
        private final List<ColorPrimitive> colors;
        private final LookEffect.Settings settings;
        private final String subType;
        private final LookEffect.Attributes attributes;
        private String paletteId;

        public Effect(BeautyMode beautyMode, String patternId, List<ColorPrimitive> colors, LookEffect.Settings settings,
                String subType, LookEffect.Attributes attributes) {
            this.beautyMode = beautyMode;
            this.patternId = patternId;
            this.colors = colors == null ? new ArrayList<ColorPrimitive>() : new ArrayList<>(colors);
            this.settings = settings;
            this.subType = subType;
            this.attributes = attributes;
        }

        /** The kind of effect: the beauty mode it applies to. */
        public BeautyMode getEffectType() {
            return getBeautyMode();
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPatternId() {
            return patternId;
        }

        /** The palette the colours were taken from, or null when not known. */
        public String getPaletteId() {
            return paletteId;
        }

        public void setPaletteId(String paletteId) {
            this.paletteId = paletteId;
        }

        public List<ColorPrimitive> getColors() {
            return colors;
        }

        public LookEffect.Settings getSettings() {
            return settings;
        }

        public String getSubType() {
            return subType;
        }

        public LookEffect.Attributes getAttributes() {
            return attributes;
        }

        /** The value of the effect's color item: how many colors it holds. */
        public int getItemValue() {
            return colors.size();
        }
    }
}
