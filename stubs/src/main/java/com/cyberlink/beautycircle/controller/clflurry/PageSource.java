// Stand-in for the BeautyCircle analytics: the page the user is on.
package com.cyberlink.beautycircle.controller.clflurry;

public final class PageSource {
    public static volatile String current;

    private PageSource() {
    }
}
