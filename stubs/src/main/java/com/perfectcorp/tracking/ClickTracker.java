// Stand-in for the BeautyCircle click analytics: records the clicks reported.
package com.perfectcorp.tracking;

import java.util.ArrayList;
import java.util.List;

public final class ClickTracker {
    private static final List<String> CLICKS = new ArrayList<>();

    private ClickTracker() {
    }

    public static synchronized void trackClick(String id) {
        CLICKS.add(id);
    }

    public static synchronized List<String> getClicks() {
        return new ArrayList<>(CLICKS);
    }
}
