// Stand-in for the BeautyCircle feedback analytics: counts the feedback sent.
package com.perfectcorp.utility;

public final class FeedbackTracker {
    private static volatile int sentCount;

    private FeedbackTracker() {
    }

    public static void onFeedbackSent(ContextInfo info) {
        sentCount++;
    }

    public static int getSentCount() {
        return sentCount;
    }
}
