// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public enum ShadeFinderMode {
    SHADE_FINDER_DISABLED,
    SHADE_FINDER_WITH_CALIBRATION,
    SHADE_FINDER_WITHOUT_CALIBRATION_V4
}
