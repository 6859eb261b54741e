// Replaces the maker's common library (com.pf.common.network.DownloadListener): hooks a download calls as it goes.
package com.pf.common.network;

import com.pf.common.downloader.MultiPartTaskManager;

public interface DownloadListener {

    void onClickDownload();

    void onStartDownload();

    void onCompleteDownload();

    void onLookAvailable();

    /** The downloaded item is stored and ready. */
    void markFinished();

    void onDownloadTimeout(MultiPartTaskManager.TimeoutInfo timeoutInfo);

    void onFailDownload(Throwable throwable);
}
