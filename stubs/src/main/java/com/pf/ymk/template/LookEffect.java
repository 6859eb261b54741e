// Stand-in for the native makeup engine's look template entry (value type, written for real).
package com.pf.ymk.template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One effect row of a look template. */
public final class LookEffect {
    private final String effectId;
    private final String lookId;
    private final String patternId;
    private final String effectType;
    private final String itemId;
    private final String itemValue;
    private final String settings;
    private final String order;
    private final String attributes;
    private final String subType;

    LookEffect(Builder builder) {
        this.effectId = builder.effectId;
        this.lookId = builder.lookId;
        this.patternId = builder.patternId;
        this.effectType = builder.effectType;
        this.itemId = builder.itemId;
        this.itemValue = builder.itemValue;
        this.settings = builder.settings;
        this.order = builder.order;
        this.attributes = builder.attributes;
        this.subType = builder.subType;
    }

    public String getEffectId() {
        return effectId;
    }

    public String getLookId() {
        return lookId;
    }

    public String getPatternId() {
        return patternId;
    }

    public String getEffectType() {
        return effectType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemValue() {
        return itemValue;
    }

    public String getSettings() {
        return settings;
    }

    public String getOrder() {
        return order;
    }

    public String getAttributes() {
        return attributes;
    }

    public String getSubType() {
        return subType;
    }

    public static final class Builder {
        private final String effectId;
        private final String lookId;
        private final String patternId;
        private final String effectType;
        private String itemId = "";
        private String itemValue = "";
        private String settings = "";
        private String order = "";
        private String attributes = "";
        private String subType = "";

        public Builder(String effectId, String lookId, String patternId, String effectType) {
            this.effectId = effectId;
            this.lookId = lookId;
            this.patternId = patternId;
            this.effectType = effectType;
        }

        public Builder setItem(String itemId, String itemValue) {
            this.itemId = itemId;
            this.itemValue = itemValue;
            return this;
        }

        public Builder setSettings(String settings) {
            this.settings = settings;
            return this;
        }

        public Builder setOrder(String order) {
            this.order = order;
            return this;
        }

        public Builder setAttributes(String attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder setSubType(String subType) {
            this.subType = subType == null ? "" : subType;
            return this;
        }

        public LookEffect build() {
            return new LookEffect(this);
        }
    }

    /** Strength and shape values of one effect. */
    public static final class Settings {
        private final int level;
        private final int size;
        private final float[] shape;

        Settings(Builder builder) {
            this.level = builder.level;
            this.size = builder.size;
            this.shape = builder.shape;
        }

        public int getLevel() {
            return level;
        }

        public int getSize() {
            return size;
        }

        public float[] getShape() {
            return shape.clone();
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (level >= 0) {
                    json.put("level", level);
                }
                if (size >= 0) {
                    json.put("size", size);
                }
                if (shape.length > 0) {
                    JSONArray array = new JSONArray();
                    for (float value : shape) {
                        array.put((double) value);
                    }
                    json.put("shape", array);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        public static final class Builder {
            private int level = -1;
            private int size = -1;
            private float[] shape = new float[0];

            public Builder setLevel(int level) {
                this.level = level;
                return this;
            }

            public Builder setSize(int size) {
                this.size = size;
                return this;
            }

            public Builder setShape(float thickness, float curvature, float definition, float headPosition,
                    float tailPosition, float upperOffset, float lowerOffset) {
                this.shape = new float[] {thickness, curvature, definition, headPosition, tailPosition, upperOffset, lowerOffset};
                return this;
            }

            public Settings build() {
                return new Settings(this);
            }
        }
    }

    /** Which palette, pattern and colour entries an effect refers to. */
    public static final class Attributes {
        private final String paletteId;
        private final int variantIndex;
        private final String position;
        private final int patternIndex;
        private final int colorIndex;
        private final String style;
        private final String contourMode;
        private final String hsbc;
        private final float strength;

        Attributes(Builder builder) {
            this.paletteId = builder.paletteId;
            this.variantIndex = builder.variantIndex;
            this.position = builder.position;
            this.patternIndex = builder.patternIndex;
            this.colorIndex = builder.colorIndex;
            this.style = builder.style;
            this.contourMode = builder.contourMode;
            this.hsbc = builder.hsbc;
            this.strength = builder.strength;
        }

        /** Hue, saturation, brightness and contrast of a hair dye, as the template writes them; "" when none. */
        public String getHsbc() {
            return hsbc;
        }

        /** Hair dye strength; -1 when not set. */
        public float getStrength() {
            return strength;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public int getVariantIndex() {
            return variantIndex;
        }

        public String getPosition() {
            return position;
        }

        public int getPatternIndex() {
            return patternIndex;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public String getStyle() {
            return style;
        }

        public String getContourMode() {
            return contourMode;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("palette_id", paletteId);
                json.put("variant_index", variantIndex);
                json.put("position", position);
                json.put("pattern_index", patternIndex);
                json.put("color_index", colorIndex);
                json.put("style", style);
                json.put("contour_mode", contourMode);
                if (!hsbc.isEmpty()) {
                    json.put("hsbc", hsbc);
                }
                if (strength > -1) {
                    json.put("strength", (double) strength);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        public static final class Builder {
            private String paletteId = "";
            private int variantIndex;
            private String position = "";
            private int patternIndex = -1;
            private int colorIndex = -1;
            private String style = "";
            private String contourMode = "";
            private String hsbc = "";
            private float strength = -1;

            public Builder setHsbc(String hsbc) {
                this.hsbc = hsbc == null ? "" : hsbc;
                return this;
            }

            public Builder setStrength(float strength) {
                this.strength = strength;
                return this;
            }

            public Builder setPaletteId(String paletteId) {
                this.paletteId = paletteId;
                return this;
            }

            public Builder setVariantIndex(int variantIndex) {
                this.variantIndex = variantIndex;
                return this;
            }

            public Builder setPosition(String position) {
                this.position = position;
                return this;
            }

            public Builder setPatternIndex(int patternIndex) {
                this.patternIndex = patternIndex;
                return this;
            }

            public Builder setColorIndex(int colorIndex) {
                this.colorIndex = colorIndex;
                return this;
            }

            public Builder setStyle(String style) {
                this.style = style;
                return this;
            }

            public Builder setContourMode(String contourMode) {
                this.contourMode = contourMode;
                return this;
            }

            public Attributes build() {
                return new Attributes(this);
            }
        }
    }
}
