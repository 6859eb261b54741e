/*
 * Sends launcher banner operations. The builder requires an operation and collects an optional
 * banner id, ad unit id and live status, each written only when non-null. A static shown flag,
 * read with isShown and set with setShown, lets callers report a show once per appearance. This
 * class never changes the flag itself.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import java.util.Map;

/**
 * The launcher banner was shown, clicked or slid. Whether it is on screen now is kept so a show
 * is reported once per appearance.
 */
public class YMKLauncherBannerEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CLICK("click"),
        SLIP("slip");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum BannerStatus {
        /**
         * NOT_LIVE carries an empty string, and it is still written when set, which gives
         * live_status an empty value.
         */
        NOT_LIVE(""),
        IMAGE("image"),
        VIDEO("video");

        private final String name;

        BannerStatus(String name) {
            this.name = name;
        }
    }

    /**
     * Starts false and changes only through setShown.
     */
    private static boolean shown;

    private YMKLauncherBannerEvent(Builder builder) {
        super("YMK_Launcher_Banner", "1");
        Map<String, String> map = createParams("1", builder.operation.name);
        // Each optional value is checked separately, so any mix of id, ad unit and status can be
        // sent.
        if (builder.bannerId != null) {
            map.put("banner_id", builder.bannerId);
        }
        if (builder.adUnitId != null) {
            map.put("ad_unit_id", builder.adUnitId);
        }
        if (builder.status != null) {
            map.put("live_status", builder.status.name);
        }
        setParams(map);
    }

    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean value) {
        shown = value;
    }

    public static final class Builder {
        private final Operation operation;
        private String bannerId;
        private String adUnitId;
        private BannerStatus status;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBannerId(String bannerId) {
            this.bannerId = bannerId;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setBannerStatus(BannerStatus status) {
            this.status = status;
            return this;
        }

        /** Takes the banner id from the banner when none was set. */
        public Builder setBanner(LauncherBannerRequest.Banner banner) {
            // An id set through setBannerId beforehand is kept. Calling setBannerId after
            // setBanner overwrites the banner's id instead.
            if (bannerId == null && banner != null) {
                bannerId = banner.getBannerId();
            }
            return this;
        }

        public void send() {
            new YMKLauncherBannerEvent(this).send();
        }
    }
}
