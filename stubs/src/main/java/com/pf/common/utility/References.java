// Replaces the maker's common library (com.pf.common.utility.References).
package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class References {

    private References() {
    }

    /** A reference to nothing; get() returns null. */
    public static <T> Reference<T> empty() {
        return new WeakReference<>(null);
    }
}
