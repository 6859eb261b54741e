/*
 * Reads experiment and tuning values from remote config, each with a local XML default, and
 * converts them into enums, integer lists, Gson-parsed objects or booleans. The skin care intro
 * value is also cached in preferences, logged as a remote config event when it changes, and sent
 * once per process as a BI event. Unknown enum strings fall back to a default constant rather than
 * failing. Malformed number lists throw, while malformed device JSON is caught.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.BiLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.perfectcorp.utility.RemoteConfigHelper;
import com.pf.common.AppContext;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.Log;
import com.pf.heartbeat.PfWorkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ABTestController {

    private static final long ttlMillis = TimeUnit.DAYS.toMillis(365) * 100; // about 100 years
    /**
     * Static, so the once-only BI tracking resets whenever the process restarts.
     */
    private static boolean skinCareIntroTracked = false;

    /**
     * Reads the skin care intro group from the remote config and stores it when it changed.
     * @return true if with intro
     */
    public static boolean syncSkinCareIntro() {
        // The default passed is "undefined", so a missing remote value becomes UNDEFINED.
        final ABTestSkinCareIntro behavior = ABTestSkinCareIntro.fromValue(RemoteConfigHelper.getString(AppContext.getContext(),
                R.xml.remote_config_defaults, "A_abtest_skincare_intro", ABTestSkinCareIntro.UNDEFINED.getValue()));

        final boolean enable = (behavior == ABTestSkinCareIntro.YES);
        Log.info("ABTestController", "ABTestSkinCareIntro: " + behavior.getValue() + ", enable: " + (enable));

        final ABTestSkinCareIntro cached = PreferenceHelper.getSkinCareIntroBehavior();
        // Stores the value when it was never synced or when it differs from the cache, but
        // UNDEFINED never overwrites a stored choice. Example: remote "no_intro" with YES cached
        // stores NO, logs the event and returns false.
        if (!PreferenceHelper.isSkinCareIntroSynced() || (behavior != cached)) {
            if (behavior != ABTestSkinCareIntro.UNDEFINED) {
                PreferenceHelper.setSkinCareIntroBehavior(behavior);
                PreferenceHelper.setSkinCareIntroSynced(true);
                final Bundle parameter = new Bundle();
                parameter.putString("behavior", behavior.getValue());
                RemoteConfigHelper.logEvent(Globals.getInstance(), "SKINCARE_INTRO_BEHAVIOR", parameter);
            }
        }

        // only track the intro behavior once
        if (!skinCareIntroTracked && behavior != ABTestSkinCareIntro.UNDEFINED) {
            new BiLogger.SkinCareIntroEvent(behavior).send();
            skinCareIntroTracked = true;
        }
        return enable;
    }

    public static OneToOneLog getOneToOneLog() {
        // enable | disable
        final OneToOneLog log = OneToOneLog.fromName(RemoteConfigHelper.getString(AppContext.getContext(), R.xml.remote_config_defaults,
                "A_one_to_one_log", OneToOneLog.ENABLE.getName()));
        Log.info("ABTestController", "OneToOneLog: " + log.getName());
        // fromName already maps unknown strings to ENABLE, so UNDEFINED arrives only for the
        // literal "undefined". It is mapped to ENABLE here too, so the result is never UNDEFINED.
        return log == OneToOneLog.UNDEFINED ? OneToOneLog.getDefault() : log;
    }

    public enum OneToOneLog {
        ENABLE("enable"),
        DISABLE("disable"),
        UNDEFINED("undefined");

        private final String mName;

        OneToOneLog(final String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public static OneToOneLog fromName(final String name) {
            // Unknown or null names keep the ENABLE default rather than UNDEFINED.
            OneToOneLog key = getDefault();
            for (OneToOneLog oneToOneLog : values()) {
                if (oneToOneLog.getName().equals(name)) {
                    key = oneToOneLog;
                }
            }
            return key;
        }

        public static OneToOneLog getDefault() {
            return ENABLE;
        }
    }

    private static List<Integer> getIntegerList(final String key) {
        final List<Integer> result = new ArrayList<>();
        final String value = RemoteConfigHelper.getString(AppContext.getContext(), R.xml.remote_config_defaults, key, "");
        // An unset key returns an empty immutable list rather than the mutable result list.
        if (TextUtils.isEmpty(value)) {
            return Collections.emptyList();
        }
        final String[] r = value.split(",");
        for (String s : r) {
            // Each comma-separated piece must parse as an int. For example, "5000,10000" gives
            // [5000, 10000], while a piece with spaces or letters throws NumberFormatException to
            // the caller.
            result.add(Integer.parseInt(s));
        }
        Log.info("ABTestController", "get key:" + key + ", value:" + result);
        return result;
    }

    public static List<Integer> getDownloadConnectionTimeouts() {
        return getIntegerList("A_download_connection_timeout");
    }

    public static List<Integer> getDownloadReadTimeouts() {
        return getIntegerList("A_download_read_timeout");
    }

    public static boolean isGeoForegroundEnabled() {
        return RemoteConfigHelper.getBoolean(AppContext.getContext(), R.xml.remote_config_defaults, "A_geo_foreground_enable", false);
    }

    public static PfWorkManager.PingConfig getWorkerPing(final PfWorkManager.DataType dataType) {
        final Gson gson = new GsonBuilder().create();
        switch (dataType) {
            case NOTIFICATION:
                // Each data type reads its own key. Gson returns null for an empty string, so an
                // unset key yields null here rather than a default config.
                return gson.fromJson(RemoteConfigHelper.getString(AppContext.getContext(), R.xml.remote_config_defaults, "A_worker_ping_notification", ""),
                        PfWorkManager.PingConfig.class);
            case LOCATION:
                return gson.fromJson(RemoteConfigHelper.getString(AppContext.getContext(), R.xml.remote_config_defaults, "A_worker_ping_location", ""),
                        PfWorkManager.PingConfig.class);
            case FLUSH:
                return gson.fromJson(RemoteConfigHelper.getString(AppContext.getContext(), R.xml.remote_config_defaults, "A_worker_ping_flush", ""),
                        PfWorkManager.PingConfig.class);
            case LIVE:
                return gson.fromJson(RemoteConfigHelper.getString(AppContext.getContext(), R.xml.remote_config_defaults, "A_worker_ping_live", ""),
                        PfWorkManager.PingConfig.class);
        }
        // Reached only for data types without a case, which get a default-constructed config.
        return new PfWorkManager.PingConfig();
    }

    public static List<HuaweiDevice> getHuaweiDeviceList() {
        try {
            // The result is read-only. An unset key makes Gson return null, which unmodifiableList
            // rejects with a NullPointerException. That exception, like malformed JSON, is caught
            // and logged, and the method returns an empty list.
            return Collections.unmodifiableList(
                    new GsonBuilder().create().fromJson(RemoteConfigHelper.getString(AppContext.getContext(), R.xml.remote_config_defaults, "A_huawei_device_list", ""),
                    new com.google.gson.reflect.TypeToken<List<HuaweiDevice>>() {
                    }.getType()));
        } catch (Throwable e) {
            Log.error("ABTestController", "", e);
        }
        return Collections.emptyList();
    }

    @ConsultationAnnotation
    public static class HuaweiDevice {
        /**
         * Maps the JSON key valid_os_ver; the other fields bind by their own names.
         */
        @com.google.gson.annotations.SerializedName(value = "valid_os_ver")
        public int validOSVer;
        public String manufacturer;
        public String model;

        @Override
        public String toString() {
            return "HuaweiDevice"
                    + " manufacturer: " + manufacturer
                    + ", model: " + model
                    + ", validOSVer: " + validOSVer;
        }
    }

    /*
     ***********************************************************************************************************
     * A_abtest
     ***********************************************************************************************************
     */
    public enum ABTestSkinCareIntro {
        YES("with_intro"),
        NO("no_intro"),
        UNDEFINED("undefined");

        private final String value;

        ABTestSkinCareIntro(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static ABTestSkinCareIntro fromValue(final String value) {
            // Starts at UNDEFINED, so a null or unrecognized value maps to it; the loop stops at
            // the first match.
            ABTestSkinCareIntro key = UNDEFINED;
            for (ABTestSkinCareIntro abtest : values()) {
                if (abtest.value.equals(value)) {
                    key = abtest;
                    break;
                }
            }
            return key;
        }
    }
}
