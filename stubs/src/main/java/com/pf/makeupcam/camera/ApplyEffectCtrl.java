// Stand-in for the native live-makeup engine's "apply effect" entry: records what is asked in the effect state and returns the request; renders nothing.
package com.pf.makeupcam.camera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ApplyEffectCtrl {
    /** Features the live camera can apply. */
    public static final Set<BeautyMode> LIVE_MODES = Collections.unmodifiableSet(EnumSet.of(
            BeautyMode.LIP_STICK, BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW,
            BeautyMode.EYE_CONTACT, BeautyMode.DOUBLE_EYELID, BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.FACE_CONTOUR,
            BeautyMode.FACE_ART, BeautyMode.MUSTACHE, BeautyMode.HAIR_DYE, BeautyMode.WIG, BeautyMode.EYE_WEAR,
            BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT, BeautyMode.FACE_RESHAPER,
            BeautyMode.EYE_ENLARGER));

    /** Live features that are not makeup (shape changes), left out of makeup checks. */
    public static final Set<BeautyMode> EXCLUDED_MODES = Collections.unmodifiableSet(EnumSet.of(
            BeautyMode.FACE_RESHAPER, BeautyMode.EYE_ENLARGER));

    /** One request to the engine: which feature, with which pattern, palette and colours. */
    public static class ApplyEffectInput {
        private final BeautyMode beautyMode;
        private final String patternGuid;
        private final String paletteGuid;
        private final String skuGuid;
        private final String colorId;
        private final List<YMKPrimitiveData.ColorPrimitive> colors;
        private final List<ItemSubType> subTypes;
        private final int intensity;
        private final Object settings;
        private final boolean panelHidden;
        private volatile boolean prepared;

        ApplyEffectInput(Builder builder) {
            beautyMode = builder.beautyMode;
            patternGuid = builder.patternGuid;
            paletteGuid = builder.paletteGuid;
            skuGuid = builder.skuGuid;
            colorId = builder.colorId;
            colors = Collections.unmodifiableList(new ArrayList<>(builder.colors));
            subTypes = Collections.unmodifiableList(new ArrayList<>(builder.subTypes));
            intensity = builder.intensity;
            settings = builder.settings;
            panelHidden = builder.panelHidden;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getColorId() {
            return colorId;
        }

        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return colors;
        }

        public List<ItemSubType> getSubTypes() {
            return subTypes;
        }

        public int getIntensity() {
            return intensity;
        }

        /** Feature-specific settings (an EyeShadowSetting, FaceContourSetting, ...), or null. */
        public Object getSettings() {
            return settings;
        }

        public boolean isPanelHidden() {
            return panelHidden;
        }

        /** Readies the request for the engine; the stand-in only marks it. */
        public void prepare() {
            prepared = true;
        }

        public boolean isPrepared() {
            return prepared;
        }
    }

    public static class Builder {
        private BeautyMode beautyMode = BeautyMode.UNDEFINED;
        private String patternGuid;
        private String paletteGuid;
        private String skuGuid;
        private String colorId;
        private List<YMKPrimitiveData.ColorPrimitive> colors = Collections.emptyList();
        private List<ItemSubType> subTypes = Collections.emptyList();
        private int intensity = -1;
        private Object settings;
        private boolean panelHidden;

        public Builder() {
        }

        public Builder(BeautyMode beautyMode) {
            setBeautyMode(beautyMode);
        }

        public Builder setBeautyMode(BeautyMode beautyMode) {
            this.beautyMode = beautyMode == null ? BeautyMode.UNDEFINED : beautyMode;
            return this;
        }

        public Builder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
            return this;
        }

        public Builder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public Builder setColorId(String colorId) {
            this.colorId = colorId;
            return this;
        }

        public Builder setColors(List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
            this.colors = colors == null ? Collections.<YMKPrimitiveData.ColorPrimitive>emptyList() : new ArrayList<>(colors);
            return this;
        }

        public Builder setSubTypes(List<ItemSubType> subTypes) {
            this.subTypes = subTypes == null ? Collections.<ItemSubType>emptyList() : subTypes;
            return this;
        }

        public Builder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder setSettings(Object settings) {
            this.settings = settings;
            return this;
        }

        public Builder setPanelHidden(boolean panelHidden) {
            this.panelHidden = panelHidden;
            return this;
        }

        public ApplyEffectInput build() {
            return new ApplyEffectInput(this);
        }
    }

    private final List<ApplyEffectInput> applied = new ArrayList<>();

    public Builder newBuilder() {
        return new Builder();
    }

    public Builder newBuilder(BeautyMode beautyMode) {
        return new Builder(beautyMode);
    }

    /**
     * Records the request in the effect state (pattern, palette, SKU, colours, intensity, settings)
     * and returns it as applied.
     */
    public ListenableFuture<ApplyEffectInput> applyEffect(ApplyEffectInput input) {
        input.prepare();
        EffectManager manager = EffectManager.getInstance();
        BeautyMode mode = input.getBeautyMode();
        if (mode != BeautyMode.UNDEFINED) {
            manager.enableMode(mode);
            if (input.getPatternGuid() != null) {
                manager.setPatternGuid(mode, input.getPatternGuid());
            }
            if (input.getPaletteGuid() != null) {
                manager.setPaletteGuid(mode, input.getPaletteGuid());
            }
            if (input.getSkuGuid() != null) {
                manager.setSkuGuid(mode, input.getSkuGuid());
            }
            if (!input.getColors().isEmpty()) {
                manager.setColors(mode, input.getColors());
            }
            if (input.getIntensity() >= 0) {
                manager.setIntensity(mode, input.getIntensity());
            }
            if (input.getSettings() != null) {
                manager.setEffect(mode, input.getSettings());
            }
        }
        synchronized (applied) {
            applied.add(input);
        }
        return Futures.immediateFuture(input);
    }

    /** Every request applied so far, oldest first. */
    public List<ApplyEffectInput> getAppliedInputs() {
        synchronized (applied) {
            return new ArrayList<>(applied);
        }
    }
}
