/*
 * Keeps the app's country choice and event id in the "AppUtils" shared preferences, and derives
 * locale strings from them. The country that getCountryCode reads feeds getCountryName,
 * getRegionCode, getLocale and addCountryParam, so setCountry changes all of them at once.
 * loadCountries builds the country list on its own single background thread and returns it as a
 * future.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Country;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.SharedPrefsWrapper;
import com.pf.common.utility.UrlBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's country and locale, and the small values requests share (country parameter, event
 * id).
 */
public final class AppUtils {

    private static final SharedPrefsWrapper PREFS = new SharedPrefsWrapper("AppUtils");
    private static final String KEY_COUNTRY = "COUNTRY_CODE";
    private static final String KEY_EVENT_ID = "EVENT_ID";
    /**
     * One named thread, so calls of loadCountries queue on it and run one after another.
     */
    private static final ListeningExecutorService COUNTRY_LOADER =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(r -> new Thread(r, "COUNTRY_LOADER")));

    private AppUtils() {
    }

    /** The chosen country (ISO 3166 code), or the device's when none was chosen. */
    public static String getCountryCode() {
        String code = PREFS.getString(KEY_COUNTRY, null);
        // A stored code wins. With none stored, the default locale's country is used, and it is
        // read again on each call, so a locale change shows up.
        return !TextUtils.isEmpty(code) ? code : Locale.getDefault().getCountry();
    }

    public static void setCountry(Country country) {
        PREFS.putString(KEY_COUNTRY, country.getCode());
    }

    public static String getCountryName() {
        // Example: "US" named in an English display locale gives "United States".
        return new Locale("", getCountryCode()).getDisplayCountry(IdParser.defaultLocale());
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getRegionCode() {
        return getCountryCode();
    }

    /** Language and country, for example "en_US". */
    public static String getLocale() {
        String country = getCountryCode();
        // Example: language "en" with country "US" gives "en_US"; without a country, only "en".
        return TextUtils.isEmpty(country) ? getLanguageCode() : getLanguageCode() + "_" + country;
    }

    /** "en_US" gives {"en", "US"}; anything without exactly two parts gives null. */
    public static String[] splitLocale(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return null;
        }
        // Splits on '_' or '-', so "en-US" also gives {"en", "US"}; "zh_Hant_TW" has three parts
        // and gives null.
        String[] parts = locale.split("[_-]");
        return parts.length == 2 ? parts : null;
    }

    /** Adds the country under the given name; nothing is added while no country is known. */
    public static UrlBuilder addCountryParam(UrlBuilder url, String name) {
        String country = getCountryCode();
        if (!TextUtils.isEmpty(country)) {
            url.addParameter(name, country);
        }
        return url;
    }

    /** Every country, named in the app's language and sorted by name. */
    public static ListenableFuture<List<Country>> loadCountries() {
        return COUNTRY_LOADER.submit(() -> {
            Locale display = IdParser.defaultLocale();
            List<Country> countries = new ArrayList<>();
            for (String code : Locale.getISOCountries()) {
                // Each country is tied to the current language and named in the app's display
                // locale.
                countries.add(new Country(new Locale(getLanguageCode(), code), display));
            }
            // Comparator.comparing on String sorts by code point, not by locale collation, so
            // accented or non-Latin names may not follow the alphabet of the display language.
            Collections.sort(countries, Comparator.comparing(Country::getName));
            return countries;
        });
    }

    public static String getEventId() {
        return PREFS.getString(KEY_EVENT_ID, "");
    }

    public static void setEventId(String eventId) {
        PREFS.putString(KEY_EVENT_ID, eventId);
    }

    public static Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public static String getAppVersion() {
        // Reads the versionName of this app's own package. A failed lookup returns the empty name,
        // which AppVersionHelper.parse turns into INVALID, so needsUpdate then never asks for an
        // update.
        try {
            return Globals.getAppContext().getPackageManager()
                    .getPackageInfo(Globals.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The tag of a download: the consultation it is started for (the current one, or the default
     * key when there is none), so SkuManager2 cancels it only once another consultation is current.
     */
    public static String generateTag() {
        // The key is read from ConsultationModeHelper at call time, so the tag is fixed when the
        // download starts.
        return ConsultationModeHelper.getConsultationKey();
    }
}
