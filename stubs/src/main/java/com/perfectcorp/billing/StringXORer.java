// Stand-in for the billing library's string obfuscator: decodes nothing.
package com.perfectcorp.billing;

public final class StringXORer {
    public static final String DEFAULT_KEY = "";

    private StringXORer() {
    }

    /** Decodes nothing: always the empty string. */
    public static String decode(String encoded, String key) {
        return "";
    }
}
