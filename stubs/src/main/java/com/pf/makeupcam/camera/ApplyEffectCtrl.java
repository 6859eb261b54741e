// Stand-in for the native live-makeup engine's "apply effect" entry: records what is asked in the effect state and returns the request; renders nothing.
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CameraPanel;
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
        private final boolean intensityNamed;
        private final Object settings;
        private final boolean panelHidden;
        private final boolean skipReloadTemplate;
        private final boolean enabled;
        private final int shineIntensity;
        private final int rotation;
        private final int colorIndex;
        private final String skuSetGuid;
        private final YMKPrimitiveData.LookPrimitive look;
        private volatile boolean prepared;
        private List<ApplyEffectInput> parts = Collections.emptyList();

        ApplyEffectInput(Builder builder) {
            beautyMode = builder.beautyMode;
            patternGuid = builder.patternGuid;
            paletteGuid = builder.paletteGuid;
            skuGuid = builder.skuGuid;
            colorId = builder.colorId;
            colors = Collections.unmodifiableList(new ArrayList<>(builder.colors));
            subTypes = Collections.unmodifiableList(new ArrayList<>(builder.subTypes));
            intensity = builder.intensity;
            intensityNamed = builder.intensityNamed;
            settings = builder.settings;
            panelHidden = builder.panelHidden;
            skipReloadTemplate = builder.skipReloadTemplate;
            enabled = builder.enabled;
            shineIntensity = builder.shineIntensity;
            rotation = builder.rotation;
            colorIndex = builder.colorIndex;
            skuSetGuid = builder.skuSetGuid;
            look = builder.look;
        }

        /** A request made of several requests, applied one after the other in the given order. */
        public ApplyEffectInput(List<ApplyEffectInput> parts) {
            this(new Builder());
            this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
        }

        /** The requests this one is made of; empty for a single request. */
        public List<ApplyEffectInput> getParts() {
            return parts;
        }

        /** A request names a feature or a look. */
        public boolean isValid() {
            return beautyMode != BeautyMode.UNDEFINED || look != null || !parts.isEmpty();
        }

        /** The look the request applies, or null for a single feature. */
        public YMKPrimitiveData.LookPrimitive getLook() {
            return look;
        }

        public boolean isSkipReloadTemplate() {
            return skipReloadTemplate;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public int getRotation() {
            return rotation;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public String getSkuSetGuid() {
            return skuSetGuid;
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
        private boolean intensityNamed;
        private Object settings;
        private boolean panelHidden;
        private boolean skipReloadTemplate;
        private boolean enabled = true;
        private int shineIntensity = -1;
        private int rotation;
        private int colorIndex = -1;
        private String skuSetGuid;
        private List<?> entries = Collections.emptyList();
        private YMKPrimitiveData.LookPrimitive look;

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

        public Builder setPrimitives(List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
            return setColors(colors);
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
            this.intensityNamed = true;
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

        /** Whether the engine may keep the template it has loaded instead of reading it again. */
        public Builder setSkipReloadTemplate(boolean skipReloadTemplate) {
            this.skipReloadTemplate = skipReloadTemplate;
            return this;
        }

        /** False asks the engine to switch the feature off. */
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
            return this;
        }

        /** Rotation of the pattern in degrees (eye colour). */
        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setColorIndex(int colorIndex) {
            this.colorIndex = colorIndex;
            return this;
        }

        /** The contour and highlight of a face contour request; kept as the request's settings. */
        public Builder setFaceContour(FaceContourEffect faceContour) {
            return setSettings(faceContour);
        }

        public Builder setLook(YMKPrimitiveData.LookPrimitive look) {
            this.look = look;
            return this;
        }

        public Builder setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
            return this;
        }

        /** Per-colour entries (eye shadow shades) of the request; eye shadow shades also become its settings. */
        public Builder setEntries(List<?> entries) {
            this.entries = entries == null ? Collections.emptyList() : new ArrayList<>(entries);
            List<EyeShadowSetting.Shade> shades = new ArrayList<>();
            for (Object entry : this.entries) {
                if (entry instanceof EyeShadowSetting.Shade) {
                    shades.add((EyeShadowSetting.Shade) entry);
                }
            }
            if (!shades.isEmpty() && shades.size() == this.entries.size()) {
                setSettings(new EyeShadowSetting(shades));
            }
            return this;
        }

        public List<?> getEntries() {
            return Collections.unmodifiableList(entries);
        }

        /** The feature settings the request carries for face faceIndex (one settings object serves every face). */
        public Object getEffectParam(int faceIndex) {
            return settings;
        }

        /** Colour index of the request, or null when there is no such colour. */
        public YMKPrimitiveData.ColorPrimitive getColor(int index) {
            return index >= 0 && index < colors.size() ? colors.get(index) : null;
        }

        private String source;

        /** Which feature asked for the effect (for example "ai_product"). */
        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        /** Palette key of face faceIndex (one palette serves every face). */
        public String paletteKey(int faceIndex) {
            return paletteGuid;
        }

        public ApplyEffectInput build() {
            return new ApplyEffectInput(this);
        }

        /** A request that switches the feature's effect off. */
        public ApplyEffectInput buildRemoveInput() {
            return setEnabled(false).build();
        }
    }

    /** The filters the engine draws the makeup with. */
    public static class Pipeline {
        private final CLMakeupLiveFilter makeupFilter = new CLMakeupLiveFilter();

        public CLMakeupLiveFilter getMakeupFilter() {
            return makeupFilter;
        }
    }

    /** Camera-side switches of the engine. */
    public static class CameraSettings {
        private volatile boolean mirrored;

        public boolean isMirrored() {
            return mirrored;
        }

        public void setMirrored(boolean mirrored) {
            this.mirrored = mirrored;
        }
    }

    private final List<ApplyEffectInput> applied = new ArrayList<>();
    private final Pipeline pipeline = new Pipeline();
    private final CameraSettings cameraSettings = new CameraSettings();
    private final CameraPanel renderer = new CameraPanel();

    public Pipeline getPipeline() {
        return pipeline;
    }

    public CameraSettings getCamera() {
        return cameraSettings;
    }

    /** The overlay panel filter drawn over the preview. */
    public CameraPanel getRenderer() {
        return renderer;
    }

    public Builder newBuilder() {
        return new Builder();
    }

    public Builder newBuilder(BeautyMode beautyMode) {
        return new Builder(beautyMode);
    }

    /**
     * Records the request in the effect state (pattern, palette, SKU, colours, intensity, settings)
     * and returns it as applied. A request that names nothing to draw takes the mode's effect off;
     * one that names only an intensity keeps the intensity and leaves the mode as it is.
     */
    public ListenableFuture<ApplyEffectInput> applyEffect(ApplyEffectInput input) {
        for (ApplyEffectInput part : input.getParts()) {
            applyEffect(part);
        }
        input.prepare();
        EffectManager manager = EffectManager.getInstance();
        BeautyMode mode = input.getBeautyMode();
        if (mode != BeautyMode.UNDEFINED && (!input.isEnabled() || drawsNothing(input) && !input.intensityNamed)) {
            manager.reset(mode);
        } else if (mode != BeautyMode.UNDEFINED && drawsNothing(input)) {
            if (input.getIntensity() >= 0) {
                manager.setIntensity(mode, input.getIntensity());
            }
        } else if (mode != BeautyMode.UNDEFINED) {
            manager.enableMode(mode);
            if (input.getPatternGuid() != null) {
                manager.setPatternGuid(mode, input.getPatternGuid());
            }
            if (input.getPaletteGuid() != null) {
                manager.setPaletteGuid(mode, input.getPaletteGuid());
            } else if (input.getColorId() != null) {
                // The panels name the applied colour's palette by its guid as the colour id.
                manager.setPaletteGuid(mode, input.getColorId());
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

    /** No pattern, palette, colour id or colours, and no settings but colour tables without colours. */
    private static boolean drawsNothing(ApplyEffectInput input) {
        Object settings = input.getSettings();
        LookUpTables tables = settings instanceof LookUpTables.Settings ? ((LookUpTables.Settings) settings).tables : null;
        return isEmpty(input.getPatternGuid()) && isEmpty(input.getPaletteGuid()) && isEmpty(input.getColorId())
                && input.getColors().isEmpty() && (settings == null || settings instanceof LookUpTables.Settings
                && (tables == null || tables.getColors().isEmpty() && tables.getColorIndexes().isEmpty()));
    }

    private static boolean isEmpty(String guid) {
        return guid == null || guid.isEmpty();
    }

    /** One request made of the effect state's current settings of each mode, in the given order. */
    public ApplyEffectInput createEffectTask(List<BeautyMode> beautyModes) {
        EffectManager manager = EffectManager.getInstance();
        List<ApplyEffectInput> parts = new ArrayList<>();
        for (BeautyMode mode : beautyModes) {
            parts.add(newBuilder(mode)
                    .setEnabled(manager.isApplied(mode))
                    .setPatternGuid(manager.getPatternGuid(mode))
                    .setPaletteGuid(manager.getPaletteGuid(mode))
                    .setSkuGuid(manager.getSkuGuid(mode))
                    .setColors(manager.getColors(mode))
                    .setIntensity(manager.getIntensity(mode))
                    .build());
        }
        return new ApplyEffectInput(parts);
    }

    /** Every request applied so far, oldest first. */
    public List<ApplyEffectInput> getAppliedInputs() {
        synchronized (applied) {
            return new ArrayList<>(applied);
        }
    }
}
