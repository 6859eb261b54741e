// Replaces the maker's common library (com.pf.common.utility.ThrowableUtils).
package com.pf.common.utility;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /** Returns the throwable as an unchecked exception (errors are thrown), unwrapping ExecutionException. */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof ExecutionException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    public static <V> V call(Callable<V> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }
}
