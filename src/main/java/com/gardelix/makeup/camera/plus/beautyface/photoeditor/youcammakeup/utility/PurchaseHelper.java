/*
 * Holds the app's purchase-state helpers; Cache.update() refreshes the cached purchases by running
 * IapUtils.initialize(true) again, and neither class can be instantiated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapUtils;

/**
 * Purchase state kept by the app.
 */
public final class PurchaseHelper {

    private PurchaseHelper() {
    }

    /** The cached purchase state, refreshed from the billing service. */
    public static final class Cache {

        private Cache() {
        }

        /** Asks the billing service for the purchases again; the answer replaces the cached state. */
        public static void update() {
            IapUtils.initialize(true);
        }
    }
}
