// Stand-in for the BeautyCircle analytics: a sign-in page button, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class ClFlurryButtonEvent {
    public ClFlurryButtonEvent(String button) {
        ClFlurryTracker.record("ClFlurryButton", "button", button, "source", ClFlurryTracker.sourcePage);
    }
}
