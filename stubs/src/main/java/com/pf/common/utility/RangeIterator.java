// Replaces the maker's common library (com.pf.common.utility.RangeIterator): splits 0..count into pages of a size.
package com.pf.common.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class RangeIterator implements Iterator<RangeIterator.Range> {

    /** Indices start (inclusive) to end (exclusive). */
    public static final class Range {
        public final int start;
        public final int end;

        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final int count;
    private final int size;
    private int next;

    public RangeIterator(int count, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive");
        }
        this.count = count;
        this.size = size;
    }

    @Override
    public boolean hasNext() {
        return next < count;
    }

    @Override
    public Range next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Range range = new Range(next, Math.min(count, next + size));
        next = range.end;
        return range;
    }
}
