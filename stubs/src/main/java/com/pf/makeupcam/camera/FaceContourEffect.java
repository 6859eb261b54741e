// Stand-in for the native live-makeup engine's effect settings (value types, written for real).
package com.pf.makeupcam.camera;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Face contour settings: the highlight and contour layers and the overall intensity. */
public class FaceContourEffect {
    /** One layer: its pattern, palette, colours and where it sits. */
    public static class Spec {
        private final String patternGuid;
        private final String paletteGuid;
        private List<YMKPrimitiveData.ColorPrimitive> colors;
        private final ItemSubType itemSubType;
        private final int position;
        private final int colorIndex;
        private final boolean perfect;
        private int primaryIndex = -1;
        private int secondaryIndex = -1;

        public Spec(String patternGuid, String paletteGuid, List<YMKPrimitiveData.ColorPrimitive> colors, ItemSubType itemSubType,
                int position, int colorIndex, boolean perfect) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = colors == null ? Collections.<YMKPrimitiveData.ColorPrimitive>emptyList() : new ArrayList<>(colors);
            this.itemSubType = itemSubType;
            this.position = position;
            this.colorIndex = colorIndex;
            this.perfect = perfect;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return colors;
        }

        public void setColors(List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
            this.colors = colors == null ? Collections.<YMKPrimitiveData.ColorPrimitive>emptyList() : new ArrayList<>(colors);
        }

        /** Index of the colour drawn as the main shade; -1 lets the caller choose. */
        public int getPrimaryIndex() {
            return primaryIndex;
        }

        /** Index of the colour drawn as the second shade; -1 lets the caller choose. */
        public int getSecondaryIndex() {
            return secondaryIndex;
        }

        public void setColorIndexes(int primaryIndex, int secondaryIndex) {
            this.primaryIndex = primaryIndex;
            this.secondaryIndex = secondaryIndex;
        }

        public ItemSubType getItemSubType() {
            return itemSubType;
        }

        public int getPosition() {
            return position;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public boolean isPerfect() {
            return perfect;
        }

        /** Id of the layer's first colour, or "" when it has none. */
        public String getColorName() {
            return colors.isEmpty() ? "" : colors.get(0).getColorId();
        }
    }

    private final Spec highlight;
    private final Spec contour;
    private final int intensity;

    FaceContourEffect(Builder builder) {
        highlight = builder.highlight;
        contour = builder.contour;
        intensity = builder.intensity;
    }

    public Spec getHighlight() {
        return highlight;
    }

    public Spec getContour() {
        return contour;
    }

    public int getIntensity() {
        return intensity;
    }

    public static class Builder {
        private Spec highlight;
        private Spec contour;
        private int intensity = 50;

        public Builder setHighlight(Spec highlight) {
            this.highlight = highlight;
            return this;
        }

        public Builder setContour(Spec contour) {
            this.contour = contour;
            return this;
        }

        public Builder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public FaceContourEffect build() {
            return new FaceContourEffect(this);
        }
    }
}
