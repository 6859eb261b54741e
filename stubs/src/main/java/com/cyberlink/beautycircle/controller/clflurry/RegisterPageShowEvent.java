// Stand-in for the BeautyCircle analytics: the register page shown, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class RegisterPageShowEvent {
    public RegisterPageShowEvent(boolean signedIn) {
        ClFlurryTracker.record("RegisterPageShow", "signedIn", signedIn);
    }
}
