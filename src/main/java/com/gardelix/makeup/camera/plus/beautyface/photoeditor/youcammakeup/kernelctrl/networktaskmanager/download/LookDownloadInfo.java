/*
 * Declares what a look download exposes: its URL, file name, URI and timeout in milliseconds.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download;

import java.net.URI;

public interface LookDownloadInfo {
    String getUrl();

    String getFileName();

    URI getUri();

    long getTimeoutMillis();
}
