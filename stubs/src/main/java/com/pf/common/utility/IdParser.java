// Replaces the maker's common library (com.pf.common.utility.IdParser): locales of the app and locales named in ids.
package com.pf.common.utility;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IdParser {

    private static final Pattern LOCALE = Pattern.compile("([a-zA-Z]{2,3})(?:[_-]([a-zA-Z]{2}|[0-9]{3}))?$");

    private IdParser() {
    }

    /** The locale the app's resources use. */
    public static Locale getLocale() {
        try {
            Configuration configuration = AppContext.getContext().getResources().getConfiguration();
            Locale locale = configuration.locale;
            return locale != null ? locale : Locale.getDefault();
        } catch (RuntimeException e) {
            return Locale.getDefault();
        }
    }

    /** The locale of the device. */
    public static Locale defaultLocale() {
        return Locale.getDefault();
    }

    /** The app locale as written in web addresses, e.g. "en_US". */
    public static String getUrlLocale() {
        Locale locale = getLocale();
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** True when the app runs for mainland China. */
    public static boolean isChina() {
        return "CN".equalsIgnoreCase(getLocale().getCountry());
    }

    public static String parse(String id) {
        return id == null ? "" : id.trim();
    }

    /** The locale an id ends with ("..._zh_TW", "en-US"); the app locale when it names none. */
    public static Locale parseLocale(String id) {
        if (!TextUtils.isEmpty(id)) {
            Matcher m = LOCALE.matcher(id.trim());
            if (m.find()) {
                return m.group(2) != null ? new Locale(m.group(1).toLowerCase(Locale.US), m.group(2).toUpperCase(Locale.US))
                        : new Locale(m.group(1).toLowerCase(Locale.US));
            }
        }
        return getLocale();
    }

    /** Sets the locale named by the id on the activity's resources; recreates the activity when asked and it changed. */
    public static void applyLocale(Activity activity, String id, boolean recreate) {
        if (activity == null || TextUtils.isEmpty(id)) {
            return;
        }
        Locale locale = parseLocale(id);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (locale.equals(configuration.locale)) {
            return;
        }
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        if (recreate) {
            activity.recreate();
        }
    }
}
