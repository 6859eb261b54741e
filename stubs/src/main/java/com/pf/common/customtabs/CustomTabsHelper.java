// Replaces the maker's common library (com.pf.common.customtabs.CustomTabsHelper): events of a browser tab.
package com.pf.common.customtabs;

import android.os.Bundle;

public final class CustomTabsHelper {

    private CustomTabsHelper() {
    }

    /** Told of navigation in an opened browser tab. */
    public abstract static class Callback {
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }
    }
}
