// Stand-in for the native live-makeup engine's effect state: a plain in-memory store of what each feature has applied.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EffectManager {
    private static final EffectManager INSTANCE = new EffectManager();
    private static final int DEFAULT_INTENSITY = 50;

    /** Set when live makeup is switched off for this session. */
    public volatile boolean disabled;

    private final Map<BeautyMode, ModeState> states = new EnumMap<>(BeautyMode.class);
    private final Map<String, Boolean> enabledSkus = new HashMap<>();
    private final Set<String> mirroredSkus = new HashSet<>();
    private YMKPrimitiveData.LookPrimitive look = YMKPrimitiveData.LookPrimitive.NONE;
    private boolean lookChanged;
    private String skinCareBrandId = "";
    private String skinCareProductId = "";
    private int applyCount;
    private final Map<String, Object> colorModes = new HashMap<>();
    private Object eyebrowPosition;
    private Object eyeContactPosition;
    private int skinSmoothing;
    private int skinWhitening;
    private int beautifyMode;

    private static final class ModeState {
        boolean enabled;
        String patternGuid;
        String paletteGuid;
        String skuGuid;
        String skuItemGuid;
        String focusSkuSetGuid;
        List<YMKPrimitiveData.ColorPrimitive> colors;
        int intensity = -1;
        Object effect;
        Object intensitiesText;
        Object intensitiesImage;
    }

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    private static volatile String liveSettingControlKey;

    /** Names the live-setting set a preview screen uses while it runs. */
    public static void setLiveSettingControlKey(String key) {
        liveSettingControlKey = key;
    }

    public static void clearLiveSettingControlKey() {
        liveSettingControlKey = null;
    }

    /** Intensity a feature starts at before the user changes it. */
    public static int getDefaultIntensity(BeautyMode mode) {
        return DEFAULT_INTENSITY;
    }

    /** Drops the state of features that are not applied. */
    public static void releaseUnusedInstances() {
        synchronized (INSTANCE) {
            INSTANCE.states.values().removeIf(state -> !state.enabled);
        }
    }

    public boolean isLiveMakeupEnabled() {
        return !disabled;
    }

    /** Asks for the stored state to be applied; the stand-in only counts the requests. */
    public synchronized void apply() {
        applyCount++;
    }

    /** Applies one mode: it is enabled and counted as an apply request. */
    public synchronized void apply(BeautyMode mode) {
        enableMode(mode);
        apply();
    }

    public synchronized int getApplyCount() {
        return applyCount;
    }

    private synchronized ModeState state(BeautyMode mode) {
        ModeState state = states.get(mode);
        if (state == null) {
            state = new ModeState();
            states.put(mode, state);
        }
        return state;
    }

    public synchronized void enableMode(BeautyMode mode) {
        state(mode).enabled = true;
    }

    public synchronized boolean isApplied(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state != null && state.enabled;
    }

    public synchronized List<BeautyMode> getBeautyModes() {
        List<BeautyMode> modes = new ArrayList<>();
        for (Map.Entry<BeautyMode, ModeState> entry : states.entrySet()) {
            if (entry.getValue().enabled) {
                modes.add(entry.getKey());
            }
        }
        return modes;
    }

    public synchronized void reset(BeautyMode mode) {
        states.remove(mode);
    }

    public synchronized void reset() {
        states.clear();
        look = YMKPrimitiveData.LookPrimitive.NONE;
        lookChanged = false;
    }

    private final Map<BeautyMode, String> sources = new EnumMap<>(BeautyMode.class);

    /** Records which feature set the mode's effect (for example "ai_product"). */
    public synchronized void setSource(BeautyMode mode, String source) {
        sources.put(mode, source);
    }

    public synchronized String getPatternGuid(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null ? null : state.patternGuid;
    }

    public synchronized void setPatternGuid(BeautyMode mode, String guid) {
        ModeState state = state(mode);
        state.patternGuid = guid;
        state.enabled = true;
    }

    public synchronized String getPaletteGuid(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null ? null : state.paletteGuid;
    }

    public synchronized void setPaletteGuid(BeautyMode mode, String guid) {
        ModeState state = state(mode);
        state.paletteGuid = guid;
        state.enabled = true;
    }

    public synchronized String getSkuGuid(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null ? null : state.skuGuid;
    }

    public synchronized void setSkuGuid(BeautyMode mode, String guid) {
        state(mode).skuGuid = guid;
    }

    public synchronized String getSkuItemGuid(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null ? null : state.skuItemGuid;
    }

    public synchronized void setSkuItemGuid(BeautyMode mode, String guid) {
        state(mode).skuItemGuid = guid;
    }

    public synchronized void setFocusSkuSetGuid(BeautyMode mode, String guid) {
        state(mode).focusSkuSetGuid = guid;
    }

    public synchronized String getFocusSkuSetGuid(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null ? null : state.focusSkuSetGuid;
    }

    /** The colours applied for the mode, or null when none were set. */
    public synchronized List<YMKPrimitiveData.ColorPrimitive> getColors(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null || state.colors == null ? null : new ArrayList<>(state.colors);
    }

    public synchronized void setColors(BeautyMode mode, List<YMKPrimitiveData.ColorPrimitive> colors) {
        ModeState state = state(mode);
        state.colors = colors == null ? null : new ArrayList<>(colors);
        state.enabled = true;
    }

    /** The first applied colour of the mode, or null. */
    public synchronized YMKPrimitiveData.ColorPrimitive getAppliedColor(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null || state.colors == null || state.colors.isEmpty() ? null : state.colors.get(0);
    }

    /** Id of the first applied colour of the mode, or null. */
    public synchronized String getColorId(BeautyMode mode) {
        YMKPrimitiveData.ColorPrimitive color = getAppliedColor(mode);
        return color == null ? null : color.getColorId();
    }

    public synchronized int getIntensity(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null ? -1 : state.intensity;
    }

    public synchronized void setIntensity(BeautyMode mode, int intensity) {
        state(mode).intensity = intensity;
    }

    public synchronized void setIntensitiesText(BeautyMode mode, Object intensities) {
        state(mode).intensitiesText = intensities;
    }

    public synchronized void setIntensitiesImage(BeautyMode mode, Object intensities) {
        state(mode).intensitiesImage = intensities;
    }

    /** The effect settings object last stored for the mode (any type the caller stored), or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getEffect(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state == null ? null : (T) state.effect;
    }

    public synchronized void setEffect(BeautyMode mode, Object effect) {
        ModeState state = state(mode);
        state.effect = effect;
        if (effect != null) {
            state.enabled = true;
        }
    }

    public synchronized boolean isEnabled(String skuGuid) {
        Boolean enabled = enabledSkus.get(skuGuid);
        return enabled == null || enabled;
    }

    public synchronized void setEnabled(String skuGuid, boolean enabled) {
        enabledSkus.put(skuGuid, enabled);
    }

    public synchronized boolean isMirrored(String skuGuid) {
        return mirroredSkus.contains(skuGuid);
    }

    public synchronized void setMirrored(String skuGuid, boolean mirrored) {
        if (mirrored) {
            mirroredSkus.add(skuGuid);
        } else {
            mirroredSkus.remove(skuGuid);
        }
    }

    /** Eyebrow placement last applied (an engine position object), or null. */
    public synchronized Object getEyebrowPosition() {
        return eyebrowPosition;
    }

    public synchronized void setEyebrowPosition(Object position) {
        eyebrowPosition = position;
    }

    /** Eye contact placement last applied (an engine position object), or null. */
    public synchronized Object getEyeContactPosition() {
        return eyeContactPosition;
    }

    public synchronized void setEyeContactPosition(Object position) {
        eyeContactPosition = position;
    }

    /** Skin smoothing strength, 0 (off) to 100. */
    public synchronized int getSkinSmoothing() {
        return skinSmoothing;
    }

    public synchronized void setSkinSmoothing(int skinSmoothing) {
        this.skinSmoothing = skinSmoothing;
    }

    /** Skin whitening strength, 0 (off) to 100. */
    public synchronized int getSkinWhitening() {
        return skinWhitening;
    }

    public synchronized void setSkinWhitening(int skinWhitening) {
        this.skinWhitening = skinWhitening;
    }

    /** Beautify mode code, 0 = off. */
    public synchronized int getBeautifyMode() {
        return beautifyMode;
    }

    public synchronized void setBeautifyMode(int beautifyMode) {
        this.beautifyMode = beautifyMode;
    }

    /** Colour mode stored for a palette (hair dye), or null. */
    public synchronized Object getColorMode(String paletteGuid) {
        return colorModes.get(paletteGuid);
    }

    public synchronized void setColorMode(String paletteGuid, Object colorMode) {
        colorModes.put(paletteGuid, colorMode);
    }

    public synchronized YMKPrimitiveData.LookPrimitive getLook() {
        return look;
    }

    public synchronized void setLook(YMKPrimitiveData.LookPrimitive look) {
        YMKPrimitiveData.LookPrimitive next = look == null ? YMKPrimitiveData.LookPrimitive.NONE : look;
        lookChanged = lookChanged || !next.equals(this.look);
        this.look = next;
    }

    public synchronized String getLookGuid() {
        return look.getGuid();
    }

    public synchronized void setLookGuid(String lookGuid) {
        setLook(lookGuid == null ? null : new YMKPrimitiveData.LookPrimitive(lookGuid));
    }

    public synchronized boolean isLookChanged() {
        return lookChanged;
    }

    public synchronized void setLookChanged(boolean changed) {
        lookChanged = changed;
    }

    public synchronized void setSkinCareProduct(String brandId, String productId) {
        skinCareBrandId = brandId;
        skinCareProductId = productId;
    }

    public synchronized String getSkinCareBrandId() {
        return skinCareBrandId;
    }

    public synchronized String getSkinCareProductId() {
        return skinCareProductId;
    }

    public synchronized Map<BeautyMode, Object> getAppliedEffects() {
        Map<BeautyMode, Object> effects = new EnumMap<>(BeautyMode.class);
        for (Map.Entry<BeautyMode, ModeState> entry : states.entrySet()) {
            if (entry.getValue().enabled) {
                effects.put(entry.getKey(), entry.getValue().effect);
            }
        }
        return Collections.unmodifiableMap(effects);
    }
}
