// Stand-in for the billing library's purchase listener type.
package com.perfectcorp.billing;

public final class BillingHelper {
    private BillingHelper() {
    }

    public interface PurchaseListener {
        default void onPurchaseUpdated(String productId, boolean purchased) {
        }
    }
}
