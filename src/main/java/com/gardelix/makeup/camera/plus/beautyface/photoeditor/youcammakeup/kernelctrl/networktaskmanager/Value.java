/*
 * Gathers the device, locale and app facts that requests send. Each is read fresh on every call,
 * with two exceptions. The two Build fields are fixed when the class loads. The phone id is made
 * once and then read back from the preferences named by PREF_NAME. Methods that take a Context
 * read the display or secure settings through it; the rest go through AppContext.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.pf.common.AppContext;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device and app values sent with the requests to the app's web service.
 */
public final class Value {

    public static final String DEVICE_MODEL = Build.MODEL;
    public static final String VENDOR = Build.MANUFACTURER;

    private static final String PREF_NAME = "ymk_network_value";
    private static final String KEY_PHONE_ID = "phone_id";

    public enum VersionType {
        /**
         * getVersion gives the string sent as contentVer, so DEFAULT sends "1.0" and
         * MAKEUP_COLLECTION sends "2.0".
         */
        DEFAULT("1.0"),
        MAKEUP_COLLECTION("2.0");

        private final String version;

        VersionType(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    private Value() {
    }

    /**
     * Language and country as the server expects them, e.g. "en_US".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // For example, English with country US gives "en_US", while a locale with no country, such
        // as plain French, gives just "fr".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getAppVersion() {
        try {
            Context context = AppContext.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName, or any failure such as a missing context or package, gives an
            // empty string rather than null.
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static synchronized String getPhoneId() {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_PHONE_ID, null);
        // The method is synchronized, so two first-time callers in this process cannot create two
        // different ids. apply updates the in-memory preferences at once and writes to disk later.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PHONE_ID, id).apply();
        }
        return id;
    }

    public static String newRequestId() {
        // Returns a new random value on every call, unlike getPhoneId.
        return UUID.randomUUID().toString();
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Screen size in inches, one decimal.
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Without a reported density the divisions below would divide by zero, so "0" is returned
        // instead.
        if (metrics.xdpi <= 0 || metrics.ydpi <= 0) {
            return "0";
        }
        // Dividing an int by a float density gives inches. For example, 1080x1920 at 400 dpi on
        // both axes gives 2.7 and 4.8, and sqrt(7.29 + 23.04) is about 5.507, shown as "5.5".
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        // Locale.US keeps the decimal point as a dot whatever the device locale.
        return String.format(Locale.US, "%.1f", Math.sqrt(x * x + y * y));
    }

    public static String getHardwareId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id from the settings becomes an empty string.
        return id != null ? id : "";
    }

    public static String getSerialNumber(Context context) {
        // Gives exactly the value that getHardwareId gives.
        return getHardwareId(context);
    }
}
