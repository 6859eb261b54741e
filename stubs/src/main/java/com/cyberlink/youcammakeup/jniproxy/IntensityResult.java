// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** Intensities the engine computes for each colour of a mask; empty by default. */
public class IntensityResult {
    private final List<Integer> intensities = new ArrayList<>();

    public List<Integer> getIntensities() {
        return intensities;
    }
}
