// Stand-in for the BeautyCircle analytics: a tab shown, or left after a time, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcTabEvent {
    public BcTabEvent(String tab) {
        ClFlurryTracker.record("BcTab", "tab", tab);
    }

    public BcTabEvent(String tab, Long startTime, Long endTime) {
        ClFlurryTracker.record("BcTab", "tab", tab, "startTime", startTime, "endTime", endTime);
    }
}
