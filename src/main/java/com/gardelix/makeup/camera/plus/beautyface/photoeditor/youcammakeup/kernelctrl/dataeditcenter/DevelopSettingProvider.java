/*
 * Keeps one DevelopSetting per image id in a single shared map, creating each lazily and dropping
 * it on reset. Both methods are synchronized on the one instance, so lookup, creation and removal
 * from different threads never interleave.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

import java.util.HashMap;
import java.util.Map;

/**
 * The develop setting of each image, by image id.
 */
public final class DevelopSettingProvider {

    private static final DevelopSettingProvider INSTANCE = new DevelopSettingProvider();

    /**
     * Keyed by the boxed image id; an entry stays until reset removes it.
     */
    private final Map<Long, DevelopSetting> settings = new HashMap<>();

    private DevelopSettingProvider() {
    }

    public static DevelopSettingProvider getInstance() {
        return INSTANCE;
    }

    /** The image's setting; with create, a new one is made when it has none (else null). */
    public synchronized DevelopSetting getSetting(long imageId, boolean create) {
        DevelopSetting setting = settings.get(imageId);
        // Without create, a missing id yields null, so callers must check. With create, the new
        // setting is stored, so later calls for that id return the same object.
        if (setting == null && create) {
            setting = new DevelopSetting();
            settings.put(imageId, setting);
        }
        return setting;
    }

    public synchronized void reset(long imageId) {
        // Removing an id that has no setting does nothing; a later getSetting with create then
        // makes a fresh setting.
        settings.remove(imageId);
    }
}
