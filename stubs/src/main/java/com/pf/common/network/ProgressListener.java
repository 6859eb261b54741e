// Replaces the maker's common library (com.pf.common.network.ProgressListener).
package com.pf.common.network;

public interface ProgressListener {
    /** @param progress done fraction, 0 to 1 */
    void onProgress(double progress);
}
