// Stand-in for the BeautyCircle analytics: a tab click, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcTabClickEvent {
    public BcTabClickEvent(String tab, String lastTab) {
        ClFlurryTracker.record("BcTabClick", "tab", tab, "lastTab", lastTab);
    }
}
