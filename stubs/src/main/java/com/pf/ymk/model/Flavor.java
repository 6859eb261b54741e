// Stand-in for the native makeup engine's build flavour.
package com.pf.ymk.model;

public final class Flavor {
    private Flavor() {
    }

    public static String getFlavorName() {
        return "default";
    }
}
