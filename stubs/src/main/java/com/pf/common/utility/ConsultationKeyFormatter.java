// Replaces the maker's common library (com.pf.common.utility.ConsultationKeyFormatter): the locale key a quick-launch target names.
package com.pf.common.utility;

import java.util.Locale;

public final class ConsultationKeyFormatter {

    private ConsultationKeyFormatter() {
    }

    public static String format(String target) {
        Locale locale = IdParser.parseLocale(target);
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}
