/*
 * Keeps a lazily filled, single shared cache from preview asset path to EffectInfo. An effect's
 * name is the file name of its path without the extension, and it serves as both the display name
 * and the filter name. Every effect gets the LIVE mode. getEffectInfo is synchronized, so
 * concurrent callers asking for one path get the same object.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.selfie;

import com.cyberlink.clgpuimage.IBeautyFilter2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The color effects of the live camera, described by their live preview asset path (see
 * {@link EffectUtility#getLivePreviewPaths()}): "assets://livePreview/pdadj/Candy.jpg" is the
 * effect "Candy".
 */
public final class SelfieEffectManager {

    private static final SelfieEffectManager INSTANCE = new SelfieEffectManager();

    /**
     * Keyed by the full path, so two paths that end in the same file name give two separate infos
     * with equal names.
     */
    private final Map<String, EffectInfo> infos = new HashMap<>();

    private SelfieEffectManager() {
    }

    public static SelfieEffectManager getInstance() {
        return INSTANCE;
    }

    /** An effect: the name shown for it, its filter description and the effect itself. */
    public static final class EffectInfo {
        public String displayName;
        public FilterInfo info;
        public Effect effect;
    }

    /** The filter an effect applies. */
    public static final class FilterInfo {
        public String name;
    }

    /** The effect as the renderer runs it. */
    public static final class Effect {
        private final IBeautyFilter2.EffectMode mode;

        Effect(IBeautyFilter2.EffectMode mode) {
            this.mode = mode;
        }

        public IBeautyFilter2.EffectMode getMode() {
            return mode;
        }
    }

    /** The effect of the preview asset path; null for an empty path. The same path gives the same info. */
    public synchronized EffectInfo getEffectInfo(String previewPath) {
        if (previewPath == null || previewPath.isEmpty()) {
            return null;
        }
        EffectInfo info = infos.get(previewPath);
        if (info == null) {
            // lastIndexOf gives -1 when there is no '/', so the whole path is then taken as the
            // file name.
            String file = previewPath.substring(previewPath.lastIndexOf('/') + 1);
            int dot = file.lastIndexOf('.');
            // Example: "Candy.jpg" has its dot at 5 and gives "Candy". "Candy" has no dot (-1) and
            // stays whole. ".jpg" has its dot at 0 and also stays whole.
            String name = dot > 0 ? file.substring(0, dot) : file;
            info = new EffectInfo();
            info.displayName = name;
            info.info = new FilterInfo();
            info.info.name = name;
            info.effect = new Effect(IBeautyFilter2.EffectMode.LIVE);
            infos.put(previewPath, info);
        }
        return info;
    }

    /** The name shown for the effect, in upper case when asked; "" for no effect. */
    public static String getDisplayName(EffectInfo info, boolean upperCase) {
        if (info == null || info.displayName == null) {
            return "";
        }
        // Upper-casing follows the device's default locale, so language-specific case rules apply
        // to the shown name.
        return upperCase ? info.displayName.toUpperCase(Locale.getDefault()) : info.displayName;
    }
}
