package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

import com.pfAD.PFADConfig;
import com.pfAD.PFADInitParam;

public class AdConfig extends PFADConfig {
    public interface AdStateListener {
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
