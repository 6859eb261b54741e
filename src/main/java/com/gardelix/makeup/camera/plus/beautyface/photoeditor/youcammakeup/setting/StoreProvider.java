/*
 * Each store constant records whether it is a China store. CURRENT is chosen once, when the enum
 * class is initialized, by matching a system property against the constant names without regard to
 * case.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting;

/**
 * The app store this build is published in. China stores have no Google services, so push,
 * upgrade notices and heartbeats take other paths there.
 */
public enum StoreProvider {
    Google(false),
    Huawei(true),
    Xiaomi(true),
    Tencent(true);

    /** The store of this build: the "ymk.store" system property names it, Google otherwise. */
    public static final StoreProvider CURRENT = fromName(System.getProperty("ymk.store"));

    private final boolean china;

    StoreProvider(boolean china) {
        this.china = china;
    }

    public boolean isChina() {
        return china;
    }

    static StoreProvider fromName(String name) {
        for (StoreProvider store : values()) {
            // equalsIgnoreCase is false for a null argument, so a missing or unknown name matches
            // no constant and falls through to the default after the loop.
            if (store.name().equalsIgnoreCase(name)) {
                return store;
            }
        }
        return Google;
    }
}
