// Replaces the maker's common library (com.pf.common.network.result.NetworkResult): the file a finished download left.
package com.pf.common.network.result;

import com.pf.common.network.DownloadKey;

import java.io.File;
import java.net.URI;

public final class NetworkResult {

    private final DownloadKey key;
    private final File file;

    public NetworkResult(DownloadKey key, File file) {
        this.key = key;
        this.file = file;
    }

    public DownloadKey getKey() {
        return key;
    }

    /** The downloaded file, or the folder it was unzipped into. */
    public File getFile() {
        return file;
    }

    /** {@link #getFile()} as a file: URI. */
    public URI getUri() {
        return file.toURI();
    }

    @Override
    public String toString() {
        return "NetworkResult{" + key + ", " + file + "}";
    }
}
