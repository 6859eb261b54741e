// Stand-in for the billing library's callbacks: product queries and purchases report through these.
package com.perfectcorp.billing;

import java.util.Collections;
import java.util.List;

public final class BillingCallbacks {
    /** No billing service is connected. */
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_NOT_OWNED = 8;

    private BillingCallbacks() {
    }

    public interface QueryCallback {
        default void onQueryFinished(List<String> ownedProductIds) {
        }

        default void onError(int resultCode) {
        }
    }

    public interface PurchaseCallback {
        default void onPurchased(String productId, String orderId) {
        }

        default void onError(int resultCode) {
        }

        default void onCanceled() {
        }
    }
}
