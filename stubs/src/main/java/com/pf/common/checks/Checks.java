// Replaces the maker's common library (com.pf.common.checks.Checks): argument and state checks.
package com.pf.common.checks;

import android.app.Activity;

public final class Checks {

    private Checks() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String format, Object... args) {
        if (reference == null) {
            throw new NullPointerException(String.format(format, args));
        }
        return reference;
    }

    public static boolean isEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return java.util.Arrays.hashCode(values);
    }

    /** Returns the activity when it is not null and not finishing, else throws. */
    public static <A extends Activity> A checkActivity(A activity) {
        checkNotNull(activity, "activity");
        if (activity.isFinishing()) {
            throw new IllegalStateException("activity is finishing: " + activity);
        }
        return activity;
    }
}
