// Replaces the maker's common library (com.pf.common.utility.EmptyChecker).
package com.pf.common.utility;

public final class EmptyChecker {

    private EmptyChecker() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
