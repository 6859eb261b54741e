// Stand-in for the billing library's settings: a debug flag and a cleared cache of store answers.
package com.perfectcorp.billing;

public final class IabConfig {
    public static volatile boolean debugMode;

    private IabConfig() {
    }

    /** Forgets the products the stand-in store reports as owned. */
    public static void clear() {
        BillingManager.setOwnedProducts(null);
    }
}
