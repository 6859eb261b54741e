/*
 * Reads the live-camera demo settings by key from the config named live_demo_config, through the
 * inherited getBoolean and getInt. getDemoConfig bundles the values a filter needs into an
 * immutable DemoConfig snapshot. A single instance is created lazily on first use and shared by
 * all callers.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

/**
 * Settings of the live-camera demo mode (fixed zoom, ISO, focus, fps overlay). Off by default.
 */
public final class LiveDemoConfigHelper extends BaseConfigHelper {

    private static volatile LiveDemoConfigHelper instance;

    private LiveDemoConfigHelper() {
        super("live_demo_config");
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static LiveDemoConfigHelper getInstance() {
        if (instance == null) {
            synchronized (LiveDemoConfigHelper.class) {
                if (instance == null) {
                    instance = new LiveDemoConfigHelper();
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() { return getBoolean("enabled"); }
    /**
     * Demo mode, auto start and the fps overlay also require the master enabled flag. The focus,
     * low-ISO, ISO and zoom getters below read their keys regardless of it.
     */
    public boolean isDemoMode() { return isEnabled() && getBoolean("demoMode"); }
    public boolean isAutoStart() { return isEnabled() && getBoolean("autoStart"); }
    public boolean isShowFps() { return isEnabled() && getBoolean("showFps"); }
    public boolean isContinuousFocusEnabled() { return getBoolean("continuousFocus"); }
    public boolean isCustomFocusEnabled() { return getBoolean("customFocus"); }
    public boolean isFocusModeEnabled() { return getBoolean("focusMode"); }
    public boolean isLowIsoSimulation() { return getBoolean("lowIsoSimulation"); }
    /**
     * When the key is absent, ISO defaults to 0; zoom defaults to 100 on the next line.
     */
    public int getIsoValue() { return getInt("iso", 0); }
    public int getZoomLevel() { return getInt("zoomLevel", 100); }

    /** The demo settings a live makeup filter applies, read at one moment. */
    public static final class DemoConfig {
        public final boolean demoMode;
        public final boolean showFps;
        public final boolean lowIsoSimulation;
        public final int iso;
        public final int zoomLevel;

        DemoConfig(boolean demoMode, boolean showFps, boolean lowIsoSimulation, int iso, int zoomLevel) {
            this.demoMode = demoMode;
            this.showFps = showFps;
            this.lowIsoSimulation = lowIsoSimulation;
            this.iso = iso;
            this.zoomLevel = zoomLevel;
        }
    }

    public DemoConfig getDemoConfig() {
        // Reads every setting once, at this call. The returned object keeps those values even if
        // the settings change later.
        return new DemoConfig(isDemoMode(), isShowFps(), isLowIsoSimulation(), getIsoValue(), getZoomLevel());
    }
}
