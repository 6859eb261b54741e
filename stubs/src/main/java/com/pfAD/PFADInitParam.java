// Stand-in for the in-house ad library's placement parameters.
package com.pfAD;

public final class PFADInitParam {
    private PFADInitParam() {
    }

    public static PFADInitParam create() {
        return new PFADInitParam();
    }
}
