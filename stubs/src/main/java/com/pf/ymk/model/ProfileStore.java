// Stand-in for the native makeup engine's profile store: keeps the profile text it is given.
package com.pf.ymk.model;

public final class ProfileStore {
    private static volatile String data = "";

    private ProfileStore() {
    }

    public static void setData(String value) {
        data = value == null ? "" : value;
    }

    public static String getData() {
        return data;
    }
}
