// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** A list of numbers the engine fills in (model versions, hair dye values). */
public class HairDyeParams {
    private final List<Integer> values = new ArrayList<>();

    public void add(int value) {
        values.add(value);
    }

    public int get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }
}
