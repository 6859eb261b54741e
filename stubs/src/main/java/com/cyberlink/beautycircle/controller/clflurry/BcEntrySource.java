// Stand-in for the BeautyCircle analytics: where the user entered BeautyCircle from.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BcEntrySource {
    public static volatile String source;

    private BcEntrySource() {
    }
}
