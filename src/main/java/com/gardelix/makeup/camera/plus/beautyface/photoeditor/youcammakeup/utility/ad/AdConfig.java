package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

import com.pfAD.PFADConfig;
import com.pfAD.PFADInitParam;

public class AdConfig extends PFADConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    /** Ad unit of the dialog shown when leaving the app from the launcher. */
    public final String leaveAdUnit = "ymk_android_leaveapp_ad5";

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public interface AdStateListener {
    }

    /** Setup of one ad unit: network ids and how often it may show. */
    public static class AdUnitConfig {
        public final String key;
        public int type;
        public String primaryId = "";
        public String secondaryId = "";
        public int startCount;
        public int showLimit;

        public AdUnitConfig(String key) {
            this.key = key;
        }
    }

    /** The ad-network ids configured for one ad unit (shown on the test page). */
    public static class AdInfo {
        public String adType = "";
        public String facebookId = "";
        public String googleId = "";
        public String intowowId = "";
        public String mediationId = "";
    }

    /**
     * Each factory returns a fresh PFADInitParam with no placement-specific setup.
     */
    public static PFADInitParam nativeParam() {
        return PFADInitParam.create();
    }

    public static PFADInitParam bannerParam() {
        return PFADInitParam.create();
    }

    /**
     * One mutable instance is shared by all placements, so a field change is seen everywhere.
     */
    public static class Settings {
        public static Settings instance = new Settings();

        /**
         * Defaults to 20; the other fields start as null or zero.
         */
        public int maxCount = 20;

        public String placementId;

        public String adUnitId;

        public String adType;

        public String adSource;

        public String extraInfo;

        public int width;

        public int height;
    }

    public static PFADInitParam launcherParam() {
        return PFADInitParam.create();
    }

    public static PFADInitParam interstitialParam() {
        return PFADInitParam.create();
    }

    public static PFADInitParam defaultParam() {
        return PFADInitParam.create();
    }
}
