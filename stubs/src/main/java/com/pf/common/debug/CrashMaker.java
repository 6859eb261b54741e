// Replaces the maker's common library (com.pf.common.debug.CrashMaker): crashes on purpose to test crash handling.
package com.pf.common.debug;

public enum CrashMaker {
    /** A Java exception on the calling thread. */
    JAVA,
    /** A native crash; without native code here it is raised as an Error. */
    C;

    public void crash() {
        if (this == JAVA) {
            throw new RuntimeException("Test crash (" + name() + ")");
        }
        throw new Error("Test native crash (" + name() + ")");
    }
}
