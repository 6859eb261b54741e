// Stand-in for the BeautyCircle analytics: a page view, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcPageViewEvent {
    public BcPageViewEvent(String pageName, long stayTime, long scrollCount, long postClickCount, long postLikeCount,
                           boolean clickedByUser, long loadedPostCount) {
        ClFlurryTracker.record("BcPageView", "page", pageName, "stayTime", stayTime, "scrollCount", scrollCount,
                "postClick", postClickCount, "postLike", postLikeCount, "clickedByUser", clickedByUser,
                "loadedPosts", loadedPostCount);
    }
}
