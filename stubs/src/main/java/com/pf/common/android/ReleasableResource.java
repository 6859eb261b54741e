// Replaces the maker's common library (com.pf.common.android.ReleasableResource).
package com.pf.common.android;

/** Something holding resources until it is released. */
public interface ReleasableResource {
    void release();
}
