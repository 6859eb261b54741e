// Replaces the maker's common library (com.pf.common.network.report.NetworkProgress): how far a download is.
package com.pf.common.network.report;

import com.pf.common.network.DownloadKey;

public final class NetworkProgress {

    private final DownloadKey key;
    private final double progress;

    public NetworkProgress(DownloadKey key, double progress) {
        this.key = key;
        this.progress = progress;
    }

    public DownloadKey getKey() {
        return key;
    }

    /** Done fraction, 0 to 1. */
    public Double getProgress() {
        return progress;
    }
}
