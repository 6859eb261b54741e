// Replaces the maker's common library (com.pf.common.utility.IdNormalizer): the canonical form of locale keys.
package com.pf.common.utility;

import android.text.TextUtils;

import java.util.Locale;

public final class IdNormalizer {

    private IdNormalizer() {
    }

    /** "en-us", "EN_US" and "en_US" all give "en_US". */
    public static String normalize(String key) {
        if (TextUtils.isEmpty(key)) {
            return getDefault();
        }
        Locale locale = IdParser.parseLocale(key);
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The key of the app locale. */
    public static String getDefault() {
        return IdParser.getUrlLocale();
    }

    /** The signed-in user's id; empty while signed out. */
    public static String getUserId() {
        return "";
    }
}
