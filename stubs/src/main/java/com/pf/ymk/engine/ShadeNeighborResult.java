// Stand-in for the native face engine; plain Java, no native code.
package com.pf.ymk.engine;

import java.util.ArrayList;
import java.util.List;

/** Shades next to a measured colour, as indexes into the shade list, filled in by the engine. */
public class ShadeNeighborResult {
    private final List<Integer> indexes = new ArrayList<>();

    public List<Integer> getIndexes() {
        return indexes;
    }
}
