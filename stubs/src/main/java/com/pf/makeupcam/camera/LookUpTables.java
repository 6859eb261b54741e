// Stand-in for the native live-makeup engine's effect settings (value types, written for real).
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Colour tables of hair dye palettes: each palette id with its colours or its pattern/colour indexes. */
public class LookUpTables {
    private final List<String> paletteGuids;
    private final List<YMKPrimitiveData.ColorPrimitive> colors;
    private final List<Integer> patternIndexes;
    private final List<Integer> colorIndexes;

    private LookUpTables(List<String> paletteGuids, List<YMKPrimitiveData.ColorPrimitive> colors, List<Integer> patternIndexes,
            List<Integer> colorIndexes) {
        this.paletteGuids = copy(paletteGuids);
        this.colors = copy(colors);
        this.patternIndexes = copy(patternIndexes);
        this.colorIndexes = copy(colorIndexes);
    }

    private static <T> List<T> copy(List<? extends T> list) {
        return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(list));
    }

    public static LookUpTables create(List<String> paletteGuids, List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
        return new LookUpTables(paletteGuids, new ArrayList<YMKPrimitiveData.ColorPrimitive>(colors), null, null);
    }

    public static LookUpTables create(List<String> paletteGuids, List<Integer> patternIndexes, List<Integer> colorIndexes) {
        return new LookUpTables(paletteGuids, null, patternIndexes, colorIndexes);
    }

    public List<String> getPaletteGuids() {
        return paletteGuids;
    }

    public List<YMKPrimitiveData.ColorPrimitive> getColors() {
        return colors;
    }

    public List<Integer> getPatternIndexes() {
        return patternIndexes;
    }

    public List<Integer> getColorIndexes() {
        return colorIndexes;
    }

    /** The tables with the ombre values and colour mode, as handed to the engine. */
    public static class Settings {
        public final LookUpTables tables;
        public final float ombreLineOffset;
        public final float ombreRange;
        public final Object colorMode;
        public final boolean enabled;
        public final float primaryStrength;
        public final float secondaryStrength;
        public final boolean mirrored;

        Settings(Builder builder) {
            tables = builder.tables;
            ombreLineOffset = builder.ombreLineOffset;
            ombreRange = builder.ombreRange;
            colorMode = builder.colorMode;
            enabled = builder.enabled;
            primaryStrength = builder.primaryStrength;
            secondaryStrength = builder.secondaryStrength;
            mirrored = builder.mirrored;
        }
    }

    public static class Builder {
        private LookUpTables tables;
        private float ombreLineOffset;
        private float ombreRange;
        private Object colorMode;
        private boolean enabled = true;
        private float primaryStrength = -1;
        private float secondaryStrength = -1;
        private boolean mirrored;

        /** Strength of the first colour layer; -1 keeps the engine default. */
        public Builder setPrimaryStrength(float strength) {
            primaryStrength = strength;
            return this;
        }

        /** Strength of the second colour layer; -1 keeps the engine default. */
        public Builder setSecondaryStrength(float strength) {
            secondaryStrength = strength;
            return this;
        }

        /** Whether the colour layout is drawn mirrored. */
        public Builder setMirrored(boolean mirrored) {
            this.mirrored = mirrored;
            return this;
        }

        /** False draws the colour switched off. */
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setTables(LookUpTables tables) {
            this.tables = tables;
            return this;
        }

        public Builder setOmbreLineOffset(float offset) {
            ombreLineOffset = offset;
            return this;
        }

        public Builder setOmbreRange(float range) {
            ombreRange = range;
            return this;
        }

        public Builder setColorMode(Object colorMode) {
            this.colorMode = colorMode;
            return this;
        }

        public Settings build() {
            return new Settings(this);
        }
    }
}
