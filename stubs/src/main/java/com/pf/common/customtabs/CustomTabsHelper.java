// Replaces the maker's common library (com.pf.common.customtabs.CustomTabsHelper): events of a browser tab.
package com.pf.common.customtabs;

import android.os.Bundle;

public final class CustomTabsHelper {

    private CustomTabsHelper() {
    }

    /** Told of navigation in an opened browser tab. */
    public abstract static class Callback {
        private static final java.util.Set<Callback> ATTACHED = new java.util.concurrent.CopyOnWriteArraySet<>();

        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }

        /** Told when the tab service goes away while a tab is shown. */
        protected void onServiceLost() {
        }

        /** Keeps the callback told about the tab service while its tab is shown. */
        protected static void attach(Callback callback) {
            ATTACHED.add(callback);
        }

        protected static void detach(Callback callback) {
            ATTACHED.remove(callback);
        }

        /** The tab service is gone: every attached callback is told. */
        public static void notifyServiceLost() {
            for (Callback callback : ATTACHED) {
                callback.onServiceLost();
            }
        }
    }
}
