// Replaces the BeautyCircle shop page's link handling: shop links become cart actions.
package com.cyberlink.beautycircle.controller.fragment;

import android.net.Uri;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.ShoppingTabHelper;
import com.cyberlink.beautycircle.utility.js.UrlHandler;

public class YcsShopFragment {
    /** Handles "<appName>://shop/..." links: tab ids and cart cookies go to the cart. */
    public static class ShopUrlHandler implements UrlHandler {
        private final String appScheme;
        private final ShoppingCartWidget.CartInfo cartInfo;

        public ShopUrlHandler(String appScheme, ShoppingCartWidget.CartInfo cartInfo) {
            this.appScheme = appScheme;
            this.cartInfo = cartInfo;
        }

        @Override
        public boolean handleUrl(Uri uri) {
            if (uri == null || !appScheme.equals(uri.getScheme()) || !"shop".equals(uri.getHost())) {
                return false;
            }
            String tabId = uri.getQueryParameter("tabId");
            if (tabId != null && cartInfo != null) {
                cartInfo.setTabIds(new ShoppingTabHelper.TabIds(tabId, uri.getQueryParameter("subTabId")));
            }
            return true;
        }
    }
}
