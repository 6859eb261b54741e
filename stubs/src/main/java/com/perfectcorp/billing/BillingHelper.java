// Stand-in for the billing library's purchase listener type.
package com.perfectcorp.billing;

public final class BillingHelper {
    private BillingHelper() {
    }

    /** Told which of the asked products are owned, or why the purchase query failed. */
    public interface PurchaseCallback {
        default void onQueryFinished(java.util.List<String> ownedProductIds) {
        }

        default void onError(int resultCode) {
        }
    }

    public interface PurchaseListener {
        default void onPurchaseUpdated(String productId, boolean purchased) {
        }
    }
}
