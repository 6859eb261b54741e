/*
 * Holds the store's app-wide cache as one eagerly created instance. Callers reach it through
 * getInstance and read or change its excluded-GUID set directly.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the in-app store knows about its items.
 */
public final class IAPStore {

    private IAPStore() {
    }

    /** Store data kept for the running app. */
    public static final class Cache {
        private static final Cache INSTANCE = new Cache();

        /** GUIDs of items the store keeps out of the panels. */
        public final Set<String> excludedGuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        private Cache() {
        }

        public static Cache getInstance() {
            return INSTANCE;
        }
    }
}
