// Stand-in for the in-house ad library's environment flags; no ad is ever delivered.
package com.pfAD;

public class PFADEnvironment {
    protected static boolean isRepackaged;
    protected static boolean isDebug;

    public static boolean isRepackaged() {
        return isRepackaged;
    }

    public static boolean isDebug() {
        return isDebug;
    }
}
