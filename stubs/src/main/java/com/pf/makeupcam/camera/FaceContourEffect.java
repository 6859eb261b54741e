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

        public String getPaletteId() {
            return paletteGuid;
        }

        /** The pattern of the region. */
        public String getId() {
            return patternGuid;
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
    private final List<Spec> palettes;
    private final float ombreLineOffset;
    private final float ombreRange;

    FaceContourEffect(Builder builder) {
        highlight = builder.highlight;
        contour = builder.contour;
        intensity = builder.intensity;
        palettes = Collections.unmodifiableList(new ArrayList<>(builder.palettes));
        ombreLineOffset = builder.ombreLineOffset;
        ombreRange = builder.ombreRange;
    }

    /** One layer per palette guid, with the colour at the same position (none when the list is shorter). */
    public static List<Spec> of(List<String> paletteGuids, List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
        List<Spec> specs = new ArrayList<>();
        for (int i = 0; i < paletteGuids.size(); i++) {
            List<YMKPrimitiveData.ColorPrimitive> layerColors = colors != null && i < colors.size()
                    ? Collections.<YMKPrimitiveData.ColorPrimitive>singletonList(colors.get(i))
                    : Collections.<YMKPrimitiveData.ColorPrimitive>emptyList();
            specs.add(new Spec("", paletteGuids.get(i), layerColors, null, i, i, false));
        }
        return specs;
    }

    public static List<Spec> mapColors(List<String> paletteGuids, List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
        return of(paletteGuids, colors);
    }

    /** The palette layers (hair dye and ombre). */
    public List<Spec> getPalettes() {
        return palettes;
    }

    public float getOmbreLineOffset() {
        return ombreLineOffset;
    }

    public float getOmbreRange() {
        return ombreRange;
    }

    /** The contour style (profile) name; the stand-in engine has only the default style, "". */
    public String getProfile() {
        return "";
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
        private List<Spec> palettes = Collections.emptyList();
        private float ombreLineOffset;
        private float ombreRange;

        public Builder setPalettes(List<Spec> palettes) {
            this.palettes = palettes == null ? Collections.<Spec>emptyList() : palettes;
            return this;
        }

        public Builder setColors(List<Spec> palettes) {
            return setPalettes(palettes);
        }

        public Builder setOmbreLineOffset(float ombreLineOffset) {
            this.ombreLineOffset = ombreLineOffset;
            return this;
        }

        public Builder setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
            return this;
        }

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
