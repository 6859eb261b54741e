// Replaces the BeautyCircle shop-tab helper: which shop tab and sub-tab a web page belongs to.
package com.cyberlink.beautycircle.utility;

public final class ShoppingTabHelper {
    private ShoppingTabHelper() {
    }

    public static final class TabIds {
        private final String tabId;
        private final String subTabId;

        public TabIds(String tabId, String subTabId) {
            this.tabId = tabId;
            this.subTabId = subTabId;
        }

        public String getTabId() {
            return tabId;
        }

        public String getSubTabId() {
            return subTabId;
        }
    }
}
