/*
 * Supplies billing settings: the product id to buy, chosen from a stored status, and the billing
 * key decoded from a string resource.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.perfectcorp.billing.KeyDecoder;

public class IapConfig {
    public static String getProductId() {
        // Statuses 1 and 2 pick Google Play's reserved cancel and refund test ids; any other value
        // picks the real product.
        switch (IAPPurchasePrefs.getIapIdStatus()) {
            case 1:
                return "android.test.cancel";
            case 2:
                return "android.test.refunded";
            default:
                return "ymk_pro_version";
        }
    }

    public static String getBillingKey() {
        return KeyDecoder.decode(Globals.getAppContext().getString(R.string.iap_key_generic), KeyDecoder.KEY);
    }
}
