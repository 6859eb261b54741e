/*
 * Keeps developer test settings as named values in the config that BaseConfigHelper manages,
 * reached through one lazily created instance. Each getter reads one key with a default and each
 * setter writes that key. Test mode depends only on whether the base helper reports a config file.
 * A few getters turn raw values into objects: DBIntegrity from its stored constant name,
 * CameraConfig once an orientation is stored, and the preview, performance and enhancement
 * configs. Those configs come back null while their keys are unset or out of range, so callers
 * must null-check them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.common.network.NetworkTaskManager;

/**
 * Developer test settings (test server, camera overrides, debug toasts...). All are off by default.
 */
public final class TestConfigHelper extends BaseConfigHelper {

    /**
     * Each value has two spellings: the constant name, which getDBIntegrity and setDBIntegrity
     * store, and displayName, which fromDisplayName matches; feeding one where the other is
     * expected falls back to DEFAULT.
     */
    public enum DBIntegrity {
        DEFAULT("Default"),
        BUILT_IN("Built-in"),
        LIVE("Live");

        public final String displayName;

        DBIntegrity(String displayName) {
            this.displayName = displayName;
        }

        /**
         * The match is exact and case-sensitive: "Built-in" gives BUILT_IN, but "built-in", an
         * unknown text or null gives DEFAULT.
         */
        public static DBIntegrity fromDisplayName(String name) {
            for (DBIntegrity integrity : values()) {
                if (integrity.displayName.equals(name)) {
                    return integrity;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Immutable pair read back by getCameraConfig; in this class only that method builds it.
     */
    public static final class CameraConfig {
        public final boolean isFront;
        public final int orientation;

        CameraConfig(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }
    }

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed helper.
     */
    private static volatile TestConfigHelper instance;

    private TestConfigHelper() {
        super("test_config");
    }

    /**
     * Double-checked locking: the outer check skips the lock once the helper exists, and the inner
     * check stops two threads that both saw null from each building one.
     */
    public static TestConfigHelper getInstance() {
        if (instance == null) {
            synchronized (TestConfigHelper.class) {
                if (instance == null) {
                    instance = new TestConfigHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Test mode is on once test settings were saved.
     */
    public boolean isTestMode() {
        return hasConfigFile();
    }

    /**
     * These four keys are read-only here; no setter in this class writes them.
     */
    public boolean isDebugMode() { return getBoolean("debugMode"); }
    public boolean isDebugInfoEnabled() { return getBoolean("debugInfo"); }
    public boolean isSkuDebugInfoEnabled() { return getBoolean("skuDebugInfo"); }
    public boolean isLiveLayoutEnabled() { return getBoolean("liveLayout"); }

    public boolean isTestServer() { return getBoolean("testServer"); }
    public void setTestServer(boolean on) { put("testServer", on); }

    public boolean isSkuBypassDateCheck() { return getBoolean("skuBypassDateCheck"); }
    public void setSkuBypassDateCheck(boolean on) { put("skuBypassDateCheck", on); }
    public boolean isTestUpgradeFailed() { return getBoolean("testUpgradeFailed"); }
    public void setTestUpgradeFailed(boolean on) { put("testUpgradeFailed", on); }
    public boolean isDebugLiveFps() { return getBoolean("debugLiveFps"); }
    public void setDebugLiveFps(boolean on) { put("debugLiveFps", on); }
    public boolean isConsultationFastPass() { return getBoolean("consultationFastPass"); }
    public void setConsultationFastPass(boolean on) { put("consultationFastPass", on); }
    public boolean isForceSendConsultationCountlyEvent() { return getBoolean("forceSendConsultationEvent"); }
    public void setForceSendConsultationCountlyEvent(boolean on) { put("forceSendConsultationEvent", on); }
    public boolean isMemoryToastEnabled() { return getBoolean("memoryToast"); }
    public void setMemoryToastEnabled(boolean on) { put("memoryToast", on); }
    public boolean isMemoryInfoEnabled() { return getBoolean("memoryToast"); }
    public boolean isRetrieveSkinRecordEnabled() { return getBoolean("retrieveSkinRecord"); }
    public void setRetrieveSkinRecordEnabled(boolean on) { put("retrieveSkinRecord", on); }
    public boolean isSkinCareScoreInputDialogEnabled() { return getBoolean("skinCareScoreInput"); }
    public void setSkinCareScoreInputDialogEnabled(boolean on) { put("skinCareScoreInput", on); }
    public boolean isForceEnableOpeningTutorial() { return getBoolean("forceOpeningTutorial"); }
    public void setForceEnableOpeningTutorial(boolean on) { put("forceOpeningTutorial", on); }
    public boolean isShowSkuDownloadToast() { return getBoolean("showSkuDownloadToast"); }
    public void setShowSkuDownloadToast(boolean on) { put("showSkuDownloadToast", on); }
    public boolean isShowSkuDebugInfoToast() { return getBoolean("showSkuDebugInfoToast"); }
    public void setShowSkuDebugInfoToast(boolean on) { put("showSkuDebugInfoToast", on); }
    public boolean isAcneSaveOriginalPhoto() { return getBoolean("acneSaveOriginalPhoto"); }
    public void setAcneSaveOriginalPhoto(boolean on) { put("acneSaveOriginalPhoto", on); }
    public boolean isMakeupCamSaveOriginalPhoto() { return getBoolean("makeupCamSaveOriginalPhoto"); }
    public void setMakeupCamSaveOriginalPhoto(boolean on) { put("makeupCamSaveOriginalPhoto", on); }
    public boolean isAdaptiveCameraFpsByQviEnabled() { return getBoolean("adaptiveCameraFpsByQvi"); }
    public void setAdaptiveCameraFpsByQviEnabled(boolean on) { put("adaptiveCameraFpsByQvi", on); }
    public boolean isFilterLayout() { return getBoolean("filterLayout"); }
    public void setFilterLayout(boolean on) { put("filterLayout", on); }
    public boolean isForceGpuBenchmark() { return getBoolean("forceGpuBenchmark"); }
    public void setForceGpuBenchmark(boolean on) { put("forceGpuBenchmark", on); }
    public boolean isGcButtonEnabled() { return getBoolean("gcButton"); }
    public void setGcButtonEnabled(boolean on) { put("gcButton", on); }
    public boolean isLiveEyeContactIntensityEnabled() { return getBoolean("liveEyeContactIntensity"); }
    public void setLiveEyeContactIntensityEnabled(boolean on) { put("liveEyeContactIntensity", on); }
    public void setPrintNetworkRequest(boolean on) { put("printNetworkRequest", on); }
    public boolean isPrintNetworkRequest() { return getBoolean("printNetworkRequest"); }

    public NetworkTaskManager.NetworkSetting getNetworkSetting() {
        // Builds a new setting on every call from the current print flag, so a later
        // setPrintNetworkRequest is not reflected in settings obtained earlier.
        return new NetworkTaskManager.NetworkSetting(isPrintNetworkRequest());
    }
    /**
     * The setters for these video consultation keys and for webContentDebug are further down, next
     * to the camera settings.
     */
    public boolean isVideoConsultForceCbr() { return getBoolean("videoConsultForceCbr"); }
    public boolean isVideoConsultFrameDumperEnabled() { return getBoolean("videoConsultFrameDumper"); }
    public boolean isVideoConsultFrameDumperDecodeEnabled() { return getBoolean("videoConsultFrameDumperDecode"); }
    public boolean isVideoConsultProvideHd() { return getBoolean("videoConsultProvideHd"); }
    public boolean isVideoConsultRequestHd() { return getBoolean("videoConsultRequestHd"); }
    public boolean isVideoConsultationFree() { return getBoolean("videoConsultationFree"); }
    public boolean isWebContentDebug() { return getBoolean("webContentDebug"); }
    public boolean isSkipBuiltinBenchmark() { return getBoolean("skipBuiltinBenchmark"); }
    public boolean isSaveCaptureImages() { return getBoolean("saveCaptureImages"); }
    public boolean isQuickLaunchBlocked() { return getBoolean("quickLaunchBlocked"); }
    public boolean isPreviewEnhanceEnabled() { return getBoolean("previewEnhance"); }
    public boolean isOneOnOneFreeForTest() { return getBoolean("oneOnOneFree"); }
    public boolean isIabTestEnabled() { return getBoolean("iabTest"); }
    public boolean isFreeCallForced() { return getBoolean("freeCallForced"); }
    public boolean isBrandActivationSkipped() { return getBoolean("brandActivationSkipped"); }
    public boolean isBeautyEnabled() { return getBoolean("beautyEnabled"); }
    public boolean isBalanceHidden() { return getBoolean("balanceHidden"); }

    /**
     * Pro status for tests only; never set by the app itself.
     */
    public boolean isForceProUser() { return getBoolean("forceProUser"); }

    /**
     * An empty string, the default, means no override is set.
     */
    public String getForceAdSource() { return getString("forceAdSource", ""); }
    public void setForceAdSource(String value) { put("forceAdSource", value); }
    public String getForceAdmobMediationSource() { return getString("forceAdmobMediationSource", ""); }
    public void setForceAdmobMediationSource(String value) { put("forceAdmobMediationSource", value); }
    public String getForceBannerMediationSource() { return getString("forceBannerMediationSource", ""); }
    public void setForceBannerMediationSource(String value) { put("forceBannerMediationSource", value); }
    public String getCountry() { return getString("country", ""); }
    public void setCountry(String value) { put("country", value); }
    public String getForceIpCountry() { return getString("forceIpCountry", ""); }
    public void setForceIpCountry(String value) { put("forceIpCountry", value); }
    public String getBannerAdUnitItemId() { return getString("bannerAdUnitItemId", ""); }
    public void setBannerAdUnitItemId(String value) { put("bannerAdUnitItemId", value); }
    /**
     * Reads the same key as getBannerAdUnitItemId, so both return the same value.
     */
    public String getLauncherBannerTestId() { return getBannerAdUnitItemId(); }
    /**
     * This class has no getter for advertisingId.
     */
    public void setAdvertisingId(String value) { put("advertisingId", value); }

    /**
     * Minutes between device status checks, as typed in the test settings.
     */
    public String getDeviceStatusCheckingInterval() { return getString("deviceStatusCheckingInterval", "60"); }
    /**
     * The text is stored as typed, without parsing or range checks; the getter's "60" applies only
     * while the key is unset.
     */
    public void setDeviceStatusCheckingInterval(String value) { put("deviceStatusCheckingInterval", value); }
    public String getDeviceStatusChangingDialogIdleTime() { return getString("deviceStatusChangingDialogIdleTime", "30"); }
    public void setDeviceStatusChangingDialogIdleTime(String value) { put("deviceStatusChangingDialogIdleTime", value); }

    public DBIntegrity getDBIntegrity() {
        try {
            // Reads the constant name written by setDBIntegrity, e.g. "LIVE" gives LIVE; a stored
            // text that is no constant name, such as "Live", makes valueOf throw, and the catch
            // returns DEFAULT.
            return DBIntegrity.valueOf(getString("dbIntegrity", DBIntegrity.DEFAULT.name()));
        } catch (IllegalArgumentException e) {
            return DBIntegrity.DEFAULT;
        }
    }

    /**
     * Stores name(), e.g. "BUILT_IN", not the displayName, which is the form getDBIntegrity
     * expects.
     */
    public void setDBIntegrity(DBIntegrity integrity) { put("dbIntegrity", integrity.name()); }

    /**
     * "LOOKS" is returned until a category is written.
     */
    public String getDownloadMoreMakeupCategory() { return getString("downloadMoreMakeupCategory", "LOOKS"); }
    public void setDownloadMoreMakeupCategory(String category) { put("downloadMoreMakeupCategory", category); }

    /**
     * Both read 0 while unset; setCameraPreviewSize writes the pair.
     */
    public int getCameraPreviewWidth() { return getInt("cameraPreviewWidth", 0); }
    public int getCameraPreviewHeight() { return getInt("cameraPreviewHeight", 0); }

    /**
     * Two separate puts, so a reader on another thread may briefly see the new width with the old
     * height.
     */
    public void setCameraPreviewSize(int width, int height) {
        put("cameraPreviewWidth", width);
        put("cameraPreviewHeight", height);
    }

    public CameraConfig getCameraConfig() {
        // The -1 default marks "no camera config stored"; any stored orientation of 0 or more,
        // including 0, counts as set.
        if (getInt("cameraOrientation", -1) < 0) {
            return null;
        }
        // Example: after setCameraConfig(true, 90) this returns isFront true and orientation 90;
        // the second read's default of 0 is never used because the check above saw a value of 0 or
        // more.
        return new CameraConfig(getBoolean("cameraFront"), getInt("cameraOrientation", 0));
    }

    public void setCameraConfig(boolean isFront, int orientation) {
        put("cameraFront", isFront);
        put("cameraOrientation", orientation);
    }

    public void clearCameraConfig() {
        // Clears both keys together, so the pair that setCameraConfig wrote is dropped as a unit.
        put("cameraFront", null);
        put("cameraOrientation", null);
    }

    /**
     * -1 means the detector picks the orientation itself.
     */
    public int getFaceDetectionOrientation() { return getInt("faceDetectionOrientation", -1); }
    public void setFaceDetectionOrientation(int orientation) { put("faceDetectionOrientation", orientation); }
    /**
     * getCameraMirror, getCameraLibrary and getFlipMode default to 0, while getCameraApi and
     * getTestEffectLevel default to -1; those last three have no setter in this class.
     */
    public int getCameraMirror() { return getInt("cameraMirror", 0); }
    public void setCameraMirror(int mirror) { put("cameraMirror", mirror); }
    public int getCameraLibrary() { return getInt("cameraLibrary", 0); }
    public void setCameraLibrary(int library) { put("cameraLibrary", library); }
    public int getCameraApi() { return getInt("cameraApi", -1); }
    public int getTestEffectLevel() { return getInt("testEffectLevel", -1); }
    public int getFlipMode() { return getInt("flipMode", 0); }
    public void setVideoConsultForceCbr(boolean on) { put("videoConsultForceCbr", on); }
    public void setVideoConsultFrameDumperEnabled(boolean on) { put("videoConsultFrameDumper", on); }
    public void setVideoConsultFrameDumperDecodeEnabled(boolean on) { put("videoConsultFrameDumperDecode", on); }
    public void setVideoConsultProvideHd(boolean on) { put("videoConsultProvideHd", on); }
    public void setVideoConsultRequestHd(boolean on) { put("videoConsultRequestHd", on); }
    public void setVideoConsultationFree(boolean on) { put("videoConsultationFree", on); }
    public void setWebContentDebug(boolean on) { put("webContentDebug", on); }

    /** How often a consultation device reports its status; 30 minutes unless the config says otherwise. */
    public int getDeviceCheckIntervalMinutes() {
        // Stored values of zero or less are replaced, so 0 or -5 gives 30, while 15 gives 15.
        int minutes = getInt("deviceCheckIntervalMinutes", 30);
        return minutes > 0 ? minutes : 30;
    }

    /** A camera preview size and frame rate forced for testing. */
    public static final class TestPreviewConfig {
        /**
         * Immutable values copied from the config by getTestPreviewConfig.
         */
        public final int width;
        public final int height;
        public final int fps;

        TestPreviewConfig(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        /**
         * Converts to the live makeup controller's own type, making a new object on each call.
         */
        public LiveMakeupCtrl.TestPreviewConfig toSetting() {
            return new LiveMakeupCtrl.TestPreviewConfig(width, height, fps);
        }
    }

    /** Null unless the config forces a preview size. */
    public TestPreviewConfig getTestPreviewConfig() {
        int width = getInt("previewWidth", 0);
        int height = getInt("previewHeight", 0);
        // Width and height must both be positive: previewWidth 1280 with previewHeight 720 gives a
        // config with fps from previewFps, or 30 while that key is unset; 1280 with 0 gives null.
        return width > 0 && height > 0 ? new TestPreviewConfig(width, height, getInt("previewFps", 30)) : null;
    }

    /** The forced preview of the live makeup camera. */
    public static final class TestPreviewInfo {
        /**
         * getTestPreviewInfo only builds this wrapper with a non-null config.
         */
        private final TestPreviewConfig config;

        TestPreviewInfo(TestPreviewConfig config) {
            this.config = config;
        }

        public LiveMakeupCtrl.TestPreviewConfig toPreviewConfig() {
            // Delegates to TestPreviewConfig.toSetting, so each call returns a new controller
            // config.
            return config.toSetting();
        }
    }

    /** Null unless the config forces a preview size. */
    public TestPreviewInfo getTestPreviewInfo() {
        TestPreviewConfig config = getTestPreviewConfig();
        return config != null ? new TestPreviewInfo(config) : null;
    }

    /** A performance level forced for the live engine. */
    public static final class PerformanceConfig {
        private final int level;

        PerformanceConfig(int level) {
            this.level = level;
        }

        /**
         * Boxes the stored int, so the result is never null.
         */
        public Integer getValue() {
            return level;
        }
    }

    /** Null unless the config sets a performance level. */
    public PerformanceConfig getPerformanceConfig() {
        // The -1 default marks "unset": a stored level of 0 still yields a config holding 0, and
        // only negative or missing values give null.
        int level = getInt("performanceLevel", -1);
        return level >= 0 ? new PerformanceConfig(level) : null;
    }

    /** A preview enhancement strategy forced for the live engine. */
    public static final class EnhanceStrategy {
        private final int strategy;

        EnhanceStrategy(int strategy) {
            this.strategy = strategy;
        }

        public Integer getValue() {
            return strategy;
        }
    }

    /** Null unless the config sets an enhancement strategy. */
    public EnhanceStrategy getEnhanceStrategy() {
        // Same rule as getPerformanceConfig: 0 or more yields a strategy, and a missing or
        // negative value gives null.
        int strategy = getInt("enhanceStrategy", -1);
        return strategy >= 0 ? new EnhanceStrategy(strategy) : null;
    }
}
