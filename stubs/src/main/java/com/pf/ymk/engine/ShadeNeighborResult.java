// Stand-in for the native face engine; plain Java, no native code.
package com.pf.ymk.engine;

import java.util.ArrayList;
import java.util.List;

/** Shades next to a measured colour, as indexes into the shade list, filled in by the engine. */
public class ShadeNeighborResult {
    private final List<Integer> indexes = new ArrayList<>();

    /** The neighbour shades, as indexes into the shade list (-1: none) with their colour distance. */
    public int cooler_item_index = -1;
    public float cooler_item_delta_e;
    public int lighter_item_index = -1;
    public float lighter_item_delta_e;
    public int darker_item_index = -1;
    public float darker_item_delta_e;
    public int warmer_item_index = -1;
    public float warmer_item_delta_e;

    public List<Integer> getIndexes() {
        return indexes;
    }
}
