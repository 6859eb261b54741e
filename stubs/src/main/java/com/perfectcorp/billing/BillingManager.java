// Stand-in for the billing client: no store is connected, so nothing is paid and nothing can be bought; only a test's own call (setOwnedProducts) can mark products owned.
package com.perfectcorp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingManager {
    private static final Set<String> OWNED = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Context context;
    private final String publicKey;
    private boolean connected = true;
    private int queryCount;
    private int purchaseCount;

    public BillingManager(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    /** For tests: the products the stand-in store reports as owned. */
    public static void setOwnedProducts(Collection<String> productIds) {
        synchronized (OWNED) {
            OWNED.clear();
            if (productIds != null) {
                OWNED.addAll(productIds);
            }
        }
    }

    /** Reports which of the asked products are owned: none, unless a test set some. */
    public void queryProducts(List<String> productIds, BillingCallbacks.QueryCallback callback) {
        queryCount++;
        if (callback == null) {
            return;
        }
        if (!connected) {
            callback.onError(BillingCallbacks.BILLING_UNAVAILABLE);
            return;
        }
        List<String> owned = new ArrayList<>();
        synchronized (OWNED) {
            for (String id : productIds != null ? productIds : Collections.<String>emptyList()) {
                if (OWNED.contains(id)) {
                    owned.add(id);
                }
            }
        }
        callback.onQueryFinished(owned);
    }

    /** No store to buy from: the purchase fails. */
    public void purchase(Activity activity, String productId, boolean fromMyPlan, BillingCallbacks.PurchaseCallback callback) {
        purchaseCount++;
        if (callback != null) {
            callback.onError(BillingCallbacks.BILLING_UNAVAILABLE);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void endConnection() {
        connected = false;
    }

    public int getQueryCount() {
        return queryCount;
    }

    public int getPurchaseCount() {
        return purchaseCount;
    }
}
