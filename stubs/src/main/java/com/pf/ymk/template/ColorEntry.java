// Stand-in for the native makeup engine's look template colour row (value type, written for real).
package com.pf.ymk.template;

public final class ColorEntry {
    private final String itemId;
    private final String effectType;
    private final String color;
    private final String intensity;
    private final String source;
    private final String extra;
    private final String colorId;
    private final String paletteId;

    public ColorEntry(String itemId, String effectType, String color, String intensity, String source, String extra,
            String colorId, String paletteId) {
        this.itemId = itemId;
        this.effectType = effectType;
        this.color = color;
        this.intensity = intensity;
        this.source = source;
        this.extra = extra;
        this.colorId = colorId;
        this.paletteId = paletteId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getEffectType() {
        return effectType;
    }

    public String getColor() {
        return color;
    }

    public String getIntensity() {
        return intensity;
    }

    public String getSource() {
        return source;
    }

    public String getExtra() {
        return extra;
    }

    public String getColorId() {
        return colorId;
    }

    public String getPaletteId() {
        return paletteId;
    }
}
