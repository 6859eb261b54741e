// Replaces the BeautyCircle resume tracker: counts resumes of non-BeautyCircle activities.
package com.cyberlink.beautycircle.utility;

public final class CircleResumeHelper {
    private static volatile int otherActivityResumes;

    private CircleResumeHelper() {
    }

    public static void onOtherActivityResumed() {
        otherActivityResumes++;
    }

    public static int getOtherActivityResumes() {
        return otherActivityResumes;
    }
}
