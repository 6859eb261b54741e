// Stand-in for the BeautyCircle analytics: a register page button, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class RegisterPageClickEvent {
    public RegisterPageClickEvent(String button) {
        ClFlurryTracker.record("RegisterPageClick", "button", button);
    }
}
