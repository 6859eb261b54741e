// Stand-in for the native live-makeup engine's effect settings (value types, written for real).
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Eye shadow settings: one shade per layer. */
public class EyeShadowSetting {
    /** One layer: its pattern and palette, which palette colour it takes and its layer index. */
    public static class Shade {
        private final String patternGuid;
        private final String paletteGuid;
        private final int colorIndex;
        private final int position;
        private final List<YMKPrimitiveData.ColorPrimitive> colors;

        public Shade(String patternGuid, String paletteGuid, int colorIndex, int position,
                List<YMKPrimitiveData.ColorPrimitive> colors) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colorIndex = colorIndex;
            this.position = position;
            this.colors = colors == null ? Collections.<YMKPrimitiveData.ColorPrimitive>emptyList() : new ArrayList<>(colors);
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        /** Index of the palette colour this layer uses. */
        public int getColorIndex() {
            return colorIndex;
        }

        /** Layer index. */
        public int getPosition() {
            return position;
        }

        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return colors;
        }

        private YMKPrimitiveData.ColorPrimitive color() {
            if (colors.isEmpty()) {
                return null;
            }
            return colors.get(colorIndex >= 0 && colorIndex < colors.size() ? colorIndex : 0);
        }

        public int getIntensity() {
            YMKPrimitiveData.ColorPrimitive color = color();
            return color == null ? 0 : color.getIntensity();
        }

        public int getShimmerIntensity() {
            YMKPrimitiveData.ColorPrimitive color = color();
            return color == null ? 0 : color.getShimmerIntensity();
        }

        /** Id of the layer's colour, or "" when it has none. */
        public String getColorName() {
            YMKPrimitiveData.ColorPrimitive color = color();
            return color == null ? "" : color.getColorId();
        }
    }

    private final List<Shade> shades;

    public EyeShadowSetting(List<Shade> shades) {
        this.shades = shades == null ? Collections.<Shade>emptyList() : Collections.unmodifiableList(new ArrayList<>(shades));
    }

    public List<Shade> getShades() {
        return shades;
    }
}
