// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** A list of strings the engine fills in (model versions, hair dye values). */
public class HairDyeParams {
    private final List<String> values = new ArrayList<>();

    public void add(String value) {
        values.add(value);
    }

    public String get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }
}
