// Stand-in for the BeautyCircle analytics: trending posts shown or clicked, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcTrendingEvent {
    public BcTrendingEvent(String operation, String page, String postId, boolean fromUser, long position) {
        ClFlurryTracker.record("BcTrending", "operation", operation, "page", page, "postId", postId,
                "fromUser", fromUser, "position", position);
    }

    public BcTrendingEvent(String page, String postId) {
        ClFlurryTracker.record("BcTrending", "operation", "click", "page", page, "postId", postId);
    }
}
