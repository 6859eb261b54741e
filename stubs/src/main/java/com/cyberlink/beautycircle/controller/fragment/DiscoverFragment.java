// Replaces the BeautyCircle discover tab: counts scrolls, post clicks and likes for the page-view report.
package com.cyberlink.beautycircle.controller.fragment;

public class DiscoverFragment extends TabFragment {
    public long postClickCount;
    public long postLikeCount;
    private long scrollCount;
    private long loadedPostCount;

    public long getScrollCount() {
        return scrollCount;
    }

    public long getLoadedPostCount() {
        return loadedPostCount;
    }

    public void onTabLeave() {
        scrollCount = 0L;
    }
}
