// Replaces the BeautyCircle model: a country with the locale it is shown in.
package com.cyberlink.beautycircle.model;

import java.util.Locale;

public class Country {
    private final Locale locale;
    private final Locale displayLocale;

    public Country(Locale locale, Locale displayLocale) {
        this.locale = locale;
        this.displayLocale = displayLocale;
    }

    /** ISO country code, e.g. "US". */
    public String getCode() {
        return locale.getCountry();
    }

    public String getName() {
        return locale.getDisplayCountry(displayLocale);
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return getName();
    }
}
