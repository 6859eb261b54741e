// Stand-in for the BeautyCircle analytics: what launched BeautyCircle.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BcLaunchSource {
    public static volatile String source;

    private BcLaunchSource() {
    }
}
