// Stand-in for the billing library's hidden-key decoder: decodes nothing.
package com.perfectcorp.billing;

public final class KeyDecoder {
    public static final int KEY = 0;

    private KeyDecoder() {
    }

    /** Decodes nothing: always the empty string. */
    public static String decode(String encoded, int key) {
        return "";
    }
}
