// Stand-in for the BeautyCircle analytics: the sign-in page shown, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class ClFlurryPageEvent {
    public ClFlurryPageEvent(boolean signedIn) {
        ClFlurryTracker.record("ClFlurryPage", "signedIn", signedIn, "source", ClFlurryTracker.sourcePage);
    }
}
